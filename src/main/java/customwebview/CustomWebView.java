/*
 * Shows a WebView on a URL from the launching intent and reports back through UnitySendMessage.
 * The intent extras target, method and receive name the receiving object, its method and a marker
 * string. When an intercepted navigation's URL fragment contains the marker, the fragment is sent
 * to target.method and the activity finishes. Pressing back sends an empty string to the same
 * method. Cookies and cache are cleared when the activity is created, and the WebView is destroyed
 * when the window detaches.
 */
package customwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvolor.ests.tw.R;
import com.unity3d.player.UnityPlayer;

@SuppressLint("JavascriptInterface")
public class CustomWebView extends Activity 
{
	/**
	 * Holds this process's id while the activity is attached and is reset to 0 on detach.
	 */
	static public int g_pid = 0;

	private WebView m_CurrentActivityWebView;
	/**
	 * The "" defaults are replaced in onCreate; a missing extra becomes null.
	 */
	private String m_Target = "";
	private String m_Method = "";
	private String m_Receive = "";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		g_pid = android.os.Process.myPid();
		super.onCreate(savedInstanceState);
		
        // permitAll lifts every StrictMode thread check, including disk and network access on the
        // main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    	
		setContentView(R.layout.com_facebook_friendpickerfragment);
		
		// The WebView is found by the resource name "CustomWebView", looked up at runtime.
		int webviewID = getResources().getIdentifier("CustomWebView", "id", getPackageName());
		m_CurrentActivityWebView = findViewById(webviewID); 
		// createInstance must run before any getInstance call, including those in onResume and
		// onPause.
		CookieSyncManager.createInstance(this);
		
		CookieSyncManager.getInstance().startSync();
		CookieSyncManager.getInstance().sync();
		// Together with LOAD_NO_CACHE and clearCache, each launch starts with no cookies or cached
		// pages.
		CookieManager.getInstance().removeAllCookie();	
		
		m_CurrentActivityWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
		m_CurrentActivityWebView.setWebChromeClient(new WebChromeClient());
		m_CurrentActivityWebView.setWebViewClient(new SmartictWebViewClient());
		m_CurrentActivityWebView.clearCache(true);
		m_CurrentActivityWebView.getSettings().setJavaScriptEnabled(true);
		
		// The extras are read before the first load so the client can match fragments from the
		// first navigation.
		m_Target = getIntent().getStringExtra("target");
		m_Method = getIntent().getStringExtra("method");
		m_Receive = getIntent().getStringExtra("receive");
		m_CurrentActivityWebView.loadUrl(getIntent().getStringExtra("url"));
    }
	
	@Override
    public void onResume() 
	{
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
    public void onPause() 
	{
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		// Clears and destroys the WebView and zeroes g_pid once the window is gone.
		super.onDetachedFromWindow();
		
		if( m_CurrentActivityWebView != null )
		{
			m_CurrentActivityWebView.clearCache(true);
			m_CurrentActivityWebView.destroyDrawingCache();
			m_CurrentActivityWebView.removeAllViews();
			m_CurrentActivityWebView.destroy();
		}
		
		g_pid = 0;
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Sends an empty message on back, then passes the key on to default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			UnityPlayer.UnitySendMessage(m_Target, m_Method, "");
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private final class SmartictWebViewClient extends WebViewClient 
    {
         @Override
         public boolean shouldOverrideUrlLoading(WebView  view, String  url)
         {
        	 // Loads the URL itself and returns true, so the WebView does not load it a second
        	 // time.
        	 view.loadUrl(url);
        
        	 Uri currentURI = Uri.parse(url);
        
        	 String fragment = currentURI.getFragment();
        	 if( fragment != null )
        	 {
        		 // Example: receive "token=" and a URL ending "#token=abc" give the fragment
        		 // "token=abc", which contains the marker, so it is sent and the activity
        		 // finishes.
        		 if( !"".equals(m_Target) && !"".equals(m_Method) && fragment.indexOf(m_Receive) >= 0 ) 
        		 {
        			 UnityPlayer.UnitySendMessage( m_Target, m_Method, fragment);
        			 finish();
        			 Log.d("shouldOverrideUrlLoading", fragment);
        		 }
        	 }
        	 
        	 return true;    
         }
    }
}

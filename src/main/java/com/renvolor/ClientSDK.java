package com.renvolor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cyrolia.CacheData;
import com.cyrolia.DeviceUUID;
import com.cyrolia.WebRequest;

import org.json.JSONObject;

/**
 * Gets an account id for this device's UUID, optionally bound to a Facebook access token, from the
 * server at the given URL. The result is reported through EventHandler.
 */
public class ClientSDK {
	public interface EventHandler {
		void onGetAccountId(int was_auth, String accountid);
	}
	
	private EventHandler	eventHandler;
	/**
	 * Set before the worker thread starts and cleared in that thread's finally block. Calls made
	 * while it is set return with no callback.
	 */
	private volatile boolean gettingAccountId	= false;
	static boolean			disableLog				= false;
	
	public ClientSDK(EventHandler e) {
		eventHandler	= e;
	}
	
	public void getAccountId(Activity activity, String accessToken, String url) {
		CacheData.initCacheData(activity.getApplicationContext());
		debugLog("getAccount() is BEGIN");
		debugLog("accessToken=" + (accessToken == null ? null : "***") + ", url=" + url);
		
		// Check if user has logged in facebook.
		if(null == accessToken){
			debugLog("accessToken is null, no facebook account needs to bind");
		}
		
		// In some games, we don't need the binding server to check user ID.
		// In this case, 'url' would be null, and we just return a simple ID.
		if( null == url )
		{
			// Stand-alone mode answers synchronously on the caller's thread with result 1.
			debugLog("stand-alone mode is ON, and a test account id = 'A123456789' is returned");
			if( eventHandler != null ) eventHandler.onGetAccountId(1, "A123456789");
			
		}
		else 
		{						
			// Only one request is handled at a time.
			if( gettingAccountId ){
				debugLog("previous request already running in thread, skip this");
				return;
			}
			else{
				gettingAccountId = true;
			}
			

			debugLog("stand-alone mode is OFF");
			
			// A query string could be attached together with the url.
			// We pick the query string here.
			String query = null;
			int idx = url.indexOf('?');
			
			if( idx != -1 ) query = url.substring(idx + 1);
			Uri redirectUri = Uri.parse(url);

			Bundle param = new Bundle();
			param.putString("uuid", DeviceUUID.getCurDeviceUUID(activity.getApplicationContext()));
			// When the token is null, buildUri skips it because only String values are appended,
			// so no access_token appears in the URL.
			param.putString("access_token", accessToken);

			String scheme = "http";
			// Only an "https" prefix keeps https. Every other URL is rebuilt as http.
			if (url.substring(0, 5).compareTo("https") == 0) {
				scheme = "https";
			}
			String urlfinal = buildUri(scheme, redirectUri.getEncodedAuthority(), redirectUri.getPath(), param).toString();
			if( null != query ) urlfinal += "&" + query;
			
			// Android doesn't allow to make http request in main thread, so a new thread
			// would be necessary.
			MyThread t = new MyThread(urlfinal, activity);
			t.start();
		}
		
		debugLog("getAccount() is END");
	}
	
	private static String bindUuidLink(String link){
		WebRequest request = new WebRequest();
		// The call has a 10000 ms timeout. Transport failures are turned into JSON with error
		// codes -100 to -104, so the thread parses every outcome the same way.
		WebRequest.CallRetData retData = request.callUrl(link, true, 10000);
		String retStr;
		if( retData.code == -4 ){
			debugLog("binUuidLink encrypt error!");	
			retStr = "{\"error_code\":-104,\"accountid\":\"\"}";
		}
		else if( retData.code == -3 ){
			debugLog("binUuidLink interrupted!");	
			retStr = "{\"error_code\":-102,\"accountid\":\"\"}";
		}
		else if( retData.code == -2 ){
			debugLog("binUuidLink timeout!");
			retStr = "{\"error_code\":-101,\"accountid\":\"\"}";
		}
		else if( retData.code == -1 ){
			debugLog("bindUuidLink exception: "+retData.resultStr);	
			retStr = "{\"error_code\":-100,\"accountid\":\"\"}";
		}
		else{
			// The cache is updated only on code 0 when post data is present.
			if( (retData.code == 0) && (retData.postData != null) ){
				CacheData.update(retData.postData, retData.resultStr);
			}
			retStr = retData.resultStr;
		}
		
		return retStr;
		
	}
	
	class MyThread extends Thread{
		// Http request url
		String linkUrl = "";
		// Activity that started the request
		Activity saveActivity = null; 
		
		public MyThread(String u, Activity act){
			linkUrl = u;
			saveActivity = act;
		}
		
		// Run the callback to client program with result.
		private void runCallback(int result, String accountid) {
			// Runs on the worker thread, not the UI thread.
			if( eventHandler != null ) eventHandler.onGetAccountId(result, accountid); 
		}
		
		@Override
		public void run(){
			
			String jsonstr;
			try {
				jsonstr = bindUuidLink(linkUrl);
				if( eventHandler != null ) {
					JSONObject jsonobj;

					jsonobj = new JSONObject(jsonstr);
					int code = jsonobj.getInt("error_code");
					String accountid = jsonobj.getString("accountid");
					runCallback(code, accountid);
				}
				
			} catch (Exception e) {
				debugLog("thread exception: "+e.toString());
				// -110 covers both network and JSON parse failures, including a missing error_code
				// or accountid key.
				runCallback(-110, null);
			}
			finally{
				gettingAccountId = false;
			}

		}
	}
	

	private static Uri buildUri(String scheme, String authority, String path, Bundle parameters){
	    Uri.Builder builder = new Uri.Builder();
	    builder.scheme(scheme);
	    builder.encodedAuthority(authority);
	    builder.path(path);	    
	    for (String key : parameters.keySet()) {
	        Object parameter = parameters.get(key);
	        if (parameter instanceof String) {
	            builder.appendQueryParameter(key, (String) parameter);
	        }
	    }
	    return builder.build();	    
	}
	
	public static void disableDebugMsg() {
		disableLog = true;
	}
	
	public static void debugLog(String msg) {
		if( !disableLog ) {
			Log.d("Renvolor", msg);
		}
	}
}

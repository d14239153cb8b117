/*
 * Unity activity whose public methods are called from the game and report back through
 * UnityPlayer.UnitySendMessage to a given target object and method. Google Play billing goes
 * through m_IabHelper: RequestProduct creates it and sends the inventory back,
 * tryToStartPurchaseFlow sends a purchase's JSON and signature, tryToConsumePurchase consumes
 * tokens, and onActivityResult routes billing results back to it. These later calls use
 * m_IabHelper without a null check, so RequestProduct has to run first. Other methods start the
 * web view or RenvolorActivity with their arguments as Intent extras, report storage sizes and the
 * app version, register for GCM, and forward memory warnings to GameMainObject.
 */
package com.garravan.androidpluginforunity;

import IAB.FunyoursIabHelper;
import IAB.FunyoursIabResult;
import IAB.Inventory;
import IAB.Purchase;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.commons.InMobi;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import customwebview.CustomWebView;

import java.io.IOException;
import java.util.Arrays;

public class CustomActivity extends UnityPlayerNativeActivity {

    private static final String TAG = "AndroidPlugin"; 
    FunyoursIabHelper m_IabHelper = null;
    
    /**
     * Request code given to launchPurchaseFlow; handleActivityResult uses it to recognise the
     * purchase result coming back into onActivityResult.
     */
    static final int REQUEST_RID = 0x9cc0;
   
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        // InMobi is initialised before the Unity player is created in super.onCreate, and the
        // analytics session starts after it; onDestroy ends that session.
        InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
        super.onCreate(savedInstanceState);
        InMobiAnalytics.startSessionManually();
    }  
  
    @Override  
    protected void onDestroy() {  
        // Disposing releases the helper, and clearing the field means a later RequestProduct
        // builds a new one.
        if (m_IabHelper != null) {
            m_IabHelper.dispose();
            m_IabHelper = null;
        }
        super.onDestroy();
        InMobiAnalytics.endSessionManually();
    }
    
    /**
     * Returns true as soon as the flow has been launched, not when the purchase succeeds. A null
     * or empty SKU, or an IllegalStateException from the helper, returns false. The result arrives
     * later in the listener, which sends "<original JSON>;<signature>" only on success; a failed
     * purchase sends nothing to Unity.
     */
    public boolean tryToStartPurchaseFlow(String pSku, final String target, final String method)
    {
		boolean returnValue = true;
        if( pSku != null )
        {
            if(!pSku.isEmpty())
            {
                Log.d(TAG, "Ask to Buy : "+pSku);
                try {
                    m_IabHelper.launchPurchaseFlow(this, pSku, REQUEST_RID, new FunyoursIabHelper.OnIabPurchaseFinishedListener(){
                        public void onIabPurchaseFinished(FunyoursIabResult result, Purchase info) {
                            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

                            if( !result.isFailure() )
                            {
                                UnityPlayer.UnitySendMessage(target, method, info.getOriginalJson()+";"+info.getSignature());
                            }

                        }});
                }catch(IllegalStateException e) {
					returnValue = false;
		        }
            }
			else
			{
				returnValue = false;
			}
        }
        else
        {
			returnValue = false;
        }
        
        return returnValue;
    }
    
    /**
     * Creates the helper once with the given key and runs setup only while inAppServiceSupported
     * is false. After a successful setup the inventory is queried asynchronously and its toString
     * is sent to pTarget.pMethod; a failed setup or query sends nothing, so the caller gets no
     * reply.
     */
    public void RequestProduct(final String pVerifyGooglePlayCode, final String pTarget, final String pMethod)
    {
        // We're being asked to make billing support available.  Create and start
        // the setup process

        if (m_IabHelper == null)
        {
            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d(TAG, "Creating IAB helper.");
            m_IabHelper = new FunyoursIabHelper(CustomActivity.this, pVerifyGooglePlayCode);
    
            // enable debug logging (for a production application, you should set this to false).
            m_IabHelper.enableDebugLogging(true);
        }
        
        if (!m_IabHelper.inAppServiceSupported())
        {
            Log.d(TAG, "Starting setup.");
            m_IabHelper.startSetup(new FunyoursIabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(FunyoursIabResult result)
                {
                    Log.d(TAG, "Setup finished.");
                    if (result.isSuccess())
                    {
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        m_IabHelper.queryInventoryAsync(new FunyoursIabHelper.QueryInventoryFinishedListener()
                        {
                            public void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory)
                            {
                                Log.d(TAG, "Query inventory finished.");
                    
                                if(!result.isFailure())
                                {
                                    UnityPlayer.UnitySendMessage(pTarget, pMethod, inventory.toString());
                                }
                            }
                        });
                    }
                }
            });
        }
    }
    
    public void Request1758Billing( String userid, String gameid )
	{
		
	}
	
    
    public void OpenUrl(String url, String pTarget, String pMethod, String pReceive)
	{
        // A null or empty URL does nothing; the four extras are passed on to CustomWebView as they
        // are.
        if(url != null && !url.isEmpty())
        {
            Intent WebViewIntent = new Intent( this,CustomWebView.class );
            WebViewIntent.putExtra("url",url);
            WebViewIntent.putExtra("target",pTarget);
            WebViewIntent.putExtra("method",pMethod);
            WebViewIntent.putExtra("receive",pReceive);
            startActivity(WebViewIntent);
        }
    }

    public void tryToConsumePurchase(final String [] token)
    {
        // The consume call is posted to the UI thread, and with a null listener no completion is
        // reported to Unity.
        runOnUiThread(new Runnable() {
            public void run() {
		        m_IabHelper.consumeAsync(Arrays.asList(token), null);
            } 
        });
    }

    public void RenvoLorLogin(final String pTarget, final String pMethod, final String pLoginType, final String pToken, final String pUrl)
    {
	System.out.println("GamInfiInstantLogin pTarget = " + pTarget + ", pMethod = " + pMethod + ", pLoginType = " + pLoginType);

    	// Only empty strings are refused: a null argument fails "".equals and still passes, and
    	// pToken and pUrl are not checked at all.
    	if(!"".equals(pTarget) && !"".equals(pMethod) && !"".equals(pLoginType) )
    	{
	    	Intent RenvolorIntent = new Intent(this, RenvolorActivity.class);
	    	RenvolorIntent.putExtra("target",pTarget);
	    	RenvolorIntent.putExtra("method",pMethod);
	    	RenvolorIntent.putExtra("login_type", pLoginType);
            RenvolorIntent.putExtra("token", pToken);
            RenvolorIntent.putExtra("gaminfinityserverurl", pUrl);
	    	startActivity(RenvolorIntent);
    	}
    }

    /**
     * Reuses the login_type extra with the fixed value "Share Dialog" to mark the request, and
     * adds the three feed dialog texts.
     */
    public void FacebookShareDialog(String pTarget, String pMethod, String pName, String pCaption, String pDescription )
    {
    	Intent RenvolorIntent = new Intent(this, RenvolorActivity.class);
    	RenvolorIntent.putExtra("login_type", "Share Dialog");
    	RenvolorIntent.putExtra("target",pTarget);
    	RenvolorIntent.putExtra("method",pMethod);
    	RenvolorIntent.putExtra("feed_dialog_name", pName);
    	RenvolorIntent.putExtra("feed_dialog_caption", pCaption);
    	RenvolorIntent.putExtra("feed_dialog_description", pDescription);
    	startActivity(RenvolorIntent);
    }

    /**
     * Same pattern as FacebookShareDialog, with login_type "Share Image" plus a message and a
     * local image path.
     */
    public void FacebookShareImage(String pTarget, String pMethod, String pMessage, String pImageLocalPath )
    {
    	Intent RenvolorIntent = new Intent(this, RenvolorActivity.class);
    	RenvolorIntent.putExtra("login_type", "Share Image");
    	RenvolorIntent.putExtra("target",pTarget);
    	RenvolorIntent.putExtra("method",pMethod);
    	RenvolorIntent.putExtra("message",pMessage);
    	RenvolorIntent.putExtra("image_local_path", pImageLocalPath);
   	System.out.println("FacebookShareImage, " + pTarget + ", " + pMethod);
    	startActivity(RenvolorIntent);
    }

    /**
     * Unlike the other RenvolorActivity launches, no target or method is passed, so no Unity reply
     * target is given.
     */
    public void GetAchievement(String pLoginType, String pAccountID, String pAchievementID)
	{
		Intent intent = new Intent(CustomActivity.this, RenvolorActivity.class);
		intent.putExtra( "login_type", pLoginType );
		intent.putExtra( "account_id", pAccountID );
		intent.putExtra( "achievement_id", pAchievementID);
		startActivity(intent);
	}

    public String GetVersionName()
	{
    	// Stays "" when the package cannot be found.
    	String versionName = "";
    	
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionName;
	}
    
    String SENDER_ID = "";
    GoogleCloudMessaging gcm;
    Context context;
    
    /**
     * GoogleCloudMessaging.register blocks until it gets an ID, so this should not be called on
     * the UI thread. An IOException is only logged, and the method then returns "".
     */
    public String RegisterToGCMAndGetID(String sender_id)
    {
    	SENDER_ID = sender_id;
    	String regid = "";
    	
    	try
		{
			gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
			regid = gcm.register(SENDER_ID);
			
			Log.d(TAG, "Device registered, registration ID=" + regid);
		}
		catch (IOException ex)
		{
			Log.d(TAG, "Error :" + ex.getMessage());
		}
		
		return regid;
    }

    /**
     * Size in bytes of the external storage volume or of the data partition.
     */
    public long totalSpace(boolean isExternal)
    {
    	if(isExternal)
    	{
    		return android.os.Environment.getExternalStorageDirectory().getTotalSpace();
    	}
    	else
    	{
    		return Environment.getDataDirectory().getTotalSpace();
    	}
    }
    
    public long freeSpace(boolean isExternal)
    {
    	if(isExternal)
    	{    		
    		long freespace = android.os.Environment.getExternalStorageDirectory().getFreeSpace();
    		if(freespace == Environment.getDataDirectory().getFreeSpace())
    		{
    			// same as internal storage: no separate SD card
    			freespace = 0;
    		}
    		
    		return freespace;
    	}
    	else
    	{
    		return Environment.getDataDirectory().getFreeSpace();
    	}
    }
    
    /**
     * Uses usable rather than free space, so blocks the app cannot use count as busy. Example:
     * 1000 bytes total and 300 usable gives 700.
     */
    public long busySpace(boolean isExternal)
    {
    	if(isExternal)
    	{
    		return  android.os.Environment.getExternalStorageDirectory().getTotalSpace() - 
    				android.os.Environment.getExternalStorageDirectory().getUsableSpace();
    	}
    	else
    	{
    		return  android.os.Environment.getDataDirectory().getTotalSpace() - 
    				android.os.Environment.getDataDirectory().getUsableSpace();
    	}
    }
    
	private boolean checkPlayServices() 
	{
		Log.d(TAG, "checkPlayServices");
		
		Activity activity = UnityPlayer.currentActivity;
		
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
	        {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        else 
	        {
	            Log.i(TAG, "This device is not supported.");
	        }
	        
	        return false;
	    }
	    
	    return true;
	}
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Billing results go to the helper first, and only requests it does not handle reach the Unity
	 * activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    if (m_IabHelper.handleActivityResult(requestCode, resultCode, data)) 
	    {
	        Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	    else
		{
	    	super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onLowMemory() 
	{
		super.onLowMemory();
		
		Log.e(TAG,"onLowMemory() -> clearImageCacheFu!!!");

		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
        
        // availMem is in bytes, and the shift by 10 gives KiB, e.g. 2,097,152 >> 10 = 2048k;
        // threshold is converted the same way below.
        Log.i(TAG,"剩餘記憶體:" + (mi.availMem >> 10)+"k");
        Log.i(TAG,"是否是低記憶體運行：" + mi.lowMemory);
        Log.i(TAG,"當系統剩餘記憶體低於" + (mi.threshold >>10 ) +"k" +  "時就視為低記憶體運行");
		
        UnityPlayer.UnitySendMessage("GameMainObject", "OnMemoryWarning", "");
	}
	
	/**
	 * Every trim level sends the same warning to Unity; the level itself is only logged.
	 */
	public void onTrimMemory(int level) 
	{
	    Log.e(TAG," onTrimMemory ... level:" + level);
	    
	    UnityPlayer.UnitySendMessage("GameMainObject", "OnMemoryWarning", "");
	}
}

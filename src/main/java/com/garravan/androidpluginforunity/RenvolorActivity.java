/*
 * Bridges a Unity game to account lookup, Facebook feed posting and photo upload: onCreate copies
 * the Unity message target, method and request values from the launching Intent, then routes on
 * login_type to a single action. Account lookups go through ClientSDK, which answers in
 * onGetAccountId, while the feed dialog and photo upload use the active Facebook Session. Lookup
 * and upload results go back to Unity through UnitySendMessage on the stored target and method
 * before the activity closes; the feed dialog only shows a toast and closes. A session status
 * callback, attached between onStart and onStop, reruns the Facebook, share or upload step
 * whenever the active session reports itself opened.
 */
package com.garravan.androidpluginforunity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.widget.WebDialog;
import com.renvolor.ClientSDK;
import com.renvevio.sdk.SDKUtil;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

public class RenvolorActivity extends Activity implements ClientSDK.EventHandler{
    
	/**
	 * Built with this activity as its EventHandler, so every account lookup it starts ends in
	 * onGetAccountId.
	 */
	private ClientSDK	m_ClientSDK;

	/**
	 * Name of the Unity object and method that every UnitySendMessage call in this class targets,
	 * filled from the "target" and "method" extras.
	 */
	private String m_Target			= "";
	private String m_Method			= "";
	
	/**
	 * Read both in onCreate and in SessionStatusCallback, so it decides the action on first launch
	 * and again on each later session opening.
	 */
	private String m_pLoginType		= "";
	private String m_pToken		  	= "";
	private String m_FeedDialogName = "";
	private String m_FeedDialogCaption = "";
	private String m_FeedDialogDescription = "";
	private String m_ImageLocalPath = "";
	private String m_Message = "";
	
	private String m_AccountID 	 	  = "";
	private String m_AchievementID 	 	   = "";

	/**
	 * When the "gaminfinityserverurl" extra is absent this becomes null, and ClientSDK then
	 * answers at once with a fixed test id and makes no network call.
	 */
	private String m_RenvolorServerUrl = "";
	
	/**
	 * Passed to SDKUtil.taskComplete only in the Achievement branch.
	 */
	private final String				    KNOCKKNOCK_PACKAGE_NAME			= "com.example.package_name";
	private final String				    KNOCKKNOCK_PACKAGE_KEY			=   "YOUR_PACKAGE_KEY";
	

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
				
		// Created before dispatch because the Instant and Facebook branches call it immediately.
		m_ClientSDK  = new ClientSDK(this);
		
		// Each extra missing from the Intent sets its field to null, replacing the empty-string
		// default.
		m_Target     = getIntent().getStringExtra("target");
		m_Method     = getIntent().getStringExtra("method");
		m_pLoginType = getIntent().getStringExtra("login_type");
		m_pToken     = getIntent().getStringExtra("token");
		m_FeedDialogName = getIntent().getStringExtra("feed_dialog_name");
		m_FeedDialogCaption = getIntent().getStringExtra("feed_dialog_caption");
		m_FeedDialogDescription = getIntent().getStringExtra("feed_dialog_description");
		m_ImageLocalPath = getIntent().getStringExtra("image_local_path");
		m_Message = getIntent().getStringExtra("message");
		
		m_AccountID    = getIntent().getStringExtra("account_id");
		m_AchievementID = getIntent().getStringExtra("achievement_id");
		m_RenvolorServerUrl     = getIntent().getStringExtra("gaminfinityserverurl");
		// Dispatches on login_type. Any type not listed here reaches finish() below.
		if(m_pLoginType.compareTo("Instant") == 0){
			onInstantLogin();
		}		
		else if(m_pLoginType.compareTo("Facebook") == 0){
			onFacebookLogin(m_pToken);			
		}
		else if(m_pLoginType.compareTo("Share Dialog") == 0){
			onShareDialog();
		}
		else if(m_pLoginType.compareTo("Share Image") == 0){
			onUploadImage();
		}
		else if(m_pLoginType.compareTo("Achievement") == 0){
		    // Reports the achievement for the given account through SDKUtil; unlike the other
		    // branches, it calls neither UnitySendMessage nor finish here.
		    SDKUtil.taskComplete(this, KNOCKKNOCK_PACKAGE_NAME, KNOCKKNOCK_PACKAGE_KEY,  m_AccountID, m_AchievementID);
		}
		else{
			finish();
		}		
		
	}
	
	/**
	 * Opens a Facebook feed dialog on the active session with the name, caption and description
	 * extras; its listener shows a toast for the outcome and then closes the activity.
	 */
	void onShareDialog() {
        Bundle params = new Bundle();
        params.putString("name", m_FeedDialogName);
        params.putString("caption", m_FeedDialogCaption);
        params.putString("description", m_FeedDialogDescription);
        
        WebDialog feedDialog = (
            new WebDialog.FeedDialogBuilder(this,
                Session.getActiveSession(),
                params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle values,
                    FacebookException error) {
                    if (error == null) {
                        // When the story is posted, echo the success
                        // and the post Id.
                        final String postId = values.getString("post_id");
                        // A null post_id without an error means the user cancelled from inside the
                        // dialog rather than closing it.
                        if (postId != null) {
                            Toast.makeText(getApplicationContext(),
                                "Posted story, id: "+postId,
                                Toast.LENGTH_SHORT).show();
                        } else {
                            // User clicked the Cancel button
                            Toast.makeText(getApplicationContext(), 
                                "Publish cancelled", 
                                Toast.LENGTH_SHORT).show();
                        }
                    } else if (error instanceof FacebookOperationCanceledException) {
                        // User clicked the "x" button
                        Toast.makeText(getApplicationContext(), 
                            "Publish cancelled", 
                            Toast.LENGTH_SHORT).show();
                    } else {
                        // Generic, ex: network error
                        Toast.makeText(getApplicationContext(), 
                            "Error posting story", 
                            Toast.LENGTH_SHORT).show();
                    }
                    
                    // Reached on every outcome (posted, cancelled or failed), so the activity
                    // always closes once the dialog completes.
                    RenvolorActivity.this.finish();
                }

            })
            .build();
        feedDialog.show();
    }
	
	  /**
	   * Decodes the image file, posts it through newMyRequest and tells Unity "SUCCESS" or
	   * "FAILED_UPLOAD".
	   */
	  void onUploadImage() {
	        final Bitmap bitMap;
	           
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	          
	        bitMap = BitmapFactory.decodeFile(m_ImageLocalPath, options);
	        // decodeFile gives null for a missing or undecodable file; that case reports failure
	        // at once and sends no request.
	        if (bitMap == null) {
	        	UnityPlayer.UnitySendMessage(m_Target, m_Method, "FAILED_UPLOAD");
	        	finish();
	        	return;
	        }


	        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

	        Request request = newMyRequest(Session.getActiveSession(), bitMap, 
	        		m_Message,  null,
	                new Request.Callback() {
	                    public void onCompleted(Response response) {
	                        // Skips the reply if the activity is already finishing, so a late
	                        // response neither messages Unity nor calls finish a second time.
	                        if (!isFinishing()) {

                                // The error is only logged; success or failure is decided solely
                                // by whether a graph object came back.
                                if (response.getError() != null) {
                                    Log.d("DEMO", "photo upload problem. Error="+response.getError());

                                }
	                            GraphObject go = response.getGraphObject();
	                            if (go == null) {
	                            	Log.d("DEMO", "failed photo upload/no response");
	                            	System.out.println("======  failed photo upload/no response");
	                            	System.out.println("onUploadImage 4, " + m_Target + ", " + m_Method);
									UnityPlayer.UnitySendMessage(m_Target, m_Method, "FAILED_UPLOAD");
	                            }
	                            else {
	                            	System.out.println("onUploadImage 5, " + m_Target + ", " + m_Method);
	                            	UnityPlayer.UnitySendMessage(m_Target, m_Method, "SUCCESS");
	                            }

	                            RenvolorActivity.this.finish();
	                        }
	                    }
	                });
	        request.executeAsync();
	    }
	 
	  /**
	   * Builds a POST to me/photos carrying the bitmap as "picture" when an image is given,
	   * otherwise to me/feed; "place" and "message" are added only when non-null. Example: image
	   * set, message "hi", place null gives POST me/photos with picture and message=hi.
	   */
	  public Request newMyRequest(Session session, Bitmap image,
	            String message, GraphPlace graphPlace,
	            Request.Callback callback) {
	        Bundle parameters = new Bundle();
	        Request request = null;
	        if (graphPlace != null) {
	            parameters.putString("place", graphPlace.getId());
	        }
	        if (message != null) {
	            parameters.putString("message", message);
	        }
	        if (image != null) {
	            parameters.putParcelable("picture", image);
	            request = new Request(session, "me/photos", parameters,
	                HttpMethod.POST, callback);
	        }
	        else {
	            request = new Request(session, "me/feed", parameters,
	                    HttpMethod.POST, callback);
	        }

	        return request;
	    }
	  
	  
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Back sends an empty string to Unity so the caller gets an empty result; default handling
		// then runs as usual.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			UnityPlayer.UnitySendMessage(m_Target, m_Method, "");
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onStart() {
		System.out.println("====== onStart");
	    // The null check covers launches where no Facebook session exists yet; pairing with onStop
	    // limits callbacks to the started period.
	    if (Session.getActiveSession() != null)
	    {
	         Session.getActiveSession().addCallback(statusCallback);    
	    }
	    super.onStart();
	}
	
	@Override
	public void onStop() {
		System.out.println("====== onStop");
	    if (Session.getActiveSession() != null)
	    {
	         Session.getActiveSession().removeCallback(statusCallback);
	    }
	    super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("====== onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// Hands the result of Facebook's login UI to the session so it can finish opening and fire
		// statusCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{			
		System.out.println("====== onSaveInstanceState");
	    super.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    // Stores the active session in the saved state so it can be restored if the activity is
	    // recreated.
	    Session.saveSession(session, outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
		
	/**
	 * Passes a null token, so ClientSDK sends only the device UUID to the server.
	 */
	public void onInstantLogin()
	{
		System.out.println("======onInstantLogin");
		m_ClientSDK.getAccountId(this, null, m_RenvolorServerUrl);
	}
	
	public void onFacebookLogin(String  pAccountToken)
	{
		// The token is masked so it never reaches the log.
		System.out.println("======onFacebookLogin, pAccountToken = " + (pAccountToken == null ? null : "***"));
		m_ClientSDK.getAccountId(this, pAccountToken, m_RenvolorServerUrl);
	}
	
	/**
	 * Called by ClientSDK either on the same thread in stand-alone mode or on its worker thread
	 * after the HTTP call. Only the id goes to Unity; the result code is just logged, and a worker
	 * exception arrives as -110 with a null id.
	 */
	@Override
	public void onGetAccountId(int result, String accountId) {		
		System.out.println("======Renvolor onGetAccountId, accountId = " + accountId + ", result = " + result);
		
		Log.d("DEMO", "onGetAccountId(), result = " + result + ", AccountID = " + accountId);
		
		UnityPlayer.UnitySendMessage(m_Target, m_Method, accountId);
		finish();    
	}
    
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {      
            // Only opened sessions act, and only the Facebook, Share Dialog and Share Image types
            // respond; other types ignore session changes.
            if (session.isOpened()) 
            {           	        	          	
            	if(m_pLoginType.compareTo("Facebook") == 0){            		            	     		
					// Uses the session's current token rather than the one from the Intent.
					onFacebookLogin(session.getAccessToken());            		            	
				}
            	else if(m_pLoginType.compareTo("Share Dialog") == 0)
            	{
            		onShareDialog();
            	}
            	else if(m_pLoginType.compareTo("Share Image") == 0){
            		onUploadImage();        
            	}         	
            }
        }
    }
	
    /**
     * One shared instance, so removeCallback in onStop detaches the exact object onStart added.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
}

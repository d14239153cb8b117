/*
 * Sends requests from the host app to a service in a separately installed companion package, each
 * request packed as a Bundle keyed by "func". Each public request method first checks with the
 * package manager that the companion package is installed, and returns silently if it is not.
 * Before onResume, task and rank requests go straight out through startService. After onResume,
 * they are queued and a bound Messenger connection is opened; once the service is registered,
 * onServiceConnected drains the queue, and MSG_UNSOL_MESSAGE replies are routed to the current
 * ServiceCallback. All state is static, so one activity, one queue and one callback are shared
 * across the process.
 */
package com.renvevio.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SDKUtil {

	/**
	 * Message codes exchanged with the service; unsolicited replies carry func, error_code and
	 * error_message in their data Bundle.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_UNSOL_MESSAGE = 3;
	
	public static int TASK_LOG_RESULT = 101;
	public static int TASK_LOG_COMPLETE = 102;
	public static int RANK_SCORE_COMPLETE = 103;
	
	private static String KNOCK_PKG_NAME = "com.renvevio.knock2";
	/**
	 * Explicit component used for every startService and bindService call below.
	 */
	private static String KNOCK_SDK_SERVICE = KNOCK_PKG_NAME+".sdk.SdkService";
	private static final Logger logger = Logger.getLogger("com.renvevio.sdk.SDKUtil");
	/**
	 * Records the pname of the most recent request that passed the install check.
	 */
	private static String game_pname = null;
	/**
	 * Set by onResume; onServiceConnected drains the queue through it, so it must be set before a
	 * bind completes.
	 */
	private static Activity mContext = null;
	private static Messenger mService = null;
	/**
	 * Becomes true only after the register message is sent successfully; onPause and
	 * onServiceDisconnected reset it.
	 */
	private static boolean mBound = false;
	/**
	 * Only ever set to true here, so after the first onResume every later task or rank request
	 * takes the queued bind path.
	 */
	private static boolean mUseBind = false;
	
	/**
	 * Bundles waiting for a bound connection, sent in the order they were added.
	 */
	private static List<Bundle> queueList = new ArrayList<Bundle>();
	
	/**
	 * The same instance must reach unbindService in onPause, so it is kept as a single static
	 * object.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
		// The reply Messenger is created on the first connection and reused on reconnects, so
		// replies always reach one handler.
		Messenger mMessenger = null;

        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
        	
        	SDKUtil.mService = new Messenger(service);
        	if (mMessenger == null) {
        		mMessenger = new Messenger(new IncomingHandler());
        	}
            // The register message hands the service the reply Messenger; mBound is set and the
            // queue flushed only after it is sent. If send throws, mBound stays false and queued
            // bundles wait for the next bind.
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                SDKUtil.mService.send(msg);
                mBound = true;
                queueStart(mContext);
            } catch (RemoteException e) {
            	logger.warning("SDKSERVICE IS NOT RUNNING");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	SDKUtil.mService = null;
        	mBound = false;
        }
        /**
         * Handler of incoming messages from the service.
         */
        class IncomingHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
            	logger.info("Received from service");
                switch(msg.what) {
                case MSG_UNSOL_MESSAGE:
                	// A missing error_code reads as 0, which the default callback logs as success.
                	String func = msg.getData().getString("func");
        			int error_code = msg.getData().getInt("error_code");
        			String error_message = msg.getData().getString("error_message");
            		// Uses whichever callback is current when the reply arrives, so replies after
            		// onPause go to the logging callback.
            		mServiceCallback.callback(func, error_code, error_message);
                    break;
                default:
                    super.handleMessage(msg);
                }
            }
        }
    };
	
	public abstract static class ServiceCallback {
		public abstract void callback(String func, int errorCode, String errorMessage);
	};
    /**
     * Logs success when the error code is 0, otherwise logs failure with the message.
     */
    public static ServiceCallback mServiceCallback = new ServiceCallback() {
		@Override
		public void callback(String func, int error_code, String error_message) {
			if(error_code == 0) {
				logger.info(func+" CALL KNOCK2 SUCCESS");
			} else {
				logger.info(func+" CALL KNOCK2 FAILURE : "+error_message);
			}
		}
	};
	

    public static void onResume(Activity context, ServiceCallback sc) {
    	mServiceCallback = sc;
    	onResume(context);
    }
	
	/**
	 * Only records state; the actual bind waits until the first queued request.
	 */
	public static void onResume(Activity context) {
		mUseBind = true;
		mContext = context;
	}
	
	/**
	 * Restores a logging callback, then, if bound, sends unregister and unbinds; a failed send is
	 * only printed and the unbind still runs.
	 */
	public static void onPause(Activity context) {
		mServiceCallback = new ServiceCallback() {
			@Override
			public void callback(String func, int error_code, String error_message) {
				if(error_code == 0) {
					logger.info(func+" CALL KNOCK2 SUCCESS");
				} else {
					logger.info(func+" CALL KNOCK2 FAILURE : "+error_message);
				}
			}
		};
		
		if(mBound) {
			try {
				Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			context.unbindService(mConnection);
			mBound = false;
		}
	}
	
	/**
	 * Returns true only when the package manager finds the package; NameNotFoundException leaves
	 * packageInfo null.
	 */
	public static boolean checkKnock(Activity context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(KNOCK_PKG_NAME, 0); 
		} catch (PackageManager.NameNotFoundException e) { }
		
		return packageInfo != null;
	}
	
	/**
	 * Each call delivers one request bundle to the service as intent extras.
	 */
	private static void startService(Activity context, Bundle data) {
		Intent intent = new Intent();
		intent.setClassName(KNOCK_PKG_NAME, KNOCK_SDK_SERVICE);
		intent.putExtras(data);
		context.startService(intent);
	}
	
	/**
	 * When not bound, binding is started and the queue is drained later in onServiceConnected;
	 * when already bound, the queue is drained now.
	 */
	private static void bindStartService(Activity context) {
		if(!mBound) {
			Intent intent = new Intent();
			intent.setClassName(KNOCK_PKG_NAME, KNOCK_SDK_SERVICE);
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			queueStart(context);
		}
	}
	
	/**
	 * Each bundle is removed from the front before sending, so bundles go out in order and each is
	 * sent at most once.
	 */
	private static void queueStart(Activity context) {
		while(queueList.size() > 0) {
			logger.info("queueStart");
			Bundle data = queueList.remove(0);
			startService(context, data);
		}
	}
	
	/**
	 * Unlike the task and rank requests, this one always goes straight to startService and never
	 * uses the queue.
	 */
	public static void clearSdkLog(Activity context, String pname, String pkey) {
		if(!checkKnock(context)) {
			return;
		}
		game_pname = pname;
		
		logger.info("SDK LOG HAS BEEN CLEARED");
		Bundle bundle = new Bundle();
		bundle.putString("func", "clear_sdk_log");
		bundle.putString("pname", pname);
		bundle.putString("pkey", pkey);
		
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClassName(KNOCK_PKG_NAME, KNOCK_SDK_SERVICE);
		context.startService(intent);
	}
	
	public static void clearTaskLog(Activity context, String pname, String pkey) {
		clearSdkLog(context, pname, pkey);
	}
	
	public static void taskComplete(Activity context, String pname, String pkey, String vid, String tid) {
		if(!checkKnock(context)) {
			return;
		}
		game_pname = pname;
		
		logger.info("SEND TASK COMPLETE TO KNOCK");
		// A null or empty vid becomes the device id, e.g. "" turns into "bid_" plus the serial.
		if(vid == null || vid.equals("")) vid = getDeviceId(context);
		
		Bundle bundle = new Bundle();
		bundle.putString("func", "task_complete");
		bundle.putString("pname", pname);
		bundle.putString("pkey", pkey);
		bundle.putString("vid", vid);
		bundle.putString("tid", tid);
		
		// Queue-and-bind after onResume, otherwise a direct start.
		if(mUseBind) {
			queueList.add(bundle);
			bindStartService(context);
		} else {
			logger.info("Start Service");
			startService(context, bundle);
		}
	}

	public static void getTaskLog(Activity context, String pname, String pkey) {
		logger.warning("SDKUtil.getTaskLog() NOT SUPPORTED IN THIS VERSION");
	}
	
	/**
	 * Delegates with rtype "highest".
	 */
	public static void updateRankScore(Activity context, String pname, String pkey, String vid, int score) {
		updateRankScoreHighest(context, pname, pkey, vid, score);
	}
	
	public static void updateRankScoreHighest(Activity context, String pname, String pkey, String vid, int score) {
		if(!checkKnock(context)) {
			return;
		}
		game_pname = pname;
		
		logger.info("SEND UPDATE RANK TO KNOCK");
		if(vid == null || vid.equals("")) {
			vid = getDeviceId(context);
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("func", "updateRankScore");
		bundle.putString("rtype", "highest");
		bundle.putString("pname", pname);
		bundle.putString("pkey", pkey);
		bundle.putString("vid", vid);
		bundle.putInt("score", score);
		
		if(mUseBind) {
			queueList.add(bundle);
			bindStartService(context);
		} else {
			logger.info("Start Service");
			startService(context, bundle);
		}
	}

	/**
	 * Identical to updateRankScoreHighest except that rtype is "lowest".
	 */
	public static void updateRankScoreLowest(Activity context, String pname, String pkey, String vid, int score) {
		if(!checkKnock(context)) {
			return;
		}
		game_pname = pname;
		
		logger.info("SEND UPDATE RANK TO KNOCK");
		if(vid == null || vid.equals("")) {
			vid = getDeviceId(context);
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("func", "updateRankScore");
		bundle.putString("rtype", "lowest");
		bundle.putString("pname", pname);
		bundle.putString("pkey", pkey);
		bundle.putString("vid", vid);
		bundle.putInt("score", score);
		
		if(mUseBind) {
			queueList.add(bundle);
			bindStartService(context);
		} else {
			logger.info("Start Service");
			startService(context, bundle);
		}
	}

	/**
	 * On API 9 and up with a known Build.SERIAL, returns "bid_" plus the serial; otherwise returns
	 * "aid_" plus ANDROID_ID. The prefix shows which source was used.
	 */
	public static String getDeviceId(Context context) {
		String vid;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Build.UNKNOWN.equals(Build.SERIAL)) {
			vid = "bid_" + Build.SERIAL;
		} else {
			vid = "aid_"+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return vid;
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.warning("SDKUtil.onActivityResult() NOT SUPPORTED IN THIS VERSION");
	}
}

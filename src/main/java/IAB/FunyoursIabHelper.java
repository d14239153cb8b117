/*
 * Binds the store's billing service, checks for in-app support, and then serves purchases,
 * owned-item queries and consumption. startSetup's ServiceConnection callback sets m_SetupDone,
 * and launchPurchaseFlow needs that flag before it hands the store's buy screen to the caller's
 * activity. That activity's onActivityResult must pass its result on to handleActivityResult,
 * which reports to the listener stored at launch. queryInventoryAsync and consumeAsync each run
 * their store calls on a new thread and post the listener callback to the main looper through
 * m_Handler. Purchase data from both the purchase screen and the inventory passes through
 * verifyPurchase before a Purchase is built. dispose unbinds and clears the shared state.
 */
package IAB;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's in-app billing helper: binds Google Play's billing service (version 3), queries the
 * owned purchases, starts a purchase and consumes purchases. A purchase counts only when its
 * signature verifies against the public key given to the constructor.
 */
public class FunyoursIabHelper {
	private static final String TAG = "FunyoursIabHelper";

	/**
	 * Apart from the store's 0 for OK, the helper's own codes are negative. FunyoursIabResult
	 * counts any code other than 0 as a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_BILLING_UNAVAILABLE = -1009;

	/**
	 * These are the item type and the Bundle and Intent keys of the version-3 billing interface,
	 * and they must match the strings the store uses.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(FunyoursIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(FunyoursIabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(FunyoursIabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(List<String> purchaseTokens, List<FunyoursIabResult> results);
	}

	private Context m_Context;
	private final String m_SignatureBase64;
	/**
	 * The worker threads of the async calls post their listener callbacks here, so listeners
	 * always run on the main thread.
	 */
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private boolean m_DebugLog = false;
	private boolean m_SetupDone = false;
	private IInAppBillingService m_Service;
	private ServiceConnection m_ServiceConn;
	/**
	 * Pending-purchase state: launchPurchaseFlow sets these two fields and handleActivityResult
	 * reads and clears them.
	 */
	private int m_RequestCode;
	private OnIabPurchaseFinishedListener m_PurchaseListener;

	public FunyoursIabHelper(Context context, String base64PublicKey) {
		// The application context is kept so that the service binding does not hold on to an
		// Activity.
		m_Context = context.getApplicationContext();
		m_SignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		m_DebugLog = enable;
	}

	/** True once setup has found in-app billing supported. */
	public boolean inAppServiceSupported() {
		return m_SetupDone;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		m_ServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				m_Service = IInAppBillingService.Stub.asInterface(service);
				// The default stays "unavailable" when asInterface yields no service.
				int response = IABHELPER_BILLING_UNAVAILABLE;
				try {
					if (m_Service != null) {
						// The 3 is the billing API version being asked for. Any response other
						// than 0 leaves setup undone.
						response = m_Service.isBillingSupported(3, m_Context.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				m_SetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new FunyoursIabResult(response, m_SetupDone ? "Setup successful." : "Error checking for billing v3 support."));
			}

			public void onServiceDisconnected(ComponentName name) {
				m_Service = null;
				m_SetupDone = false;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, the listener is called synchronously before startSetup returns.
		// m_ServiceConn is cleared so that dispose does not unbind a connection that was never
		// made.
		if (!m_Context.bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE)) {
			m_ServiceConn = null;
			listener.onIabSetupFinished(new FunyoursIabResult(IABHELPER_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Call this last. Every other operation reads m_Context, which is cleared here, so the helper
	 * cannot be set up again afterwards.
	 */
	public void dispose() {
		logDebug("Disposing.");
		if (m_ServiceConn != null && m_Context != null) {
			m_Context.unbindService(m_ServiceConn);
		}
		m_SetupDone = false;
		m_ServiceConn = null;
		m_Service = null;
		m_Context = null;
		m_PurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// A disconnect resets m_SetupDone, so this also throws after the store service goes away.
		if (!m_SetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
		}
		try {
			// The final argument is sent to the store as an empty string.
			Bundle buyIntentBundle = m_Service.getBuyIntent(3, m_Context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new FunyoursIabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// These are stored only once the store has produced a buy intent, because
			// handleActivityResult matches on both fields.
			m_RequestCode = requestCode;
			m_PurchaseListener = listener;
			// The fill-in intent is empty and the flag arguments are all 0.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Clearing the listener stops a later result with the same request code from reaching
			// a purchase that never started.
			m_PurchaseListener = null;
			listener.onIabPurchaseFinished(new FunyoursIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
		}
	}

	/** Reads the purchase screen's result; false when the result is not the helper's own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// m_RequestCode defaults to 0, so the null-listener check is what keeps stray
		// request-code-0 results from being taken before any purchase starts.
		if (requestCode != m_RequestCode || m_PurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		// The listener is cleared before delivery, so each launched purchase is reported at most
		// once.
		m_PurchaseListener = null;
		FunyoursIabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new FunyoursIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		}
		else if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				if (!verifyPurchase(purchaseData, signature)) {
					// The exception is thrown into the catch below, so a bad signature and a
					// failing Purchase constructor both end in VERIFICATION_FAILED.
					throw new SecurityException("Signature verification failed");
				}
				purchase = new Purchase(purchaseData, signature);
				result = new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {
				result = new FunyoursIabResult(IABHELPER_VERIFICATION_FAILED, "Purchase not verified: " + e.getMessage());
			}
		}
		else if (resultCode == Activity.RESULT_OK) {
			// This branch is reached only when a nonzero code is present. For example, RESULT_OK
			// with RESPONSE_CODE 7 gives FunyoursIabResult(7, "Problem purchasing item.").
			result = new FunyoursIabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			result = new FunyoursIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else {
			result = new FunyoursIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The service and package name are read on the calling thread before the worker starts. A
		// null service, before setup, throws inside the try and ends as
		// IABHELPER_REMOTE_EXCEPTION.
		final IInAppBillingService service = m_Service;
		final String packageName = m_Context.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				FunyoursIabResult result = new FunyoursIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					String continueToken = null;
					// Owned items come in pages. Each reply may carry a continuation token, which
					// the next getPurchases call passes back until no token remains.
					do {
						Bundle owned = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, continueToken);
						int response = owned.getInt(RESPONSE_CODE);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new FunyoursIabResult(response, "Error refreshing inventory (querying owned items).");
							break;
						}
						ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						// The purchase-data and signature lists are index-aligned: entry i of one
						// is signed by entry i of the other.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
								result = new FunyoursIabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
								// This break leaves only the for loop. Purchases verified before
								// it stay in the inventory, and the while condition then ends
								// paging because result is no longer a success.
								break;
							}
							inventory.m_Purchases.add(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
						}
						continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
					} while (continueToken != null && result.isSuccess());
				} catch (Exception e) {
					result = new FunyoursIabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final FunyoursIabResult finalResult = result;
				// The inventory is delivered even on failure, holding whatever was verified before
				// the error.
				m_Handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final List<String> purchaseTokens, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = m_Service;
		final String packageName = m_Context.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				final List<FunyoursIabResult> results = new ArrayList<FunyoursIabResult>();
				// Tokens are consumed in list order, and a failing token does not stop the rest.
				// results therefore holds one entry per token, in the same order.
				for (String token : purchaseTokens) {
					int response;
					try {
						response = service.consumePurchase(3, packageName, token);
					} catch (Exception e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
					logDebug("Consumed " + token + ": " + response);
					results.add(new FunyoursIabResult(response, "Consuming purchase " + token));
				}
				// The listener may be null; the consumption still happens and nothing is posted.
				if (listener != null) {
					m_Handler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchaseTokens, results);
						}
					});
				}
			}
		}).start();
	}

	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The public key is decoded again on each call. Any failure, such as a bad key,
			// undecodable Base64 or null data, is caught below and returns false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_SignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact purchase JSON string, so any
			// change to that string fails verification.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (m_DebugLog) {
			Log.d(TAG, msg);
		}
	}
}

// Stand-in for the Play Store's in-app billing service (a host program, not rebuilt here). It
// answers unpaid: billing is supported for "inapp", the owned purchases are only those that a test's
// own call adds, and the purchase screen that getBuyIntent hands out never pays by itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String[]> mOwned = new LinkedHashMap<>();

	public PlayStoreBillingService(Context context) {
		mContext = context;
	}

	public synchronized void addOwnedPurchase(String purchaseJson, String signature) throws JSONException {
		mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] { purchaseJson, signature });
	}

	public synchronized boolean owns(String purchaseToken) {
		return mOwned.containsKey(purchaseToken);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}

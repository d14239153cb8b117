// Stand-in for Google Cloud Messaging (Google Play's push service, not rebuilt here): register
// answers a registration id made from the sender ids and the app's package.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Made locally. GCM registers through Google's servers.
	 */
	public String register(String... senderIds) throws IOException {
		String senders = String.join(",", senderIds);
		if (senders.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		return "gcm:" + mContext.getPackageName() + ":" + Integer.toHexString(senders.hashCode());
	}
}

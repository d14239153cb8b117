// Stand-in for InMobi's analytics (an ad service, not rebuilt here): it only logs what it was told.
package com.inmobi.analytics;

import android.util.Log;

public class InMobiAnalytics {
	public static void startSessionManually() {
		Log.d("InMobi", "startSessionManually");
	}

	public static void endSessionManually() {
		Log.d("InMobi", "endSessionManually");
	}
}

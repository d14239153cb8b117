// Stand-in for InMobi's SDK (an ad service, not rebuilt here): it only logs what it was told.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public class InMobi {
	public static void initialize(Activity activity, String appId) {
		Log.d("InMobi", "initialize(" + activity.getClass().getSimpleName() + ", " + appId + ")");
	}
}

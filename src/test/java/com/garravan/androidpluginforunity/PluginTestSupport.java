/*
 * Helpers that read Unity messages from the log tag "Unity", build the activity the plug-in
 * started most recently, and poll a condition while running main-looper work.
 */
package com.garravan.androidpluginforunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: Unity's received messages, the activities that the plug-in starts, and a bounded wait. */
public class PluginTestSupport {
	public static List<String> unityMessages() {
		// A new list is built on each call, so callers hold a snapshot and can compare sizes
		// before and after an action.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static <T extends Activity> T startNext(Class<T> activityClass) {
		// This takes the next activity intent recorded by the application and builds that activity
		// through setup with it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 200 rounds of idling plus a 25 ms sleep, about 5 seconds. The last
		// idle and check let a condition met in the final round still count.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}
}

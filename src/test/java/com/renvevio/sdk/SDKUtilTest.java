/*
 * Robolectric tests that check how SDKUtil reaches the Knock2 service, both by starting it with an
 * intent and by binding to it. Each test installs the com.renvevio.knock2 package in the shadow
 * package manager (or leaves it out), drives SDKUtil or the activity, then takes the started
 * service intents from the shadow application in order and checks their extras. setUp first resets
 * SDKUtil's static mUseBind and mBound to false. The bound-mode test puts a fake Messenger behind
 * the service binder and idles the main looper so that messages travel both ways.
 */
package com.renvevio.sdk;

import static com.garravan.androidpluginforunity.PluginTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.garravan.androidpluginforunity.CustomActivity;
import com.garravan.androidpluginforunity.RenvolorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKUtilTest {
	static final ComponentName KNOCK2_SERVICE = new ComponentName("com.renvevio.knock2", "com.renvevio.knock2.sdk.SdkService");
	CustomActivity activity;
	ShadowApplication application;

	@Before
	public void setUp() throws Exception {
		// These fields are static, so without this reset a value set in one test, such as by
		// onResume in the bound-mode test, could carry into later tests.
		for (String bindState : new String[] { "mUseBind", "mBound" }) {
			Field field = SDKUtil.class.getDeclaredField(bindState);
			field.setAccessible(true);
			// The null target works only because the fields are static.
			field.set(null, false);
		}
		activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
		application = shadowOf(RuntimeEnvironment.getApplication());
	}

	/**
	 * Only a package name is registered; nothingStartsWithoutKnock2 skips this call and expects no
	 * service start at all.
	 */
	void installKnock2() {
		PackageInfo knock2 = new PackageInfo();
		knock2.packageName = "com.renvevio.knock2";
		shadowOf(activity.getPackageManager()).installPackage(knock2);
	}

	/**
	 * Takes the oldest started service intent. It also proves that a start happened, because with
	 * none queued the intent is null and getComponent throws.
	 */
	Bundle nextServiceStart() {
		Intent intent = application.getNextStartedService();
		assertEquals(KNOCK2_SERVICE, intent.getComponent());
		return intent.getExtras();
	}

	@Test
	public void achievementStartsKnock2WithTaskComplete() {
		installKnock2();
		activity.GetAchievement("Achievement", "R100000001", "ach-7");
		// The task_complete start is checked only after startNext has run the RenvolorActivity
		// that GetAchievement leads to.
		startNext(RenvolorActivity.class);
		Bundle task = nextServiceStart();
		assertEquals("task_complete", task.getString("func"));
		assertEquals("com.example.package_name", task.getString("pname"));
		assertEquals("YOUR_PACKAGE_KEY", task.getString("pkey"));
		assertEquals("R100000001", task.getString("vid"));
		assertEquals("ach-7", task.getString("tid"));
	}

	@Test
	public void rankScoresAndClearLogReachKnock2() {
		installKnock2();
		// With this ANDROID_ID, the empty account id passed below is expected to come through as
		// vid "aid_a1b2c3d4".
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		SDKUtil.updateRankScore(activity, "game", "key", "", 120);
		SDKUtil.updateRankScoreLowest(activity, "game", "key", "R1", 95);
		SDKUtil.clearTaskLog(activity, "game", "key");
		// The starts are read back in the order the three calls were made: highest, then lowest,
		// then clear_sdk_log.
		Bundle highest = nextServiceStart();
		assertEquals("updateRankScore", highest.getString("func"));
		assertEquals("highest", highest.getString("rtype"));
		assertEquals("aid_a1b2c3d4", highest.getString("vid"));
		assertEquals(120, highest.getInt("score"));
		Bundle lowest = nextServiceStart();
		assertEquals("lowest", lowest.getString("rtype"));
		assertEquals(95, lowest.getInt("score"));
		assertEquals("clear_sdk_log", nextServiceStart().getString("func"));
	}

	@Test
	public void boundModeQueuesUntilRegisteredAndPassesReplies() throws Exception {
		installKnock2();
		final List<Message> atKnock2 = new ArrayList<>();
		Messenger knock2 = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original after
				// handleMessage returns; the copy keeps replyTo, which is used below to answer.
				atKnock2.add(Message.obtain(msg));
			}
		});
		// Any bindService call to KNOCK2_SERVICE is now connected to the fake service's binder.
		application.setComponentNameAndServiceForBindService(KNOCK2_SERVICE, knock2.getBinder());
		final List<String> callbacks = new ArrayList<>();
		SDKUtil.onResume(activity, new SDKUtil.ServiceCallback() {
			@Override
			public void callback(String func, int errorCode, String errorMessage) {
				callbacks.add(func + ":" + errorCode);
			}
		});

		SDKUtil.taskComplete(activity, "game", "key", "R1", "t1");
		// In bound mode the first start carries no func extra, and the next line checks that the
		// task itself is held back for now.
		assertNull(application.getNextStartedService().getStringExtra("func"));
		assertNull(application.peekNextStartedService());
		// Idling delivers the connection. The fake service then receives MSG_REGISTER_CLIENT, and
		// only after that is the held task_complete start issued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SDKUtil.MSG_REGISTER_CLIENT, atKnock2.get(0).what);
		assertEquals("task_complete", nextServiceStart().getString("func"));

		Message reply = Message.obtain(null, SDKUtil.MSG_UNSOL_MESSAGE);
		reply.getData().putString("func", "task_complete");
		// The reply goes back through the client Messenger taken from the register message. It has
		// no error code in its data, and the callback is expected to receive 0.
		atKnock2.get(0).replyTo.send(reply);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("task_complete:0"), callbacks);

		SDKUtil.onPause(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// onPause is expected to send MSG_UNREGISTER_CLIENT as the second message the service
		// sees, and to unbind exactly one connection.
		assertEquals(SDKUtil.MSG_UNREGISTER_CLIENT, atKnock2.get(1).what);
		assertEquals(1, application.getUnboundServiceConnections().size());
	}

	@Test
	public void nothingStartsWithoutKnock2() {
		activity.GetAchievement("Achievement", "R100000001", "ach-7");
		startNext(RenvolorActivity.class);
		SDKUtil.updateRankScoreHighest(activity, "game", "key", "R1", 120);
		SDKUtil.clearSdkLog(activity, "game", "key");
		// Without Knock2 installed, none of the calls above start any service.
		assertNull(application.getNextStartedService());
	}
}

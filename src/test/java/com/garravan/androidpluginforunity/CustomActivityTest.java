/*
 * Robolectric tests of CustomActivity's Unity-facing calls. Unity messages and InMobi calls are
 * observed as ShadowLog entries under their tags, and screens the activity starts are built with
 * startNext.
 */
package com.garravan.androidpluginforunity;

import static com.garravan.androidpluginforunity.PluginTestSupport.startNext;
import static com.garravan.androidpluginforunity.PluginTestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import customwebview.CustomWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {
	ActivityController<CustomActivity> controller;
	CustomActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(CustomActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startAndEndInitialiseInMobiAndSetTheCurrentActivity() {
		assertSame(activity, UnityPlayer.currentActivity);
		controller.destroy();
		// InMobi is expected to be initialized and its session started during setup, and the
		// session ended on destroy, in that order.
		assertEquals(Arrays.asList("initialize(CustomActivity, YOUR_INMOBI_APP_ID)", "startSessionManually", "endSessionManually"),
				ShadowLog.getLogsForTag("InMobi").stream().map(item -> item.msg).toList());
	}

	@Test
	public void openUrlSendsTheFragmentHoldingTheReceiveWord() {
		activity.OpenUrl("https://example.test/pay", "Shop", "OnPaid", "order");
		CustomWebView page = startNext(CustomWebView.class);
		WebView web = page.findViewById(com.renvolor.ests.tw.R.id.CustomWebView);
		assertEquals("https://example.test/pay", shadowOf(web).getLastLoadedUrl());

		// This fragment lacks the receive word, so the page stays open and nothing is sent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.test/other#page=2");
		assertFalse(page.isFinishing());
		assertEquals(Collections.emptyList(), unityMessages());

		// This fragment holds order=42, so the page finishes and sends the whole fragment to
		// Unity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.test/my orders/done#order=42");
		assertTrue(page.isFinishing());
		assertEquals(Arrays.asList("UnitySendMessage(Shop, OnPaid, order=42)"), unityMessages());
	}

	@Test
	public void backInTheWebPageSendsEmpty() {
		activity.OpenUrl("https://example.test/pay", "Shop", "OnPaid", "order");
		CustomWebView page = startNext(CustomWebView.class);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Leaving the page with back sends an empty string to the same receiver.
		assertEquals(Arrays.asList("UnitySendMessage(Shop, OnPaid, )"), unityMessages());
	}

	@Test
	public void versionNameComesFromTheManifest() {
		assertEquals("1.0", activity.GetVersionName());
	}

	@Test
	public void pushRegistrationGivesAnIdOrEmpty() {
		// A sender id yields an id containing the package name, and an empty sender id yields an
		// empty string.
		String id = activity.RegisterToGCMAndGetID("123456");
		assertTrue(id, id.contains("com.renvolor.ests.tw"));
		assertEquals("", activity.RegisterToGCMAndGetID(""));
	}

	@Test
	public void storageFiguresAreThoseOfTheDirectories() {
		File external = Environment.getExternalStorageDirectory();
		assertEquals(external.getTotalSpace(), activity.totalSpace(true));
		assertEquals(Environment.getDataDirectory().getTotalSpace(), activity.totalSpace(false));
		// Free and busy space are compared with a delta of 1e8 bytes, because disk figures can
		// move between the two reads. Busy space is total minus usable.
		assertEquals(external.getFreeSpace(), activity.freeSpace(true), 1e8);
		assertEquals(external.getTotalSpace() - external.getUsableSpace(), activity.busySpace(true), 1e8);
	}

	@Test
	public void memoryWarningsReachTheGame() {
		activity.onLowMemory();
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		// onLowMemory and onTrimMemory with RUNNING_LOW each send one warning to GameMainObject.
		assertEquals(Collections.nCopies(2, "UnitySendMessage(GameMainObject, OnMemoryWarning, )"), unityMessages());
	}
}

/*
 * Robolectric tests of CustomActivity's Facebook story and photo sharing. The outcome is read from
 * toasts and Unity messages after the RenvolorActivity the share starts, with and without an open
 * active Session.
 */
package com.garravan.androidpluginforunity;

import static com.garravan.androidpluginforunity.PluginTestSupport.startNext;
import static com.garravan.androidpluginforunity.PluginTestSupport.unityMessages;
import static com.garravan.androidpluginforunity.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {
	CustomActivity activity;

	@Before
	public void setUp() {
		// The active session is static and would otherwise carry over from an earlier test.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
	}

	void openSession() {
		Session session = new Session();
		Session.setActiveSession(session);
		session.open("fb-token");
	}

	String writeImage() throws Exception {
		File image = new File(activity.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// This writes a real 8 by 8 PNG in the cache directory; its path is what
			// FacebookShareImage receives.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return image.getPath();
	}

	@Test
	public void feedStoryIsPostedThroughTheOpenSession() {
		openSession();
		activity.FacebookShareDialog("Share", "OnShared", "Level 3", "Cleared", "Three stars");
		RenvolorActivity share = startNext(RenvolorActivity.class);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Posted story, id: "));
		assertTrue(share.isFinishing());
	}

	@Test
	public void photoIsPostedThroughTheOpenSession() throws Exception {
		openSession();
		activity.FacebookShareImage("Share", "OnShared", "My castle", writeImage());
		RenvolorActivity share = startNext(RenvolorActivity.class);
		// The photo upload finishes asynchronously, so the test waits for the share screen to
		// finish before reading messages.
		assertTrue(waitFor(share::isFinishing));
		assertEquals(Arrays.asList("UnitySendMessage(Share, OnShared, SUCCESS)"), unityMessages());
	}

	@Test
	public void withoutAnOpenSessionTheStoryAndPhotoFail() throws Exception {
		activity.FacebookShareDialog("Share", "OnShared", "Level 3", "Cleared", "Three stars");
		startNext(RenvolorActivity.class);
		// Without a session, the story reports its failure by toast and the photo reports
		// FAILED_UPLOAD to Unity.
		assertEquals("Error posting story", ShadowToast.getTextOfLatestToast());

		activity.FacebookShareImage("Share", "OnShared", "My castle", writeImage());
		RenvolorActivity share = startNext(RenvolorActivity.class);
		assertTrue(waitFor(share::isFinishing));
		assertEquals(Arrays.asList("UnitySendMessage(Share, OnShared, FAILED_UPLOAD)"), unityMessages());
	}
}

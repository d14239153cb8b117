/*
 * Robolectric tests of CustomActivity.RenvoLorLogin against a local AccountServer on a free port.
 * They read the account id that the plug-in sends to Unity after the RenvolorActivity it starts
 * has finished.
 */
package com.cyrolia;

import static com.garravan.androidpluginforunity.PluginTestSupport.startNext;
import static com.garravan.androidpluginforunity.PluginTestSupport.unityMessages;
import static com.garravan.androidpluginforunity.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garravan.androidpluginforunity.CustomActivity;
import com.garravan.androidpluginforunity.RenvolorActivity;
import com.renvolor.server.AccountServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	HttpServer server;
	String url;
	CustomActivity activity;

	@Before
	public void setUp() throws Exception {
		// These static fields outlive a test within the same JVM, so each test starts from an
		// empty cache.
		CacheData.saveContext = null;
		CacheData.savePostData = null;
		CacheData.saveLoginData = null;
		// Port 0 lets the system pick a free port, and the login URL is built from the port
		// actually bound.
		server = AccountServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
		activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Messages are counted before the call so that the new reply can be found by index. For
	 * example, "UnitySendMessage(Login, OnAccount, R12)" is reduced to "R12".
	 */
	String login(String loginType, String token, String serverUrl) throws Exception {
		int sent = unityMessages().size();
		activity.RenvoLorLogin("Login", "OnAccount", loginType, token, serverUrl);
		RenvolorActivity login = startNext(RenvolorActivity.class);
		// waitFor is needed because the reply arrives asynchronously. Both a new message and a
		// finishing login screen are required.
		assertTrue(waitFor(() -> unityMessages().size() > sent && login.isFinishing()));
		return unityMessages().get(sent).replace("UnitySendMessage(Login, OnAccount, ", "").replace(")", "");
	}

	@Test
	public void instantLoginSendsTheDevicesAccountId() throws Exception {
		String id = login("Instant", null, url);
		assertTrue(id, id.startsWith("R"));
		assertEquals(id, login("Instant", null, url));
	}

	@Test
	public void facebookLoginSendsTheAccountOfTheToken() throws Exception {
		String id = login("Facebook", "fb-token-1", url);
		assertTrue(id, id.startsWith("R"));
		// Clearing the device-UUID preferences leaves the Facebook token mapped to the same
		// account, while an Instant login now gets a different one.
		RuntimeEnvironment.getApplication().getSharedPreferences(DeviceUUID.UUIDPREF_FILE, Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals(id, login("Facebook", "fb-token-1", url));
		assertNotEquals(id, login("Instant", null, url));
	}

	@Test
	public void standAloneAndServerDownAndCachedAnswers() throws Exception {
		// With no server URL, the login answers A123456789. With the server stopped, it answers an
		// empty id.
		assertEquals("A123456789", login("Instant", null, null));
		server.stop(0);
		assertEquals("", login("Instant", null, url));

		server = AccountServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
		String id = login("Instant", null, url);
		assertEquals(0, new WebRequest().callUrl(url, true, 10000).code);
		server.stop(0);
		// Once a login has succeeded, a stopped server still yields the same id. After the static
		// cache fields are cleared it is still returned, so the answer comes from storage that
		// outlives those fields.
		assertEquals(id, login("Instant", null, url));
		CacheData.saveContext = null;
		CacheData.savePostData = null;
		CacheData.saveLoginData = null;
		assertEquals(id, login("Instant", null, url));
	}
}

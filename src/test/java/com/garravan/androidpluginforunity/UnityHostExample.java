/*
 * Drives CustomActivity from a file of calls as the Unity host would. It first installs one
 * package, binds the fake billing store and starts CustomActivity. Each line is then dispatched to
 * a host action or a reflective call, followed by a round of main-looper idling. After that, the
 * activities the plug-in started are built and their started services printed. At the end, every
 * activity is paused, stopped and destroyed in the order it was started.
 */
package com.garravan.androidpluginforunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does Unity's part on Robolectric's device. Run it with
 * mvn -B test -Dtest=UnityHostExample -Dcalls=FILE, where FILE holds one call a line, tab-separated:
 * a public method of CustomActivity and its arguments, or the host lines click URL, back and facebook TOKEN.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Entry 0 is always the CustomActivity. Later entries are the screens the plug-in opened, in
	 * start order.
	 */
	final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	Application application;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		application = RuntimeEnvironment.getApplication();
		PackageInfo knock2 = new PackageInfo();
		knock2.packageName = "com.renvevio.knock2";
		// This installs com.renvevio.knock2 so that package-manager lookups for that name find it.
		shadowOf(application.getPackageManager()).installPackage(knock2);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayStoreBillingService(application));
		started.add(Robolectric.buildActivity(CustomActivity.class).setup());

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] words = line.split("\t");
			System.out.println("> " + String.join(" ", words));
			if (words[0].equals("click")) {
				WebView web = top().findViewById(com.renvolor.ests.tw.R.id.CustomWebView);
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, words[1]);
			}
			else if (words[0].equals("back")) {
				top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			else if (words[0].equals("facebook")) {
				// An existing active session is reused; otherwise a new one is set first. Either
				// way it is opened with the given token.
				if (Session.getActiveSession() == null) {
					Session.setActiveSession(new Session());
				}
				Session.getActiveSession().open(words[1]);
			}
			else {
				call(words);
			}
			// Ten rounds of idling with 50 ms sleeps, about half a second in all, let callbacks
			// that worker threads posted to the main looper run before the next line.
			for (int i = 0; i < 10; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			startStartedActivities();
			for (Intent service; (service = shadowOf(application).getNextStartedService()) != null; ) {
				StringBuilder extras = new StringBuilder();
				// A service intent without extras prints no key=value pairs.
				for (String key : service.getExtras() == null ? new ArrayList<String>() : service.getExtras().keySet()) {
					extras.append(' ').append(key).append('=').append(service.getExtras().get(key));
				}
				System.out.println("service started: " + service + extras);
			}
		}
		for (ActivityController<? extends Activity> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	Activity top() {
		// The scan runs from the newest entry down to index 1 and returns the first not finishing.
		// Index 0 is returned without that check.
		for (int i = started.size() - 1; i > 0; i--) {
			if (!started.get(i).get().isFinishing()) {
				return started.get(i).get();
			}
		}
		return started.get(0).get();
	}

	void call(String[] words) throws Exception {
		for (Method method : CustomActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// The first public method with this name and parameter count is chosen. Overloads with
			// the same count are picked in getMethods order.
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String word = words[i + 1];
					// "null" becomes null, and other words are converted by parameter type. For
					// example, tok-1,tok-2 for a String[] parameter becomes {"tok-1", "tok-2"}.
					args[i] = word.equals("null") ? null
							: types[i] == boolean.class ? Boolean.valueOf(word)
							: types[i] == int.class ? Integer.valueOf(word)
							: types[i] == String[].class ? word.split(",") : word;
				}
				// Each call is made on the CustomActivity, never on a screen it opened.
				Object result = method.invoke(started.get(0).get(), args);
				if (method.getReturnType() != void.class) {
					System.out.println("= " + result);
				}
				return;
			}
		}
		System.out.println("no such call: " + Arrays.toString(words));
	}

	void startStartedActivities() throws Exception {
		for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
			// Intents without a component, such as those for another app's screen, are only
			// printed.
			if (intent.getComponent() == null) {
				System.out.println("screen started: " + intent);
				continue;
			}
			Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			int replies = PluginTestSupport.unityMessages().size();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
			started.add(controller);
			// Each started screen gets time until it sends a Unity reply or finishes before the
			// next intent is handled.
			PluginTestSupport.waitFor(() -> PluginTestSupport.unityMessages().size() > replies || controller.get().isFinishing());
		}
	}
}

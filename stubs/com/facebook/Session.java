// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
// A session opened with the access token that the game's own Facebook login got; opening it calls
// the registered status callbacks with OPENED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;
	private final List<StatusCallback> mCallbacks = new ArrayList<>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public void open(String accessToken) {
		mAccessToken = accessToken;
		mState = SessionState.OPENED;
		for (StatusCallback callback : new ArrayList<>(mCallbacks)) {
			callback.call(this, mState, null);
		}
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void addCallback(StatusCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * Always false here. Facebook's Session returns true when it handles its own login request.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && session.isOpened()) {
			bundle.putString("com.facebook.session.token", session.mAccessToken);
		}
	}
}

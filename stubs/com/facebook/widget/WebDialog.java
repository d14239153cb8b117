// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
// The feed dialog: with an open session it posts the story and completes with its post_id; without
// one it completes with a FacebookException.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static int sNextPostId = 1;
	private final Session mSession;
	private final Bundle mParams;
	private final OnCompleteListener mListener;

	WebDialog(Session session, Bundle params, OnCompleteListener listener) {
		mSession = session;
		mParams = params;
		mListener = listener;
	}

	/**
	 * Completes at once and shows no screen, where Facebook's dialog waits for the user.
	 */
	public void show() {
		if (mSession == null || !mSession.isOpened()) {
			mListener.onComplete(null, new FacebookException("No open session"));
			return;
		}
		Log.d("Facebook", "feed story name=" + mParams.getString("name") + " caption=" + mParams.getString("caption")
				+ " description=" + mParams.getString("description"));
		Bundle values = new Bundle();
		values.putString("post_id", "me_" + sNextPostId++);
		mListener.onComplete(values, null);
	}

	public static class FeedDialogBuilder {
		private final Session mSession;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			mSession = session;
			mParams = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mSession, mParams, mListener);
		}
	}
}

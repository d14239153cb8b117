// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
// A Graph request; executeAsync posts through the session when it is open and answers on the main
// thread with the posted object, or with an error and no object.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private static int sNextId = 1;
	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final Callback mCallback;

	/**
	 * httpMethod is ignored, and every request is treated as a POST.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mCallback = callback;
	}

	public void executeAsync() {
		final Response response;
		if (mSession == null || !mSession.isOpened()) {
			response = new Response(null, new FacebookException("No open session"));
		}
		else {
			Bitmap picture = mParameters.getParcelable("picture");
			Log.d("Facebook", "POST " + mGraphPath + " message=" + mParameters.getString("message")
					+ (picture == null ? "" : " picture=" + picture.getWidth() + "x" + picture.getHeight()));
			try {
				response = new Response(new GraphObject(new JSONObject().put("id", String.valueOf(sNextId++))), null);
			} catch (JSONException e) {
				throw new FacebookException(e.getMessage());
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mCallback.onCompleted(response);
			}
		});
	}
}

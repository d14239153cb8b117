// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
package com.facebook.model;

public class GraphPlace {
	private final String mId;

	public GraphPlace(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}

// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject mJson;

	public GraphObject(JSONObject json) {
		mJson = json;
	}

	@Override
	public String toString() {
		return mJson.toString();
	}
}

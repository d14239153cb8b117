// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
// A request's answer: the posted object, or an error and no object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject mGraphObject;
	private final FacebookException mError;

	Response(GraphObject graphObject, FacebookException error) {
		mGraphObject = graphObject;
		mError = error;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}

	public FacebookException getError() {
		return mError;
	}
}

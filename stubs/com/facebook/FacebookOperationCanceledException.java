// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}

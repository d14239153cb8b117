// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}

// Stand-in for Facebook's Android SDK (a sign-in and sharing service, not rebuilt here).
package com.facebook.model;

public interface GraphPlace {
	String getId();
}

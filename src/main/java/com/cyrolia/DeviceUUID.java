/*
 * Gives each installation one random UUID: the first call creates it and stores it in private
 * shared preferences, and later calls return the stored value until those preferences are cleared.
 */
package com.cyrolia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUUID {
	
	static final String UUIDPREF_FILE = "gaminfinityuuid.pref";
	static final String UUIDPREF_KEY = "uuid";
	
	/**
	 * The method is synchronized so that two first calls cannot each create and store a different
	 * UUID.
	 */
	public static synchronized String getCurDeviceUUID(Context context){
		SharedPreferences preferences = context.getSharedPreferences(UUIDPREF_FILE, Context.MODE_PRIVATE);
		String uuid = preferences.getString(UUIDPREF_KEY, null);
		if (uuid == null){
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the value is stored before it is returned.
			preferences.edit().putString(UUIDPREF_KEY, uuid).commit();
		}
		return uuid;
	}
}

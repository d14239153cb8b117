/*
 * Keeps one cached login response in memory and in private SharedPreferences, keyed by the exact
 * request string that produced it. initCacheData loads it once from the stored "<post
 * data>\t<encrypted login data>" value. check returns the login data only for an identical
 * request. update replaces the entry, but only for a JSON response whose error_code is 0. update
 * does nothing until initCacheData has supplied a Context.
 */
package com.cyrolia;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheData {
	
	static Context saveContext = null;
	
    static String savePostData = null;
    static String saveLoginData = null;
    static final String CACHEPREF_FILE = "gaminfinitycsdk.pref";
    static final String CACHEPREF_KEY = "logindata";
    static final String CACHEFILE_ENCKEY = "cachedat";
	
	/**
	 * Only the first call does anything, because later calls return as soon as saveContext is set.
	 */
	public static void initCacheData(Context context){
		if (saveContext != null)
			return;
		saveContext = context;
		SharedPreferences preferences = context.getSharedPreferences(CACHEPREF_FILE, Context.MODE_PRIVATE);
		if (!preferences.contains(CACHEPREF_KEY))
			return;
		String saveData = preferences.getString(CACHEPREF_KEY, "");
		if (saveData == null)
			return;
		// stored as "<post data>\t<encrypted login data>"
		int idxtab = saveData.indexOf('\t');
		if (idxtab == -1)
			return;
		savePostData = saveData.substring(0, idxtab);
		try{
			// Only the part after the first tab is decrypted, so a tab inside the stored post data
			// would split the value in the wrong place.
			saveLoginData = DES.decryptDES(saveData.substring(idxtab + 1), CACHEFILE_ENCKEY);
		}catch (Exception e) {
			// A value that cannot be decrypted clears both fields, so check never returns half an
			// entry.
			savePostData = null;
			saveLoginData = null;
		}
	}
	
	public static String check(String postdata){
		// The match is an exact, case-sensitive string comparison, and a null request never hits
		// the cache.
		if (postdata == null || savePostData == null || saveLoginData == null || postdata.compareTo(savePostData) != 0){
			return null;
		}
		return saveLoginData;
	} 
	
	public static void update(String postData, String loginData){
		if (saveContext == null || postData == null || loginData == null || loginData.length() == 0)
			return;
		try{
			JSONObject jobj = new JSONObject(loginData);
			// A missing or non-integer error_code throws JSONException, so that response is not
			// cached either.
			int code = jobj.getInt("error_code");
			if (code != 0)
				return;
		}catch(JSONException jex){
			return;
		}
		// The in-memory entry is set before persisting, so a failed write still leaves the new
		// entry usable for the rest of the process.
		savePostData = postData;
		saveLoginData = loginData;
		try{
			String savepref = postData + "\t" + DES.encryptDES(saveLoginData, CACHEFILE_ENCKEY);
			SharedPreferences preferences = saveContext.getSharedPreferences(CACHEPREF_FILE, Context.MODE_PRIVATE);
			preferences.edit().putString(CACHEPREF_KEY, savepref).commit();
		}catch(Exception e){
			return;
		}
	}
	
}

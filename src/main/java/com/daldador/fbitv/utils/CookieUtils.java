/*
 * Stores login details and other small string, boolean, long and int values in one private
 * SharedPreferences file, reached through a lazily created singleton. Every getter and setter
 * ignores a null or empty key: setters then write nothing, and getters return a fixed fallback.
 * Each setter commits synchronously, so the value is on disk when the call returns.
 */
package com.daldador.fbitv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.daldador.fbitv.TApp;

public class CookieUtils {

	/**
	 * Key for the server address. LoginUtils treats the user as logged in only when this value and
	 * the token are both non-empty.
	 */
	public static final String CACHE_IP = "url";

	public static final String CACHE_TOKEN = "token";

	public static final String CACHE_PASSWORD = "password";

	public static final String CACHE_TVVERSION = "tvversion";

	public static final String CACHE_TVID = "tvid";

	public static final String CACHE_NAME = "name";

	private static CookieUtils instance;

	private SharedPreferences sharedPreferences;

	private CookieUtils() {
		sharedPreferences = TApp.getInstance().getSharedPreferences(
				"sp_name_for_cookie", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the instance on the first call. The constructor reads preferences through
	 * TApp.getInstance(), so the application object must exist by then.
	 */
	public static CookieUtils getInstance() {
		if (instance == null)
			instance = new CookieUtils();
		return instance;
	}

	public String getCache(String cacheName) {
		if (!TextUtils.isEmpty(cacheName)) {
			return sharedPreferences.getString(cacheName, null);
		}
		return null;
	}

	public void setCache(String cacheName, String value) {
		if (!TextUtils.isEmpty(cacheName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(cacheName, value);
			editor.commit();
		}
	}

	public void setCache(String cacheName, boolean value) {
		if (!TextUtils.isEmpty(cacheName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(cacheName, value);
			editor.commit();
		}
	}

	public boolean getBooleanCache(String cacheName) {
		if (!TextUtils.isEmpty(cacheName)) {
			return sharedPreferences.getBoolean(cacheName, false);
		}
		return false;
	}
	
	public void setLongCache(String cacheName, long value) {
		if (!TextUtils.isEmpty(cacheName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(cacheName, value);
			editor.commit();
		}
	}
	
	public long getLongCache(String cacheName) {
		if (!TextUtils.isEmpty(cacheName)) {
			return sharedPreferences.getLong(cacheName, 0);
		}
		return 0;
	}
	
	public void setIntCache(String cacheName, int value) {
		if (!TextUtils.isEmpty(cacheName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(cacheName, value);
			editor.commit();
		}
	}

	/**
	 * A key that is absent returns -1, while an empty key name returns -2, so callers can tell the
	 * two cases apart.
	 */
	public int  getIntCache(String cacheName) {
		if (!TextUtils.isEmpty(cacheName)) {
			return sharedPreferences.getInt(cacheName, -1);
		}
		return -2;
	}
 
	/**
	 * Writes an empty string instead of removing the key, so getCache later returns "" rather than
	 * null; a TextUtils.isEmpty check treats both as cleared.
	 */
	public void clearCache(String cacheName) {
		setCache(cacheName, "");
	}

}

/*
 * Stores and reads string, boolean, long and int settings in one private SharedPreferences file
 * through a lazily created single instance. Every accessor ignores a null or empty key and returns
 * a fixed default without touching storage. Every setter writes synchronously with commit().
 */
package com.daldador.fastbi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.daldador.fastbi.Consts;
import com.daldador.fastbi.TApp;

public class CookieUtils {
	
	private static CookieUtils instance;
	
	public static final String CACHE_IP = "url";
	public static final String CACHE_NAME = "name";
	public static final String CACHE_PASSWORD = "password";
	public static final String CACHE_BOOK = "book";
	public static final String CACHE_TOKEN = "token";
	public static final String CACHE_ERP = "erp";
	private SharedPreferences sharedPreferences;
	
	/**
	 * Needs TApp.getInstance() to be non-null, so the first getInstance() call must come after the
	 * application object exists.
	 */
	private CookieUtils() {
		sharedPreferences = TApp.getInstance().getSharedPreferences(Consts.SP_NAME_FOR_CACHE, Context.MODE_PRIVATE);
	}
	
	public static CookieUtils getInstance() {
		if(instance == null) {
			instance = new CookieUtils();
		}
		return instance;
	}
	
	public String getCache(String key) {
		if(!TextUtils.isEmpty(key)) {
			// Returns null for a key that was never stored; after clearCache it returns ""
			// instead.
			return sharedPreferences.getString(key, null);
		}
		return null;
	}
	
	public void setCache(String key, String value) {
		if(!TextUtils.isEmpty(key)) {
			Editor editor = sharedPreferences.edit();
			editor.putString(key, value);
			// commit() writes before returning, and its success flag is ignored.
			editor.commit();
		}
	}
	
	public void setCache(String key, boolean value) {
		if(!TextUtils.isEmpty(key)) {
			Editor editor = sharedPreferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}
	
	public boolean getBooleanCache(String key) {
		if(!TextUtils.isEmpty(key)) {
			return sharedPreferences.getBoolean(key, false);
		}
		return false;
	}
	
	public void setLongCache(String key, long value) {
		if(!TextUtils.isEmpty(key)) {
			Editor editor = sharedPreferences.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}
	
	public long getLongCache(String key) {
		if(!TextUtils.isEmpty(key)) {
			return sharedPreferences.getLong(key, 0L);
		}
		return 0L;
	}
	
	public void setIntCache(String key, int value) {
		if(!TextUtils.isEmpty(key)) {
			Editor editor = sharedPreferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}
	
	public int getIntCache(String key) {
		if(!TextUtils.isEmpty(key)) {
			// A missing key gives -1 while an empty key gives -2, so callers can tell the two
			// cases apart.
			return sharedPreferences.getInt(key, -1);
		}
		return -2;
	}
	
	public void clearCache(String key) {
	    // Writes an empty string rather than removing the key, so getCache then returns "" and not
	    // null.
	    setCache(key, "");
	}
}

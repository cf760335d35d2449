/*
 * Reads the stored session's token, security token and user id from the private garvitia_session
 * preferences, and each getter returns null for a key never written. One instance is created
 * lazily and then shared. Only the Activity of the first getInstance call opens the preferences,
 * and later Activities are ignored.
 */
package com.garvitia.android.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

// The signed-in session, as the app's SharedPreferences hold it
public class SharedPreferencesManager {
	private static final String PREFS_NAME = "garvitia_session";
	private static final String KEY_LAST_TOKEN = "last_token";
	private static final String KEY_LAST_SECURITY_TOKEN = "last_security_token";
	private static final String KEY_LAST_USER_ID = "last_user_id";

	private static SharedPreferencesManager mSingletonInstance = null;

	private SharedPreferences mPreferences;

	private SharedPreferencesManager(Activity aActivity) {
		mPreferences = aActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferencesManager getInstance(Activity aActivity) {
		// Once set, the instance is kept in the static field, so tests clear mSingletonInstance by
		// reflection to start fresh.
		if (mSingletonInstance == null) {
			mSingletonInstance = new SharedPreferencesManager(aActivity);
		}
		return mSingletonInstance;
	}

	public String getLastToken() {
		return mPreferences.getString(KEY_LAST_TOKEN, null);
	}

	public String getLastSecurityToken() {
		return mPreferences.getString(KEY_LAST_SECURITY_TOKEN, null);
	}

	public String getLastUserId() {
		return mPreferences.getString(KEY_LAST_USER_ID, null);
	}
}

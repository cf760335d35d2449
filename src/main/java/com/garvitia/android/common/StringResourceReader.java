/*
 * Reads the app's package version through the PackageManager, and the game_id and sdk_key string
 * resources through the given Activity. Each version getter queries the package again and passes
 * on NameNotFoundException.
 */
package com.garvitia.android.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garvitia.android.R;

public class StringResourceReader {
	private static PackageInfo getPackageInfo(Activity aActivity) throws PackageManager.NameNotFoundException {
		// Flags 0 asks for no extra sections, since versionName and versionCode come with the
		// basic package info.
		return aActivity.getPackageManager().getPackageInfo(aActivity.getPackageName(), 0);
	}

	public static String getGameVersionName(Activity aActivity) throws PackageManager.NameNotFoundException {
		return getPackageInfo(aActivity).versionName;
	}

	public static int getGameVersionCode(Activity aActivity) throws PackageManager.NameNotFoundException {
		return getPackageInfo(aActivity).versionCode;
	}

	public static String getGameId(Activity aActivity) {
		return aActivity.getString(R.string.game_id);
	}

	public static String getSdkKey(Activity aActivity) {
		return aActivity.getString(R.string.sdk_key);
	}
}

package custom;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.garvitia.android.common.ILog;
import com.garvitia.android.manager.net.RequestFactory;

import java.util.UUID;

public class CfgIsdk {
	private static final String TAG = "CfgIsdk";
	private static final String PREFS_NAME = "cfg_isdk";

	public static final int get_id = 0;

	public static boolean f_is_sandbox = false;
	public static boolean f_pay_test = false;

	// RequestFactory.BASE_URL and aPath joined with exactly one "/"
	public static String strApiMaker(String aPath) {
		return RequestFactory.BASE_URL.replaceAll("/+$", "") + "/" + aPath.replaceAll("^/+", "");
	}

	// The web pages lie under the API base
	public static String strApiMakerWebview(String aPath) {
		return strApiMaker(aPath);
	}

	public static void LogCfgIsdk(String aMessage) {
		ILog.d(TAG, aMessage);
	}

	public static String did(Activity aActivity) {
		return Settings.Secure.getString(aActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	public static String dsn() {
		return Build.SERIAL;
	}

	// With get_id: the string stored under aKey, or aDefault when none is
	public static String setget_preference_str(String aDefault, Activity aActivity, int aMode, String aKey) {
		return aActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(aKey, aDefault);
	}
}

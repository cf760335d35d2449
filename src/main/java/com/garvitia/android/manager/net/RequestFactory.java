/*
 * Builds and sends the SDK's HTTP requests to its backend. Each public post method fills an
 * ordered map of short keys, may add device identifiers through putLoginDeviceId, appends the SDK
 * key and game id through signParams, and passes the map to okHttpPost. The shared okHttp method
 * turns that map into a form body and a query string, whose MD5 becomes the vr header. It adds the
 * version and stored-token headers from getHeaders and enqueues the call on a client derived from
 * one shared OkHttpClient. Network outcomes reach a MOkHttpListener on the main thread, and a few
 * static helpers build web-view URLs that carry the game id.
 */
package com.garvitia.android.manager.net;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.common.Util;
import com.garvitia.android.manager.SharedPreferencesManager;

import custom.BoilerplateAPI;
import custom.BoilerplateMain;
import custom.CfgIsdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Process-wide singleton. It holds the shared OkHttpClient and the most recent Activity, which
 * supplies preferences, string resources and system services to every request builder below.
 */
public class RequestFactory {
	/**
	 * Request header names. Their values come from getHeaders: VERSION gets the device/game
	 * descriptor, vr gets the MD5 of the form query, and tk and sk get the stored tokens.
	 */
	private static final String VERSION_HEADER_NAME             = "IF-SDK";
	private static final String CHECKSUM_HEADER_NAME            = "vr";
	private static final String TOKEN_HEADER_NAME               = "tk";
	private static final String SECURITY_TOKEN_HEADER_NAME     = "sk";
	private static final String CONTENT_TYPE_HEADER_NAME        = "Content-Type";
	private static final String CONTENT_TYPE_HEADER_VALUE = "application/x-www-form-urlencoded";

	private static final String CACHE_CONTROL = "Cache-Control";

	private static final String TAG = "Indo.RF";

	// ServerApiMaker Requests
	public static String BASE_URL = "https://api.sdkvendor.example";
	/**
	 * Every backend path below except PAYMENT_ADS starts with this prefix, and each path is turned
	 * into a full URL by CfgIsdk.strApiMaker or strApiMakerWebview at the call site.
	 */
	private static final String API_VERSION = "/v2.3/";
	public static final String REGISTER_URL = API_VERSION + "auth";
	private static final String LOGIN_URL = API_VERSION + "auth/login";
	private static final String BIND_GARVITIA_ACCOUNT_URL = API_VERSION + "bindGarvitia";
	public static final String BIND_ACCOUNT_URL = API_VERSION + "user/bind";
	private static final String READ_USER_DATA = API_VERSION + "user/read";
	private static final String READ_USER_PLAYNOW_DATA = API_VERSION + "user/read/playnow";
	private static final String CHANGE_PASSWORD_URL = API_VERSION + "user/change_password";
	private static final String FORGOT_PASSWORD_URL = API_VERSION + "user/forgot-password";
	private static final String LOGOUT_URL = API_VERSION + "auth/logout";
	public static final String CAMPAIGN_TRACKING_URL = API_VERSION + "tracking";
	private static final String LOAD_VENDOR_URL = API_VERSION + "payment/vendors/load";
	private static final String LOAD_IN_APP_URL = API_VERSION + "payment/gems/load";
	public static final String PAYMENT_URL = API_VERSION + "transaction/sdk";
	/**
	 * Chosen over PAYMENT_URL in postPaymentRequest when the main object's isURLAds is "1". Unlike
	 * PAYMENT_URL, it carries no API_VERSION prefix before it is passed to strApiMaker.
	 */
	public static final String PAYMENT_ADS = "notification/transaction/duniagames/ads" ;

	//Static Url Staff
	public static final String NOTIFICATION_TEXT_URL = API_VERSION + "url/notification/";
	public static final String TNC_URL = API_VERSION + "url/tnc/";
	public static final String TOSPAYMENT_URL = API_VERSION + "url/tos/";
	public static final String BANNER_URL = API_VERSION + "url/banners/";
	public static final String EVENT_URL = API_VERSION + "url/event/";
	public static final String EULA_URL = API_VERSION + "url/eula/";
	public static final String CUSTOMER_SERVICE_URL = API_VERSION + "url/cs/";
	public static final String WEB_PAYMENT_URL = API_VERSION + "url/payment/web";
	public static final String NIMO_URL = API_VERSION + "url/tv/";
	public static final String REFERRAL_URL = API_VERSION + "users/referral_code/create";
	public static final String PRIVACY_POLICY_URL = API_VERSION + "url/privacy_policy/";
	public static final String PAYMENTH_URL = API_VERSION + "url/history/payments/";
	private static final String UPDATE_PROFILE_URL = API_VERSION + "user/update_profile";
	private static final String LOG_TRANSACTION_URL = API_VERSION + "transaction/log";
	private static final String DEVICE_UPDATE_URL = API_VERSION + "user/update/device";
	private static final String LOG_ADS_TRACKING_URL = API_VERSION + "ads/tracking";

	//Custom
	public static final String url_config = API_VERSION + "config";
	public static final String url_userInGameData = API_VERSION + "user/in-game-character";
	public static final String url_userTrackingTime = API_VERSION + "tracking/time";
	public static final String url_userTrackingEvent = API_VERSION + "tracking/event";


	// ----------------------------------------------------------------------------------------------------
	private static RequestFactory mSingletonInstance = null;

	/**
	 * Timeouts in milliseconds, applied to every call by getClient. For example, 15 * 1000 gives a
	 * 15 second connect limit, and reads wait up to 20 seconds.
	 */
	public static final int    HttpConnectionTimeout     = 15 * 1000;
	public static final int    HttpReadTimeout           = 20 * 1000;
	public static final int    HttpWriteTimeout          = 10 * 1000;
	
	public static final int    TopupHttpConnectionTimeout     = 20 * 1000;
	public static final int    TopupHttpReadTimeout           = 120 * 1000;

	/**
	 * Replaced on each getInstance call, so requests always read preferences and resources through
	 * the screen that asked last.
	 */
	private Activity mActivity;
	/**
	 * Created once. getClient derives a configured client from it for each call, so calls share
	 * OkHttp's connection pool and dispatcher.
	 */
	private OkHttpClient mOkHttpClient;

	private RequestFactory(Activity context){
		mActivity = context;
		mOkHttpClient = new OkHttpClient();
	}

	/**
	 * Lazily creates the single instance on first use, then rebinds it to the given Activity on
	 * every call, including the first one.
	 */
	public static RequestFactory getInstance(Activity context) {
		if (mSingletonInstance == null){
			mSingletonInstance = new RequestFactory(context);
		}
		// The latest screen is the one used, so a destroyed one is not kept
		mSingletonInstance.mActivity = context;
		return mSingletonInstance;
	}
	
	/**
	 * Builds a semicolon-separated key=value descriptor, such as
	 * "versionName=1.2;versionCode=12;gameId=…;…;osVersionCode=30". Any exception makes it log and
	 * return null, which getHeaders treats as "omit the header".
	 */
	public static String constructVersionHeader(Activity aContext) {
		try {
			SharedPreferencesManager.getInstance(aContext);

			// The field order here is the order the server receives. The country comes from the
			// default Locale and the device fields come straight from android.os.Build.
			String sRet = "versionName=" + StringResourceReader.getGameVersionName(aContext) +
					";versionCode=" + StringResourceReader.getGameVersionCode(aContext) +
					";gameId=" + StringResourceReader.getGameId(aContext) +
					";locale=" + Locale.getDefault().getCountry() +
					";manufacturer=" + Build.MANUFACTURER +
					";model=" + Build.MODEL +
					";brand=" + Build.BRAND +
					";product=" + Build.PRODUCT +
					";osVersionName=" + getOsVersionName() +
					";osVersionCode=" + Build.VERSION.SDK_INT;

			return sRet;
		}
		catch (Exception e) {
			ILog.e(TAG, "Failed to extract version from manifest.\n" + e.getMessage());
		}

		return null;
	}

	// The VERSION_CODES constant of this SDK level; the last of two that share it (LOLLIPOP, not L)
	private static String getOsVersionName() throws IllegalAccessException {
		// Scans every public field of Build.VERSION_CODES by reflection and keeps the name of each
		// int field equal to SDK_INT, so a later match overwrites an earlier one. It returns null
		// if nothing matches.
		String sName = null;
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
				sName = field.getName();
			}
		}
		return sName;
	}

	/**
	 * Builds the headers for one request. Content-Type and Cache-Control are always present, while
	 * the version, tk, sk and vr headers are added only when their values exist and are non-empty.
	 */
	public static Headers getHeaders(String aQuery, Activity aActivity) {
		String sVersion = constructVersionHeader(aActivity);

		Headers.Builder builder = new Headers.Builder()
				.add(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE)
				;

		// Left out when it could not be made
		if (sVersion != null) {
			builder.add(VERSION_HEADER_NAME, sVersion);
		}
		builder.add(CACHE_CONTROL, "no-cache");

		// The tokens are read from preferences on every request, so a token saved after login is
		// picked up by the next call without resetting this factory.
		String sToken = SharedPreferencesManager.getInstance(aActivity).getLastToken();
		String sSk = SharedPreferencesManager.getInstance(aActivity).getLastSecurityToken();

		if (sToken != null && !sToken.isEmpty()) {
			builder.add(TOKEN_HEADER_NAME, sToken);
		}

		if (sSk != null && !sSk.isEmpty()) {
			builder.add(SECURITY_TOKEN_HEADER_NAME, sSk);
		}

		// Only POST requests build a non-empty query, so GET requests such as image loads carry no
		// checksum header. The hash covers the exact raw string built in okHttp, so changing key
		// order or formatting there changes the checksum.
		if (aQuery != null && !aQuery.isEmpty()) {
			builder.add(CHECKSUM_HEADER_NAME, Util.MD5(aQuery));
		}

		return builder.build();
	}
	/**
	 * Receives the outcome of one request. The code is the HTTP status, -1 with the one-byte array
	 * {0} when the request failed or could not be built, or 0 for the canned test-mode payment
	 * result.
	 */
	public interface MOkHttpListener {
		void OnOkComplete(int aHttpCode, byte[] responseBytes);
	}


	/**
	 * Copies the shared client's settings with this class's timeouts and no disk cache. The shared
	 * client itself is left unchanged.
	 */
	private OkHttpClient getClient() {
		OkHttpClient.Builder builder = mOkHttpClient.newBuilder()
				.connectTimeout(HttpConnectionTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(HttpReadTimeout, TimeUnit.MILLISECONDS)
				.writeTimeout(HttpWriteTimeout, TimeUnit.MILLISECONDS)
				.cache(null);
		return builder.build();
	}


	private Call okHttp(HttpMethod method, String aUrl, String postJson, Map<String, String> aParams, MOkHttpListener aListener){
		return okHttp(method, aUrl, null, postJson, aParams, aListener);
	}
	
	private String bodyToString(final Request request){

		try {
			final Request copy = request.newBuilder().build();
			final Buffer buffer = new Buffer();
			copy.body().writeTo(buffer);
			return buffer.readUtf8();
		} catch (final IOException e) {
			return null;
		}
	}

	/**
	 * Central sender. It builds the request, attaches the headers, enqueues it asynchronously and
	 * returns the Call so callers can cancel it. The map in aParamsBasicAuthForm is used both as
	 * the POST form body and as the checksum input.
	 */
	private Call okHttp(HttpMethod method, final String aUrl, Map<String, String> aParamsBasicAuthForm, String postJson, Map<String, String> aParams, final MOkHttpListener aListener){
		Call rCall = null;
		try {
			Request.Builder builder = new Request.Builder();

			// Only POST adds a body. For POST the map must be non-null because it is iterated
			// directly, while GET sends no body and leaves the builder's default method.
			if (method == HttpMethod.POST){
				FormBody.Builder formBuilder = new FormBody.Builder();

				// Entries with a null key or a null value are left out of the form body.
				for (Map.Entry<String, String> entry : aParamsBasicAuthForm.entrySet()) {

					if( entry != null  && entry.getKey() != null  && entry.getValue() != null){
						formBuilder.add(entry.getKey(), entry.getValue());
					}
				 }

				builder.post(formBuilder.build());
			}

			// Joins the entries as key=value pairs separated by & in map iteration order, without
			// URL encoding. For example, {a=1, u=bob, s=k, g=7} becomes "a=1&u=bob&s=k&g=7". The
			// counter stops the separator after the last pair.
			StringBuilder sbQuery = new StringBuilder();

			if (aParamsBasicAuthForm != null) {
				int cnt = 0;
				for (Map.Entry<String, String> entry : aParamsBasicAuthForm.entrySet()) {
					sbQuery.append(entry.getKey()).append("=").append(entry.getValue());
					cnt++;
					if (cnt < aParamsBasicAuthForm.size()) {
						sbQuery.append("&");
					}
				}
			}

			builder.url(aUrl);
			// getHeaders runs on the calling thread, so it reads the current tokens at the moment
			// the request is built, not when it is sent.
			final Headers headers = getHeaders(sbQuery.toString(), mActivity);
			CfgIsdk.LogCfgIsdk("rf o aUrl : " + aUrl);
			// Only parameter names are logged, values may hold passwords
			CfgIsdk.LogCfgIsdk("rf o query : " + (aParamsBasicAuthForm != null ? aParamsBasicAuthForm.keySet() : null));

			// Only header names are logged, values hold the session tokens
			ILog.d(TAG, "req.headers: "+ headers.names());
			builder.headers(headers);
			CfgIsdk.LogCfgIsdk("rf o header : " + headers.names());
			// Together with the no-cache header and the cache-less client, this makes every call
			// reach the network.
			builder.cacheControl(CacheControl.FORCE_NETWORK);


			final Request request = builder.build();
			
			// Captured before enqueue, so the logged response time includes queueing as well as
			// network time.
			final long startTime = System.currentTimeMillis();
			rCall = getClient().newCall(request);
			// OkHttp runs these callbacks on its own background thread, so each listener call is
			// re-posted to the main looper.
			rCall.enqueue(new Callback() {
				final Handler mainHandler = new Handler(Looper.getMainLooper());
				@Override
				public void onFailure(Call call, final IOException e) {
					ILog.d(TAG,"response time: "+(System.currentTimeMillis()-startTime));
					ILog.d(TAG,"IOException: "+e.toString());
					e.printStackTrace();
					if (aListener != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								aListener.OnOkComplete(-1, new byte[]{0});
							}
						});
					}
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					ILog.d(TAG,"response time: "+(System.currentTimeMillis()-startTime));
					ILog.d(TAG,"statusCode: "+response.code());
					ILog.d(TAG,"isSuccessful: "+response.isSuccessful());
					ILog.d(TAG,"message: "+response.message());
					if (aListener != null) {
						final int code = response.code();
						// The body is read fully on the background thread before posting, because
						// the response is closed right after this block and could not be read
						// later from the main thread.
						final byte[] body = response.body().bytes();
						// Deliver the result on the main thread
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								CfgIsdk.LogCfgIsdk("rf o urll : " + aUrl);
								CfgIsdk.LogCfgIsdk("rf o response : " + new String(body));
								CfgIsdk.LogCfgIsdk("rf o code : " + code);
								aListener.OnOkComplete(code, body);
							}
						});
					}
					// Closing releases the connection even when no listener exists and the body
					// was never read.
					response.close();
				}
			});
			
			
		} catch (Exception e) {
			// Reached when the request cannot be built, for example with a malformed URL. Here the
			// listener is called synchronously on the caller's thread, not posted, and the method
			// returns null instead of a Call.
			ILog.d(TAG, "Exception: " + e.toString());  
			e.printStackTrace();
			rCall = null;
			if (aListener != null) {
				aListener.OnOkComplete(-1, new byte[]{0});
			}
		}
		return rCall;
	}


	private Call okHttpGet(final String aUrl, final MOkHttpListener aListener){
		return okHttpGet(aUrl, null, aListener);
	}

	private Call okHttpGet(final String aUrl, final Map<String, String> aParams, final MOkHttpListener aListener){
		return okHttpGet(aUrl, aParams, null, null, aListener);
	}
	/**
	 * Appends the encoded parameters after a "?" only when a map is given. With {id=5} the result
	 * is "url?id=5&", and with a null map the URL is used unchanged.
	 */
	private Call okHttpGet(final String aUrl, final Map<String, String> aParams, String  postJson, Map<String, String> p,  final MOkHttpListener aListener){

		String sUrl = aParams != null ? String.format("%s?%s", aUrl, processGetParams(aParams)) : aUrl;
		return okHttp(HttpMethod.GET, sUrl, postJson, p, aListener);
	}

	private Call okHttpPost(final String aUrl, final Map<String, String> aParams, final MOkHttpListener aListener){
		return okHttpPost(aUrl, aParams, null, null, aListener);
	}

	/**
	 * aParams becomes the form body and checksum source. postJson and aParamsBasicAuth are passed
	 * through to the core method.
	 */
	private Call okHttpPost(final String aUrl, final Map<String, String> aParams, String postJson, Map<String, String> aParamsBasicAuth, final MOkHttpListener aListener){
		return okHttp(HttpMethod.POST, aUrl, aParams, postJson, aParamsBasicAuth, aListener);
	}

	private static enum HttpMethod {GET, POST}


	/**
	 * Produces "key=value&" for each entry in iteration order, URL-encoding only the value, and
	 * leaves the trailing &. For example, {q=a b, n=null} gives "q=a+b&n=null&", and an empty or
	 * null map gives "".
	 */
	private String processGetParams(final Map<String, String> aParams) {
		String sParams = "";

		if (aParams != null) {
			for (Map.Entry<String, String> param : aParams.entrySet()) {
				try {
					String sKey = param.getKey();
					// Entries with an empty key are dropped entirely.
					if ("".equals(sKey)) {
						continue;
					}

					String sVal = param.getValue();
					// A null value is sent as the literal text null rather than being dropped.
					if (sVal == null) {
						sVal = "null";
					}
					sParams += String.format("%s=%s&",
							sKey,
							URLEncoder.encode(sVal, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
		}

		return sParams;
	}

	private  String getSignedUrl(String aUrl, LinkedHashMap<String, String> aUrlParams) {
		return aUrl + "?" + processGetParams(aUrlParams);
	}

	/**
	 * Adds device and advertising identifiers to the given map and returns the same map, or null
	 * for null input.
	 */
	private LinkedHashMap<String, String> putLoginDeviceId(LinkedHashMap<String, String> aMap) {
		if (aMap == null) {
			return null;
		}
		// Any exception ends the additions silently. Entries put before the failing step stay, so
		// a failing TelephonyManager call leaves did, duid, dsn and adid present but dimsi and
		// dimei absent.
		try {
			String android_id =  CfgIsdk.did(mActivity);
			String guid =  CfgIsdk.uuid();
			String dsn =  CfgIsdk.dsn();
			String adid = CfgIsdk.setget_preference_str("", mActivity, CfgIsdk.get_id, "ad23r43id");

			aMap.put("did", android_id);
			aMap.put("duid", guid);
			aMap.put("dsn", dsn);
			aMap.put("adid", adid);
			// The sandbox flag is sent only when set, and otherwise the key is left out.
			if(CfgIsdk.f_is_sandbox){
				aMap.put("sandbox", "1");
			}
			TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE);
			String imsi = tm.getSubscriberId();
			String imei = tm.getDeviceId();
			aMap.put("dimsi",imsi);
			aMap.put("dimei", imei);

		} catch (Exception e) {
			
		}
		return aMap;
	}


	/**
	 * Appends the SDK key as s and the game id as g. In a LinkedHashMap, new keys land at the end,
	 * so they come last in both the form body and the checksum string unless a caller already put
	 * them, in which case their earlier position is kept.
	 */
	private LinkedHashMap<String, String> signParams(LinkedHashMap<String, String> aMap) {
		if (aMap == null) {
			return null;
		}

		// Reads from mActivity, so getInstance must have bound an Activity before any post method
		// runs.
		aMap.put("s", StringResourceReader.getSdkKey(mActivity));
		aMap.put("g", StringResourceReader.getGameId(mActivity));

		return aMap;
	}


	/**
	 * Login sends a=1 with the username and password, plus device identifiers, to LOGIN_URL. The
	 * mBoilerplateapi argument is not read here.
	 */
	public Call postGuestLoginRequest(final String aUsername, final String aPassword, final BoilerplateAPI mBoilerplateapi, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("u",                                                                      aUsername);
		oParams.put("p",                                                                      aPassword);
		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(LOGIN_URL), oSigned, aListener);
	}

	/**
	 * Third-party login that sends a=2 with account id, token, email and name to REGISTER_URL. It
	 * matches postGoogleLoginRequest except for the a value.
	 */
	public Call postFacebookLoginRequest(final String aAccountId, final String aToken, String aName, String aEmail, final BoilerplateAPI mBoilerplateapi, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(2));
		oParams.put("ai",                                                                     aAccountId);
		oParams.put("t",                                                                      aToken);
		oParams.put("e",                                                                      aEmail);
		oParams.put("n",                                                                      aName);
		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(REGISTER_URL), oSigned, aListener);
	}

	/**
	 * Same keys and endpoint as postFacebookLoginRequest, but with a=3.
	 */
	public Call postGoogleLoginRequest(final String aAccountId, final String aToken, String aName, String aEmail, final BoilerplateAPI mBoilerplateapi, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(3));
		oParams.put("ai",                                                                     aAccountId);
		oParams.put("t",                                                                      aToken);
		oParams.put("e",                                                                      aEmail);
		oParams.put("n",                                                                      aName);
		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(REGISTER_URL), oSigned, aListener);
	}

	/**
	 * Registration sends the credentials and email, the referral code and a stored tracker value
	 * to REGISTER_URL. mBoilerplateapi must be non-null because its referral_code field is read
	 * directly.
	 */
	public Call postRegisterGarvitiaRequest(final String aUsername, final String aPassword, final String aEmail, final BoilerplateAPI mBoilerplateapi,
										   final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("u",                                                                      aUsername);
		oParams.put("p",                                                                      aPassword);
		oParams.put("e",                                                                      aEmail);

		oParams.put("referral_code", mBoilerplateapi.referral_code);
		// A failure while reading the stored tracker only leaves the tracker key out, so
		// registration still proceeds.
		try {
			String tracker_referrer = CfgIsdk.setget_preference_str("", mActivity, CfgIsdk.get_id, "tracker_referrer_x2112");
			oParams.put("tracker", tracker_referrer);
		}catch (Exception e){

		}

		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(REGISTER_URL), oSigned, aListener);
	}

	/**
	 * Sends a=1 and pn=1 with device identifiers and no user credentials.
	 */
	public Call postRegisterPlayNowRequest(final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("pn",                                                                     "1");
		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(REGISTER_URL), oSigned, aListener);
	}

	/**
	 * Bind requests carry the user id and session token in the body as i and tk, and, unlike the
	 * login calls, they do not add device identifiers.
	 */
	public Call postBindGarvitiaRequest(final String aUserId, final String aToken, final String aUsername, final String aPassword, final String aEmail, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("i", aUserId);
		oParams.put("tk", aToken);
		oParams.put("u",                                                                      aUsername);
		oParams.put("p",                                                                      aPassword);
		oParams.put("e",                                                                      aEmail);

		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(BIND_GARVITIA_ACCOUNT_URL), oSigned, aListener);
	}

	/**
	 * Same body layout as postBindGoogleRequest but with a=2. Both go to BIND_ACCOUNT_URL, while
	 * the credential bind above uses BIND_GARVITIA_ACCOUNT_URL.
	 */
	public Call postBindFacebookRequest(final String aUserId, final String aToken, final String aAccountId, final String aAccessToken, String aName, String aEmail,
										final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a", String.valueOf(2));
		oParams.put("i", aUserId);
		oParams.put("tk", aToken);
		oParams.put("ai",                                                                     aAccountId);
		oParams.put("t",                                                                      aAccessToken);
		oParams.put("e",                                                                      aEmail);
		oParams.put("n",                                                                      aName);


		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(BIND_ACCOUNT_URL), oSigned, aListener);
	}

	public Call postBindGoogleRequest(final String aUserId, final String aToken, final String aAccountId, final String aAccessToken, String aName, String aEmail,
									  final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a", String.valueOf(3));
		oParams.put("i", aUserId);
		oParams.put("tk", aToken);
		oParams.put("ai",                                                                     aAccountId);
		oParams.put("t",                                                                      aAccessToken);
		oParams.put("e",                                                                      aEmail);
		oParams.put("n",                                                                      aName);


		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(BIND_ACCOUNT_URL), oSigned, aListener);
	}

	/**
	 * Sends the user id and token with device identifiers. It shares its body layout with
	 * postReadUserPlayNowDataRequest and differs only in the endpoint.
	 */
	public Call postReadUserDataRequest(final String aUserId, final String aToken, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a", String.valueOf(1));
		oParams.put("i", aUserId);
		oParams.put("tk", aToken);

		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(READ_USER_DATA), oSigned, aListener);
	}

	public Call postReadUserPlayNowDataRequest(final String aUserId, final String aToken, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a", String.valueOf(1));
		oParams.put("i", aUserId);
		oParams.put("tk", aToken);

		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(READ_USER_PLAYNOW_DATA), oSigned, aListener);
	}

	/**
	 * The new password goes as np and the old one as cp. The order of these two puts fixes their
	 * order in the checksum string.
	 */
	public Call postChangePasswordRequest(final String aUserId, final String aToken, final String aOldPassword, final String aNewPassword,
										  final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a", String.valueOf(1));
		oParams.put("i", aUserId);
		oParams.put("tk", aToken);
		oParams.put("np",                                                                     aNewPassword);
		oParams.put("cp",                                                                     aOldPassword);


		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(CHANGE_PASSWORD_URL), oSigned, aListener);
	}

	/**
	 * Needs only the email, so no token travels in the body, although getHeaders still attaches
	 * any stored tk and sk headers.
	 */
	public Call postForgotPasswordRequest(final String aEmail, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("e",                                                                      aEmail);


		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(FORGOT_PASSWORD_URL), oSigned, aListener);
	}

	/**
	 * Sends the user id and token to the logout endpoint. The stored tokens are not cleared here.
	 */
	public Call postLogoutRequest(final String aUserId, final String aToken,
								  final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a", String.valueOf(1));
		oParams.put("i", aUserId);
		oParams.put("tk", aToken);

		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(LOGOUT_URL), oSigned, aListener);
	}
	/**
	 * This is the only post method whose map skips signParams, so the body has no s or g keys and
	 * the checksum covers only the three tracker fields.
	 */
	public Call postTrackerCampaignRequest(final String aTracker, final String aDeviceIdAndroid, final String aDeviceIdTelephony,  final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams .put("tracker",  aTracker);
		oParams .put("device_id_android",  aDeviceIdAndroid);
		oParams .put("device_id_telephony",  aDeviceIdTelephony);

		ILog.d(TAG, "aTracker - " + aTracker);

		// Sent unsigned
		return okHttpPost(CfgIsdk.strApiMaker(CAMPAIGN_TRACKING_URL),oParams,aListener);
	}

	/**
	 * Every profile field is put even when null. okHttp then drops null values from the form body,
	 * but the checksum string still includes them.
	 */
	public Call postUpdateProfileRequest(final String  aUserId, final String aUsername, final String aName, final String aEmail, final String aPhone, final String aGender, final String aCity, final String aBirthDate, final String aQuestion, final String aAnswer, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("i",                                                                      aUserId);
		oParams.put("u",                                                                      aUsername);
		oParams.put("n",                                                                      aName);
		oParams.put("e",                                                                      aEmail);
		oParams.put("ph",                                                                     aPhone);
		oParams.put("gd",                                                                     aGender);
		oParams.put("ct",                                                                     aCity);
		oParams.put("bd",                                                                     aBirthDate);
		oParams.put("q",                                                                      aQuestion);
		oParams.put("qa",                                                                     aAnswer);


		LinkedHashMap<String, String> oSigned = signParams(oParams);
		CfgIsdk.LogCfgIsdk("postUpdateProfileRequest UPDATE_PROFILE_URL " + CfgIsdk.strApiMaker(UPDATE_PROFILE_URL));
		return okHttpPost(CfgIsdk.strApiMaker(UPDATE_PROFILE_URL), oSigned, aListener);
	}

	/**
	 * oBoilerplateMain is optional. When present, its order, server, character and goods fields
	 * are added after the four fixed keys and before the device identifiers and signature.
	 */
	public Call postLoadVendorRequest(final String aUserId, final String aGameId, final String aClientId, BoilerplateMain oBoilerplateMain, final MOkHttpListener aListener) {
		final LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("i",                                                                      aUserId);
		oParams.put("gi",                                                                     aGameId);
		oParams.put("cl",                                                                     aClientId);

		if(oBoilerplateMain != null) {
			oParams.put("oi", oBoilerplateMain.sGameOrderId);
			oParams.put("si", oBoilerplateMain.sServerId);
			oParams.put("sn", oBoilerplateMain.sServerName);
			oParams.put("ci", oBoilerplateMain.sCharacterId);
			oParams.put("ig", oBoilerplateMain.sInGameName);
			oParams.put("gn", oBoilerplateMain.sGoodsName);
		}

		LinkedHashMap<String, String> oSigned = signParams(putLoginDeviceId(oParams));
		return okHttpPost(CfgIsdk.strApiMaker(LOAD_VENDOR_URL), oSigned, aListener);
	}

	/**
	 * Sends the user id and vendor id, signed, without device identifiers.
	 */
	public Call postLoadInAppRequest(final String aUserId, final String aVendorId, final MOkHttpListener aListener) {
		final LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a",                                                                      String.valueOf(1));
		oParams.put("i",                                                                      aUserId);
		oParams.put("vd",                                                                     aVendorId);

		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(LOAD_IN_APP_URL), oSigned, aListener);
	}
	// pending payment
	public Call postPaymentRequest(final String aUserId, final String aGameOrderId, final String aServerId, final String aServerName, final String aClientId, final String aCharId, final String aInGame, final String aGameProdId,
								   final String aProdName, final String aPayMethod, final String aVendorId, final String aGameCurrency, final String aGoodsOption, final String aPaymentType, final String aPaymentDetail, BoilerplateMain oBoilerplateM, final MOkHttpListener aListener) {
		// The payment body is built in a fixed key order: a and i first, then the order, server
		// and character fields, then the product and payment fields, and finally the reference
		// when a main object is given.
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("a", String.valueOf(1));
		oParams.put("i", aUserId);

		oParams.put("oi", aGameOrderId);
		oParams.put("si", aServerId);
		oParams.put("sn", aServerName);
		oParams.put("cl", aClientId);
		oParams.put("ci", aCharId);
		oParams.put("ig", aInGame);


		oParams.put("gi", aGameProdId);
		oParams.put("gn", aProdName);
		oParams.put("cp", aPayMethod);
		oParams.put("vd", aVendorId);
		oParams.put("gc", aGameCurrency);
		oParams.put("pd", aPaymentDetail);

		oParams.put("go", aGoodsOption);
		oParams.put("pt", aPaymentType);

		if(oBoilerplateM != null) {
			oParams.put("r", oBoilerplateM.sReference);
			CfgIsdk.LogCfgIsdk("rf ppr  BoilerplateMain_.sReference " + oBoilerplateM.sReference);
		}

		LinkedHashMap<String, String> oSigned = signParams(oParams);
		ILog.d(TAG, "Topup::Pending Payment: " + oSigned);

		String sPaymentUrl;
		// oBoilerplateM must have a non-null isURLAds whenever oBoilerplateM itself is non-null,
		// because equals is called on it directly.
		if (oBoilerplateM != null && oBoilerplateM.isURLAds.equals("1")) {
			sPaymentUrl = PAYMENT_ADS;
		} else {
			sPaymentUrl = PAYMENT_URL;
		}

		// Test mode answers with a canned response instead of calling the server
		if (CfgIsdk.f_pay_test) {
			// In test mode, the listener gets this fixed JSON synchronously on the caller's thread
			// with code 0 and the method returns null. No request is sent, so aListener must be
			// non-null on this path.
			String sTestResult = "{\"s\":1,\"c\":0,\"id\":\"201812041759373762\",\"pesan\":\"testing doang\"}";
			CfgIsdk.LogCfgIsdk("testing mode True ");
			CfgIsdk.LogCfgIsdk("PAYMENT_URL " + CfgIsdk.strApiMaker(sPaymentUrl));
			CfgIsdk.LogCfgIsdk("params  " + oSigned);
			CfgIsdk.LogCfgIsdk("result test  " + sTestResult);
			aListener.OnOkComplete(0, sTestResult.getBytes());
			return null;
		}

		return okHttpPost(CfgIsdk.strApiMaker(sPaymentUrl), oSigned, aListener);
	}

	/**
	 * Logs a purchase with in-game id, date, product, currency, server, role, order id and price,
	 * signed but without device identifiers or an a key.
	 */
	public Call postTransactionLog(final String aInGameId, final String aPurchaseDate, final String aProductName, final String aGameCurrency, final String aInGameServerId, final String aIngameRole, final String aOrderId, final String aProductPrice, final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("i", aInGameId);
		oParams.put("dt", aPurchaseDate);
		oParams.put("gt", aProductName);
		oParams.put("cr", aGameCurrency);
		oParams.put("sv", aInGameServerId);
		oParams.put("ig", aIngameRole);
		oParams.put("oi", aOrderId);
		oParams.put("ta", aProductPrice);

		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(LOG_TRANSACTION_URL), oSigned, aListener);
	}

	/**
	 * The user id, push token, model, brand and OS are always put. The device id, MAC, network and
	 * IMEI keys are added only when non-null, so the server may see fewer keys.
	 */
	public Call postDeviceUpdate(final String aUserId, final String aFcmToken, final String aDeviceId, final String aModelMobile, final String aBrand, final String aOperatingSystemMobile,
								 final String macAddress, final String mobileNetwork,
								 final String imei,
								 final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("i", aUserId);
		oParams.put("f", aFcmToken);

		if (aDeviceId != null) oParams.put("di", aDeviceId);

		oParams.put("dm", aModelMobile);
		oParams.put("db", aBrand);
		oParams.put("o", aOperatingSystemMobile);

		if(macAddress!= null)oParams.put("mc",macAddress);
		if(mobileNetwork!= null)oParams.put("mn",mobileNetwork);
		if(imei!= null)oParams.put("im",imei);

		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(DEVICE_UPDATE_URL), oSigned, aListener);
	}

	/**
	 * Sends two IMEI-related values as ia and im along with the user id and push token.
	 */
	public Call postAdsTrackingLog(final String aUserId, final String aFcmToken, final String aImeiOLD, final String aImeiTEST,
								   final MOkHttpListener aListener) {
		LinkedHashMap<String, String> oParams = new LinkedHashMap<String, String>();
		oParams.put("i", aUserId);
		oParams.put("f", aFcmToken);

		oParams.put("ia", aImeiOLD);
		oParams.put("im", aImeiTEST);

		LinkedHashMap<String, String> oSigned = signParams(oParams);
		return okHttpPost(CfgIsdk.strApiMaker(LOG_ADS_TRACKING_URL), oSigned, aListener);
	}

	/**
	 * Plain GET of an absolute URL with no query parameters and no body, so the request gets no vr
	 * checksum header.
	 */
	public Call getImageRequestPckg(String aUrl, MOkHttpListener aListener) {
		return okHttpGet(aUrl, aListener);
	}

	/**
	 * Appends "/" and the game id to the web-view form of EULA_URL. getCustomerServiceUrl follows
	 * the same pattern, while getEventUrl uses strApiMaker instead.
	 */
	public static String getEulaUrl(Activity aContext) {
		String sUrl = CfgIsdk.strApiMakerWebview(EULA_URL);
		sUrl += "/" + StringResourceReader.getGameId(aContext);
		return sUrl;
	}

	public static String getEventUrl(Activity aContext) {
		String sUrl = CfgIsdk.strApiMaker(EVENT_URL);
		sUrl += "/" + StringResourceReader.getGameId(aContext);
		return sUrl;
	}

	public static String getCustomerServiceUrl(Activity aContext) {
		String sUrl = CfgIsdk.strApiMakerWebview(CUSTOMER_SERVICE_URL);
		sUrl += "/" + StringResourceReader.getGameId(aContext);
		return sUrl;
	}

	/**
	 * Builds a web-view payment URL as a query string in fixed key order. Each value is
	 * percent-encoded with Uri.encode, and the user id comes from the last stored login.
	 */
	public static String getWebPaymentUrl(Activity aContext, String aGameOrderId, String aServerId, String aServerName, String aClientId, String aCharId, String aInGame, String aGameProdId,
										  String aProdName, String aPayMethod, String aVendorId)
	{
		String sUrl = CfgIsdk.strApiMakerWebview(WEB_PAYMENT_URL);
		sUrl += "?";
		// The keys match the POST payment body, except that the vendor goes as vi here instead of
		// vd. No s signature or checksum is added.
		sUrl += "g=" + Uri.encode(StringResourceReader.getGameId(aContext));
		sUrl += "&";
		sUrl += "i=" + Uri.encode(SharedPreferencesManager.getInstance(aContext).getLastUserId());
		sUrl += "&";
		sUrl += "oi=" + Uri.encode(aGameOrderId);
		sUrl += "&";
		sUrl += "si=" + Uri.encode(aServerId);
		sUrl += "&";
		sUrl += "sn=" + Uri.encode(aServerName);
		sUrl += "&";
		sUrl += "cl=" + Uri.encode(aClientId);
		sUrl += "&";
		sUrl += "ci=" + Uri.encode(aCharId);
		sUrl += "&";
		sUrl += "ig=" + Uri.encode(aInGame);
		sUrl += "&";
		sUrl += "gi=" + Uri.encode(aGameProdId);
		sUrl += "&";
		sUrl += "gn=" + Uri.encode(aProdName);
		sUrl += "&";
		sUrl += "cp=" + Uri.encode(aPayMethod);
		sUrl += "&";
		sUrl += "vi=" + Uri.encode(aVendorId);
		return sUrl;
	}
}

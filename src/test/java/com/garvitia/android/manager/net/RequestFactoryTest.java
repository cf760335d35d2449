/*
 * Checks RequestFactory's requests against a local MockWebServer under Robolectric. Each call goes
 * through send, which queues one canned answer, waits until the listener has set code, and takes
 * the recorded request. post and postWithDeviceIds parse the url-encoded body and assert the path,
 * the s and g fields, the given key=value pairs, and that the 200 answer reached the listener.
 * setUp clears both singletons, turns sandbox mode off, and seeds the Android id and one cfg_isdk
 * entry so that the device ids are known.
 */
package com.garvitia.android.manager.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.garvitia.android.manager.SharedPreferencesManager;

import custom.BoilerplateAPI;
import custom.BoilerplateMain;
import custom.CfgIsdk;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestFactoryTest {
	/**
	 * Device fields every postWithDeviceIds call expects: did matches the ANDROID_ID set in setUp,
	 * adid the value stored under the cfg_isdk key there, and dsn is expected as unknown.
	 */
	private static final String[] DEVICE_IDS = {"did=android-id", "dsn=unknown", "adid=ad-1"};

	private MockWebServer server;
	private Activity activity;
	private RequestFactory rf;
	private MockResponse answer = new MockResponse().setBody("{\"s\":1}");
	/**
	 * Null until the listener fires, and send polls it, so it must be null again before each
	 * further send, as post ensures.
	 */
	private Integer code;
	private byte[] bytes;
	private final RequestFactory.MOkHttpListener listener = (aCode, aBytes) -> {
		code = aCode;
		bytes = aBytes;
	};

	@Before
	public void setUp() throws Exception {
		// Both singletons outlive a test; each test has a new application
		for (Class<?> c : new Class<?>[]{RequestFactory.class, SharedPreferencesManager.class}) {
			// Both classes keep their instance in a static field of this name, and nulling it
			// makes the next getInstance build from this test's Activity.
			Field f = c.getDeclaredField("mSingletonInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The flag is static and loginsSendCredentialsAndDeviceIds turns it on, so it is reset
		// before every test.
		CfgIsdk.f_is_sandbox = false;
		server = new MockWebServer();
		server.start();
		RequestFactory.BASE_URL = server.url("/").toString();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Seeds the ANDROID_ID behind the expected did=android-id field.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		// The value ad-1 stored under this cfg_isdk key is what the expected adid=ad-1 field
		// relies on.
		store("cfg_isdk", "ad23r43id", "ad-1");
		rf = RequestFactory.getInstance(activity);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private void store(String aPrefs, String aKey, String aValue) {
		activity.getSharedPreferences(aPrefs, Context.MODE_PRIVATE).edit().putString(aKey, aValue).commit();
	}

	// Runs aJob, lets the main looper deliver, and gives what reached the server
	private RecordedRequest send(Runnable aJob) throws Exception {
		server.enqueue(answer);
		aJob.run();
		// Up to 200 rounds of 25 ms, about five seconds: sleeping gives the network thread time,
		// idling runs the main looper tasks that call the listener, and the loop stops once code
		// is set.
		for (int i = 0; i < 200 && code == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return server.takeRequest(1, TimeUnit.SECONDS);
	}

	private static Map<String, String> form(RecordedRequest aRequest) throws Exception {
		// LinkedHashMap keeps the body's field order, which campaignTrackingIsSentUnsigned relies
		// on when it compares toString.
		Map<String, String> fields = new LinkedHashMap<>();
		// Each pair is split on its first = only, so a value may contain =; URLDecoder turns + and
		// %XX back, so Gems+%26+Gold becomes Gems & Gold.
		for (String pair : aRequest.getBody().readUtf8().split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return fields;
	}

	// A signed POST of aJob to aPath with aFields, whose answer reached the listener
	private Map<String, String> post(String aPath, Runnable aJob, String... aFields) throws Exception {
		RecordedRequest request = send(aJob);
		assertEquals("POST", request.getMethod());
		assertEquals(aPath, request.getPath());
		Map<String, String> fields = form(request);
		assertEquals("your-sdk-key", fields.get("s"));
		assertEquals("your-game-id", fields.get("g"));
		for (String field : aFields) {
			// Splits on the first = as well, and the whole field text serves as the assertion
			// message.
			String[] kv = field.split("=", 2);
			assertEquals(field, kv[1], fields.get(kv[0]));
		}
		assertEquals(Integer.valueOf(200), code);
		assertEquals("{\"s\":1}", new String(bytes, UTF_8));
		// Cleared so that the next send in the same test waits for its own answer instead of
		// returning at once.
		code = null;
		return fields;
	}

	private Map<String, String> postWithDeviceIds(String aPath, Runnable aJob, String... aFields) throws Exception {
		// Appends DEVICE_IDS to the expected pairs; duid is only checked for being non-empty.
		Map<String, String> fields = post(aPath, aJob, Stream.concat(Arrays.stream(aFields), Arrays.stream(DEVICE_IDS)).toArray(String[]::new));
		assertFalse(fields.get("duid").isEmpty());
		return fields;
	}

	@Test
	public void headersCarryVersionChecksumAndTokensOnlyWhenStored() throws Exception {
		RecordedRequest request = send(() -> rf.postForgotPasswordRequest("player@example.com", listener));
		assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
		String version = request.getHeader("IF-SDK");
		// Only the start and end of IF-SDK are fixed, so fields between them may vary.
		assertTrue(version, version.startsWith("versionName=1.0;versionCode=1;gameId=your-game-id;"));
		assertTrue(version, version.endsWith(";osVersionName=VANILLA_ICE_CREAM;osVersionCode=35"));
		assertEquals("no-cache", request.getHeader("Cache-Control"));
		// vr has the 32-hex shape that Util.MD5 returns, and it is compared as a fixed string.
		assertEquals("1ed1dc873726048b6cf6bf93ff49f34d", request.getHeader("vr"));
		assertNull(request.getHeader("tk"));
		assertNull(request.getHeader("sk"));

		// Writes straight into garvitia_session, the file SharedPreferencesManager reads, so the
		// next request carries both tokens.
		store("garvitia_session", "last_token", "token-1");
		store("garvitia_session", "last_security_token", "secure-1");
		code = null;
		request = send(() -> rf.postForgotPasswordRequest("player@example.com", listener));
		assertEquals("token-1", request.getHeader("tk"));
		assertEquals("secure-1", request.getHeader("sk"));

		// Without the package's version the call still goes, with no IF-SDK
		shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
		code = null;
		request = send(() -> rf.postForgotPasswordRequest("player@example.com", listener));
		assertNull(request.getHeader("IF-SDK"));
		// A missing package only drops the header, and the answer still reaches the listener.
		assertEquals(Integer.valueOf(200), code);
	}

	@Test
	public void aLaterScreenReplacesTheFirst() throws Exception {
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		// A second Activity gets the same factory, but getInstance swaps its mActivity, which is
		// read here by reflection.
		assertSame(rf, RequestFactory.getInstance(second));
		Field f = RequestFactory.class.getDeclaredField("mActivity");
		f.setAccessible(true);
		assertSame(second, f.get(rf));
	}

	@Test
	public void loginsSendCredentialsAndDeviceIds() throws Exception {
		// Without sandbox mode, a guest login must send no sandbox field at all.
		assertFalse(postWithDeviceIds("/v2.3/auth/login", () -> rf.postGuestLoginRequest("player", "secret", new BoilerplateAPI(), listener),
				"a=1", "u=player", "p=secret").containsKey("sandbox"));
		// Expected a is 1 for guest, 2 for Facebook and 3 for Google, the same codes the bind
		// calls send.
		postWithDeviceIds("/v2.3/auth", () -> rf.postFacebookLoginRequest("fb-1", "fb-token", "Name", "e@x.io", new BoilerplateAPI(), listener),
				"a=2", "ai=fb-1", "t=fb-token", "n=Name", "e=e@x.io");
		postWithDeviceIds("/v2.3/auth", () -> rf.postGoogleLoginRequest("g-1", "g-token", "Name", "e@x.io", new BoilerplateAPI(), listener),
				"a=3", "ai=g-1", "t=g-token");

		// With the static flag on, the same guest login adds sandbox=1, and setUp turns it off
		// again.
		CfgIsdk.f_is_sandbox = true;
		post("/v2.3/auth/login", () -> rf.postGuestLoginRequest("player", "secret", new BoilerplateAPI(), listener), "sandbox=1");
	}

	@Test
	public void registrationsSendReferralTrackerAndPlayNow() throws Exception {
		// A value stored under this cfg_isdk key is expected back as the tracker field.
		store("cfg_isdk", "tracker_referrer_x2112", "campaign-7");
		BoilerplateAPI api = new BoilerplateAPI();
		api.referral_code = "REF1";
		// referral_code is taken from the BoilerplateAPI that is passed in.
		postWithDeviceIds("/v2.3/auth", () -> rf.postRegisterGarvitiaRequest("player", "secret", "e@x.io", api, listener),
				"a=1", "u=player", "p=secret", "e=e@x.io", "referral_code=REF1", "tracker=campaign-7");
		postWithDeviceIds("/v2.3/auth", () -> rf.postRegisterPlayNowRequest(listener), "a=1", "pn=1");
	}

	@Test
	public void bindsSendAccountToTheSignedInUser() throws Exception {
		post("/v2.3/bindGarvitia", () -> rf.postBindGarvitiaRequest("42", "tok", "player", "secret", "e@x.io", listener),
				"i=42", "tk=tok", "u=player", "p=secret", "e=e@x.io");
		post("/v2.3/user/bind", () -> rf.postBindFacebookRequest("42", "tok", "fb-1", "fb-token", "Name", "e@x.io", listener),
				"a=2", "i=42", "tk=tok", "ai=fb-1", "t=fb-token", "n=Name");
		post("/v2.3/user/bind", () -> rf.postBindGoogleRequest("42", "tok", "g-1", "g-token", "Name", "e@x.io", listener), "a=3", "ai=g-1");
	}

	@Test
	public void accountJobsReachTheirPaths() throws Exception {
		postWithDeviceIds("/v2.3/user/read", () -> rf.postReadUserDataRequest("42", "tok", listener), "i=42", "tk=tok");
		postWithDeviceIds("/v2.3/user/read/playnow", () -> rf.postReadUserPlayNowDataRequest("42", "tok", listener), "i=42", "tk=tok");
		post("/v2.3/user/change_password", () -> rf.postChangePasswordRequest("42", "tok", "old", "new", listener), "np=new", "cp=old");
		post("/v2.3/user/forgot-password", () -> rf.postForgotPasswordRequest("e@x.io", listener), "e=e@x.io");
		post("/v2.3/auth/logout", () -> rf.postLogoutRequest("42", "tok", listener), "i=42", "tk=tok");
		// Values with ? and ! are encoded on the wire and decoded back by form.
		post("/v2.3/user/update_profile", () -> rf.postUpdateProfileRequest("42", "player", "Name", "e@x.io", "0812", "m", "Jakarta", "2000-01-01", "q?", "a!", listener),
				"i=42", "u=player", "n=Name", "e=e@x.io", "ph=0812", "gd=m", "ct=Jakarta", "bd=2000-01-01", "q=q?", "qa=a!");
	}

	@Test
	public void campaignTrackingIsSentUnsigned() throws Exception {
		// Checked without post because this call carries no s or g; the exact toString fixes both
		// the fields and their order.
		RecordedRequest request = send(() -> rf.postTrackerCampaignRequest("campaign-7", "android-id", "imei", listener));
		assertEquals("/v2.3/tracking", request.getPath());
		Map<String, String> fields = form(request);
		assertEquals("{tracker=campaign-7, device_id_android=android-id, device_id_telephony=imei}", fields.toString());
		assertEquals(Integer.valueOf(200), code);
	}

	@Test
	public void paymentLoadsSendTheOrderOnlyWhenGiven() throws Exception {
		BoilerplateMain order = new BoilerplateMain();
		order.sGameOrderId = "o-1";
		order.sServerId = "s-1";
		order.sServerName = "Asia";
		order.sCharacterId = "c-1";
		order.sInGameName = "Hero";
		order.sGoodsName = "Gems";
		// When an order is given, its six fields are sent as oi, si, sn, ci, ig and gn.
		postWithDeviceIds("/v2.3/payment/vendors/load", () -> rf.postLoadVendorRequest("42", "gems-100", "cl-1", order, listener),
				"i=42", "gi=gems-100", "cl=cl-1", "oi=o-1", "si=s-1", "sn=Asia", "ci=c-1", "ig=Hero", "gn=Gems");
		// A null order leaves all six out, as the loop below checks key by key.
		Map<String, String> fields = post("/v2.3/payment/vendors/load", () -> rf.postLoadVendorRequest("42", "gems-100", "cl-1", null, listener));
		for (String key : new String[]{"oi", "si", "sn", "ci", "ig", "gn"}) {
			assertFalse(key, fields.containsKey(key));
		}
		post("/v2.3/payment/gems/load", () -> rf.postLoadInAppRequest("42", "v-9", listener), "i=42", "vd=v-9");
	}

	@Test
	public void paymentGoesToTheSdkOrTheAdsUrl() throws Exception {
		BoilerplateMain order = new BoilerplateMain();
		order.sReference = "ref-1";
		Runnable pay = () -> rf.postPaymentRequest("42", "o-1", "s-1", "Asia", "cl-1", "c-1", "Hero", "gems-100", "Gems", "ovo", "v-9", "IDR", "opt", "pt-1", "detail", order, listener);
		// r is taken from order.sReference, the only order field these checks depend on.
		post("/v2.3/transaction/sdk", pay, "i=42", "oi=o-1", "gi=gems-100", "cp=ovo", "vd=v-9", "gc=IDR", "go=opt", "pt=pt-1", "pd=detail", "r=ref-1");
		// With isURLAds set to 1, the same call leaves /v2.3 for the ads notification path and
		// still signs the body and sends r.
		order.isURLAds = "1";
		post("/notification/transaction/duniagames/ads", pay, "r=ref-1");
	}

	@Test
	public void logsAndDeviceUpdateLeaveOutNulls() throws Exception {
		post("/v2.3/transaction/log", () -> rf.postTransactionLog("42", "2026-12-18", "Gems", "IDR", "s-1", "Hero", "o-1", "15000", listener),
				"i=42", "dt=2026-12-18", "gt=Gems", "cr=IDR", "sv=s-1", "ig=Hero", "oi=o-1", "ta=15000");
		post("/v2.3/ads/tracking", () -> rf.postAdsTrackingLog("42", "fcm", "imei-old", "imei-new", listener), "f=fcm", "ia=imei-old", "im=imei-new");
		post("/v2.3/user/update/device", () -> rf.postDeviceUpdate("42", "fcm", "dev-1", "Pixel", "Google", "15", "aa:bb", "Telkomsel", "imei", listener),
				"i=42", "f=fcm", "di=dev-1", "dm=Pixel", "db=Google", "o=15", "mc=aa:bb", "mn=Telkomsel", "im=imei");
		// Null arguments for di, mc, mn and im are left out of the body rather than sent empty.
		Map<String, String> fields = post("/v2.3/user/update/device", () -> rf.postDeviceUpdate("42", "fcm", null, "Pixel", "Google", "15", null, null, null, listener));
		for (String key : new String[]{"di", "mc", "mn", "im"}) {
			assertFalse(key, fields.containsKey(key));
		}
	}

	@Test
	public void imageIsFetchedWithGet() throws Exception {
		answer = new MockResponse().setBody("PNG-bytes");
		// The image call takes a full URL, not a path under BASE_URL.
		RecordedRequest request = send(() -> rf.getImageRequestPckg(server.url("/img/banner.png").toString(), listener));
		assertEquals("GET /img/banner.png HTTP/1.1", request.getRequestLine());
		// Image GETs carry no vr header, and the raw body bytes reach the listener.
		assertNull(request.getHeader("vr"));
		assertEquals("PNG-bytes", new String(bytes, UTF_8));
	}

	@Test
	public void failuresReachTheListener() throws Exception {
		// A 500 still reaches the listener with its status and body.
		answer = new MockResponse().setResponseCode(500).setBody("down");
		send(() -> rf.postLogoutRequest("42", "tok", listener));
		assertEquals(Integer.valueOf(500), code);
		assertEquals("down", new String(bytes, UTF_8));

		// With the server gone the connection fails, and the listener is expected to get code -1.
		server.shutdown();
		code = null;
		send(() -> rf.postLogoutRequest("42", "tok", listener));
		assertEquals(Integer.valueOf(-1), code);
	}

	@Test
	public void webUrlsEndWithTheGameId() {
		String base = "http://localhost:8080/";
		RequestFactory.BASE_URL = "http://localhost:8080";
		// Web URLs are built from BASE_URL alone, which here has no trailing slash, and the
		// expected URLs show one added.
		assertEquals(base + "v2.3/url/eula//your-game-id", RequestFactory.getEulaUrl(activity));
		assertEquals(base + "v2.3/url/event//your-game-id", RequestFactory.getEventUrl(activity));
		assertEquals(base + "v2.3/url/cs//your-game-id", RequestFactory.getCustomerServiceUrl(activity));

		// The payment URL takes the user id i from the stored session.
		store("garvitia_session", "last_user_id", "42");
		// Spaces become %20 and & becomes %26, as Asia 1 and Gems & Gold show.
		assertEquals(base + "v2.3/url/payment/web?g=your-game-id&i=42&oi=o-1&si=s-1&sn=Asia%201&cl=cl-1&ci=c-1&ig=Hero&gi=gems-100&gn=Gems%20%26%20Gold&cp=ovo&vi=v-9",
				RequestFactory.getWebPaymentUrl(activity, "o-1", "s-1", "Asia 1", "cl-1", "c-1", "Hero", "gems-100", "Gems & Gold", "ovo", "v-9"));
	}
}

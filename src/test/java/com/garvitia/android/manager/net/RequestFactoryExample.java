/*
 * Sends one guest login and one vendor load with an order through RequestFactory, against a local
 * server that echoes each request's method, path, form body and IF-SDK header back as the response
 * body. The listener prints each answer and counts it. The loop then sleeps and idles the main
 * looper until two answers have arrived or about five seconds have passed. The EULA URL is only
 * built and printed, never requested.
 */
package com.garvitia.android.manager.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import custom.BoilerplateAPI;
import custom.BoilerplateMain;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The game's part: Robolectric is the Android host, MockWebServer stands in for the vendor's API server
@RunWith(RobolectricTestRunner.class)
public class RequestFactoryExample {
	@Test
	public void run() throws Exception {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest aRequest) {
				// The echoed IF-SDK header shows in the printed answer which version header the
				// factory sent.
				return new MockResponse().setBody("server received " + aRequest.getMethod() + " " + aRequest.getPath()
						+ " " + aRequest.getBody().readUtf8() + "\n  IF-SDK: " + aRequest.getHeader("IF-SDK"));
			}
		});
		server.start();
		// BASE_URL is static and read when a request is built, so it must point at the server
		// before any call.
		RequestFactory.BASE_URL = server.url("/").toString();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RequestFactory factory = RequestFactory.getInstance(activity);
		AtomicInteger answers = new AtomicInteger();
		RequestFactory.MOkHttpListener listener = (aCode, aBytes) -> {
			System.out.println("listener got " + aCode + ": " + new String(aBytes, UTF_8));
			answers.incrementAndGet();
		};

		factory.postGuestLoginRequest("player1", "secret", new BoilerplateAPI(), listener);
		BoilerplateMain order = new BoilerplateMain();
		order.sGameOrderId = "order-1";
		order.sServerId = "server-1";
		order.sServerName = "Asia";
		order.sCharacterId = "char-1";
		order.sInGameName = "Hero";
		order.sGoodsName = "100 Gems";
		factory.postLoadVendorRequest("42", "gems-100", "client-1", order, listener);
		System.out.println("EULA page: " + RequestFactory.getEulaUrl(activity));

		// Listener calls only run when the main looper is idled, so sleeping alone would never
		// raise the count.
		for (int i = 0; i < 200 && answers.get() < 2; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.shutdown();
	}
}

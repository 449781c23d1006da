/*
 * Robolectric tests of the payment flow against a local HTTP server. Each test starts a fresh
 * StandInServers on a free port, points Game3Lib at it with fixed credentials, and records every
 * callback in told, so their order can be asserted as one string. Exchange and GetBalance are
 * checked through the requests the server received and the fields it decoded. The card and login
 * pages are checked through the URL their WebView loaded and by calling their JavaScript bridge
 * directly.
 */
package com.alvito.libgame3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	private StandInServers server;
	/** What the callbacks were told, in order. */
	private final List<String> told = new ArrayList<String>();
	private final ExchangeCallback exchangeCallback = new ExchangeCallback() {
		public void onSuccess(String orderId, String userId, int amount, String ext) {
			told.add("success " + orderId + " " + userId + " " + amount + " " + ext);
		}

		public void onError(int code, String ext) {
			told.add("error " + code + " " + ext);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which port() reports for the base URL.
		server = new StandInServers(0, false);
		// The trailing slash matters because the code appends paths such as login/ directly.
		Game3Lib.paymentServer = "http://127.0.0.1:" + server.port() + "/";
		Game3Lib.appID = "app";
		Game3Lib.appKey = "key";
		Game3Lib.android_id = "dev";
		Game3Lib.token = "tok";
		Game3Lib.app360_channel = "c";
		Game3Lib.app360_sub_channel = "s";
		Game3Lib.paymentCallback = new PaymentCallback() {
			public void onFinish() {
				told.add("finish");
			}
		};
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void exchangeDoesNothingWhenNotSignedIn() {
		// An empty token makes DeviceAuth false, and the test then expects no request and no
		// callback at all.
		Game3Lib.token = "";
		Payment.Exchange(RuntimeEnvironment.getApplication(), 10, "u", "e", exchangeCallback);
		assertEquals(0, server.requests.size());
		assertEquals(0, told.size());
	}

	@Test
	public void exchangeNeedsBalanceThenMovesItToGameGold() throws Exception {
		// The first exchange runs at zero balance, so the server answers status 0 and the callback
		// gets error 0 with e1. After 100 is credited, 30 moves, giving order 1 for user tok.
		Payment.Exchange(RuntimeEnvironment.getApplication(), 50, "u", "e1", exchangeCallback);
		server.balance.put("tok", 100);
		Payment.Exchange(RuntimeEnvironment.getApplication(), 30, "u", "e2", exchangeCallback);

		assertEquals("[error 0 e1, success 1 tok 30 e2]", told.toString());
		// Index 1 is the second exchange, signed md5(appID + android_id + token + amount + userId
		// + ext + appKey), with android_id sent as imei.
		Map<String, String> posted = server.requests.get(1).fields();
		assertEquals("/app/exchange", server.requests.get(1).path());
		assertEquals(md5("appdevtok30ue2key"), posted.get("sign"));
		assertEquals("dev", posted.get("imei"));
		// false gives the balance (100 - 30 = 70) and true gives the game gold (30). Each call
		// posts once, so index 3 is the second GetBalance, signed md5(appID + token + appKey).
		assertEquals(70, Payment.GetBalance("tok", false));
		assertEquals(30, Payment.GetBalance("tok", true));
		assertEquals(md5("apptokkey"), server.requests.get(3).fields().get("sign"));
	}

	@Test
	public void noServerReportsErrors() {
		// With nothing listening, the test expects Exchange to report error -2011 and GetBalance
		// to return -1.
		server.stop();
		Payment.Exchange(RuntimeEnvironment.getApplication(), 5, "u", "e", exchangeCallback);
		assertEquals("[error -2011 e]", told.toString());
		assertEquals(-1, Payment.GetBalance("tok", true));
	}

	@Test
	public void cardPageLoadsSignedUrlAndFinishes() throws Exception {
		// The space checks that the return URL is URL-encoded, to
		// http%3A%2F%2Fgame.example%2Fback%3Fx%3D1+2, both in the signature and in the query.
		String back = "http://game.example/back?x=1 2";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Payment_Activity.class)
				.putExtra("amount", 20).putExtra("URL", back).putExtra("EXT", "e");
		Payment_Activity activity = Robolectric.buildActivity(Payment_Activity.class, intent).setup().get();
		ShadowWebView webView = shadowOf(webView(activity));

		String url = URLEncoder.encode(back, "UTF-8");
		// The sign joins 7, appID, android_id, token, encoded url, ext, amount and appKey in the
		// same order as the path segments, then the query adds url, channel, sub-channel and
		// region.
		assertEquals(Game3Lib.paymentServer + "card/7/app/dev/tok/e/20/" + md5("7appdevtok" + url + "e20key")
				+ "/?url=" + url + "&channeling=c&sub_channel=s&region=vn&",
				webView.getLastLoadedUrl());

		((Payment_Activity.JSInterface) webView.getJavascriptInterface("Android")).FinishPayment();
		// FinishPayment closes the activity and calls onFinish; the back key calls it again, hence
		// two finish entries.
		assertTrue(activity.isFinishing());
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("[finish, finish]", told.toString());
	}

	@Test
	public void signInThroughLoginPage() throws Exception {
		// Without a token, Payment_Activity is expected to start Login_Web instead of loading the
		// card page.
		Game3Lib.token = "";
		Payment_Activity payment = Robolectric.buildActivity(Payment_Activity.class).setup().get();
		Intent next = shadowOf(payment).getNextStartedActivity();
		assertEquals(Login_Web.class.getName(), next.getComponent().getClassName());

		// Set before Login_Web is built because its onCreate reads ANDROID_ID, replacing dev with
		// dev2 in Game3Lib.
		Settings.Secure.putString(payment.getContentResolver(), Settings.Secure.ANDROID_ID, "dev2");
		Login_Web login = Robolectric.buildActivity(Login_Web.class, next).setup().get();
		ShadowWebView webView = shadowOf(webView(login));
		assertEquals(Game3Lib.paymentServer + "login/app/dev2/" + md5("appdev2key") + "/", webView.getLastLoadedUrl());

		((Login_Web.JSInterface) webView.getJavascriptInterface("Android")).FinishLogin("tok2");
		assertTrue(login.isFinishing());
		assertTrue(Game3Lib.DeviceAuth());
		assertEquals("tok2", Game3Lib.token);
	}

	/**
	 * Relies on the layout these activities build: a LinearLayout inside the content view, with
	 * the WebView as its first child.
	 */
	private static WebView webView(android.app.Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Gives the same hex form as Tools.md5, computed here without Tools.
	 */
	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}
}

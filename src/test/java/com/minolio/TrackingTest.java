/*
 * Robolectric tests of tracking events. A referrer broadcast is sent first so that
 * ReferralReceiver stores its params, then Services.callAPI fires events that reach a local HTTP
 * server as GET query fields, which the tests read back keyed by ssg_type. They check which
 * device, referral and build fields go out with and without an Activity, that ssg_clientID is one
 * UUID shared across events, and that ssg_sign matches a signature rebuilt from the sent fields.
 */
package com.minolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private StandInServers server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new StandInServers(0, false);
		// Tools.buildLink starts from trackingServer, so every event lands on /track of this
		// server.
		Tools.trackingServer = "http://127.0.0.1:" + server.port() + "/track";
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void activityEventCarriesDeviceReferralAndSign() throws Exception {
		// ssg_project=other is expected back unchanged in the event, and %20 is expected decoded
		// to a space.
		sendReferrer("ssg_trackingid=T1&utm_source=ads%20x&ssg_project=other");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
		// These grants and the device id are what the test expects to see as IMEI, mac_address and
		// ip_address.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei1");
		Activity activity = Robolectric.setupActivity(Activity.class);
		Map<String, String> pars = new HashMap<String, String>();

		// The type-2 event must equal pars afterwards, so callAPI's fields end up in the caller's
		// own map.
		Services.callAPI(activity, Services.LOGIN, pars);
		Services.callAPI(activity, Services.RUN_APP);

		// Events arrive off the test thread, so the test polls for them.
		Map<String, Map<String, String>> byType = awaitRequests(2);
		Map<String, String> sent = byType.get("2");
		assertEquals(pars, sent);
		assertEquals(Build.MODEL, sent.get("model"));
		assertEquals("T1", sent.get("ssg_trackingid"));
		assertEquals("ads x", sent.get("utm_source"));
		assertEquals("other", sent.get("ssg_project"));
		assertEquals("a1", sent.get("android_id"));
		assertEquals("imei1", sent.get("IMEI"));
		assertTrue(sent.containsKey("mac_address") && sent.containsKey("ip_address"));
		// 36 is the length of a hyphenated UUID string as getClientID writes it, and both events
		// must carry the same one.
		assertEquals(36, sent.get("ssg_clientID").length());
		assertEquals(sent.get("ssg_clientID"), byType.get("1").get("ssg_clientID"));
		assertEquals(expectedSign(sent), sent.get("ssg_sign"));
	}

	@Test
	public void eventWithoutContextSendsBuildFieldsOnly() throws Exception {
		sendReferrer("ssg_trackingid=T1");

		// With no context, the test expects an empty ssg_clientID and no referral or device
		// fields, only build fields.
		Services.callAPI(Services.CREATE_ROLE);

		Map<String, String> sent = awaitRequests(1).get("3");
		assertEquals("", sent.get("ssg_clientID"));
		assertEquals(Build.ID, sent.get("build_number"));
		assertFalse(sent.containsKey("ssg_trackingid") || sent.containsKey("android_id")
				|| sent.containsKey("IMEI") || sent.containsKey("mac_address"));
		assertEquals(expectedSign(sent), sent.get("ssg_sign"));
	}

	@Test
	public void trackingIdComesFromReferrer() {
		// Before any referrer the tracking id is null; T%2F2 is stored decoded as T/2.
		assertNull(new Services().getTrackingID(app));
		sendReferrer("utm_source=ads&ssg_trackingid=T%2F2");
		assertEquals("T/2", new Services().getTrackingID(app));
	}

	private void sendReferrer(String referrer) {
		// Robolectric delivers the broadcast on the main looper, and idle() runs it before the
		// test goes on.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tracking requests that reached the stand-in, by ssg_type, once there are n of them. */
	private Map<String, Map<String, String>> awaitRequests(int n) throws InterruptedException {
		// Waits at most 100 × 50 ms = 5 s; if too few requests arrive, the size assertion fails.
		for (int i = 0; i < 100 && server.requests.size() < n; i++) {
			Thread.sleep(50);
		}
		Map<String, Map<String, String>> byType = new HashMap<String, Map<String, String>>();
		for (StandInServers.Request request : server.requests) {
			// Requests are keyed by ssg_type, so a repeated type replaces the earlier request and
			// the size check fails.
			byType.put(request.fields().get("ssg_type"), request.fields());
		}
		assertEquals(n, byType.size());
		return byType;
	}

	private static String expectedSign(Map<String, String> f) throws Exception {
		// The device hash joins model, "Android", ver_release, build_number, the IMEI only when
		// sent, and serial. The sign is md5 of "ssg-", project, "-", clientID, the fixed key and
		// that hash.
		String deviceHash = md5(f.get("model") + "Android" + f.get("ver_release") + f.get("build_number")
				+ (f.containsKey("IMEI") ? f.get("IMEI") : "") + f.get("serial"));
		return md5("ssg-" + f.get("ssg_project") + "-" + f.get("ssg_clientID") + "-YOUR_SECRET_KEY" + deviceHash);
	}

	/**
	 * Gives the same hex form as Tools.md5, computed here without Tools.
	 */
	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}
}

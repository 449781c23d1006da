/*
 * Holds the process-wide settings that payment and sign-in code read: server address, app
 * credentials, device id, token, channels and the finish callback. md5 hands off to Tools.md5 and
 * gives 32 lower-case hex digits.
 */
package com.alvito.libgame3;

import com.minolio.Tools;

/**
 * The game sets these fields before it uses Payment or Payment_Activity; sign-in (Login_Web)
 * sets android_id and token.
 */
public class Game3Lib {

	/** The payment server's address; the README points it at the stand-in in stubs/. */
	public static String paymentServer = "https://pay.vendor-games.example/";

	public static String appID = "";
	public static String appKey = "";
	public static String android_id = "";
	public static String token = "";
	public static String app360_channel = "";
	public static String app360_sub_channel = "";
	public static PaymentCallback paymentCallback;

	/** Whether the device is signed in. */
	public static boolean DeviceAuth() {
		// A null token and an empty one count alike, so setting token to "" signs the device out.
		return android_id != null && !android_id.isEmpty() && token != null && !token.isEmpty();
	}

	public static String md5(String s) {
		return Tools.md5(s);
	}
}

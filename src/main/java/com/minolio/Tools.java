/*
 * Static helpers for tracking. setContext must run first: getClientID reads the stored context and
 * throws IOException without it. md5 also signs for Game3Lib. buildLink turns a field map into a
 * GET URL on trackingServer, and sendRequest fetches that URL, looking only at the status code.
 */
package com.minolio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

public class Tools {

	/** The tracking server's address; the README points it at the stand-in in stubs/. */
	public static String trackingServer = "https://tracking.example/track";

	private static Context context;

	public static void setContext(Context context) {
		Tools.context = context;
	}

	/**
	 * This install's id: a random UUID written to the files folder at its first use.
	 */
	public static String getClientID() throws IOException {
		if (context == null) {
			throw new IOException("no context");
		}
		File file = new File(context.getFilesDir(), "ssg_clientID");
		// The file is written once per install, so every later call reads the same 36-character
		// UUID back.
		if (!file.exists()) {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		// Sizing the buffer from file.length() lets readFully take the whole file in one read.
		byte[] id = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(id);
		} finally {
			in.close();
		}
		return new String(id, "UTF-8");
	}

	public static boolean checkPermissionAccessNetworkState(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkPermissionReadPhoneState(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	/** Lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the number positive, and %032x pads leading zeros, so a digest whose
			// first byte is 0x0a still gives 32 digits starting with 0.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A null value goes as "null", as String concatenation put it into the signature. */
	public static String buildLink(Map<String, String> pars) throws IOException {
		StringBuilder link = new StringBuilder(trackingServer);
		// '?' goes before the first pair and '&' before each later one: {a=1 2, b=x} gives
		// trackingServer?a=1+2&b=x, in the map's iteration order.
		String separator = "?";
		for (Map.Entry<String, String> par : pars.entrySet()) {
			link.append(separator).append(URLEncoder.encode(par.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(par.getValue()), "UTF-8"));
			separator = "&";
		}
		return link.toString();
	}

	public static void sendRequest(String link) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		try {
			// getResponseCode sends the GET; the body is never read, and any status of 400 or more
			// becomes an IOException naming the link.
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + link);
			}
		} finally {
			connection.disconnect();
		}
	}
}

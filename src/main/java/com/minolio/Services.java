/*
 * Sends a tracking request tagged with an event type to a remote endpoint. callAPI fills a
 * parameter map with project, client and build fields, plus referral data, Android ID, network
 * addresses and IMEI when given an Activity. It then signs the map with an MD5 over identity
 * fields, the secret key and a hash of device fields. The link is built and sent on a new thread,
 * so the caller never waits on the network.
 */
package com.minolio;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Services {
	
	/**
	 * Event codes sent as the ssg_type parameter.
	 */
	public static final int RUN_APP = 1;
	public static final int LOGIN = 2;
	public static final int CREATE_ROLE = 3;
	
	private static String secretKey = "YOUR_SECRET_KEY";

	public static void callAPI(final Context context, int type, Map<String, String> pars) {
		Tools.setContext(context);
		// A non-null caller map is filled in place, so the caller sees every added key.
		if(pars == null){
			pars = new HashMap<String, String>();
		}
		// Any exception while collecting fields is only logged, and the request still goes out,
		// possibly without ssg_sign.
		try {
			pars.put("ssg_project", "tayduky");
			try{
				pars.put("ssg_clientID", Tools.getClientID());
			}catch(IOException e){
				// An empty client ID keeps signing going when it cannot be read.
				pars.put("ssg_clientID", "");
			}
			 
			pars.put("m", "1");
			pars.put("os", "Android");

			pars.put("model", Build.MODEL);
			pars.put("serial", Build.SERIAL);

			pars.put("build_number", Build.ID);

			pars.put("kernel", Build.HOST);

			pars.put("brand", Build.BRAND);

			pars.put("manufacturer", Build.MANUFACTURER);

			pars.put("ver_release", Build.VERSION.RELEASE);

			pars.put("ver_sdk", String.valueOf(Build.VERSION.SDK_INT));

			pars.put("ssg_type", String.valueOf(type));
			
			// Access additional infomations if calling from an activity
			if (context instanceof Activity) {

				// Retrieve Referral Information
				Map<String, String> referralParams = ReferralReceiver.retrieveReferralParams(context.getApplicationContext());
				// putAll replaces duplicate keys, so referral values override any earlier entry of
				// the same name.
				pars.putAll(referralParams);

				// Android ID
				String androidId = Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID);
				pars.put("android_id", androidId);

				// MAC and IP Address
				if (Tools.checkPermissionAccessNetworkState(context)) {
					WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					pars.put("mac_address", String.valueOf(wifiMan.getConnectionInfo().getMacAddress()));
					int ip = wifiMan.getConnectionInfo().getIpAddress();
					// The int holds the lowest octet first: 0x0100A8C0 gives 192.168.0.1.
					String ipAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
					pars.put("ip_address", ipAddress);
				}

				// IMEI
				if (Tools.checkPermissionReadPhoneState(context)) {
					TelephonyManager telephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					pars.put("IMEI", telephonyManager.getDeviceId());
				}
				
			}
			
			// Missing keys become empty strings; IMEI is absent without an Activity or phone-state
			// permission, so the hash then uses an empty IMEI.
			String ssg_project = pars.containsKey("ssg_project") ? pars
					.get("ssg_project") : "";

			String ssg_clientID = pars.containsKey("ssg_clientID") ? pars
					.get("ssg_clientID") : "";

			String model = pars.containsKey("model") ? pars.get("model") : "";

			String os = pars.containsKey("os") ? pars.get("os") : "";

			String ver_release = pars.containsKey("ver_release") ? pars
					.get("ver_release") : "";

			String build_number = pars.containsKey("build_number") ? pars
					.get("build_number") : "";

			String imei = pars.containsKey("IMEI") ? pars.get("IMEI") : "";

			String serial = pars.containsKey("serial") ? pars.get("serial") : "";

			// Hash of the device fields, mixed into the request signature
			String deviceHash = Tools.md5(model + os + ver_release + build_number + imei
					+ serial);

			// For example the signed text is "ssg-" + project + "-" + clientID + "-" + secretKey +
			// deviceHash, with no separator before the hash.
			String sign = Tools.md5("ssg-" + ssg_project + "-" + ssg_clientID + "-"
					+ secretKey + deviceHash);

			pars.put("ssg_sign", sign);
		} catch (Exception ex) {
			Log.d("bug", ex.getMessage());
		}
		// The anonymous thread needs an effectively final reference to the map.
		final Map<String, String> pars1 = pars;
		
		new Thread(){
        	@Override
			public void run() {
    			try {
    				String link = Tools.buildLink(pars1);
    				// Failures are only printed; nothing is retried or reported to the caller.
    				Tools.sendRequest(link);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
        }.start();
	}
	
	/**
	 * A null context skips every Activity-only field.
	 */
	public static void callAPI(int type, Map<String, String> pars) {
		callAPI(null, type, pars);
	}
	
	public static void callAPI(Context context, int type) {
		callAPI(context, type, null);
	}
	
	public static void callAPI(int type) {
		callAPI(null, type, null);
	}
	
	/**
	 * Returns null when no tracking ID has been stored under that preferences file.
	 */
	public String getTrackingID(Context context) {
		return context.getSharedPreferences(
				"ReferralParamsFile", Context.MODE_PRIVATE)
				.getString("ssg_trackingid", null);
	}

}

/*
 * Writes each pair of the install-referrer query, URL-decoded, into private preferences, and
 * returns them later as a plain string map.
 */
package com.minolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the install referrer's params (such as ssg_trackingid=T1&utm_source=ads), which go out
 * with every later event from an Activity.
 */
public class ReferralReceiver extends BroadcastReceiver {

	private static final String PREFS = "ReferralParamsFile";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra leaves the stored params unchanged.
		if (referrer == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		try {
			for (String pair : referrer.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				// The split is at the first '=' only, so a=b=c stores a as b=c, and a pair without
				// '=' stores an empty value; ads%20x becomes "ads x".
				String[] keyValue = pair.split("=", 2);
				editor.putString(URLDecoder.decode(keyValue[0], "UTF-8"),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		} catch (UnsupportedEncodingException e) {
			Log.d("bug", String.valueOf(e));
		}
		// Keys from earlier referrers are never removed; a later referrer overwrites only the keys
		// it repeats.
		editor.commit();
	}

	public static Map<String, String> retrieveReferralParams(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, ?> param : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
			// String.valueOf renders each stored value; with nothing stored the map is empty.
			params.put(param.getKey(), String.valueOf(param.getValue()));
		}
		return params;
	}
}

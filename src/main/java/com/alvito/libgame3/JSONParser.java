/*
 * Posts form-encoded fields to a URL and parses the whole reply body as one JSON object; any
 * failure along the way is printed and turned into null.
 */
package com.alvito.libgame3;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Sends the params form-encoded and returns the answer as JSON, or null when there is no
	 * answer or it isn't JSON.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair param : params) {
				// '&' goes only between pairs, so fields a=1 and b=2 give a=1&b=2.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestMethod(method);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
				// The \A delimiter makes next() return the entire stream as one token; an empty
				// body throws, and the catch turns that into null.
				Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				return new JSONObject(body.next());
			} finally {
				// disconnect runs after the body is read, on success or failure.
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

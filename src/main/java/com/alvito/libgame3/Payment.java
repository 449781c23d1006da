/*
 * Sends signed requests to the payment server and turns its JSON replies into callback calls or a
 * balance number. Both methods build an MD5 "sign" from shared Game3Lib fields plus the request
 * values, POST them as form params through JSONParser, and read a "status" field in which 1 means
 * success. Exchange runs only when Game3Lib.DeviceAuth() is true; otherwise it returns without
 * calling the callback.
 */
package com.alvito.libgame3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment {

	public static void Exchange (Context context, int amount, String url,String ext, ExchangeCallback callback){
		
		// device must be authenticated
		if (Game3Lib.DeviceAuth()){
			// create url post parameters
			String sign = Game3Lib.md5(Game3Lib.appID+Game3Lib.android_id+Game3Lib.token+amount+url+ext+Game3Lib.appKey);
			// The sign above hashes these same values in a fixed order, wrapped by appID and
			// appKey; appID goes in the URL path, while appKey is never sent.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("imei", Game3Lib.android_id));
			params.add(new BasicNameValuePair("token", Game3Lib.token));
			params.add(new BasicNameValuePair("amount", String.valueOf(amount)));
			params.add(new BasicNameValuePair("url", url));
			params.add(new BasicNameValuePair("ext", ext));
			params.add(new BasicNameValuePair("sign", sign));

			// get JSON Object
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser.makeHttpRequest(Game3Lib.paymentServer+Game3Lib.appID+"/exchange", "POST", params);

			if (jObj == null){
				// A null reply is reported as error code -2011, together with ext so the caller
				// can match the request.
				callback.onError(-2011,ext);
			}
			else{	
				// get result of the exchange
				try {
					int state = jObj.getInt("status");
					if (state == 1)
					{
						JSONObject result = jObj.getJSONObject("result");
						String orderId = result.getString("orderId");
						String userId = result.getString("userId");
						int amountExchanged = result.getInt("amount");
						callback.onSuccess(orderId, userId, amountExchanged,ext);
					}
					else {
						// Any status other than 1 is passed straight to onError as the error code.
						callback.onError(state,ext);
					}
					
				} catch (JSONException e) {
					// On a missing or mistyped field, no callback is invoked at all.
					e.printStackTrace();
				}
			}
		}
	}
	
	public static int GetBalance(String userId, Boolean GameGold){

		// create url post parameters
		String sign = Game3Lib.md5(Game3Lib.appID+userId+Game3Lib.appKey);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("sign", sign));

		// get JSON Object
		JSONParser jsonParser = new JSONParser();
		JSONObject jObj = jsonParser.makeHttpRequest(Game3Lib.paymentServer+Game3Lib.appID+"/balance/", "POST", params);

		// -1 is returned when there is no reply, when status is not 1, or when a field fails to
		// parse.
		int balance = -1;
		if (jObj == null){
			balance= -1;
		}
		else{	
			// get result of the balance request
			try {
				int state = jObj.getInt("status");
				if (state == 1)
				{
					JSONObject result = jObj.getJSONObject("result");
					int userBalance = result.getInt("balance");
					
					// get KNB
					int knb = result.getInt("knb");
					// Both "balance" and "knb" must be present; GameGold true returns knb, false
					// returns balance.
					balance = GameGold ? knb : userBalance;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return balance;

	}




}

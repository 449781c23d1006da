/*
 * Shows a full-screen WebView with the server's login page, addressed by appID, ANDROID_ID and
 * md5(appID + android_id + appKey). The page's script calls FinishLogin through the bridge named
 * Android, which stores the token in Game3Lib and closes the activity, after which DeviceAuth
 * holds.
 */
package com.alvito.libgame3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Signs the device in: the login page calls Android.FinishLogin(token) when it is done.
 */
public class Login_Web extends Activity
{
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout llt=new LinearLayout(this);
		llt.setOrientation(LinearLayout.VERTICAL);
		WebView wvLogin=new WebView(this);
		wvLogin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		llt.addView(wvLogin);
		setContentView(llt);

		wvLogin.getSettings().setJavaScriptEnabled(true);
		// The page can reach this bridge only because JavaScript was switched on just before.
		wvLogin.addJavascriptInterface(new JSInterface(), "Android");
		// keep all navigation inside this WebView
		wvLogin.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		// Stored in Game3Lib before signing, so later payment requests use the same device id.
		Game3Lib.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// With appID app, id dev2 and appKey key, sign is md5("appdev2key"), as the login test
		// checks.
		String sign = Game3Lib.md5(Game3Lib.appID+Game3Lib.android_id+Game3Lib.appKey);
		wvLogin.loadUrl(Game3Lib.paymentServer+"login/"+Game3Lib.appID+"/"+Game3Lib.android_id+"/"+sign+"/");
	}

	public class JSInterface
	{
		@JavascriptInterface
		public void FinishLogin(String token)
		{
			// Android runs bridge methods on a WebView background thread, not the main thread.
			Game3Lib.token = token;
			Login_Web.this.finish();
		}
	}
}

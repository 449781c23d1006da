/*
 * Shows a payment page in a full-screen WebView, built from the intent's amount, URL and EXT
 * extras plus channel params read from params.txt. onCreate encodes the return URL, signs the
 * request, and loads a "card/" path on the payment server, with an extra channelId segment when
 * params.txt supplies one. If the device is not authenticated, it opens Login_Web instead. Page
 * JavaScript calls Android.FinishPayment to close the activity and notify
 * Game3Lib.paymentCallback; the Back key also triggers onFinish.
 */
package com.alvito.libgame3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Payment_Activity extends Activity
{
	boolean isVCC=false;
	/**
	 * Assigned in onCreate with the launch intent of the package that owns this activity's
	 * component.
	 */
	Intent game_intent;

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		System.out.println("KKKKKKKKKK Payment activity create !!!");
		/*Setup and init UI*/
		LinearLayout llt=new LinearLayout(this);
		llt.setOrientation(LinearLayout.VERTICAL);	    
		llt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		llt.setGravity(Gravity.CENTER);

		WebView wvPayment=new WebView(this);
		wvPayment.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		llt.addView(wvPayment);

		setContentView(llt);

		/* allow network access on the main thread */
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// permitAll stops StrictMode from flagging network or disk work on the main thread;
			// the check skips it on FROYO and older, where StrictMode does not exist.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// receive params
		Bundle params = getIntent().getExtras();
		// These defaults apply only when the intent carries no extras; Bundle.getInt gives 0 and
		// getString gives null for a missing key.
		int amount = 0;
		String url = "http://www.google.com?abc xyz";
		String ext = "";
		if(params!=null){
			amount = params.getInt("amount");
			url = params.getString("URL");
			ext = params.getString("EXT");
		}

		// encode URL
		URL url_object = null;
		try {
			System.out.println("URL: " + url);
			url_object = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		String encodedURL = "";
		if (url_object != null) {
			URI uri = null;
			try {
				// The multi-argument URI constructor quotes illegal characters, so a space in the
				// path or query becomes %20.
				uri = new URI(url_object.getProtocol(), url_object.getUserInfo(), url_object.getHost(), url_object.getPort(), url_object.getPath(), url_object.getQuery(), url_object.getRef());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (uri != null) {
				encodedURL = uri.toString();
			}

			try {
				// The form-encoded raw url replaces the URI string here, and this value goes into
				// both the sign and the query; for example, ':' becomes %3A, '/' becomes %2F and a
				// space becomes '+'.
				encodedURL = URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		System.out.println("encodeURL: " + encodedURL);

		if (getIntent() != null){
			String gamePackageName = getIntent().getComponent().getPackageName();
			game_intent = getPackageManager().getLaunchIntentForPackage(gamePackageName);
		}

		/*Load URI*/
		wvPayment.getSettings().setJavaScriptEnabled(true); 
		// Exposes JSInterface to page scripts as window.Android; on API 17 and newer, only its
		// @JavascriptInterface methods are callable.
		wvPayment.addJavascriptInterface(new JSInterface(), "Android");

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// setLayerType exists only from API 11, hence the version check.
			wvPayment.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);      
		}

		// keep all navigation inside this WebView
		wvPayment.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false makes the WebView load every link itself instead of handing it
				// to another app.
				return false;
			}
		});

		if (Game3Lib.DeviceAuth()){
			String url_params="";
			String referenceId="";

			// read channel params
			ArrayList<String> txt = new ArrayList<String>();
			try {
				txt = readTxt();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// The broad catch also covers a missing params.txt, where reading a null stream
				// fails; txt then stays empty and only channeling and sub_channel are sent.
				e.printStackTrace();
			}
			String channelId ="";
			// Each "key:value" line adds "key=value&", key and value form-encoded. A line containing
			// "channelId" becomes a path segment instead, and a line without ":" is skipped. For
			// example, "channelId:7" and "a:b" give channelId "7" and params
			// "channeling=X&sub_channel=Y&a=b&". Text after a second colon is dropped.
			try {
				url_params += "channeling="  +URLEncoder.encode(Game3Lib.app360_channel, "UTF-8") + "&sub_channel=" + URLEncoder.encode(Game3Lib.app360_sub_channel, "UTF-8") + "&";
				for(int i=0;i<txt.size();i++){
					// The limit -1 keeps trailing empty strings, so "a:" gives ["a", ""] and adds
					// "a=&".
					String[] keyValue = txt.get(i).split(":", -1);
					if (keyValue.length < 2) {
						continue;
					}
					// The test matches "channelId" anywhere in the line, including inside the
					// value.
					if (txt.get(i).contains("channelId") ) {	
						channelId =keyValue[1];
					}
					else{
						url_params += URLEncoder.encode(keyValue[0], "UTF-8") + "=" + URLEncoder.encode(keyValue[1], "UTF-8") + "&";
					}
				}
			} catch (UnsupportedEncodingException e) {		
				e.printStackTrace();
			}

			if (!channelId.equals("")){			
				// The channel variant puts channelId first in the hashed string and as the first
				// path segment after "card/".
				String sign = Game3Lib.md5(channelId+Game3Lib.appID+Game3Lib.android_id+Game3Lib.token+encodedURL+ext+String.valueOf(amount)+Game3Lib.appKey);
				// ext, token and android_id go into the path without encoding, so a '/' in ext
				// would add a path segment.
				wvPayment.loadUrl(Game3Lib.paymentServer+"card/"+channelId+"/"+Game3Lib.appID+"/"+Game3Lib.android_id+"/"+Game3Lib.token+"/"+ext+"/"+String.valueOf(amount)+"/"+sign+"/?url="+encodedURL + "&" + url_params);
			}
			else
			{
				// referenceId is still "" here, so it adds nothing to the hashed string.
				String sign = Game3Lib.md5(Game3Lib.appID+Game3Lib.android_id+Game3Lib.token+encodedURL+ext+String.valueOf(amount)+referenceId+Game3Lib.appKey);
				wvPayment.loadUrl(Game3Lib.paymentServer+"card/"+Game3Lib.appID+"/"+Game3Lib.android_id+"/"+Game3Lib.token+"/"+ext+"/"+String.valueOf(amount)+"/"+sign+"/?url="+encodedURL + "&" + url_params);	
			}
		}
		else{
			Intent intent;
			intent = new Intent();
			// Nothing is loaded in this case, so the WebView stays blank behind the login screen.
			intent.setClass(this, Login_Web.class);
			startActivity(intent);
		}
	}

	/*Handle key up event*/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e)
	{
		// The default handling still runs after onFinish.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Game3Lib.paymentCallback.onFinish();
		}
		return super.onKeyUp(keyCode, e);
	}

	/*Create option menu*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Reads params.txt from the app assets, falling back to META-INF/params.txt on the classpath
	 * when the asset is missing, and returns its lines in order. An IOException while reading is
	 * printed, and the lines read so far are still returned.
	 */
	ArrayList<String> readTxt() throws Exception { 
		
		InputStream inputStream;
		try {
			inputStream = getAssets().open("params.txt");
			System.out.println("inputStream params.txt from assets " + inputStream);
		} catch (FileNotFoundException e) {
			inputStream = getClass().getClassLoader().getResourceAsStream("META-INF/params.txt");
			System.out.println("inputStream params.txt from META-INF " + inputStream);
		}

		ArrayList<String> lines = new ArrayList<String>();

		try
		{
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			do {
				line = buffreader.readLine(); // read 1 line at a time
				if (line != null) {
					lines.add(line);
				}
			} while (line != null);
		} catch (IOException e) {	
			e.printStackTrace();
		}
		// The stream is closed only after reading, and only on this path; an exception thrown
		// earlier leaves it open.
		inputStream.close();
		return lines;
	}  

	/**
	 * Instances are registered as "Android" in onCreate, so page scripts can call FinishPayment.
	 */
	public class JSInterface  
	{  
		@JavascriptInterface 
		public void FinishPayment() 
		{  
			// finish() only requests closing, so onFinish runs before the activity is destroyed.
			Payment_Activity.this.finish();
			Game3Lib.paymentCallback.onFinish();
		}
	}	
}

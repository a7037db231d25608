/*
 * Static helpers for connectivity, analytics logging and reporting a purchase: setPayStatus packs
 * the five fields into form pairs and posts them through JSONParser on a new thread, so the caller
 * never waits and gets no result back.
 */
package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Utils {

	private static final String URL_PAYSTATUS = "http://wheels-api.example/app/wheels/paystatus/";

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// False both with no active network (null) and with one that is not connected.
		return network != null && network.isConnected();
	}

	// Google Analytics can't be had here: the hits are only logged
	public static void GAScreen(Context context, String screen) {
		Log.i("GA", "screen: " + screen);
	}

	public static void GAAction(Context context, String action, String label, String value) {
		Log.i("GA", "action: " + action + ", " + label + ", " + value);
	}

	// Sends the ads-free purchase to the wheels API, off the main thread
	public static void setPayStatus(Context context, String price, String deviceId, String packageName,
			String days, String email) {
		// Final so the Runnable can capture it; the list is complete before the thread starts and
		// is not touched after.
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("price", price));
		params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("package", packageName));
		params.add(new BasicNameValuePair("days", days));
		params.add(new BasicNameValuePair("email", email));
		new Thread(new Runnable() {
			public void run() {
				// A failed request logs only an empty response; nothing retries it.
				Log.d("Pay status: ", "> " + new JSONParser().makeHttpRequest(URL_PAYSTATUS, "POST", params));
			}
		}).start();
	}

	public static String inttosr(int value) {
		return String.valueOf(value);
	}
}

// Stand-in for Google's legacy AdMob SDK (com.google.ads), which no registry serves: the ad arrives
// asynchronously, as an ad network's does, and shows as a plain dialog with the word "Ad".
package com.google.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	private final Activity activity;
	private AdListener listener;
	private boolean received;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Fetches nothing: received on the next main-looper turn, never failing, unlike the SDK's
	 * network load.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				received = true;
				if (listener != null) {
					listener.onReceiveAd(InterstitialAd.this);
				}
			}
		});
	}

	// Shows the ad once it has arrived; does nothing before
	public void show() {
		if (received) {
			new AlertDialog.Builder(activity).setMessage("Ad").show();
		}
	}
}

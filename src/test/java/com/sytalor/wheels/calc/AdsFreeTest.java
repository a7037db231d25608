/*
 * Checks ads against the ads-free state on the models and wheel-table screens. The helpers read
 * the screen as a user sees it: an interstitial is an AlertDialog still showing with message "Ad",
 * the banner is the adView's visibility, the menu size comes after create and prepare, and the
 * table is the data last loaded into the WebView. Ads-free time lives in the "expireadsfree"
 * preferences newyear/newmonth/newday, and purchases are answered by BillingHelper's static paid
 * flag.
 */
package com.sytalor.wheels.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.sytalor.wheels.calc.model.ModelActivity;
import com.sytalor.wheels.calc.showmod.ShowModification;

import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import wheelsapi.WheelsApiServer;

public class AdsFreeTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final Intent table = new Intent().putExtra("html_en", "<table class=\"mytable\"><td>7Jx16</td></table>")
			.putExtra("html_ru", "<table class=\"mytable\"><td>7Jx16 ru</td></table>");

	@After
	public void unpaid() {
		// The flag is static, so without this reset a paid answer would carry into the following
		// tests.
		BillingHelper.answerPaidForTests(false);
	}

	private static boolean interstitialShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs of earlier screens stay in the shown list, so only those still showing
			// count; valueOf keeps a null message from throwing.
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& "Ad".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	private static boolean bannerShown(ShowModification activity) {
		return activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE;
	}

	// The options menu as the platform builds it before showing it
	private static int menuSize(ShowModification activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.size();
	}

	private static String shownHtml(ShowModification activity) {
		return shadowOf(activity.<WebView>findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void wheelTableShowsEnglishHtmlWithItsCssAndTheBanner() {
		ShowModification activity = start(ShowModification.class, table);
		// Checks that a style block with the .mytable rule is added around the table.
		assertTrue(shownHtml(activity).contains("<style>") && shownHtml(activity).contains(".mytable {"));
		assertTrue(shownHtml(activity).contains("<td>7Jx16</td>"));
		assertTrue(bannerShown(activity));
		// One item with ads; the ads-free cases below expect none.
		assertEquals(1, menuSize(activity));
	}

	@Test
	@Config(qualifiers = "ru")
	public void wheelTableShowsRussianHtmlOnARussianDevice() {
		// The ru qualifier makes the html_ru extra the one shown.
		assertTrue(shownHtml(start(ShowModification.class, table)).contains("<td>7Jx16 ru</td>"));
	}

	@Test
	public void modelsScreenShowsAnInterstitialWhenItArrives() {
		start(ModelActivity.class, new Intent().putExtra("marka_id", "1"));
		// start idles the main looper, which delivers the posted onReceiveAd, so the ad is showing
		// by now.
		assertTrue(interstitialShown());
	}

	@Test
	public void whileAdsFreeNoInterstitialNoBannerAndAnEmptyMenu() {
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 1);
		// An end date a year ahead; MONTH counts from 0, hence the +1 (March gives 2, stored as
		// 3), and commit writes before the screens read it.
		app.getSharedPreferences("expireadsfree", 0).edit().putInt("newyear", end.get(Calendar.YEAR))
				.putInt("newmonth", end.get(Calendar.MONTH) + 1).putInt("newday", end.get(Calendar.DAY_OF_MONTH))
				.commit();
		start(ModelActivity.class, new Intent().putExtra("marka_id", "1"));
		assertFalse(interstitialShown());
		ShowModification activity = start(ShowModification.class, table);
		assertFalse(bannerShown(activity));
		assertEquals(0, menuSize(activity));
	}

	@Test
	public void unpaidPurchaseKeepsTheAdsAndEndsToday() {
		ShowModification activity = start(ShowModification.class, table);
		// An unpaid answer still stores today as the end date, yet the banner stays.
		pick(activity, R.id.noads);
		assertTrue(bannerShown(activity));
		Calendar today = Calendar.getInstance();
		SharedPreferences end = app.getSharedPreferences("expireadsfree", 0);
		assertEquals(today.get(Calendar.DAY_OF_MONTH), end.getInt("newday", 0));
		assertEquals(today.get(Calendar.MONTH) + 1, end.getInt("newmonth", 0));
		assertEquals(today.get(Calendar.YEAR), end.getInt("newyear", 0));
		assertFalse(activity.getToYear());
	}

	@Test
	public void paidPurchaseEndsTheAdsForAYearAndSendsThePayStatus() throws Exception {
		// These give the device_id and the email the pay status is expected to carry.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		shadowOf(AccountManager.get(app)).addAccount(new Account("driver@example.com", "com.google"));
		BillingHelper.answerPaidForTests(true);
		ShowModification activity = start(ShowModification.class, table);
		pick(activity, R.id.noads);
		assertFalse(bannerShown(activity));
		assertTrue(activity.getToYear());
		// setPayStatus posts from its own thread, so wait up to 100 × 50 ms = 5 s for the server
		// to record it.
		for (int i = 0; i < 100 && WheelsApiServer.payStatuses.isEmpty(); i++) {
			Thread.sleep(50);
		}
		Map<String, String> sent = WheelsApiServer.payStatuses.get(0);
		assertEquals("0.99", sent.get("price"));
		assertEquals("device-7", sent.get("device_id"));
		assertEquals(app.getPackageName(), sent.get("package"));
		assertEquals("365", sent.get("days"));
		// Each account name is followed by ", ", so one account leaves a trailing separator.
		assertEquals("driver@example.com, ", sent.get("email"));
		assertEquals(0, menuSize(activity));

		// A models screen opened after the purchase shows no interstitial either.
		start(ModelActivity.class, new Intent().putExtra("marka_id", "1"));
		assertFalse(interstitialShown());
	}
}

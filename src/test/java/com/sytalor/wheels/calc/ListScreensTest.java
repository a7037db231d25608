/*
 * Walks the list screens in the order a user taps through them, brand, model, year, modification
 * and wheel table, checking each screen's rows against the data the API server serves and the
 * extras each tap hands the next screen. The last three tests cover leaving a screen mid-load, an
 * unreachable API and no connection, for every list screen where it matters.
 */
package com.sytalor.wheels.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.sytalor.wheels.calc.marka.MarkaActivity;
import com.sytalor.wheels.calc.model.ModelActivity;
import com.sytalor.wheels.calc.modification.Modification;
import com.sytalor.wheels.calc.showmod.ShowModification;
import com.sytalor.wheels.calc.year.YearActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ListScreensTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherListsBrandsAndOpensTheChosenBrandsModels() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Resolving the launcher from the manifest checks which activity it opens instead of
		// assuming MarkaActivity.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		ListActivity brands = start(Class.forName(launcher.activityInfo.name).asSubclass(ListActivity.class), main);
		System.out.println("Brands: " + rows(brands, R.id.marka_name));
		assertEquals(Arrays.asList("Audi", "Lada"), rows(brands, R.id.marka_name));

		// Position 1 is the second row, Lada, whose id in the data is 2.
		Intent models = tap(brands, 1);
		assertEquals(ModelActivity.class.getName(), models.getComponent().getClassName());
		assertEquals("2", models.getStringExtra("marka_id"));
		assertEquals("Lada", models.getStringExtra("marka_name"));
	}

	@Test
	public void modelsOfTheChosenBrandOpenTheirYears() {
		ListActivity models = start(ModelActivity.class,
				new Intent().putExtra("marka_id", "1").putExtra("marka_name", "Audi"));
		assertEquals(Arrays.asList("A4", "Q5"), rows(models, R.id.model_name));

		// Q5 is model 11 of brand 1; marka_id is handed on unchanged.
		Intent years = tap(models, 1);
		assertEquals(YearActivity.class.getName(), years.getComponent().getClassName());
		assertEquals("1", years.getStringExtra("marka_id"));
		assertEquals("11", years.getStringExtra("model_id"));
	}

	@Test
	public void yearsOfTheModelWithTheirCountsOpenTheirModifications() {
		ListActivity years = start(YearActivity.class, new Intent().putExtra("marka_id", "1").putExtra("model_id", "10"));
		assertEquals(Arrays.asList("2015", "2016"), rows(years, R.id.year));
		// Years are counted from model 10's modifications: two in 2015 and one in 2016, in order
		// of first appearance.
		assertEquals(Arrays.asList("2", "1"), rows(years, R.id.modification_count));

		Intent modifications = tap(years, 0);
		assertEquals(Modification.class.getName(), modifications.getComponent().getClassName());
		// The modifications screen takes the ids as cid and mid, not marka_id and model_id.
		assertEquals("1", modifications.getStringExtra("cid"));
		assertEquals("10", modifications.getStringExtra("mid"));
		assertEquals("2015", modifications.getStringExtra("year"));
	}

	@Test
	public void modificationsOfTheModelYearOpenTheirWheelTable() {
		ListActivity modifications = start(Modification.class,
				new Intent().putExtra("cid", "1").putExtra("mid", "10").putExtra("year", "2015"));
		assertEquals(Arrays.asList("1.8 TFSI", "2.0 TDI"), rows(modifications, R.id.modification));

		Intent table = tap(modifications, 1);
		assertEquals(ShowModification.class.getName(), table.getComponent().getClassName());
		// Both languages' tables carry the tapped 2.0 TDI's tyre size.
		assertTrue(table.getStringExtra("html_en").contains("<th>Tyres</th>") && table.getStringExtra("html_en").contains("245/40 R18"));
		assertTrue(table.getStringExtra("html_ru").contains("<th>Шины</th>") && table.getStringExtra("html_ru").contains("245/40 R18"));
	}

	@Test
	public void closingAListScreenWhileItLoadsDismissesItsProgressDialog() {
		for (Class<? extends ListActivity> screen : Arrays.asList(MarkaActivity.class, ModelActivity.class,
				YearActivity.class, Modification.class)) {
			// setup without runAll leaves LoadData queued, so the dialog is still up; the last
			// ProgressDialog shown is this screen's, as earlier ones stay in the list.
			ActivityController<? extends ListActivity> loading = Robolectric.buildActivity(screen).setup();
			Dialog progress = null;
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				if (shown instanceof ProgressDialog) progress = shown;
			}
			assertTrue(progress.isShowing());
			// destroy runs onDestroy, which has to dismiss the dialog.
			loading.pause().stop().destroy();
			assertFalse(screen.getSimpleName(), progress.isShowing());
		}
	}

	@Test
	public void anUnreachableApiLeavesTheListEmpty() {
		String port = System.getProperty("http.proxyPort");
		// Points the proxy at port 1, so the request is expected to fail and the list ends with no
		// rows; the JVM-wide property is put back in finally for the tests after.
		System.setProperty("http.proxyPort", "1");
		try {
			assertEquals(0, start(ModelActivity.class, new Intent().putExtra("marka_id", "1")).getListAdapter().getCount());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void withoutConnectionEachListScreenShowsTheNoInternetAlertInsteadOfLoading() {
		// No active network makes Utils.isOnline false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Class<? extends ListActivity> screen : Arrays.asList(MarkaActivity.class, ModelActivity.class,
				YearActivity.class, Modification.class)) {
			// create alone is enough, as the alert comes from onCreate before loading would start.
			ListActivity activity = Robolectric.buildActivity(screen).create().get();
			ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(app.getString(R.string.title_noinet), alert.getTitle());
			assertEquals(app.getString(R.string.messages_noinet), alert.getMessage());
			// The early return skips loading, so no adapter is ever set.
			assertNull(activity.getListAdapter());
		}
	}
}

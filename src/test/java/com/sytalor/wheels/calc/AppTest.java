/*
 * start builds an activity through setup, then runs the AsyncTask work held back by the paused
 * executor and idles the main looper, so doInBackground, onPostExecute and any posted callbacks
 * have all run before a test asserts. rows reads each adapter row's text, and tap clicks a row and
 * returns the intent it starts.
 */
package com.sytalor.wheels.calc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import wheelsapi.WheelsApiServer;

// Runs the app's activities under Robolectric against the wheels API stand-in, which the proxy settings point at
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startApi() throws Exception {
		// A running server is left alone, so it is created once per JVM; an unset http.proxyPort
		// fails on unboxing.
		WheelsApiServer.start(Integer.getInteger("http.proxyPort"));
		// Held tasks let a screen be seen mid-load, with its progress dialog up.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	// Picks an options menu item as a person would and lets its answer arrive
	protected static void pick(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> rows(ListActivity list, int textId) {
		List<String> texts = new ArrayList<String>();
		ListView view = list.getListView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			texts.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	// Taps a row as a person would and returns the intent of the screen it opens
	protected static Intent tap(ListActivity list, int position) {
		shadowOf(list.getListView()).performItemClick(position);
		return shadowOf(list).getNextStartedActivity();
	}
}

/*
 * Fetches the brand list and shows it: onCreate checks connectivity, then runs LoadData, whose
 * doInBackground gets a JSON array through JSONParser and fills markaList with one id/name map per
 * entry. onPostExecute then dismisses the progress dialog and binds markaList to list_item_marka
 * rows with a SimpleAdapter. A tapped row's id and name are read back from its TextViews and
 * passed to ModelActivity as marka_id and marka_name. pDialog is shared by the task and onDestroy.
 */
package com.sytalor.wheels.calc.marka;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sytalor.wheels.calc.R;
import com.sytalor.wheels.calc.model.ModelActivity;
import com.utils.AlertDialogManager;
import com.utils.JSONParser;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The start: lists the car brands; choosing one opens its models
public class MarkaActivity extends ListActivity {

	private ProgressDialog pDialog;

	JSONParser jsonParser = new JSONParser();

	/**
	 * Filled on the background thread and read only once onPostExecute builds the adapter; it
	 * stays null when onCreate returns early offline.
	 */
	ArrayList<HashMap<String, String>> markaList;

	// url to get the brands list
	private static final String URL_MARKA = "http://wheels-api.example/app/wheels/marka/";

	// JSON Node names
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";

	AlertDialogManager alert = new AlertDialogManager();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_marka);

		Utils.GAScreen(getApplicationContext(), "Марки");

		// Offline, the alert shows and onCreate returns before the list, the task and the click
		// listener exist, so getListAdapter() stays null.
		if (!Utils.isOnline(this)) {
			alert.showAlertDialog(this, getString(R.string.title_noinet), getString(R.string.messages_noinet), false);
			return;
		}
		markaList = new ArrayList<HashMap<String, String>>();
		new LoadData().execute();

		// on selecting a brand, launching the models screen
		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), ModelActivity.class);
				// The values come from the row's views, that is the adapter's text: with rows Audi
				// (id 1) and Lada (id 2), tapping the second passes "2" and "Lada".
				i.putExtra("marka_id", ((TextView) view.findViewById(R.id.marka_id)).getText().toString());
				i.putExtra("marka_name", ((TextView) view.findViewById(R.id.marka_name)).getText().toString());
				startActivity(i);
			}
		});
	}

	// A screen closed or rotated while loading takes its progress dialog with it
	@Override
	protected void onDestroy() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		super.onDestroy();
	}

	class LoadData extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MarkaActivity.this);
			pDialog.setMessage("Load listing brands ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			String json = jsonParser.makeHttpRequest(URL_MARKA, "GET", new ArrayList<NameValuePair>());
			Log.d("Marka JSON: ", "> " + json);
			// A failed request yields "", which new JSONArray rejects with a JSONException, so
			// markaList stays empty but is still bound as a list of no rows.
			try {
				JSONArray marka = new JSONArray(json);
				for (int i = 0; i < marka.length(); i++) {
					JSONObject c = marka.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// getString throws when an entry lacks the key, and the catch is outside the
					// loop, so earlier entries stay and all later ones are dropped.
					map.put(TAG_ID, c.getString(TAG_ID));
					map.put(TAG_NAME, c.getString(TAG_NAME));
					markaList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			ListAdapter adapter = new SimpleAdapter(MarkaActivity.this, markaList, R.layout.list_item_marka,
					new String[] { TAG_ID, TAG_NAME }, new int[] { R.id.marka_id, R.id.marka_name });
			setListAdapter(adapter);
		}
	}
}

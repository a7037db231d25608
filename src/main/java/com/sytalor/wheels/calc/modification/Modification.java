/*
 * Lists the modifications of one model for one year and opens ShowModification with the two HTML
 * texts of the chosen row. onCreate takes the make id, model id and year from the launching intent
 * and starts LoadData. LoadData requests the modifications for that model and year, parses each
 * JSON item into a map in ModificationList, and then binds the list to the rows. The click handler
 * reads the Russian and English HTML back out of the clicked row's text views, so those values
 * reach the next screen through the row layout rather than through the list data.
 */
package com.sytalor.wheels.calc.modification;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sytalor.wheels.calc.R;
import com.sytalor.wheels.calc.showmod.ShowModification;
import com.utils.AlertDialogManager;
import com.utils.JSONParser;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modification extends ListActivity {

	private ProgressDialog pDialog;

	// Creating JSON Parser object
	JSONParser jsonParser = new JSONParser();

	/**
	 * Written only by LoadData in the background and read by the adapter after loading ends; null
	 * if the device was offline at creation.
	 */
	ArrayList<HashMap<String, String>> ModificationList;

	// url to get the modifications list
	private static final String URL_MODIFICATION = "http://wheels-api.example/app/wheels/modification/";

	// JSON Node names
	private static final String TAG_MID = "mid";
	private static final String TAG_YEAR = "year";
	private static final String TAG_MODIFICATION = "modification";
	private static final String TAG_HTML_RU = "html_ru";
	private static final String TAG_HTML_EN = "html_en";
	
	// modifications JSONArray
	JSONArray modifications = null;
	/**
	 * Set from the cid, mid and year extras; model_id and year become the request parameters.
	 */
	String car_id, model_id, year;
	AlertDialogManager alert = new AlertDialogManager();
	private String lang;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_modification);
		
		context = getApplicationContext();
		
		// Google Analytics
		Utils.GAScreen(context, "Модификации");

		// Offline, only the alert appears: nothing loads and no click listener is set.
		if (!Utils.isOnline(this)) {
			alert.showAlertDialog(Modification.this,
					getStringResourceByName("title_noinet"),
					getStringResourceByName("messages_noinet"), false);
		} else {

			// get bundle
			Intent i = getIntent();

			car_id = i.getStringExtra("cid");
			model_id = i.getStringExtra("mid");
			year = i.getStringExtra("year");

			// Hashmap for ListView
			ModificationList = new ArrayList<HashMap<String, String>>();

			// Loading modifications in Background Thread
			new LoadData().execute();

			// Get listview
			ListView lv = getListView();

			lang = Locale.getDefault().getLanguage();

			// The handler uses only the two HTML texts, so list_item_modification must keep the
			// html_en and html_ru views that the adapter fills.
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// getting values from selected ListItem
					Intent i = new Intent(getApplicationContext(), ShowModification.class);
					String html_en = ((TextView) view.findViewById(R.id.html_en)).getText().toString();
					String html_ru = ((TextView) view.findViewById(R.id.html_ru)).getText().toString();
					
					i.putExtra("html_ru", html_ru);
					i.putExtra("html_en", html_en);

					startActivity(i);
				}
			});
			
		}
	}

	// A screen closed or rotated while loading takes its progress dialog with it
	@Override
	protected void onDestroy() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * onPreExecute shows a blocking dialog, doInBackground fetches and parses off the UI thread,
	 * and onPostExecute closes the dialog and binds the rows.
	 */
	class LoadData extends AsyncTask<String, String, String> {

		// Before starting background thread Show Progress Dialog
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Modification.this);
			pDialog.setMessage("Load list of modifications ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		// getting all modifications from url
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// getting JSON string from URL
			params.add(new BasicNameValuePair("year", year));
			params.add(new BasicNameValuePair("mid", model_id));
			// Sends year and mid as GET parameters; params is built before the request, so the
			// list logged below matches what was sent.
			String json = jsonParser.makeHttpRequest(URL_MODIFICATION, "GET", params);

			// Check your log cat for JSON response
			Log.d("Param GET: ", "> " + params.toString());
			Log.d("Modification JSON: ", "> " + json);

			try {
				// A body that is not a JSON array, or an item missing any of the five keys, throws
				// JSONException; parsing stops, and rows added earlier are still shown.
				modifications = new JSONArray(json);
				if (modifications != null) {
					for (int i = 0; i < modifications.length(); i++) {
						JSONObject c = modifications.getJSONObject(i);

						// Storing each json item in variable

						String mid = c.getString(TAG_MID);
						// This local year shadows the field, so each row keeps the year from the
						// response while the field keeps the requested one.
						String year = c.getString(TAG_YEAR);
						String modification = c.getString(TAG_MODIFICATION);

						String html_ru = c.getString(TAG_HTML_RU);
						String html_en = c.getString(TAG_HTML_EN);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_MID, mid);
						map.put(TAG_YEAR, year);
						map.put(TAG_MODIFICATION, modification);

						map.put(TAG_HTML_RU, html_ru);
						map.put(TAG_HTML_EN, html_en);

						// adding HashList to ArrayList
						ModificationList.add(map);

					}
				} else {
					Log.d("model: ", "null");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all modifications
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// Updating parsed JSON data into ListView

					ListAdapter adapter = new SimpleAdapter(Modification.this,
							ModificationList, R.layout.list_item_modification,
							new String[] { TAG_MID, TAG_YEAR, TAG_HTML_EN, TAG_HTML_RU, TAG_MODIFICATION },
							new int[] { R.id.marka_id, R.id.year, R.id.html_en, R.id.html_ru, R.id.modification });

					// Keys map in order to views: mid to marka_id, and year, html_en, html_ru and
					// modification to their same-named views.
					setListAdapter(adapter);
				}
			});

		}

	}

	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
		// An unknown name gives resource id 0, and getString then throws
		// Resources.NotFoundException.
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

}

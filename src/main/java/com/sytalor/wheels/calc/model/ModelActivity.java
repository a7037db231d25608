/*
 * Shows the car models of one make in a list and opens the year screen for the model the user
 * picks. onCreate reads the make id from the launching intent and starts LoadData. LoadData
 * fetches the models as a JSON array on a background thread, turns each item into a map in
 * modelsList, and then binds that list to the rows through a SimpleAdapter. Tapping a row reads
 * the model id back out of the row's own text view and passes it, with the make id, to
 * YearActivity. Separately, an interstitial ad is requested and shown only while getToYear reports
 * no ads-free period.
 */
package com.sytalor.wheels.calc.model;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.InterstitialAd;
import com.sytalor.wheels.calc.R;
import com.sytalor.wheels.calc.year.YearActivity;
import com.utils.AlertDialogManager;
import com.utils.JSONParser;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the interstitial's listener, so the ad SDK calls onReceiveAd and the other
 * callbacks below on this activity.
 */
public class ModelActivity extends ListActivity implements AdListener{

	private ProgressDialog pDialog;

	private InterstitialAd interstitial;
	// Creating JSON Parser object
	JSONParser jsonParser = new JSONParser();

	/**
	 * Filled by LoadData on the background thread and handed to the adapter only after loading
	 * ends; it stays null when the device was offline at creation.
	 */
	ArrayList<HashMap<String, String>> modelsList;

	// url to get the models list
	private static final String URL_MODELS = "http://wheels-api.example/app/wheels/models/";

	// JSON Node names
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";
	/**
	 * Holds the make id each model belongs to, the same value that was sent as the cid request
	 * parameter.
	 */
	private static final String TAG_MARKA_ID = "cid";

	// models JSONArray
	JSONArray model = null;
	String marka_id, marka_name;
	AlertDialogManager alert = new AlertDialogManager();
	
	private Context context;
	private SharedPreferences sPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_model);

		context = getApplicationContext();

		// Google Analytics
		Utils.GAScreen(context, "Модели");
			// Ads are requested only when no ads-free period is active; onReceiveAd checks again
			// because the ad arrives later.
			if(!getToYear()){
				interstitial = new InterstitialAd(this, "ca-app-pub-0000000000000000/0000000000");
				AdRequest adRequest = new AdRequest();
				interstitial.loadAd(adRequest);
				interstitial.setAdListener(this);
			}

		// When offline, only the alert is shown: nothing is loaded and no click listener is set,
		// so the list stays empty.
		if (!Utils.isOnline(this)) {
			alert.showAlertDialog(ModelActivity.this,
					getStringResourceByName("title_noinet"),
					getStringResourceByName("messages_noinet"), false);
		} else {

			// get bundle
			Intent i = getIntent();

			// Extras set by the screen that launched this one; marka_id is sent as the cid request
			// parameter and forwarded to the year screen.
			marka_id = i.getStringExtra("marka_id");
			marka_name = i.getStringExtra("marka_name");

			// Hashmap for ListView
			modelsList = new ArrayList<HashMap<String, String>>();

			// Loading models in Background Thread
			new LoadData().execute();

			// Get listview
			ListView lv = getListView();

			// on selecting a single model
			// launching the year screen
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// getting values from selected ListItem
					Intent i = new Intent(getApplicationContext(), YearActivity.class);
					// The id comes from the clicked row's text view, which SimpleAdapter filled
					// from the id key, so the row layout must keep R.id.model_id bound.
					String model_id = ((TextView) view.findViewById(R.id.model_id)).getText().toString();

					i.putExtra("marka_id", marka_id);
					i.putExtra("model_id", model_id);
					
					// Google Analytics
					Utils.GAAction(context, "Выбор модели", marka_id, model_id);

					// starting new activity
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
	 * onPreExecute shows a non-cancelable dialog on the UI thread, doInBackground fetches and
	 * parses off it, and onPostExecute closes the dialog and binds the rows.
	 */
	class LoadData extends AsyncTask<String, String, String> {

		// Before starting background thread Show Progress Dialog
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ModelActivity.this);
			pDialog.setMessage("Load listing models ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		// getting all models from url
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			params.add(new BasicNameValuePair("cid", marka_id));
			// Sends the make id as the cid parameter of a GET request and receives the raw
			// response body.
			String json = jsonParser.makeHttpRequest(URL_MODELS, "GET", params);

			// Check your log cat for JSON response
			Log.d("Model JSON: ", "> " + json);

			try {
				// A body that is not a JSON array, or an item without id, name or cid, throws
				// JSONException; the loop stops there, and items already added are still shown.
				model = new JSONArray(json);
				if (model != null) {
					for (int i = 0; i < model.length(); i++) {
						JSONObject c = model.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_ID);
						String name = c.getString(TAG_NAME);
						String cid = c.getString(TAG_MARKA_ID);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_ID, id);
						map.put(TAG_NAME, name);
						map.put(TAG_MARKA_ID, cid);

						// adding HashList to ArrayList
						modelsList.add(map);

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
			// dismiss the dialog after getting all models
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// Updating parsed JSON data into ListView

					ListAdapter adapter = new SimpleAdapter(ModelActivity.this,
							modelsList, R.layout.list_item_model, new String[] {
									TAG_ID, TAG_NAME, TAG_MARKA_ID }, new int[] {
									R.id.model_id, R.id.model_name,
									R.id.marka_id });

					// Keys map in order to row views: id to model_id, name to model_name, cid to
					// marka_id; the click handler depends on the model_id binding.
					setListAdapter(adapter);
				}
			});

		}

	}
	
	// Interstitial ad callbacks
	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("OK", "Received ad");
		// Only the interstitial created in onCreate is shown, and only if an ads-free period has
		// not begun since it was requested.
		if (ad == interstitial) {
			if(!getToYear()){
				interstitial.show();
			}
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}
	
	// True while the stored ads-free end date is still in the future
	public Boolean getToYear(){
		Calendar today = Calendar.getInstance();
		sPref = getSharedPreferences("expireadsfree", MODE_PRIVATE);
		// Each part of the stored date defaults to today, so with nothing saved the gap is under a
		// day and the method returns false; the month is kept 1-based, hence +1 here and -1 below.
		int newyear = sPref.getInt("newyear", today.get(Calendar.YEAR));
		int newmonth = sPref.getInt("newmonth", today.get(Calendar.MONTH)+1);
		int newday = sPref.getInt("newday", today.get(Calendar.DATE));
		// endDate starts from the current instant and only its date fields change, so it keeps
		// today's time of day and the gap is whole days plus the few milliseconds between the two
		// getInstance calls.
		Calendar endDate =  Calendar.getInstance();
		endDate.set(Calendar.DATE, newday);
		endDate.set(Calendar.MONTH, newmonth - 1);
		endDate.set(Calendar.YEAR, newyear);
		
		long startMilis = today.getTimeInMillis(); // Starts today
		long endMilis = endDate.getTimeInMillis();

		long diff = endMilis - startMilis;

		// Integer division drops the partial day: an end date of tomorrow gives at least
		// 86,400,000 ms, so 1 and true; an end date of today gives 0 and false.
		long diffDays = diff / (24 * 60 * 60 * 1000);

		if(((int) diffDays)>0){
			return true;
		}else {
			return false;
		}
		
	}
	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
		// Finds a string resource by name at run time; getIdentifier returns 0 for an unknown
		// name, and getString then throws Resources.NotFoundException.
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

}

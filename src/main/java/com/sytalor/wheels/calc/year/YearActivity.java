/*
 * Lists the release years of one car model and opens the modification screen for the year tapped.
 * onCreate reads marka_id and model_id from the intent and starts LoadData. LoadData shows a
 * progress dialog, fetches a JSON array from URL_YEAR with those ids as cid and mid, and turns
 * each element into a map in YearList. It then binds that list to the ListView, whose row views
 * hold the ids and year that the click listener reads back. Without a connection only an alert is
 * shown and nothing is loaded.
 */
package com.sytalor.wheels.calc.year;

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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sytalor.wheels.calc.R;
import com.sytalor.wheels.calc.modification.Modification;
import com.utils.AlertDialogManager;
import com.utils.JSONParser;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YearActivity extends ListActivity {
	
	String marka_id;
	String model_id;
	
	// URL списка годов 
 	private static final String URL_YEAR = "http://android.wheels-host.example/app/wheels/year/";
	  
    // JSON
 	private static final String TAG_MID = "mid"; 
 	/**
 	 * Used both as JSON field names and as HashMap keys. The adapter maps TAG_MID, TAG_CID,
 	 * TAG_YEAR and TAG_MOD_COUNT onto row views, while marka and model are stored but not
 	 * displayed.
 	 */
 	private static final String TAG_CID = "cid";
 	private static final String TAG_MARKA = "marka";
 	private static final String TAG_MODEL = "model";
 	private static final String TAG_YEAR = "year";
 	private static final String TAG_MOD_COUNT = "modification_count";
    
    // JSONArray
    JSONArray years = null;
    
    // HashMap
    ArrayList<HashMap<String, String>> YearList;
    
    JSONParser jsonParser = new JSONParser();
    
    private ProgressDialog pDialog;
    
    AlertDialogManager alert = new AlertDialogManager();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_year);
		
		// When offline, no listener is attached and YearList stays null, so the screen shows only
		// the alert.
		if (!Utils.isOnline(this)) {
        	alert.showAlertDialog(YearActivity.this, getStringResourceByName("title_noinet"), getStringResourceByName("messages_noinet"), false);     	
        } else {
        	Utils.GAScreen(getApplicationContext(), "Года");
        	
        	Intent i = getIntent();
			// cid из Marka 
			marka_id = i.getStringExtra("marka_id");
			// mid из Model
			model_id = i.getStringExtra("model_id");
			
		    
			YearList = new ArrayList<HashMap<String, String>>();
		    
			new LoadData().execute();  
		    
		    ListView lv = getListView(); 
		    
		    // Reads mid and year from the tapped row's text views, which SimpleAdapter filled from
		    // the TAG_MID and TAG_YEAR entries. For example, a row bound to mid 12 and year 2010
		    // starts Modification with cid=marka_id, mid=12, year=2010.
		    lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view ,int position, long id) {				
					
					Intent i = new Intent(getApplicationContext(), Modification.class);
					
					TextView modelid = (TextView) view.findViewById(R.id.model_id);
					TextView year = (TextView) view.findViewById(R.id.year);
					
					String mid = modelid.getText().toString();
					String yearsel = year.getText().toString();
	    			i.putExtra("cid", marka_id);
	    			i.putExtra("mid", mid);
	    			i.putExtra("year", yearsel);
	    			
	    			Utils.GAAction(getApplicationContext(), "Выбор года", yearsel, marka_id+" / "+mid);
	    			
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
	 * getIdentifier returns 0 for an unknown name, and getString(0) then throws
	 * Resources.NotFoundException, so both string names used above must exist as resources.
	 */
	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}
	
	class LoadData extends AsyncTask<String, String, String> {
		 
        /**
         * Перед началом фонового потока нужно показать progress dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(YearActivity.this);
            pDialog.setMessage("Load list of years release ...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }
 
        
        /**
         * Runs off the UI thread and fills YearList, which onPostExecute reads only after this
         * returns, so no locking is needed; the returned value is unused.
         */
        protected String doInBackground(String... args) {
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(TAG_CID, marka_id));
            params.add(new BasicNameValuePair(TAG_MID, model_id));

            
            // Составляем полученный JSON 
            String json = jsonParser.makeHttpRequest(URL_YEAR, "GET", params);  
            
            Log.d("Year JSON: ", "> " + json);
 
            
            try {
            	// A JSONException from a malformed response, or from an element missing a field,
            	// stops the loop. Maps added before it stay in YearList and are still shown.
            	years = new JSONArray(json);
     
                	if (years != null) {
                             
                    	for (int i = 0; i < years.length(); i++) {
                    		JSONObject c = years.getJSONObject(i);
                        
                    		String mid = c.getString(TAG_MID);
                    		String marka = c.getString(TAG_MARKA);
                    		String model = c.getString(TAG_MODEL);
                    		String year = c.getString(TAG_YEAR);
                    		String mod_count = c.getString(TAG_MOD_COUNT);
                        
                    		
                    		// Создаем новый HashMap
                    		HashMap<String, String> map = new HashMap<String, String>();
                        
                    		// Записываем в Map
                    		map.put(TAG_MID, mid);
                    		// Every row carries the same marka_id from the intent, not a value
                    		// from the response.
                    		map.put(TAG_CID, marka_id);
                    		map.put(TAG_MARKA, marka);
                    		map.put(TAG_MODEL, model);
                    		map.put(TAG_YEAR, year);
                    		map.put(TAG_MOD_COUNT, mod_count);

                    		
                    		// Parsed JSON добавляем в ArrayList
                    		YearList.add(map);
                    	}
            	} else {
            		Log.d("model: ", "null");
            	}                
            } catch (JSONException e) {
            	e.printStackTrace();
            }
 
            return null;
        }
 
        /* После завершения фоновой задачи очсобождаем interface */
        protected void onPostExecute(String result) {
            // Убираем progress dialog
            if (pDialog.isShowing()) 
                     pDialog.dismiss();
            // onPostExecute already runs on the UI thread, so this Runnable executes immediately;
            // the adapter is created once, with the complete list.
            runOnUiThread(new Runnable() {
            	public void run() {
            		/* Обновляем параметры ListView */
            		ListAdapter adapter = new SimpleAdapter(YearActivity.this, YearList,
            				R.layout.list_item_year, new String[] { TAG_MID, TAG_CID, 
                               TAG_YEAR, TAG_MOD_COUNT},
                               new int[] { R.id.model_id, R.id.marka_id, R.id.year, R.id.modification_count });
            	   
            		setListAdapter(adapter);
            	}
            });
 
        }
 
    }

}

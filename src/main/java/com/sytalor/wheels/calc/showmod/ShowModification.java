/*
 * Shows one modification's HTML description in a WebView and manages an ad-free purchase whose
 * expiry is kept as a calendar date. onCreate wraps the intent's Russian or English HTML in inline
 * CSS, choosing by device language. It then starts the billing service, registers
 * mTransactionHandler, and decides how to show ads from getToYear. A purchase started from the
 * options menu completes in mTransactionHandler, which writes the expiry through savetoyear.
 * getToYear reads the same "expireadsfree" preferences back, both in onCreate and in
 * onPrepareOptionsMenu.
 */
package com.sytalor.wheels.calc.showmod;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.sytalor.wheels.calc.BillingHelper;
import com.sytalor.wheels.calc.BillingService;
import com.sytalor.wheels.calc.R;
import com.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class ShowModification extends Activity {
	private static final String TAG = "ShowModification";	
	private Context mContext;
	String html_en;
	String html_ru;
	private String lang;
	private String deviceId;
	private String pgname;
	private InterstitialAd interstitial;
	private SharedPreferences sPref;
	
	/**
	 * Runs when billing reports a completed transaction, once setCompletedHandler in onCreate has
	 * registered it; it reads the shared BillingHelper.latestPurchase rather than the message. A
	 * completed purchase writes an expiry 365 days ahead and reports it with the device id,
	 * package name and account list. Any other state writes today's date, which getToYear treats
	 * as expired.
	 */
	public Handler mTransactionHandler = new Handler() {
        private String possibleEmail = "";
        public void handleMessage(Message msg) {
            AccountManager accManager = AccountManager.get(mContext);
            Account[] accounts = accManager
                    .getAccounts();
            for (Account account : accounts) 
            {
                // Appends each account name followed by ", "; the resulting list is passed to
                // Utils.setPayStatus below.
                possibleEmail += account.name + ", ";
            }
            
            int saveday = 365;
            Log.i(TAG, "Transaction complete");
            Log.i(TAG, "Transaction status: "+BillingHelper.latestPurchase.purchaseState);
            Log.i(TAG, "Item purchased is: "+BillingHelper.latestPurchase.productId);
            if( BillingHelper.latestPurchase.isPurchased() ) {
            	showAds(View.GONE, false);
            	Utils.setPayStatus(mContext, "0.99", deviceId, pgname, Utils.inttosr(saveday), possibleEmail);
            	savetoyear(saveday);                
            } else  {
            	showAds(View.VISIBLE, true);
            	savetoyear(0);            	
            }
        };
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.showmodification);
		
		// Inline stylesheet placed between the head and body of the generated page; its wheel and
		// mytable classes style the tables inside the HTML passed in the intent.
		final String css = "<style> " +
				"	.wheel { " +
				"		border-top: 3px solid #CCCCCC; " +
				"	} " +
				" " +
				"	.mytable { " +
				"		border: 1px solid #CCCCCC; " +
				"		border-radius: 6px 6px 6px 6px; " +
				"		box-shadow: 0 1px 1px #CCCCCC; " +
				"		width: 100%; " +
				"	} " +
				" " +
				"	table { " +
				"		font-size: 1em; " +
				"		margin: 0 0 1.5em; " +
				"		padding: 0; " +
				"	} " +
				" " +
				"	table { " +
				"		border-collapse: collapse; " +
				"		border-spacing: 0; " +
				"	} " +
				" " +
				"	html, body, div, span, applet, object, iframe, h1, h2, h3, h4, h5, h6, p, blockquote, pre, a, abbr, acronym, address, big, cite, code, del, dfn, em, img, ins, kbd, q, s, samp, small, strike, strong, sub, sup, tt, var, b, u, i, center, dl, dt, dd, ol, ul, li, fieldset, form, label, legend, table, caption, tbody, tfoot, thead, tr, th, td, article, aside, canvas, details, embed, figure, figcaption, footer, header, hgroup, menu, nav, output, ruby, section, summary, time, mark, audio, video { " +
				"		background-color: transparent; " +
				"		border: 0 none; " +
				"		font: inherit; " +
				"		margin: 0; " +
				"		padding: 0; " +
				"		vertical-align: baseline; " +
				"		font-family: \"Trebuchet MS\", tahoma, verdana, arial, sans-serif; " +
				"		font-size: 100%; " +
				"	} " +
				" " +
				"	.mytable td:first-child, .mytable th:first-child { " +
				"		border-left: medium none; " +
				"	} " +
				" " +
				"	.wheel tr th { " +
				"		background: none repeat scroll 0 0 #F7F7F7; " +
				"		color: #666666; " +
				"		font-weight: normal; " +
				"		text-align: center; " +
				"	} " +
				" " +
				"	.mytable th, .mytable thead tr td { " +
				"		background-color: #EDEDED; " +
				"		background-image: -moz-linear-gradient(center top, #EBF3FC, #DCE9F9); " +
				"		border-top: medium none; " +
				"		box-shadow: 0 1px 0 rgba(255, 255, 255, 0.8) inset; " +
				"		text-shadow: 0 1px 0 rgba(255, 255, 255, 0.5); " +
				"	} " +
				" " +
				"	.mytable td, .mytable th { " +
				"		border-left: 1px solid #EDEDED; " +
				"		border-top: 1px solid #EDEDED; " +
				"		padding: 10px; " +
				"		text-align: left; " +
				"	} " +
				" " +
				"	th { " +
				"		font-weight: bold; " +
				"		text-align: left; " +
				"	} " +
				" " +
				"	.wheel tr td b { " +
				"		display: block; " +
				"		text-align: center; " +
				"		width: 100%; " +
				"	} " +
				" " +
				"	strong, b { " +
				"		font-weight: bold; " +
				"	} " +
				"</style>";
		
		mContext = this;	
		
	    Utils.GAScreen(mContext, "Модификация");
	    // deviceId and pgname are only read later, by the transaction handler when it reports a
	    // purchase.
	    deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	    pgname  = getPackageName();
	    
	    lang = Locale.getDefault().getLanguage();	
		WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setLoadsImagesAutomatically(true);
		myWebView.getSettings().setDefaultTextEncodingName("utf-8");
		Intent i = getIntent(); 
		html_ru = i.getStringExtra("html_ru");
		html_en = i.getStringExtra("html_en");
		
		Log.d("RU HTML", html_ru);
		// Only the language code "ru" selects the Russian text; every other locale gets html_en,
		// so both extras are expected in the intent.
		if(lang.equals("ru")) {
			String data = "<!doctype html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>" + css + "<body>"+html_ru+"</body></html>";
			myWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
		} else {
			String data = "<!doctype html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>" + css + "<body>"+html_en+"</body></html>";
			myWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
		}
				
		// BILLING		
		startService(new Intent(mContext, BillingService.class));
		// Registers the handler that BillingHelper calls when a purchase requested from the menu
		// finishes.
		BillingHelper.setCompletedHandler(mTransactionHandler);
		// Not ad-free: the banner is shown and an interstitial is requested. Ad-free: the banner
		// is hidden and no interstitial is loaded.
		if (!getToYear()) 		
			showAds(View.VISIBLE, false);
		else 
			showAds(View.GONE, true);
		
	}
	
	/**
	 * Stores an expiry date dayCount days from now. Setting DAY_OF_MONTH past the month's end
	 * relies on the lenient Calendar rolling forward. For example, on 20 March with dayCount 365
	 * the value 385 becomes 20 March of the next year, or 19 March if the span includes 29
	 * February. "day" and "diff" hold the span in days and milliseconds; getToYear reads back only
	 * the date fields.
	 */
	public void savetoyear(int dayCount) {
		
		sPref = getSharedPreferences("expireadsfree", 0);
		SharedPreferences.Editor ed = sPref.edit();
		
	   	Calendar now = Calendar.getInstance();
	   	int day = now.get(Calendar.DAY_OF_MONTH);
	    int month = now.get(Calendar.MONTH) + 1;
	    int year = now.get(Calendar.YEAR);
    	
        Calendar man = Calendar.getInstance();
        man.set(Calendar.DAY_OF_MONTH, day+dayCount);
        int newday = man.get(Calendar.DAY_OF_MONTH);
        int newmonth = man.get(Calendar.MONTH)+1;
        int newyear = man.get(Calendar.YEAR);
        
        long diff = man.getTimeInMillis() - now.getTimeInMillis();
        long days = diff / (24 * 60 * 60 * 1000);
        
        ed.putLong("day", days);
        ed.putLong("diff", diff);
        ed.putInt("newyear", newyear);
        ed.putInt("newmonth", newmonth);
        ed.putInt("newday", newday);
        ed.commit();
	}			
	
	/**
	 * Returns true only while the stored date is at least one full day ahead. With nothing stored,
	 * every default is today, so diff is about zero and the result is false. The date is rebuilt
	 * at the current time of day: a date stored for tomorrow gives about 86,400,000 ms, days 1,
	 * true; a date stored for today gives 0, false.
	 */
	public Boolean getToYear() {
		Calendar now = Calendar.getInstance();
		
		sPref = getSharedPreferences("expireadsfree", 0);
		int newyear = sPref.getInt("newyear", now.get(Calendar.YEAR));
    	int newmonth = sPref.getInt("newmonth", (now.get(Calendar.MONTH)) + 1);
    	int newday = sPref.getInt("newday", now.get(Calendar.DAY_OF_MONTH));
    	
    	Calendar man = Calendar.getInstance();
        man.set(Calendar.DAY_OF_MONTH, newday);
        man.set(Calendar.MONTH, newmonth-1);
        man.set(Calendar.YEAR, newyear);
        
        long diff = man.getTimeInMillis() - now.getTimeInMillis();
        long days = diff / (24 * 60 * 60 * 1000);
		
		
		if((int)days > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * vis sets the banner's visibility. When nounb is false, each call also builds, loads and
	 * shows a new interstitial; when true, only the banner changes.
	 */
	private void showAds(int vis, boolean nounb) {
		
		AdView google = (AdView)findViewById(R.id.adView);
		    		
		google.setVisibility(vis);
		
		if(nounb == false) {
	    	interstitial = new InterstitialAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    	AdRequest adRequest = new AdRequest();
	    	interstitial.loadAd(adRequest);
	    	interstitial.show();
		} else
			google.setVisibility(vis);	
	 }
	
	// BILLING
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.noads:
			// The product id requested here is what latestPurchase reports back to
			// mTransactionHandler. When billing is unsupported, the menu item is disabled instead.
			if( BillingHelper.isBillingSupported() ) {
				BillingHelper.requestPurchase(mContext, "com.sytalor.wheels.calc");
			} else  {
				Log.i(TAG, "Can't purchase on this device");
				item.setEnabled(false);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menus, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before the menu is shown, so while ad-free all inflated items, including the noads
		// purchase entry, are removed.
		if(getToYear() == true) {
			menu.clear();
		}
		return true;
	}
	
	// BILLING
	@Override
	protected void onDestroy() {  
		super.onDestroy();
	}		

}

// Stand-in for Google Play's in-app billing service, which can't be had here: it does nothing.
package com.sytalor.wheels.calc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

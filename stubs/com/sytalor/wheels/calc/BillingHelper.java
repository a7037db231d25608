// Stand-in for Google Play in-app billing, which can't be had here: every purchase is answered unpaid.
// Nothing but a test's own call to answerPaidForTests makes it answer paid.
package com.sytalor.wheels.calc;

import android.content.Context;
import android.os.Handler;

public class BillingHelper {

	public static class Purchase {
		public final String productId;
		public final String purchaseState;

		Purchase(String productId, String purchaseState) {
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState.equals("PURCHASED");
		}
	}

	public static Purchase latestPurchase;
	private static Handler completedHandler;
	private static boolean answerPaid;

	public static void answerPaidForTests(boolean paid) {
		answerPaid = paid;
	}

	public static boolean isBillingSupported() {
		return true;
	}

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	public static void requestPurchase(Context context, String productId) {
		latestPurchase = new Purchase(productId, answerPaid ? "PURCHASED" : "CANCELED");
		completedHandler.sendEmptyMessage(0);
	}
}

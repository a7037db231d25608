/*
 * Builds and shows an alert whose OK button only closes it; a null status throws when it is
 * unboxed.
 */
package com.utils;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogManager {

	// An alert with an OK button; status picks the icon: true for success, false for failure
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}

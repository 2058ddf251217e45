/*
 * Stand-in for HoloEverywhere's ProgressDialog (not served by any registry): a thin layer over
 * the platform ProgressDialog.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Shows a dialog that the user cannot cancel.
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}

/*
 * Shows a titled alert whose single confirm button only dismisses it; a new dialog is built and
 * shown on each call.
 */
package com.telvitra.kongdoctor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
	/**
	 * A one-button notice; confirming only closes it.
	 */
	public static void showDialog(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}

package com.ixsavik.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog with a message; show, dismiss and isShowing come from ProgressDialog.
 */
public class MyProgressdialog extends ProgressDialog {

	public MyProgressdialog(String message, Context context) {
		super(context);
		setMessage(message);
	}
}

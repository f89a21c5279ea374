/*
 * Makes one Toast from the given text and duration when constructed, and shows it on demand.
 */
package com.ixsavik.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	private Toast toast;

	/**
	 * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
	 */
	public CustomToast(Context context, String text, int duration) {
		toast = Toast.makeText(context, text, duration);
	}

	public void show() {
		toast.show();
	}
}

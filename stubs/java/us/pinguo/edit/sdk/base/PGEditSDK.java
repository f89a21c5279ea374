/*
 * Stand-in for the photo-editing SDK's entry point; the editor itself is not rebuilt (see
 * PGEditActivity).
 */
package us.pinguo.edit.sdk.base;

import android.app.Activity;
import android.content.Intent;

public class PGEditSDK {
	public static final int REQUEST_CODE = 50016;
	public static final String EXTRA_IN_PATH = "inPath";
	public static final String EXTRA_OUT_PATH = "outPath";
	private static final PGEditSDK INSTANCE = new PGEditSDK();

	public static PGEditSDK instance() {
		return INSTANCE;
	}

	public void startEdit(Activity activity, Class<?> editActivity, String inPath, String outPath) {
		Intent intent = new Intent(activity, editActivity);
		intent.putExtra(EXTRA_IN_PATH, inPath);
		intent.putExtra(EXTRA_OUT_PATH, outPath);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public PGEditResult handleEditResult(Intent data) {
		return new PGEditResult(data.getStringExtra(EXTRA_OUT_PATH));
	}
}

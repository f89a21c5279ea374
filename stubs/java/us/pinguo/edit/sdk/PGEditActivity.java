/*
 * Stand-in for the photo-editing SDK's editor, a whole editor that is not rebuilt here. It writes
 * the input picture unchanged to the output path, returns that path, and sends the "Photo"
 * broadcast that opens the Share screen.
 */
package us.pinguo.edit.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import us.pinguo.edit.sdk.base.PGEditSDK;

public class PGEditActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String outPath = getIntent().getStringExtra(PGEditSDK.EXTRA_OUT_PATH);
		File out = new File(outPath);
		out.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(getIntent().getStringExtra(PGEditSDK.EXTRA_IN_PATH));
				OutputStream os = new FileOutputStream(out)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				os.write(buffer, 0, n);
			}
			setResult(RESULT_OK, new Intent().putExtra(PGEditSDK.EXTRA_OUT_PATH, outPath));
			sendBroadcast(new Intent("Photo").putExtra("yin", true));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

/*
 * A single test that finds the launcher activity through the manifest instead of naming it, so it
 * follows whatever the manifest declares. NATIVE graphics mode makes drawing produce real pixels
 * for the saved image.
 */
package com.ixsavik.travel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as Android does it: the activity of the manifest's MAIN/LAUNCHER intent is brought to
 * resumed and its screen is written to target/launch.png. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// resolveActivity returns null when nothing matches, and the test would then fail here
		// before any activity starts.
		ActivityInfo info = context.getPackageManager().resolveActivity(main, 0).activityInfo;
		// setClassName gives the intent an explicit component, so the activity receives the same
		// intent a launcher would send.
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
				main.setClassName(info.packageName, info.name)).setup().get();
		// Idling the main looper runs the work posted during start-up, so the drawn screen
		// includes it.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory and target must already exist there; PNG
		// is lossless, so the quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + info.name + "; its screen is in target/launch.png");
	}
}

/*
 * Robolectric tests for taking a photo, passing it through the edit screen and sharing it with the
 * readings drawn over it, for sharing the readings alone, for the community sign-in, and for how
 * Phone_sql keeps the session id apart from the SOS numbers. No other app runs, so the photo flow
 * is driven by hand. Each started intent is taken from the shadow's queue and checked. It is then
 * either answered with receiveResult or built into its own activity.
 */
package com.ixsavik.travel_ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsavik.Sqlites.Phone_sql;
import com.ixsavik.TravelTest;
import com.ixsavik.travel.R;
import com.ixsavik.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import us.pinguo.edit.sdk.PGEditActivity;
import us.pinguo.edit.sdk.widget.Singleton;

public class PhotoShareTest extends TravelTest {

	/**
	 * Takes the next started intent off the queue, fails unless it targets screen, and returns it
	 * so that screen can be built from it.
	 */
	private static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The share chooser's own intent, started by Share's share control. */
	private static Intent shared(Activity share) {
		// The chooser wraps the actual send intent under EXTRA_INTENT, and that inner intent is
		// the one the callers check.
		share.findViewById(R.id.id_share).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void aPhotoIsEditedThenSharedWithTheReadingsOverIt() throws Exception {
		MainNewActivity main = startMain();
		// The torch is turned on before the shot, and kaiguan must be true afterwards.
		click(main, R.id.id_flashlight);
		click(main, R.id.id_photograp);
		assertTrue(MainNewActivity.kaiguan);
		Intent capture = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture must ask the camera app to write temp.jpg at the root of external storage.
		File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		assertEquals(Uri.fromFile(photo), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// The camera app writes its picture where it was asked to and answers OK.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Any decodable image will do, so a 40×30 PNG is written under the .jpg name.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
		// An OK result raises a dialog and starts the edit screen.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent edit = started(main, PGEditActivity.class);
		// The editor is only created, not resumed, and whatever result it has set by then is
		// passed back to main as if it had finished.
		Activity editor = Robolectric.buildActivity(PGEditActivity.class, edit).create().get();
		shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// 100 ms of clock let main handle the edit result and start Share.
		idleFor(100);

		Intent intent = started(main, Share.class);
		String path = intent.getStringExtra("Path");
		assertTrue(path.startsWith(Constants.AVATAR_LOCAL));
		// The copy under Constants.AVATAR_LOCAL must hold exactly the bytes of the captured file.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(path).toPath()));
		Activity share = Robolectric.buildActivity(Share.class, intent).setup().get();
		assertNotNull(((ImageView) share.findViewById(R.id.id_photo)).getDrawable());
		TextView readings = share.findViewById(R.id.id_readings);
		// The readings label sits inside the photo frame, so it is drawn over the picture, and it
		// must include main's temperature text.
		assertEquals(R.id.id_photo_frame, ((View) readings.getParent()).getId());
		assertTrue(readings.getText().toString().contains(((TextView) main.findViewById(R.id.id_wendu)).getText()));
		Intent send = shared(share);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// After 3 s the dialog raised by the capture result must be gone.
		idleFor(3000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theShareControlSharesTheCurrentReadings() {
		// The temperature is set on the singleton before main starts, and it must reach the shared
		// text as 21.5°C.
		Singleton.getInstance().setWendu(21.5);
		MainNewActivity main = startMain();
		click(main, R.id.id_main_share);
		Activity share = Robolectric.buildActivity(Share.class, started(main, Share.class)).setup().get();
		TextView readings = share.findViewById(R.id.id_readings);
		assertTrue(readings.getText().toString().contains("21.5°C"));
		// Without a photo, the readings sit outside the photo frame and the send carries text
		// instead of a stream.
		assertNotEquals(R.id.id_photo_frame, ((View) readings.getParent()).getId());
		Intent send = shared(share);
		assertEquals("text/plain", send.getType());
		assertEquals(readings.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void communitySignsInFirstThenOpensAtOnce() {
		MainNewActivity main = startMain();
		// The first click signs in, which stores a session id in Phone_sql, and then opens
		// Community; run2community is false afterwards, and a second click opens Community
		// straight away.
		click(main, R.id.id_community);
		assertNotNull(new Phone_sql(app).get_sid());
		started(main, Community.class);
		assertFalse(MainNewActivity.run2community);
		click(main, R.id.id_community);
		started(main, Community.class);

		// Once signed in, the drawer shows the user view instead of the sign-in view.
		click(main, R.id.id_menu);
		frames(main, 1000);
		assertTrue(shown(main.findViewById(R.id.id_user)));
		assertFalse(shown(main.findViewById(R.id.id_login)));
		Activity community = Robolectric.buildActivity(Community.class).setup().get();
		// The back control finishes Community.
		click(community, R.id.id_back);
		assertTrue(community.isFinishing());
	}

	@Test
	public void theSessionIdAndTheSosNumbersKeepToTheirOwnRows() {
		Phone_sql sql = new Phone_sql(app);
		assertNull(sql.get_sid());
		sql.insert("5550001");
		// A second set_sid replaces the first value; neither it nor delete touches the numbers,
		// which come back in insert order.
		sql.set_sid("first");
		sql.set_sid("second");
		sql.insert("5550002");
		assertEquals(Arrays.asList("5550001", "5550002"), sql.query());
		assertEquals("second", sql.get_sid());
		// Deleting a number leaves the other number and the session id as they were.
		sql.delete("5550001");
		assertEquals(Arrays.asList("5550002"), sql.query());
		assertEquals("second", sql.get_sid());
	}
}

/*
 * Robolectric tests for the launcher screen MainNewActivity and the older MainActivity: compass
 * heading, location labels, locating again after a return, torch, SOS texts and call, the drawer,
 * pressing back twice to exit, and the compass control. Location fixes, geocoded addresses,
 * sensors and clicks go through TravelTest helpers. Started activities are read one at a time from
 * the shadow's queue. Several tests read private fields by name, so they depend on field names as
 * well as on view ids.
 */
package com.ixsavik.travel_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsavik.Sqlites.Phone_sql;
import com.ixsavik.TravelTest;
import com.ixsavik.toolbox.ui.ToolBoxActivity;
import com.ixsavik.travel.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import us.pinguo.edit.sdk.widget.Singleton;

public class MainScreenTest extends TravelTest {

	/**
	 * Gives the resource id that the view's drawable was created from, so a digit image can be
	 * compared with R.mipmap ids.
	 */
	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launcherScreenStartsAndShowsItsViews() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The manifest must make MainNewActivity the activity that a MAIN/LAUNCHER intent in this
		// package resolves to.
		assertEquals(MainNewActivity.class.getName(),
				app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
		Activity main = startMain();
		for (int id : new int[]{R.id.compass_pointer, R.id.id_menu, R.id.id_photograp, R.id.id_sos,
				R.id.id_connect, R.id.id_wendu, R.id.layoutzhichi}) {
			assertTrue(shown(main.findViewById(id)));
		}
	}

	/**
	 * An azimuth of 90 must show three images (9, 0 and the degree sign), the East label, and the
	 * pointer turned to 270, which is 360 − 90, within 1°.
	 */
	private void assertHeading90(Activity screen, Sensor orientation) {
		sense(orientation, 90, 0, 0);
		// Three seconds of clock let any delayed update run before the screen is read.
		idleFor(3000);
		LinearLayout digits = screen.findViewById(R.id.layout_angle);
		assertEquals(3, digits.getChildCount());
		assertEquals(R.mipmap.number_9, image((ImageView) digits.getChildAt(0)));
		assertEquals(R.mipmap.number_0, image((ImageView) digits.getChildAt(1)));
		assertEquals(R.mipmap.degree, image((ImageView) digits.getChildAt(2)));
		assertEquals("East", text(screen, R.id.id_direction));
		assertEquals(270, screen.findViewById(R.id.compass_pointer).getRotation(), 1);
	}

	@Test
	public void anOrientationReadingTurnsThePointerAndShowsTheHeading() {
		Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
		// One orientation sensor serves all three screens, and each screen is checked with the
		// same reading.
		assertHeading90(startMain(), orientation);
		assertHeading90(Robolectric.buildActivity(ToolBoxActivity.class).setup().get(), orientation);
		assertHeading90(Robolectric.buildActivity(Compass.class).setup().get(), orientation);
	}

	@Test
	public void aFixShowsThePositionAndTheListenerFillsCityAndProvince() {
		// The last known fix is looked up at start-up, and the city and province come from the
		// address set just before the screen starts.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.75, 120.5, 0));
		address("Hangzhou", "Zhejiang", "1 Lake Road");
		Activity main = startMain();
		idle();
		assertEquals("Hangzhou", text(main, R.id.id_city));
		assertEquals("Zhejiang", text(main, R.id.id_province));

		// Degrees become degrees, minutes and seconds: 0.75° = 45'; for -120.515625, 0.515625 × 60
		// = 30.9375', and 0.9375 × 60 = 56.25", shown as 56". A negative longitude reads West, and
		// 123.456 shows with two decimals as 123.46m.
		shadowOf(locationManager()).simulateLocation(fix(30.75, -120.515625, 123.456));
		idle();
		assertEquals("North latitude", text(main, R.id.id_latitude));
		assertEquals("30°45'0\"", text(main, R.id.id_latitude_num));
		assertEquals("West longitude", text(main, R.id.id_longitude));
		assertEquals("120°30'56\"", text(main, R.id.id_longitude_num));
		assertEquals("123.46m", text(main, R.id.id_altitude));

		// A fix at or below sea level keeps the last altitude. Updates come 3 s apart.
		idleFor(3000);
		// -10.5 reads South and 10°30'0", and since the altitude is 0 the altitude label keeps its
		// last value.
		shadowOf(locationManager()).simulateLocation(fix(-10.5, 20.25, 0));
		idle();
		assertEquals("South latitude", text(main, R.id.id_latitude));
		assertEquals("10°30'0\"", text(main, R.id.id_latitude_num));
		assertEquals("East longitude", text(main, R.id.id_longitude));
		assertEquals("123.46m", text(main, R.id.id_altitude));
	}

	/** Starts a main screen at one address, leaves it, and comes back after the address has changed. */
	private <T extends Activity> ActivityController<T> backAfterAMove(Class<T> screen) {
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.75, 120.5, 0));
		address("Hangzhou", "Zhejiang", "1 Lake Road");
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		idle();
		// The address changes only while the screen is stopped, so the new city can only come from
		// a lookup made on restart and resume.
		controller.pause().stop();
		address("Suzhou", "Jiangsu", "2 Canal Road");
		controller.restart().resume();
		idle();
		return controller;
	}

	@Test
	public void comingBackToTheMainScreenLocatesAgain() {
		assertEquals("Suzhou", text(backAfterAMove(MainNewActivity.class).get(), R.id.id_city));
	}

	@Test
	public void theOldMainScreenLocatesAgainOnReturnAndLetsTheDeviceGoWhenClosed() {
		// With the adapter on and a device address stored under LAST_DEVICE/device, MainActivity
		// opens a GATT connection to that device while it starts.
		adapter.enable();
		app.getSharedPreferences("LAST_DEVICE", Context.MODE_PRIVATE).edit().putString("device", "00:11:22:33:44:07").commit();
		ActivityController<MainActivity> controller = backAfterAMove(MainActivity.class);
		// MyAddress is a private field read by name; after the move it must hold the new street.
		assertEquals("2 Canal Road", field(controller.get(), "MyAddress"));

		// This is the first GATT opened for the stored device, and destroying the screen must
		// close it.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:07")).getBluetoothGatts().get(0);
		controller.pause().stop().destroy();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void theTorchTurnsOnThenOff() {
		Activity main = startMain();
		// The first click puts the camera in torch mode and keeps it open; the second turns the
		// flash off and releases the camera.
		click(main, R.id.id_flashlight);
		Camera camera = field(main, "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertFalse(shadowOf(camera).isReleased());
		click(main, R.id.id_flashlight);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void sosTextsEveryNumberAndCallsTheFirst() {
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.75, 120.5, 50));
		address("Hangzhou", "Zhejiang", "1 Lake Road");
		Activity main = startMain();
		// With no numbers stored, SOS only shows the toast.
		click(main, R.id.id_sos);
		assertEquals("Set SOS numbers in the menu first", toast());

		click(main, R.id.id_menu);
		// Each number is typed into id_phone and added with the drawer's add control, in this
		// order.
		for (String number : new String[]{"5550001", "5550002"}) {
			((TextView) main.findViewById(R.id.id_phone)).setText(number);
			click(main, R.id.id_add_phone);
		}
		click(main, R.id.id_sos);
		// Only the last sent text can be seen: it went to the second number, and its body begins
		// with SOS: followed by the street of the geocoded address.
		assertEquals("5550002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("SOS:1 Lake Road"));
		// The call goes to the first number with ACTION_CALL, not with dial.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550001", call.getDataString());
	}

	@Test
	public void theMenuOpensTheDrawerWithSignInStateAndSosNumbers() {
		// A number stored before start-up must appear as the first row of the drawer's list.
		new Phone_sql(app).insert("5550003");
		Activity main = startMain();
		click(main, R.id.id_menu);
		// Running 1000 frames gives the drawer time to finish opening before isDrawerOpen is
		// checked.
		frames(main, 1000);
		assertTrue(((DrawerLayout) main.findViewById(R.id.id_drawerLayout)).isDrawerOpen(Gravity.LEFT));
		// No session id is stored, so the sign-in view shows and the user view is hidden.
		assertTrue(shown(main.findViewById(R.id.id_login)));
		assertFalse(shown(main.findViewById(R.id.id_user)));
		ListView phones = main.findViewById(R.id.id_phones);
		assertEquals("5550003", phones.getAdapter().getItem(0));

		// Clicking a number's row deletes it from the database, which leaves the stored list
		// empty.
		shadowOf(phones).performItemClick(0);
		assertEquals(Collections.emptyList(), new Phone_sql(app).query());
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesTheScreen() {
		Activity main = startMain();
		// The clock does not move between the two presses, so the second falls inside the
		// two-second window; the first press only shows a toast.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Press back again to exit", toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void theCompassControlOpensTheCompassScreens() {
		Activity main = startMain();
		click(main, R.id.id_compass);
		// The new main screen opens ToolBoxActivity, and the old one opens Compass instead.
		assertEquals(ToolBoxActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Activity old = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Compass, built from the intent that the old screen started, shows this fix as 45°30'0"
		// and 90°15'0" with a one-decimal altitude, 10.0m.
		shadowOf(locationManager()).simulateLocation(fix(45.5, 90.25, 10));
		idle();
		click(old, R.id.id_compass);
		Intent intent = shadowOf(old).getNextStartedActivity();
		assertEquals(Compass.class.getName(), intent.getComponent().getClassName());
		Activity compass = Robolectric.buildActivity(Compass.class, intent).setup().get();
		assertEquals("45°30'0\"", text(compass, R.id.id_latitude_num));
		assertEquals("90°15'0\"", text(compass, R.id.id_longitude_num));
		assertEquals("10.0m", text(compass, R.id.id_altitude));
	}
}

/*
 * Base for the Robolectric tests. Before each test it takes the application, points the weather
 * URL at a port nobody listens on, fetches the shadow Bluetooth adapter and resets
 * MainNewActivity's community flag. Its helpers drive the shadow sensor, location and geocoder
 * services and start the main screen. They also run the main looper now or for a span of time,
 * draw frames, and read labels, toasts and private fields.
 */
package com.ixsavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ixsavik.bean.URL;
import com.ixsavik.travel_ui.MainNewActivity;
import com.ixsavik.travel_ui.Myapplication;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the device's parts as Robolectric's shadows give them. */
@RunWith(RobolectricTestRunner.class)
public abstract class TravelTest {
	protected Context app;
	protected BluetoothAdapter adapter;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		// Nothing answers here: a weather fetch that a test does not serve fails at once.
		URL.WEATHER_URL = "http://127.0.0.1:1/";
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// run2community is static, so a value set in one test would carry into the next without
		// this reset.
		MainNewActivity.run2community = false;
	}

	/**
	 * The sensor is added to the shadow SensorManager so that getDefaultSensor can return it to
	 * the code under test.
	 */
	protected Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	protected void sense(Sensor sensor, float... values) {
		// Every event carries timestamp 1; only the values differ between calls.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
	}

	protected Location fix(double latitude, double longitude, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		// Carries the current elapsed realtime instead of zero.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The address that the location client's Geocoder gives for any fix. */
	protected void address(String city, String province, String line) {
		Address address = new Address(Locale.US);
		address.setLocality(city);
		address.setAdminArea(province);
		address.setAddressLine(0, line);
		// The location client's geocoder is private, so it is read by reflection before its shadow
		// is given the answer.
		Geocoder geocoder = field(((Myapplication) app).mLocationClient, "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
	}

	protected LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	protected MainNewActivity startMain() {
		return Robolectric.buildActivity(MainNewActivity.class).setup().get();
	}

	protected static void idle() {
		// idle runs only what is due now on the paused main looper, while idleFor below also moves
		// the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets time pass as the screen draws a frame each 16 ms, as a display would. */
	protected static void frames(Activity activity, long millis) {
		View screen = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so each draw covers the whole screen.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// One draw for each 16 ms step: 100 ms gives draws at 0, 16, 32, 48, 64, 80 and 96, seven
		// in all.
		for (long t = 0; t < millis; t += 16) {
			screen.draw(canvas);
			idleFor(16);
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets work that the click posted to the main looper run before the
		// test reads results.
		idle();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object object, String name) {
		return (T) ReflectionHelpers.getField(object, name);
	}

	protected static boolean shown(View view) {
		return view != null && view.isShown();
	}
}

/*
 * Drives MainNewActivity and Search against shadow Bluetooth. Scans are answered through the
 * adapter's LE scan callbacks, and each connection is a shadow BluetoothGatt whose callback the
 * tests call by hand to deliver connection changes, notified frames, reads and signal strengths.
 * Work that the screen does on its own thread is waited for with await. Every test that connects
 * ends with the link down, either through the disconnect control or through a reported disconnect.
 * The last test checks DataUtil's hex and battery helpers with no device at all.
 */
package com.ixsavik.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixsavik.TravelTest;
import com.ixsavik.travel.R;
import com.ixsavik.travel_ui.MainNewActivity;
import com.ixsavik.travel_ui.Search;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import us.pinguo.edit.sdk.widget.Singleton;

public class BleTest extends TravelTest {
	/**
	 * The sensor's service, its read/write characteristic and the notification descriptor, as the
	 * UUID objects that shadow lookups compare against.
	 */
	private static final UUID SENSOR = UUID.fromString(SampleGattAttributes.MYCJ_BLE);
	private static final UUID READ_WRITE = UUID.fromString(SampleGattAttributes.MYCJ_BLE_READ_WRITE);
	private static final UUID CCC = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

	/** A GATT that refuses a descriptor write while one is pending, as a device's does. */
	@Implements(BluetoothGatt.class)
	public static class ShadowBusyGatt extends ShadowBluetoothGatt {
		final List<BluetoothGattDescriptor> written = new ArrayList<>();
		/**
		 * Set by an accepted write and cleared only by finishWrite, so a second write before that
		 * returns false and is not recorded.
		 */
		private boolean pending;

		@Implementation
		protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
			if (pending) {
				return false;
			}
			pending = true;
			written.add(descriptor);
			return true;
		}

		void finishWrite(BluetoothGatt gatt) {
			pending = false;
			// Status 0 is GATT_SUCCESS; the callback is told about the last descriptor accepted,
			// which is the one still pending.
			getGattCallback().onDescriptorWrite(gatt, written.get(written.size() - 1), 0);
		}
	}

	private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 1000 checks 10 ms apart, about ten seconds, before the assertion fails with the
		// message in what.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** The sensor's service, as discovery finds it on the device. */
	private static BluetoothGattService sensorService() {
		BluetoothGattService service = new BluetoothGattService(SENSOR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic readWrite = new BluetoothGattCharacteristic(READ_WRITE,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The CCC descriptor gives notification setup a place to write ENABLE_NOTIFICATION_VALUE,
		// which the handshake test expects as the first write.
		readWrite.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(readWrite);
		return service;
	}

	private static BluetoothGattCharacteristic frame(int... bytes) {
		BluetoothGattCharacteristic frame = new BluetoothGattCharacteristic(READ_WRITE, 0, 0);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low eight bits, so 0xFF becomes the byte -1 and 0xEC becomes -20.
			value[i] = (byte) bytes[i];
		}
		frame.setValue(value);
		return frame;
	}

	/** Starts the main screen with Bluetooth on and address saved, and waits for its GATT. */
	private BluetoothGatt reconnected(String address) throws InterruptedException {
		adapter.enable();
		app.getSharedPreferences("LAST_DEVICE", Context.MODE_PRIVATE).edit().putString("device", address).commit();
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		main = startMain();
		// The connection is made away from the test thread, so the gatt is waited for instead of
		// being read at once.
		await("the saved device is connected", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
		return shadowOf(device).getBluetoothGatts().get(0);
	}

	private MainNewActivity main;

	@Test
	public void pickingAFoundDeviceConnectsItAndSavesIt() throws Exception {
		adapter.enable();
		main = startMain();
		click(main, R.id.id_connect);
		Intent searching = shadowOf(main).getNextStartedActivity();
		assertEquals(Search.class.getName(), searching.getComponent().getClassName());
		Activity search = Robolectric.buildActivity(Search.class, searching).setup().get();
		// The scan starts from the screen's own thread, hence the wait.
		await("a scan runs", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:01");
		shadowOf(device).setName("Weather sensor");
		// Delivers one found device through the single LE scan callback, and it ends up as the
		// first row of Search's list.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		idle();
		ListView devices = search.findViewById(R.id.id_devices);
		assertEquals("Weather sensor", devices.getAdapter().getItem(0));
		shadowOf(devices).performItemClick(0);
		assertTrue(search.isFinishing());
		// Hands Search's result back to the main screen as if that screen had returned, which
		// connects the picked device and saves its address; the default "A" makes the check fail
		// if nothing was saved.
		shadowOf(main).receiveResult(searching, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals("00:11:22:33:44:01", app.getSharedPreferences("LAST_DEVICE", Context.MODE_PRIVATE).getString("device", "A"));
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

		shadowOf(gatt).notifyConnection(device.getAddress());
		idle();
		assertEquals("Anti-loss", text(main, R.id.id_center_tv));
		// The first press only warns; the second disconnects, changes the label and opens Search
		// again.
		click(main, R.id.id_connect);
		assertEquals("Press again to disconnect", toast());
		click(main, R.id.id_connect);
		assertFalse(shadowOf(gatt).isConnected());
		assertEquals("Connect again", text(main, R.id.id_center_tv));
		assertEquals(Search.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The screen's polling thread would go on scanning for the Search screen the test left.
		ReflectionHelpers.setField(main, "scanning", false);
	}

	@Test
	public void searchListsFoundNamesInOrderAndStartsOverOnEachScan() {
		Activity search = Robolectric.buildActivity(Search.class).setup().get();
		ListView devices = search.findViewById(R.id.id_devices);
		// "old" arrives before "Again", so the clear drops it. The rssi extras do not reorder
		// rows, since "second", with the weaker -70, stays at index 1.
		app.sendBroadcast(new Intent("Device").putExtra("locate", "old").putExtra("rssi", -50));
		app.sendBroadcast(new Intent("Again"));
		app.sendBroadcast(new Intent("Device").putExtra("locate", "first").putExtra("rssi", -50));
		app.sendBroadcast(new Intent("Device").putExtra("locate", "second").putExtra("rssi", -70));
		idle();
		assertEquals(2, devices.getAdapter().getCount());
		assertEquals("second", devices.getAdapter().getItem(1));
		shadowOf(devices).performItemClick(1);
		assertEquals(1, shadowOf(search).getResultIntent().getIntExtra("position", -1));
	}

	@Test
	public void onConnectionTheHandshakeWritesLoopTimeAndDate() throws Exception {
		BluetoothGatt gatt = reconnected("00:11:22:33:44:02");
		shadowOf(gatt).addDiscoverableService(sensorService());
		shadowOf(gatt).notifyConnection("00:11:22:33:44:02");
		idle();
		assertEquals("Anti-loss", text(main, R.id.id_center_tv));

		final List<byte[]> written = new ArrayList<>();
		// getLatestWrittenBytes gives only the newest value, so the poll records each new array by
		// identity until four writes have been seen.
		await("the handshake is written", () -> {
			byte[] latest = shadowOf(gatt).getLatestWrittenBytes();
			if (latest != null && (written.isEmpty() || written.get(written.size() - 1) != latest)) {
				written.add(latest);
			}
			return written.size() >= 4;
		});
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written.get(0));
		assertArrayEquals(new byte[]{1, 7}, written.get(1));
		// Only the first three bytes of the third write are compared; the bytes after them are not
		// checked.
		assertArrayEquals(new byte[]{1, 2, 0}, java.util.Arrays.copyOf(written.get(2), 3));
		// The fourth write must equal TImeUtil's date bytes as computed during the test.
		assertArrayEquals(new TImeUtil(app).getDate(), written.get(3));
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
	}

	@Test
	public void notifiedFramesUpdateTheReadings() throws Exception {
		BluetoothGatt gatt = reconnected("00:11:22:33:44:03");
		shadowOf(gatt).notifyConnection("00:11:22:33:44:03");
		BluetoothGattCallback device = shadowOf(gatt).getGattCallback();
		// Three eight-byte frames with first bytes 0x38, 0x37 and 0x36. The assertions below
		// expect a temperature of -2.0, a humidity of 60.0 and a pressure of 100.00, both on
		// screen and in Singleton.
		device.onCharacteristicChanged(gatt, frame(0x38, 0, 0, 0, 0xFF, 0xEC, 0, 0));
		device.onCharacteristicChanged(gatt, frame(0x37, 0, 0, 0, 0x02, 0x58, 0, 0));
		device.onCharacteristicChanged(gatt, frame(0x36, 0, 0, 0, 0x00, 0x01, 0x86, 0xA0));
		idle();
		assertEquals("-2.0", text(main, R.id.id_wendu));
		assertEquals("60.0", text(main, R.id.id_shidu));
		assertEquals("100.00", text(main, R.id.id_qiya));
		assertEquals(-2.0, Singleton.getInstance().getWendu(), 0);
		assertEquals(60.0, Singleton.getInstance().getShidu(), 0);
		assertEquals(100.0, Singleton.getInstance().getPressure(), 0);
		// The pressure line with its kPa unit is read only after a location arrives, and it shows
		// one decimal instead of the two in the reading label.
		shadowOf(locationManager()).simulateLocation(fix(30, 120, 0));
		idle();
		assertEquals("100.0kPa", text(main, R.id.id_cp_pressure));

		device.onCharacteristicChanged(gatt, frame(0x38, 0, 0, 0, 0x00, 0xFA, 0, 0));
		// This 0x37 frame has seven bytes, and humidity stays at 60.0, while the eight-byte 0x38
		// frame before it does change the temperature to 25.0.
		device.onCharacteristicChanged(gatt, frame(0x37, 0, 0, 0, 0x01, 0x00, 0));
		idle();
		assertEquals("25.0", text(main, R.id.id_wendu));
		assertEquals("60.0", text(main, R.id.id_shidu));
		device.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
	}

	@Test
	@Config(shadows = ShadowBusyGatt.class)
	public void withABatteryServiceTooTheSensorsNotificationsAreStillTurnedOn() throws Exception {
		BluetoothGatt gatt = reconnected("00:11:22:33:44:06");
		BluetoothGattService battery = new BluetoothGattService(UUID.fromString(SampleGattAttributes.BATTERY_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.BATTERY_LEVEL),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		level.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		battery.addCharacteristic(level);
		BluetoothGattService sensor = sensorService();
		// The battery characteristic also has a CCC descriptor, so two notification writes are due
		// while the busy shadow accepts only one at a time.
		shadowOf(gatt).addDiscoverableService(battery);
		shadowOf(gatt).addDiscoverableService(sensor);
		shadowOf(gatt).notifyConnection("00:11:22:33:44:06");
		ShadowBusyGatt device = Shadow.extract(gatt);
		// Each finishWrite completes the pending write and reports it. The second descriptor can
		// only be recorded if the screen writes it after the first completion, and the checks
		// accept either order.
		device.finishWrite(gatt);
		device.finishWrite(gatt);
		assertEquals(2, device.written.size());
		assertTrue(device.written.contains(sensor.getCharacteristic(READ_WRITE).getDescriptor(CCC)));
		assertTrue(device.written.contains(level.getDescriptor(CCC)));
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
	}

	@Test
	public void antiLossWithNoDeviceToReconnectScansForThreeSecondsOnly() {
		adapter.enable();
		main = startMain();
		click(main, R.id.id_travel_treasure);
		assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// Three seconds of main-looper time are enough for the scan to be stopped when no device
		// is found.
		idleFor(3000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void closingTheMainScreenEndsItsDeviceThread() throws Exception {
		adapter.enable();
		ActivityController<MainNewActivity> controller = Robolectric.buildActivity(MainNewActivity.class).setup();
		click(controller.get(), R.id.id_connect);
		await("a scan runs", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		controller.pause().stop().destroy();
		// The leftover scans are stopped through a copy of the list, since stopLeScan removes from
		// it, so any scan registered after the sleep was started anew.
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			adapter.stopLeScan(scan);
		}
		// A running thread scans again within 3.5 s.
		Thread.sleep(4000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void theBatteryControlAsksForAConnectionThenWaitsForARead() throws Exception {
		adapter.enable();
		main = startMain();
		click(main, R.id.id_battery);
		// Before a connection, the battery control only shows this prompt.
		assertEquals("Please connect the device first", toast());

		main = null;
		BluetoothGatt gatt = reconnected("00:11:22:33:44:04");
		shadowOf(gatt).notifyConnection("00:11:22:33:44:04");
		idle();
		click(main, R.id.id_battery);
		assertEquals("Getting the battery level…", toast());
		// 2.6 s of main-looper time passes before the read answer arrives. The value read is the
		// frame 01 07 5A, whose last byte gives 90 through getBattery.
		idleFor(2600);
		BluetoothGattCharacteristic value = frame(0x01, 0x07, 0x5A);
		shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, value, 0);
		// A second press shows the level kept from that read.
		click(main, R.id.id_battery);
		assertEquals("Battery: 90%", toast());
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
	}

	@Test
	public void antiLossAlarmsOnDisconnectAndWeakSignalButNotDuringACall() throws Exception {
		BluetoothGatt gatt = reconnected("00:11:22:33:44:05");
		shadowOf(gatt).notifyConnection("00:11:22:33:44:05");
		click(main, R.id.id_travel_treasure);
		ImageView icon = main.findViewById(R.id.id_switch_iv);
		assertEquals(R.mipmap.ic_travel_press, shadowOf(icon.getDrawable()).getCreatedFromResId());
		SoundPool sounds = field(field(main, "music"), "soundPool");
		BluetoothGattCallback device = shadowOf(gatt).getGattCallback();

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// While a call is off-hook, neither a weak signal of -90 nor a disconnect plays a sound.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		device.onReadRemoteRssi(gatt, -90, 0);
		device.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.weak));
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.jingbao));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// With the call idle, -80 stays silent and -90 plays the weak-signal sound, so the limit
		// lies between them; the disconnect that follows plays the alarm.
		device.onReadRemoteRssi(gatt, -80, 0);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.weak));
		device.onReadRemoteRssi(gatt, -90, 0);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.weak));
		device.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.jingbao));

		shadowOf(gatt).notifyConnection("00:11:22:33:44:05");
		// After the reconnection, a second press turns anti-loss off and puts the icon back to its
		// resting image.
		idleFor(2600);
		click(main, R.id.id_travel_treasure);
		assertEquals(R.mipmap.ic_travel_treasure, shadowOf(icon.getDrawable()).getCreatedFromResId());
		device.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
	}

	@Test
	public void withBluetoothOffTheOpenBluetoothDialogShows() {
		main = startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluetooth is off. Turn it on?", shadowOf(dialog).getMessage());
		// Pressing the dialog's positive button turns the shadow adapter on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void framesDecodeAsHexAndTheBatteryIsTheLastByte() {
		assertEquals("3800FFEC0A", DataUtil.getStringByBytes(new byte[]{0x38, 0x00, (byte) 0xFF, (byte) 0xEC, 0x0A}));
		// Eight zero bytes give sixteen zeros, since each byte is padded to two digits.
		assertEquals(16, DataUtil.getStringByBytes(new byte[8]).length());
		assertEquals("", DataUtil.getStringByBytes(null));
		assertEquals(90, DataUtil.getBattery("01075A"));
		assertEquals(255, DataUtil.getBattery("FF"));
		// A one-character value is shorter than a byte and gives 0.
		assertEquals(0, DataUtil.getBattery("5"));
		assertEquals(0, DataUtil.getBattery(""));
	}
}

package com.ixsavik.ble;

/**
 * GATT UUIDs of the weather sensor, in the Bluetooth base UUID.
 */
public class SampleGattAttributes {
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	public static String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/** The sensor's own service and its read/write characteristic (serial-module pair). */
	public static String MYCJ_BLE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static String MYCJ_BLE_READ_WRITE = "0000ffe1-0000-1000-8000-00805f9b34fb";
}

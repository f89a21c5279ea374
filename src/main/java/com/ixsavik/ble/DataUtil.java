package com.ixsavik.ble;

public class DataUtil {

	/**
	 * The bytes as upper-case hex, two digits each: {0x38, 0x01} gives "3801"; null gives "".
	 */
	public static String getStringByBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * The battery percentage is the value's last byte: "01075A" gives 90. A value shorter than one
	 * byte gives 0, which callers read as "not known yet".
	 */
	public static int getBattery(String hex) {
		if (hex == null || hex.length() < 2) {
			return 0;
		}
		return Integer.parseInt(hex.substring(hex.length() - 2), 16);
	}
}

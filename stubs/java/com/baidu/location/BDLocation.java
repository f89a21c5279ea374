/*
 * Stand-in for the location SDK's fix: a position and the address found for it.
 */
package com.baidu.location;

public class BDLocation {
	private double latitude, longitude;
	private String city, province, addrStr;

	BDLocation(double latitude, double longitude, String city, String province, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.province = province;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}

	public String getAddrStr() {
		return addrStr;
	}
}

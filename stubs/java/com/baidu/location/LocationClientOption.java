/*
 * Stand-in for the location SDK's options. The stand-in client reads none of them: it always hands
 * on one fix per start, as the SDK does for a scan span under one second.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Battery_Saving
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setAddrType(String addrType) {
	}
}

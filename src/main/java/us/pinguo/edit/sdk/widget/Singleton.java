/*
 * Holds one process-wide record of place and readings behind an instance made lazily on first use.
 * Each field is a plain value with its own getter and setter and no checks, so readers see
 * whatever the last writer set.
 */
package us.pinguo.edit.sdk.widget;

/**
 * The app's shared readings and place: filled by the location listener, the BLE sensor and the
 * weather fetch, read by the screens.
 */
public class Singleton {
	private static Singleton instance;
	/**
	 * The doubles read 0.0 until their setters run, so 0.0 cannot be told apart from a real zero
	 * reading; the strings start as null.
	 */
	private double latitude, longitude, gaodu, shidu, wendu, pressure;
	private String city, privince, locate;

	/**
	 * synchronized so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized Singleton getInstance() {
		if (instance == null) {
			instance = new Singleton();
		}
		return instance;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPrivince() {
		return privince;
	}

	public void setPrivince(String privince) {
		this.privince = privince;
	}

	public String getLocate() {
		return locate;
	}

	public void setLocate(String locate) {
		this.locate = locate;
	}

	public double getGaodu() {
		return gaodu;
	}

	public void setGaodu(double gaodu) {
		this.gaodu = gaodu;
	}

	public double getShidu() {
		return shidu;
	}

	public void setShidu(double shidu) {
		this.shidu = shidu;
	}

	public double getWendu() {
		return wendu;
	}

	public void setWendu(double wendu) {
		this.wendu = wendu;
	}

	public double getPressure() {
		return pressure;
	}

	public void setPressure(double pressure) {
		this.pressure = pressure;
	}
}

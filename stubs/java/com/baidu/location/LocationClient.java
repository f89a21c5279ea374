/*
 * Stand-in for the location SDK's client, whose service and device can't be had here. start()
 * takes the last fix of Android's LocationManager and its address from android.location.Geocoder,
 * and hands it to the registered listeners on the main thread; stop() drops a fix not yet handed on.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			BDLocation location = lastFix();
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		handler.removeCallbacks(locate);
		handler.post(locate);
	}

	public void stop() {
		handler.removeCallbacks(locate);
	}

	private BDLocation lastFix() {
		for (String provider : locationManager.getProviders(true)) {
			Location fix = locationManager.getLastKnownLocation(provider);
			if (fix != null) {
				String city = null, province = null, addrStr = null;
				try {
					List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						Address address = addresses.get(0);
						city = address.getLocality();
						province = address.getAdminArea();
						addrStr = address.getAddressLine(0);
					}
				} catch (IOException e) {
					// No address: the fix is handed on without one.
				}
				return new BDLocation(fix.getLatitude(), fix.getLongitude(), city, province, addrStr);
			}
		}
		return null;
	}
}

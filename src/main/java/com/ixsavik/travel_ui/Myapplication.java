/*
 * Builds the Volley request queue and the location client when the process starts, then handles
 * every location the client delivers. The queue is static so that VolleyRequest can reach it
 * without a context, which means it exists only after onCreate has run.
 */
package com.ixsavik.travel_ui;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.ixsavik.utils.Weather;

import org.greenrobot.eventbus.EventBus;

import us.pinguo.edit.sdk.widget.Singleton;

/**
 * Holds the shared location client and request queue. Each location fills Singleton, is broadcast
 * as "Address", fetches the weather into temp and humi, and is posted on EventBus.
 */
public class Myapplication extends Application {
	public LocationClient mLocationClient;
	/**
	 * Left null here; the weather is written into whatever views a screen has set, and until a
	 * screen sets them, null is passed on.
	 */
	public TextView temp, humi;
	public static RequestQueue queues;

	@Override
	public void onCreate() {
		super.onCreate();
		queues = Volley.newRequestQueue(getApplicationContext());
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(new MyLocationListener());
	}

	private class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			Singleton singleton = Singleton.getInstance();
			singleton.setLatitude(location.getLatitude());
			singleton.setLongitude(location.getLongitude());
			singleton.setCity(location.getCity());
			singleton.setPrivince(location.getProvince());
			singleton.setLocate(location.getAddrStr());
			Intent intent = new Intent("Address");
			intent.putExtra("locate", location.getAddrStr());
			sendBroadcast(intent);
			// No weather fetch happens without a city name, since the city is what Weather.get
			// receives.
			if (location.getCity() != null) {
				new Weather().get(Myapplication.this, location.getCity(), temp, humi);
			}
			// Posted after all the Singleton fields are set, so subscribers read the new place.
			EventBus.getDefault().post(singleton);
		}
	}
}

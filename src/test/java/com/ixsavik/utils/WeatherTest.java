/*
 * Runs Weather against a local WeatherService on a free port, pointing URL.WEATHER_URL at it
 * before each test and stopping it after. Each request that finishes on Myapplication.queues bumps
 * answered, which tells a network reply from a cache hit. Singleton posts on EventBus are counted
 * in posts, and cached values are read back from the "Date" preferences.
 */
package com.ixsavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.ixsavik.TravelTest;
import com.ixsavik.bean.URL;
import com.ixsavik.travel.R;
import com.ixsavik.travel_ui.Myapplication;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import us.pinguo.edit.sdk.widget.Singleton;
import weatherservice.WeatherService;

public class WeatherTest extends TravelTest {
	private HttpServer service;
	private final AtomicInteger answered = new AtomicInteger();
	private int posts;

	@Before
	public void serve() throws Exception {
		service = WeatherService.start(0);
		// Port 0 lets the server choose a free port, so the URL is built from the port it actually
		// bound.
		URL.WEATHER_URL = "http://127.0.0.1:" + service.getAddress().getPort() + "/";
		// Volley reports REQUEST_FINISHED for failed requests too, so an error reply for an
		// unknown city is also counted.
		Myapplication.queues.addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
				answered.incrementAndGet();
			}
		});
	}

	@After
	public void stop() {
		service.stop(0);
	}

	@Subscribe
	public void onEvent(Singleton singleton) {
		posts++;
	}

	/**
	 * Polls for up to 500 rounds of idle() plus 10 ms (about 5 s) until count requests have
	 * finished, then idles once more so the last reply's main-thread work runs; the exact equality
	 * also fails if extra requests went out.
	 */
	private void awaitAnswers(int count) throws InterruptedException {
		for (int i = 0; i < 500 && answered.get() < count; i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertEquals(count, answered.get());
	}

	private SharedPreferences cache() {
		return app.getSharedPreferences("Date", Context.MODE_PRIVATE);
	}

	@Test
	public void aLocationInBeijingFetchesAndCachesItsWeather() throws Exception {
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.9, 116.4, 50));
		address("Beijing市", "Beijing市", "1 Chang'an Avenue");
		EventBus.getDefault().register(this);
		Activity main = startMain();
		awaitAnswers(1);
		EventBus.getDefault().unregister(this);
		assertEquals("3", ((TextView) main.findViewById(R.id.id_wendu)).getText().toString());
		assertEquals("45", ((TextView) main.findViewById(R.id.id_shidu)).getText().toString());
		assertEquals(3.0, Singleton.getInstance().getWendu(), 0);
		assertEquals(45.0, Singleton.getInstance().getShidu(), 0);
		assertEquals(2, posts); // the location, then the weather
		assertEquals(DateUtils.getDate(), cache().getString("date", null));
		assertEquals("3", cache().getString("temp", null));
		assertEquals("45", cache().getString("humidity", null));
	}

	@Test
	public void aSecondCallTheSameDayShowsTheCacheWithoutAsking() throws Exception {
		TextView wendu = new TextView(app), shidu = new TextView(app);
		new Weather().get(app, "Shanghai", wendu, shidu);
		awaitAnswers(1);
		wendu.setText("");
		shidu.setText("");
		// A different city on the same day must show the first call's values at once, with no
		// idle(), so they come from the cache rather than a reply.
		new Weather().get(app, "Beijing", wendu, shidu);
		assertEquals("9", wendu.getText().toString());
		assertEquals("72", shidu.getText().toString());
		// Gives any request the second call might have sent time to finish and be counted;
		// answered must stay 1.
		Thread.sleep(200);
		idle();
		assertEquals(1, answered.get());
	}

	@Test
	public void anUnknownCityChangesNothingAndTheNextCallAsksAgain() throws Exception {
		TextView wendu = new TextView(app), shidu = new TextView(app);
		wendu.setText("before");
		new Weather().get(app, "Atlantis", wendu, shidu);
		awaitAnswers(1);
		// The error reply leaves the view and cache untouched, so with no date stored the Harbin
		// call below sends a second request instead of reading the cache.
		assertEquals("before", wendu.getText().toString());
		assertFalse(cache().contains("date"));

		new Weather().get(app, "Harbin", wendu, shidu);
		awaitAnswers(2);
		assertEquals("-15", wendu.getText().toString());
		assertEquals("-15", cache().getString("temp", null));
	}
}

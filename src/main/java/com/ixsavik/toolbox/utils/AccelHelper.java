package com.ixsavik.toolbox.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the accelerometer for the whole application and tells its listeners of each reading.
 * The angle is the device's tilt in the screen plane: 0 upright, positive when the top leans to
 * the left.
 */
public class AccelHelper implements SensorEventListener {
	private static AccelHelper instance;
	private final Context context;
	private final List<OnTagAngleChangedLitener> listeners = new ArrayList<OnTagAngleChangedLitener>();
	private float currentAngleDegrees;

	private AccelHelper(Context context) {
		this.context = context;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public static synchronized AccelHelper getInstance(Context context) {
		if (instance == null || instance.context != context) {
			instance = new AccelHelper(context);
		}
		return instance;
	}

	public float getCurrentAngleDegrees() {
		return currentAngleDegrees;
	}

	public void addTagAngleListener(OnTagAngleChangedLitener listener) {
		listeners.add(listener);
	}

	public void removeTagAngleListener(OnTagAngleChangedLitener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Gravity along +y when upright; x grows as the top leans left.
		currentAngleDegrees = (float) Math.toDegrees(Math.atan2(event.values[0], event.values[1]));
		for (OnTagAngleChangedLitener listener : new ArrayList<OnTagAngleChangedLitener>(listeners)) {
			listener.onTagAngleChanged();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

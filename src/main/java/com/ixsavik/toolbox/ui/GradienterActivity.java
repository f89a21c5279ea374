package com.ixsavik.toolbox.ui;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.ixsavik.toolbox.widget.GradienterView;
import com.ixsavik.travel.R;

/**
 * Level: the ball sits at the dial's centre when the device lies flat and moves off it as the
 * device tilts, never past the dial's edge.
 */
public class GradienterActivity extends Activity implements SensorEventListener {
	private GradienterView gradienterView;
	private SensorManager sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gradienter);
		gradienterView = (GradienterView) findViewById(R.id.id_gradienter);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		moveBall(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		moveBall(event.values[0], event.values[1]);
	}

	/**
	 * x and y are gravity's parts along the screen; the ball rolls towards the lower side, a full g
	 * taking it to the edge.
	 */
	private void moveBall(float x, float y) {
		float radius = (gradienterView.compass.getWidth() - gradienterView.ball.getWidth()) / 2f;
		float dx = -x / SensorManager.GRAVITY_EARTH * radius;
		float dy = y / SensorManager.GRAVITY_EARTH * radius;
		float distance = (float) Math.hypot(dx, dy);
		if (distance > radius) {
			dx = dx * radius / distance;
			dy = dy * radius / distance;
		}
		gradienterView.ballX = Math.round(radius + dx);
		gradienterView.ballY = Math.round((gradienterView.compass.getHeight() - gradienterView.ball.getHeight()) / 2f + dy);
		gradienterView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

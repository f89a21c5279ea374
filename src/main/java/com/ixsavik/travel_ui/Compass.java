/*
 * Shows a compass screen. The orientation sensor sets a target heading. While the activity is
 * resumed, a Handler loop runs every 20 ms, eases the pointer toward that heading and redraws it
 * as a compass-point label plus digit images. Location, altitude and pressure are read once from
 * Intent extras in onCreate and written as degree-minute-second text; latitude and longitude fall
 * back to the shared Singleton when the latitude extra is 0. initResources must run after
 * setContentView because it looks up views from that layout.
 */
package com.ixsavik.travel_ui;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.ixsavik.travel.R;
import com.ixsavik.widget.CompassView;

import java.util.Locale;

import us.pinguo.edit.sdk.widget.Singleton;

public class Compass extends Activity {
	/**
	 * Caps the step distance to 1 degree per tick.
	 */
	private final float MAX_ROATE_DEGREE = 1.0f;

	private AccelerateInterpolator mInterpolator;

	protected final Handler mHandler = new Handler();

	private SensorManager mSensorManager;
	private Sensor mOrientationSensor;
	private LocationManager mLocationManager;
	private String mLocationProvider;
	private LocationClient mLocationClient;
	private String tempcoor = "bd09ll";

	private TextView longitude_tv;
	private TextView longitude_num;
	private TextView latitude_tv;
	private TextView latitide_num;
	private TextView altitude_tv;
	private TextView direction_tv;
	private TextView pressure_cp;
	private ImageView back;
	private TextView city_tv, province_tv;

	private double latitude;
	private double longitude;
	private double altitude;

	/**
	 * The pointer's drawn heading, which moves toward mTargetDirection; both stay in the range 0
	 * to 360.
	 */
	private float mDirection;
	private float mTargetDirection;

	/**
	 * Gates the update loop: it is true from initResources until onResume clears it, and true
	 * again after onPause.
	 */
	private boolean mStopDrawing;
	private boolean mChinease;

	LinearLayout mAngleLayout;
	private TextView angle;
	CompassView mPointer;
	View mCompassView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
		setContentView(R.layout.compass);

		initResources();
		initServices();

		back = (ImageView) findViewById(R.id.id_back_white);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		double pressure = getIntent().getDoubleExtra("pressure", 0);
		altitude = getIntent().getDoubleExtra("altitude", 0);
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);
		// A latitude of exactly 0 is treated as a missing extra, so a value of 0 passed in the
		// Intent is also replaced.
		if (latitude == 0) {
			latitude = Singleton.getInstance().getLatitude();
			longitude = Singleton.getInstance().getLongitude();
		}
		updateLocation(latitude, longitude, altitude);
		// A pressure of 0 means none was passed, and the label keeps its layout text.
		if(pressure!=0) {
			pressure_cp.setText(pressure + "kPa");
		}
		if(Singleton.getInstance().getCity()!=null && Singleton.getInstance().getPrivince()!=null)
		{
			city_tv.setText(Singleton.getInstance().getCity());
			province_tv.setText(Singleton.getInstance().getPrivince());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mOrientationSensor != null) {
			mSensorManager.registerListener(mOrientationSensorEventListener, mOrientationSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		mStopDrawing = false;
		// Starts the update loop. onPause sets mStopDrawing and drops a queued run, so one loop runs.
		mHandler.postDelayed(mCompassViewUpdater, 20);

	}

	@Override
	protected void onPause() {
		super.onPause();
		mStopDrawing = true;
		mHandler.removeCallbacks(mCompassViewUpdater);
		if (mOrientationSensor != null) {
			mSensorManager.unregisterListener(mOrientationSensorEventListener);
		}

	}

	private void initResources() {
		mDirection = 0.0f;
		mTargetDirection = 0.0f;
		mInterpolator = new AccelerateInterpolator();
		mStopDrawing = true;
		mChinease = TextUtils.equals(Locale.getDefault().getLanguage(), "zh");

		mCompassView = findViewById(R.id.view_compass);
		mPointer = (CompassView) findViewById(R.id.compass_pointer);
		mAngleLayout = (LinearLayout) findViewById(R.id.layout_angle);
		angle = (TextView) findViewById(R.id.id_angle);

		mPointer.setImageResource(mChinease ? R.mipmap.compass : R.mipmap.compass);

		direction_tv = (TextView) findViewById(R.id.id_direction);
		longitude_tv = (TextView) findViewById(R.id.id_longitude);
		longitude_num = (TextView) findViewById(R.id.id_longitude_num);
		latitide_num = (TextView) findViewById(R.id.id_latitude_num);
		latitude_tv = (TextView) findViewById(R.id.id_latitude);
		city_tv = (TextView) findViewById(R.id.id_city);
		province_tv = (TextView) findViewById(R.id.id_province);
		altitude_tv = (TextView) findViewById(R.id.id_altitude);
		pressure_cp = (TextView) findViewById(R.id.id_cp_pressure);

	}

	private void initServices() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no orientation sensor; onResume and
		// onPause then skip the listener, and the target stays at 0.
		mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	protected Runnable mCompassViewUpdater = new Runnable() {
		@Override
		public void run() {
			if (mPointer != null && !mStopDrawing) {
				if (mDirection != mTargetDirection) {

					// calculate the short rotate path
					float to = mTargetDirection;
					// Picks the shorter way round. For example, with the pointer at 10 and the
					// target at 350, the gap of 340 becomes -20, so the pointer turns back through
					// 0.
					if (to - mDirection > 180) {
						to -= 360;
					} else if (to - mDirection < -180) {
						to += 360;
					}

					// limit the max speed to MAX_ROTATE_DEGREE
					float distance = to - mDirection;
					if (Math.abs(distance) > MAX_ROATE_DEGREE) {
						distance = distance > 0 ? MAX_ROATE_DEGREE : (-1.0f * MAX_ROATE_DEGREE);
					}

					// need to slow down if the distance is short
					mDirection = normalizeDegree(mDirection + ((to - mDirection) * mInterpolator.getInterpolation(Math
							.abs(distance) > MAX_ROATE_DEGREE ? 0.4f : 0.3f)));
					mPointer.updateDirection(mDirection);
				}

				updateDirection();

				// The loop reposts itself every 20 ms, so updateDirection runs on each tick even
				// when the pointer has not moved.
				mHandler.postDelayed(mCompassViewUpdater, 20);
			}
		}
	};

	private SensorEventListener mOrientationSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// The heading is negated so the pointer rotates against the device. For example, a
			// heading of 90 gives a target of 270.
			float direction = event.values[0] * -1.0f;
			mTargetDirection = normalizeDegree(direction);

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void updateDirection() {
		// Negating again recovers the sensor heading: 270 becomes -270, and (-270 + 720) % 360 =
		// 90.
		float direction = normalizeDegree(mTargetDirection * -1.0f);
		int angle = (int) direction;
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The digit views are rebuilt from scratch on every call.
		mAngleLayout.removeAllViews();

		// Each label covers a 45-degree sector centred on its compass point. An exact boundary
		// such as 22.5 matches no branch and leaves the previous label.
		if (direction > 337.5 || direction < 22.5) {
			direction_tv.setText(R.string.north);

		} else if (direction > 292.5) {
			direction_tv.setText(R.string.northwest);
		} else if (direction > 247.5) {
			direction_tv.setText(R.string.west);
		} else if (direction > 202.5) {
			direction_tv.setText(R.string.southwest);
		} else if (direction > 157.5) {
			direction_tv.setText(R.string.south);
		} else if (direction > 112.5) {
			direction_tv.setText(R.string.southeast);
		} else if (direction > 67.5) {
			direction_tv.setText(R.string.east);
		} else if (direction > 22.5) {
			direction_tv.setText(R.string.northeast);
		}
		boolean printHead = false;
		// Leading digits appear only when needed, and a zero tens digit is kept after a hundreds
		// digit: 205 shows 2, 0, 5, while 7 shows 7 alone.
		if (angle >= 100) {
			mAngleLayout.addView(getNumberImage(angle / 100));

			angle = angle % 100;
			printHead = true;

		}
		if (angle >= 10 || printHead) {
			mAngleLayout.addView(getNumberImage(angle / 10));
			angle = angle % 10;

		}
		mAngleLayout.addView(getNumberImage(angle));

		ImageView degreeImageView = new ImageView(this);
		degreeImageView.setImageResource(R.mipmap.degree);
		degreeImageView.setLayoutParams(lp);
		mAngleLayout.addView(degreeImageView);

	}

	private ImageView getNumberImage(int num) {
		ImageView img = new ImageView(this);
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Callers pass single digits; any value outside 0 to 9 leaves the image empty.
		switch (num) {
		case 0:
			img.setImageResource(R.mipmap.number_0);
			break;
		case 1:
			img.setImageResource(R.mipmap.number_1);
			break;
		case 2:
			img.setImageResource(R.mipmap.number_2);
			break;
		case 3:
			img.setImageResource(R.mipmap.number_3);
			break;
		case 4:
			img.setImageResource(R.mipmap.number_4);
			break;
		case 5:
			img.setImageResource(R.mipmap.number_5);
			break;
		case 6:
			img.setImageResource(R.mipmap.number_6);
			break;
		case 7:
			img.setImageResource(R.mipmap.number_7);
			break;
		case 8:
			img.setImageResource(R.mipmap.number_8);
			break;
		case 9:
			img.setImageResource(R.mipmap.number_9);
			break;
		}

		img.setLayoutParams(lp);
		return img;
	}

	private void updateLocation(double latitude, double longitude, double altitude) {
		StringBuilder sb = new StringBuilder();
		Log.i("bdlocate", "locate:" + altitude);
		if (altitude != 0) {
			altitude_tv.setText(String.valueOf(altitude));
		}
		if (latitude >= 0) {
			latitude_tv.setText(R.string.location_north);
			latitide_num.setText(getLocationString(latitude));
			sb.append(getString(R.string.location_north, getLocationString(latitude)));
		} else {
			latitude_tv.setText(getString(R.string.location_south));
			latitide_num.setText(getLocationString(-1.0 * latitude));
			sb.append(getString(R.string.location_south, getLocationString(-1.0 * latitude)));
		}
		sb.append("    ");
		if (longitude >= 0) {
			longitude_tv.setText(getString(R.string.location_east));
			longitude_num.setText(getLocationString(longitude));
			sb.append(getString(R.string.location_east, getLocationString(longitude)));
		} else {
			longitude_tv.setText(getString(R.string.location_west));
			longitude_num.setText(getLocationString(-1.0 * longitude));
			sb.append(getString(R.string.location_west, getLocationString(-1.0 * longitude)));
		}
		altitude_tv.setText(altitude + "m");
	}

	private String getLocationString(double input) {
		int du = (int) input;
		// Splits the fraction of a degree into minutes and seconds. For example, 30.5 gives 30,
		// then 0.5 × 3600 = 1800 seconds, which is 30 minutes and 0 seconds: 30°30'0".
		int fen = (int) (((input - du) * 3600) / 60);
		int miao = (int) (((input - du) * 3600) % 60);
		return (String.valueOf(du) + "°" + String.valueOf(fen) + "'" + String.valueOf(miao) + "\"");
	}

	private float normalizeDegree(float degree) {
		// Adding 720 keeps any input from -720 upward non-negative before the modulo. For example,
		// -90 becomes 630 % 360 = 270.
		return (degree + 720) % 360;
	}



	@Override
	protected void onStop() {
		super.onStop();
	}
}

/*
 * Runs a toolbox screen that shows a live compass, the current coordinates, altitude and weather
 * readings, and opens six tool activities. Orientation sensor events set a target heading. A
 * Handler runnable, started in onResume and stopped in onPause, eases the drawn heading toward
 * that target every 20 ms and redraws the pointer and a readout built from digit images. Location
 * text comes first from Singleton in onCreate, then from Singleton events that EventBus delivers
 * between onStart and onStop. The application's LocationClient is configured and started in
 * onCreate and stopped in onStop.
 */
package com.ixsavik.toolbox.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixsavik.fragment.Menu_fragment;
import com.ixsavik.travel.R;
import com.ixsavik.travel_ui.Myapplication;
import com.ixsavik.widget.CompassView;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.pinguo.edit.sdk.widget.Singleton;

@SuppressWarnings("deprecation")
public class ToolBoxActivity extends FragmentActivity implements View.OnClickListener{
	LinearLayout mAngleLayout;
	View mCompassView ;
	private ImageView menu;
	private TextView angle;
	private LinearLayout layoutShuiPingYi;
	private LinearLayout layoutLiangJiaoQi;
	private LinearLayout layoutQianChui;
	private LinearLayout layoutZhiChi;
	private LinearLayout layoutGuaHua;
	private LinearLayout layoutFangDaJing;
	// 角度提示
	private TextView direction_tv;
	
	private TextView longitude_tv;
	private TextView longitude_num;
	private TextView latitude_tv;
	private TextView latitide_num;
	
	private TextView txt_altitude;
	private TextView txt_wendu;
	private TextView txt_qita;
	private TextView txt_shidu;
	private TextView city_tv;
	private TextView province_tv;
	private TextView pressure_cp;

	CompassView mPointer;

	private DrawerLayout mDrawerLayout;
	private Menu_fragment menu_fragment;
	private SensorManager mSensorManager;
	// 定位manager
	private LocationManager mLocationManager;
	// 定位provider
	private String mLocationProvider;
	// 方向传感器
	private Sensor mOrientationSensor;

	/**
	 * Upper bound, in degrees, for the per-tick distance that the updater clamps before choosing
	 * an interpolation input.
	 */
	private final float MAX_ROATE_DEGREE = 1.0f;
	// 方向改变速度
	private AccelerateInterpolator mInterpolator;
	/**
	 * Created on the thread that builds the activity, the main thread, so the posted updater may
	 * touch views directly.
	 */
	protected final Handler mHandler = new Handler();

	/**
	 * While true, a tick already running will not repost itself. It starts true in initResources
	 * and is cleared only in onResume.
	 */
	private boolean mStopDrawing;
	// Compass
	private float mDirection;
	/**
	 * Holds the negated sensor azimuth normalized to [0,360). mDirection trails it one eased step
	 * per tick.
	 */
	private float mTargetDirection;

	private boolean mChinease;

	private double longitude;
	private double latitude;
	private double altitude;

	private LocationClient mLocationClient;
	private String tempcoor = "bd09ll";

	/**
	 * The shortest way round is picked first. From 350 toward 10 the raw gap is -340, so to
	 * becomes 370 and the pointer turns +20 instead of -340. The default AccelerateInterpolator
	 * squares its input, so 0.3 gives 0.09 and 0.4 gives 0.16. The step is that fraction of the
	 * remaining gap: 350 + 20 × 0.09 = 351.8.
	 */
	protected Runnable mCompassViewUpdater = new Runnable() {
		@Override
		public void run() {
			if (mPointer != null && !mStopDrawing) {
				if (mDirection != mTargetDirection) {
					// calculate the short routine
					float to = mTargetDirection;
					if (to - mDirection > 180) {
						to -= 360;
					} else if (to - mDirection < -180) {
						to += 360;
					}
					// limit the max speed to MAX_ROTATE_DEGREE
					float distance = to - mDirection;
					if (Math.abs(distance) > MAX_ROATE_DEGREE) {
						distance = distance > 0 ? MAX_ROATE_DEGREE
								: (-1.0f * MAX_ROATE_DEGREE);
					}
					// need to slow down if the distance is short
					mDirection = normalizeDegree(mDirection
							+ ((to - mDirection) * mInterpolator
									.getInterpolation(Math.abs(distance) > MAX_ROATE_DEGREE ? 0.4f
											: 0.3f)));
					mPointer.updateDirection(mDirection);
				}
				updateDirection();
				// The repost sits inside the guard, so the loop ends on the first tick after
				// mStopDrawing is set or while mPointer is null.
				mHandler.postDelayed(mCompassViewUpdater, 20);
			}
		}

	};
	private SensorEventListener mOrientationSensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// values[0] is the azimuth in degrees clockwise from north. Negating it gives the
			// counter-rotation that keeps the dial aligned, and normalizing maps, for example, -90
			// to 270.
			float direction = event.values[0] * -1.0f;
			mTargetDirection = normalizeDegree(direction);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

	@Override
	public void onStart() {
		// Registering here and unregistering in onStop means onMessageEvent only fires while the
		// activity is started.
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		// Stops the shared client that LocateInit started during onCreate.
		mLocationClient.stop();
		super.onStop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_box);
		initView();
		
	}

	/**
	 * initResources must run before updateLocation and the city and province lines, because it
	 * looks up the TextViews they write. The drawer must exist before onPause or onClick use
	 * mDrawerLayout.
	 */
	private void initView()
	{
		menu = (ImageView)findViewById(R.id.id_menu);
		menu.setOnClickListener(this);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		//获得方向传感器
		mOrientationSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		//初始化定位服务
		initServices();
		//海拔定位初始化
		LocateInit();
		//初始化资源
		initResources();
		//选取定位信息
		if(latitude ==0){
			// Nothing has set latitude yet, so it is 0 here and the coordinates come from
			// Singleton. Altitude stays 0.
			latitude = Singleton.getInstance().getLatitude();
			longitude = Singleton.getInstance().getLongitude();
		}
		updateLocation(latitude, longitude, altitude);
		//定位信息加载
		if (Singleton.getInstance().getCity() != null && Singleton.getInstance().getPrivince() != null){
			city_tv.setText(Singleton.getInstance().getCity());
			province_tv.setText(Singleton.getInstance().getPrivince());
		}
		//初始化菜单栏
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		menu_fragment = new Menu_fragment();
		// The fragment is kept in menu_fragment so onClick can call refresh_login on the instance
		// placed in left_drawer.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.left_drawer, menu_fragment, "Menu").commit();
		layoutShuiPingYi = (LinearLayout)findViewById(R.id.layoutshuipingyi);
		layoutFangDaJing = (LinearLayout)findViewById(R.id.layoutfangdajing);
		layoutGuaHua = (LinearLayout)findViewById(R.id.layoutguahua);
		layoutQianChui = (LinearLayout)findViewById(R.id.layoutqianchui);
		layoutLiangJiaoQi = (LinearLayout)findViewById(R.id.layoutliangjiaoqi);
		layoutZhiChi = (LinearLayout)findViewById(R.id.layoutzhichi);
		layoutLiangJiaoQi.setOnClickListener(this);
		layoutQianChui.setOnClickListener(this);
		layoutGuaHua.setOnClickListener(this);
		layoutFangDaJing.setOnClickListener(this);
		layoutShuiPingYi.setOnClickListener(this);
		layoutZhiChi.setOnClickListener(this);
	}


	private void initServices() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
		criteria.setSpeedRequired(false);// 不要求速度
		criteria.setAltitudeRequired(true);// 要求海拔
		criteria.setBearingRequired(true);// 要求方位
		criteria.setCostAllowed(false);// 不允许付费
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// With enabledOnly set to true, only enabled providers are considered, so on a device with
		// none enabled this can be null.
		mLocationProvider = mLocationManager.getBestProvider(criteria, true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("aaa", "resume");
		// On a device without an orientation sensor no listener is registered. mTargetDirection
		// then stays 0 and the readout shows north at 0°.
		if (mOrientationSensor != null) {
			mSensorManager.registerListener(mOrientationSensorEventListener,
					mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		mStopDrawing = false;
		// Starts the updater loop. onPause sets mStopDrawing and removes pending callbacks to end
		// it.
		mHandler.postDelayed(mCompassViewUpdater, 20);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is set before removeCallbacks so a tick already in progress does not post a new
		// one.
		mStopDrawing = true;
		mHandler.removeCallbacks(mCompassViewUpdater);
		if (mOrientationSensor != null) {
			mSensorManager.unregisterListener(mOrientationSensorEventListener);
		}
		// Closes the drawer so the screen comes back with it shut.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}

	// 初始化资源
	private void initResources() {

		mDirection = 0.0f;
		mTargetDirection = 0.0f;
		mInterpolator = new AccelerateInterpolator();
		mStopDrawing = true;
		// True only when the default locale's language code is "zh".
		mChinease = TextUtils.equals(Locale.getDefault().getLanguage(), "zh");
		mCompassView = findViewById(R.id.view_compass);
		mPointer = (CompassView) findViewById(R.id.compass_pointer);
		mAngleLayout = (LinearLayout) findViewById(R.id.layout_angle);
		angle = (TextView) findViewById(R.id.id_angle);
		mPointer.setImageResource(R.mipmap.compass);
		mPointer.setMaxWidth(250);
		mPointer.setMaxHeight(250);

		direction_tv = (TextView)findViewById(R.id.id_direction);
		longitude_tv=(TextView)findViewById(R.id.id_longitude);
		longitude_num=(TextView)findViewById(R.id.id_longitude_num);
		latitide_num=(TextView)findViewById(R.id.id_latitude_num);
		latitude_tv=(TextView)findViewById(R.id.id_latitude);

		txt_altitude = (TextView)findViewById(R.id.id_m_altitude);
		txt_wendu = (TextView)findViewById(R.id.id_wendu);
		txt_qita = (TextView)findViewById(R.id.id_qiya);
		txt_shidu = (TextView)findViewById(R.id.id_shidu);
		city_tv = (TextView)findViewById(R.id.id_city);
		province_tv = (TextView)findViewById(R.id.id_province);
		pressure_cp = (TextView)findViewById(R.id.id_cp_pressure);
	}

	// 更新当前方向
	private void updateDirection() {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mAngleLayout.removeAllViews();
		// Negating the target recovers the sensor azimuth: an azimuth of 100 is stored as 260 and
		// comes back as 100. The text follows the target at once, not the eased mDirection. Each
		// label covers a 45° sector centred on its point, so 100 falls past 67.5 and shows east.
		float direction = normalizeDegree(mTargetDirection * -1.0f);
		// 角度显示
		int alpha = (int) direction;
		// 方向显示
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
		// Forces a tens digit once a hundreds digit is shown. 105 draws 1, 0, 5; 47 draws 4, 7; 7
		// draws only 7.
		boolean flag = false;
		if (alpha >= 100) {

			mAngleLayout.addView(getNumberImage(alpha / 100));
			alpha %= 100;
			flag = true;
		}
		if (alpha >= 10 || flag) {
			mAngleLayout.addView(getNumberImage(alpha / 10));
			alpha %= 10;
		}
		mAngleLayout.addView(getNumberImage(alpha));

		ImageView degreeImageView = new ImageView(this);
		degreeImageView.setImageResource(R.mipmap.degree);
		degreeImageView.setLayoutParams(lp);

		mAngleLayout.addView(degreeImageView);
	}

	/**
	 * Maps 0 to 9 to their digit images. Any other value returns an ImageView with no image but
	 * the same wrap-content size.
	 */
	private ImageView getNumberImage(int number) {
		ImageView image = new ImageView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		switch (number) {
		case 0:
			image.setImageResource(R.mipmap.number_0);
			break;
		case 1:
			image.setImageResource(R.mipmap.number_1);
			break;
		case 2:
			image.setImageResource(R.mipmap.number_2);
			break;
		case 3:
			image.setImageResource(R.mipmap.number_3);
			break;
		case 4:
			image.setImageResource(R.mipmap.number_4);
			break;
		case 5:
			image.setImageResource(R.mipmap.number_5);
			break;
		case 6:
			image.setImageResource(R.mipmap.number_6);
			break;
		case 7:
			image.setImageResource(R.mipmap.number_7);
			break;
		case 8:
			image.setImageResource(R.mipmap.number_8);
			break;
		case 9:
			image.setImageResource(R.mipmap.number_9);
			break;
		}
		image.setLayoutParams(lp);
		return image;
	}

	// 更新地理位置信息
	private void updateLocation(double latitude, double longitude,double altitude) {
		StringBuilder sb = new StringBuilder();
		Log.i("bdlocate", "locate:" + altitude);
		if(altitude!=0){
			txt_altitude.setText(String.valueOf(altitude));
		}
		// The sign picks the hemisphere label, and only the magnitude goes to getLocationString,
		// which expects non-negative input.
		if(latitude >= 0){
			latitude_tv.setText(R.string.location_north);
			latitide_num.setText(getLocationString(latitude));
		}else{
			latitude_tv.setText(getString(R.string.location_south));
			latitide_num.setText(getLocationString(-1 * latitude));
		}

		sb.append("    ");

		if(longitude >= 0){
			longitude_tv.setText(getString(R.string.location_east));
			longitude_num.setText(getLocationString(longitude));
		}else{
			longitude_tv.setText(getString(R.string.location_west));
			longitude_num.setText(getLocationString(-1 * longitude));
		}

		// Altitude is written with an "m" suffix whatever its value.
		txt_altitude.setText(altitude + "m");
	}

	/**
	 * The cast truncates the fractional degrees × 3600 to whole seconds before the integer / and
	 * %. For 39.9042: du is 39, 0.9042 × 3600 truncates to 3255, 3255 / 60 is 54 and 3255 % 60 is
	 * 15, giving 39°54'15".
	 */
	private String getLocationString(double input) {
		int du = (int) input;
		int fen = (int) ((input - du) * 3600) / 60;
		int miao = (int) ((input - du) * 3600) % 60;
		return String.valueOf(du) + "°" + String.valueOf(fen) + "'" + String.valueOf(miao) + "\"";
	}

	/**
	 * Adding 720 keeps the Java remainder non-negative for inputs down to -720: -90 gives 270 and
	 * 370 gives 10. Inputs below -720 would stay negative.
	 */
	private float normalizeDegree(float degree) {
		return (degree + 720) % 360;
	}

	@Override
	public void onClick(View v) {
		// The menu icon opens the left drawer and refreshes the fragment. Each of the six layouts
		// starts its own activity.
		switch (v.getId()){
			case R.id.id_menu:
				mDrawerLayout.openDrawer(Gravity.LEFT);
				menu_fragment.refresh_login();
				break;
			case R.id.layoutshuipingyi:
				goGradienter();
				break;
			case R.id.layoutliangjiaoqi:
				goPractractor();
				break;
			case R.id.layoutqianchui:
				goPlummet();
				break;
			case R.id.layoutzhichi:
				goRuler();
				break;
			case R.id.layoutguahua:
				goGuahua();
				break;
			case R.id.layoutfangdajing:
				goFangDaJing();
				break;
		}
	}

	private void goGradienter(){
		Intent intent = new Intent(this,GradienterActivity.class);
		startActivity(intent);
	}

	private void goRuler(){
		Intent intent = new Intent(this,RuleActivity.class);
		startActivity(intent);
	}

	private void goGuahua(){
		Intent intent = new Intent(this,GuahuaActivity.class);
		startActivity(intent);
	}

	private void goFangDaJing(){
		Intent intent = new Intent(this,MainCameraActivity.class);
		startActivity(intent);
	}

	private void goPractractor(){
		Intent intent = new Intent(this,ProtractorActivity.class);
		startActivity(intent);
	}

	private void goPlummet(){
		Intent intent = new Intent(this,PlummetActivity.class);
		startActivity(intent);
	}
	//百度定位完成进行回显
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Singleton event) {
		if (event != null) {
			if (!TextUtils.isEmpty(event.getCity())) {
				city_tv.setText(event.getCity());
			}
			if (!TextUtils.isEmpty(event.getPrivince())) {
				province_tv.setText(event.getPrivince());
			}
			txt_altitude.setText(event.getGaodu() + "m");
			txt_shidu.setText(event.getShidu() + "%");
			txt_wendu.setText(event.getWendu() + "°C");
			txt_qita.setText(event.getPressure() + "kPa");
			latitide_num.setText(event.getLatitude()+"");
			longitude_num.setText(event.getLongitude()+"");
		}
	}
	//百度定位设置
	private void LocateInit(){
		// Reuses the client stored on the application object. Options must be applied before start
		// so the first request uses them.
		mLocationClient = ((Myapplication)getApplication()).mLocationClient;
		Set_optios();
		mLocationClient.start();
	}
	//百度定位选择
	private void Set_optios(){
		// Builds a battery-saving request in the bd09ll coordinate type with a scan span of 100
		// and address type "all", then hands it to the client.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType(tempcoor);
		option.setScanSpan(100);
		option.setAddrType("all");
		mLocationClient.setLocOption(option);

	}
}

/*
 * Runs the main screen: a compass, location and weather readouts, a BLE sensor device, a torch, an
 * SOS action, photo capture and editing, and launchers for the measuring tools. The orientation
 * sensor sets a target heading, and a 20 ms redraw loop eases the drawn pointer toward it.
 * LocationManager fixes, the application's LocationClient and EventBus Singleton posts fill in the
 * location text. After connect(), the GATT callback discovers services and turns on notifications,
 * and a background polling thread keeps writing requests and reading the device; notifications are
 * parsed into temperature, humidity and pressure. The volatile flags Connect, first and scanning
 * are shared by that thread, the GATT callbacks and the main thread.
 */
package com.ixsavik.travel_ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nineoldandroids.view.ViewHelper;
import com.ixsavik.Sqlites.Phone_sql;
import com.ixsavik.ble.DataUtil;
import com.ixsavik.ble.SampleGattAttributes;
import com.ixsavik.ble.TImeUtil;
import com.ixsavik.fragment.Menu_fragment;
import com.ixsavik.login.WeixinLogin;
import com.ixsavik.toolbox.ui.GradienterActivity;
import com.ixsavik.toolbox.ui.GuahuaActivity;
import com.ixsavik.toolbox.ui.MainCameraActivity;
import com.ixsavik.toolbox.ui.PlummetActivity;
import com.ixsavik.toolbox.ui.ProtractorActivity;
import com.ixsavik.toolbox.ui.RuleActivity;
import com.ixsavik.toolbox.ui.ToolBoxActivity;
import com.ixsavik.travel.R;
import com.ixsavik.utils.CommonUtil;
import com.ixsavik.utils.Constants;
import com.ixsavik.utils.CustomToast;
import com.ixsavik.utils.Music;
import com.ixsavik.utils.MyProgressdialog;
import com.ixsavik.widget.CompassView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.pinguo.edit.sdk.PGEditActivity;
import us.pinguo.edit.sdk.base.PGEditResult;
import us.pinguo.edit.sdk.base.PGEditSDK;
import us.pinguo.edit.sdk.widget.Singleton;

/**
 * A single onClick dispatches every button on the screen by view id; Findview and Init register
 * this activity as the listener.
 */
public class MainNewActivity extends FragmentActivity implements View.OnClickListener {
    CompassView mPointer;
    View mCompassView;
    /**
     * While true, the redraw runnable neither draws nor re-posts itself. It is set in
     * initResources and onPause and cleared in onResume.
     */
    private boolean mStopDrawing;
    private boolean mChinease;
    private Sensor mOrientationSensor;
    private SensorManager mSensorManager;
    /**
     * mDirection is the angle currently drawn on the pointer. mTargetDirection is the newest
     * sensor azimuth, negated and normalized into [0, 360). Each tick moves mDirection part of the
     * way toward mTargetDirection.
     */
    private float mDirection;
    private float mTargetDirection;
    private AccelerateInterpolator mInterpolator;
    /**
     * Created while the activity is constructed, so it posts to the main thread; it only drives
     * mCompassViewUpdater.
     */
    protected final Handler mHandler = new Handler();
    private TextView longitude_tv, longitude_num, latitude_tv, latitide_num, altitude_tv;
    private TextView angle, direction_tv, qiya_tv, wendu_tv, shidu_tv, gaodu_tv, city_tv;
    private TextView province_tv, pressure_cp;
    private TextView center_tv;
    private ImageView switch_iv;
    private ImageView compass, photograp, community;
    private LinearLayout battery, connect, flashlight, travel_treasure;
    LinearLayout mAngleLayout;
    private LinearLayout layoutFangDaJing;
    private LinearLayout layoutGuaHua;
    private LinearLayout layoutQianChui;
    private LinearLayout layoutLiangJiaoQi;
    private LinearLayout layoutZhiChi;
    private LinearLayout layoutShuiPingYi;
    private MyProgressdialog progressdialog;
    private ImageView menu, back,share;
    private File file;
    private String mPicturePath;
    private static final int REQUEST_CODE_PICK_PICTURE = 1;
    private LocationManager mLocationManager;
    private String mLocationProvider;
    /**
     * Last fix values from updateLocation; altitude changes only on a positive reading. pressure
     * comes from BLE notifications. The values are handed to ToolBoxActivity and Share, and stay 0
     * until the first fix or packet.
     */
    private double latitude, longitude, altitude, pressure;
    /**
     * Path starts as the captured temp.jpg path and is replaced by the edited output path once the
     * editor returns OK; message 2 of Myhandler2 passes it to Share.
     */
    private String Path, sid;
    /**
     * Copied from the "Photo" broadcast's "yin" extra (true when missing) and forwarded to Share.
     */
    private boolean yin;
    private LocationClient mLocationClient;
    /**
     * Coordinate type passed to LocationClientOption in Set_optios.
     */
    private String tempcoor = "bd09ll";
    private String MyAddress;
    private CustomToast customToast;
    private DrawerLayout mDrawerLayout;
    private Menu_fragment menu_fragment;
    /**
     * Time of the first back press; a second press within 2000 ms closes the GATT and finishes.
     */
    private long exitTime = 0;
    /**
     * The last raw value delivered by a characteristic read or notification; both GATT callbacks
     * overwrite it.
     */
    private static byte[] data;
    /**
     * Broadcast action whose "locate" extra is stored in MyAddress by mBroadcastReceiver.
     */
    private final String ACTION_NAME = "Address";
    // SOS 紧急求救部分
    private RelativeLayout sos;
    private Phone_sql mysql;
    /**
     * Emergency numbers from Phone_sql.query(). The SOS press reloads them, texts every one and
     * calls only the first.
     */
    private List<String> phones;
    /**
     * Time of the last connect-button press while connected; a second press within 1500 ms
     * disconnects and reopens Search.
     */
    private long sostime = 0;
    /**
     * Set true only by the GATT connected callback. The disconnect callback, Agmconnect and
     * reScanLeDevice clear it, and the polling thread reads it on every pass.
     */
    private volatile boolean Connect = false;
    private MyProgressdialog loadDialog;
    /**
     * Number of connected polling passes since the last health check; on the third pass the check
     * runs and the count is reset to 0.
     */
    private int count = 0;
    /**
     * Gate against repeated taps: it goes false after a battery, anti-loss or SOS-prompt action,
     * and Myhandler2 message 3 sets it true again 2500 ms later.
     */
    private boolean toast = true;
    /**
     * True while the phone rings or a call is off hook (set by PhoneListener); both alarm sounds
     * are skipped during a call.
     */
    private boolean calling = false;
    private Music music;
    private BluetoothAdapter myBluetoothAdapter;
    private BluetoothManager myBluetoothManager;
    private volatile BluetoothGatt myBluetoothGatt;
    /**
     * wendu_str starts as "0", so it stays shorter than 3 characters until a 0x38 packet (16
     * characters) arrives. Until then the polling thread's check reconnects every third pass.
     */
    private static String strData, wendu_str = "0", shidu_str, pressure_str;
    private String myBluetoothDeviceAddress;
    /**
     * While true, the next connected polling pass first sends the start-up writes: loop_data, the
     * time and the date. It is cleared after three passes and set again by Agmconnect, the idle
     * branch, a failed write and a reconnect.
     */
    private volatile boolean first = true;// 判断第一次连接
    /**
     * Set by Agmconnect and cleared when Search returns a position; while set and not connected,
     * the polling thread rescans about every 3.5 s.
     */
    private volatile boolean scanning = false;// 判断是否在扫描
    /**
     * Toggled by the travel button only while connected. It turns on the disconnect alarm (sound
     * 1) and the weak-signal alarm (sound 2).
     */
    private boolean anti_loss = false;// 防丢器开关状态；

    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
    /**
     * onServicesDiscovered looks up uuid to find read_write (MYCJ_BLE_READ_WRITE), and
     * battery_uuid to find readGattCharacteristic (battery_level).
     */
    private static final UUID uuid = UUID.fromString(SampleGattAttributes.MYCJ_BLE);
    private static final UUID MYCJ_BLE_READ_WRITE = UUID.fromString(SampleGattAttributes.MYCJ_BLE_READ_WRITE);
    private static final UUID battery_uuid = UUID.fromString(SampleGattAttributes.BATTERY_SERVICE);
    private static final UUID battery_level = UUID.fromString(SampleGattAttributes.BATTERY_LEVEL);
    private BluetoothGattService myGattService;
    private BluetoothGattService myGattService2;
    private BluetoothGattCharacteristic readGattCharacteristic;
    /**
     * read_write receives every write, the periodic read from the polling thread, and the first
     * descriptor write for notifications.
     */
    private BluetoothGattCharacteristic read_write;
    /**
     * Address last passed to connect(). "A" is the default read from LAST_DEVICE when nothing has
     * been saved, and bleconect_init then skips connecting.
     */
    private String device = "A";
    private TImeUtil time;
    /**
     * onStop turns the torch off only while this is true.
     */
    private boolean screen = true;
    /**
     * Request code for the Search screen; its result carries a "position" into deviceAddressList.
     */
    private static final int REQUEST_CODE_BLE = 11;
    /**
     * Positions in this list are the ones the Search screen returns. The scan callback, the polling
     * thread and the main thread all change or read it, so it is synchronized.
     */
    private List<String> deviceAddressList;
    /**
     * Parsed readings: wendu in °C and shidu in %, both stored as tenths divided by 10.
     */
    private double wendu, shidu;
    /**
     * Static torch state: true means the torch is off and no camera is held; false means the torch
     * is on and camera is open.
     */
    public static boolean kaiguan = true;
    /**
     * Set true when the community button is pressed with no stored sid, just before the login is
     * started.
     */
    public static boolean run2community = false;
    /**
     * Clamp for the per-tick distance; the clamped value only picks the interpolation input of the
     * redraw step.
     */
    private final float MAX_ROATE_DEGREE = 1.0f;
    /**
     * Battery level parsed from the last characteristic read. While it is 0 the battery button
     * shows the "getting" toast instead of a percentage.
     */
    private int getbattery;
    /**
     * Display width in pixels. Above 640 the pressure is shown unformatted; otherwise it is shown
     * with two decimals.
     */
    private int screenWidth;
    private Parameters parameters = null;
    /**
     * Opened when the torch is turned on and released when it is turned off, so another screen can
     * use the camera while the torch is off.
     */
    private android.hardware.Camera camera = null;
    /**
     * Created in onCreate on the main thread. GATT callbacks post view changes through it, and
     * reScanLeDevice posts its 3 s scan stop on it.
     */
    private Handler myHandler;
    private Thread pollingThread;
    /**
     * Kept so onDestroy can stop call-state updates with LISTEN_NONE.
     */
    private PhoneListener phoneListener;

    /**
     * Binds the compass and location views and resets the heading state; it needs setContentView
     * to have run already.
     */
    private void initResources() {
        mDirection = 0.0f;
        mTargetDirection = 0.0f;
        mInterpolator = new AccelerateInterpolator();
        mStopDrawing = true;
        // True when the default locale's language is "zh".
        mChinease = TextUtils.equals(Locale.getDefault().getLanguage(), "zh");
        mCompassView = findViewById(R.id.view_compass);
        mPointer = (CompassView) findViewById(R.id.compass_pointer);
        mAngleLayout = (LinearLayout) findViewById(R.id.layout_angle);
        angle = (TextView) findViewById(R.id.id_angle);
        mPointer.setImageResource(mChinease ? R.mipmap.compass : R.mipmap.compass);
        // Caps the pointer image at 250 px each way.
        mPointer.setMaxWidth(250);
        mPointer.setMaxHeight(250);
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

    /**
     * Redraw loop for the compass. It re-posts itself every 20 ms until onPause sets mStopDrawing
     * and removes it; onResume sets it to false and starts it again.
     */
    protected Runnable mCompassViewUpdater = new Runnable() {
        @Override
        public void run() {
            if (mPointer != null && !mStopDrawing) {
                if (mDirection != mTargetDirection) {
                    // calculate the short routine
                    float to = mTargetDirection;
                    // Picks the shorter way round the dial. For example, mDirection 350 and target
                    // 10 give 10 - 350 = -340 < -180, so to becomes 370 and the pointer turns +20
                    // through 360; normalizeDegree folds the result back below 360.
                    if (to - mDirection > 180) {
                        to -= 360;
                    } else if (to - mDirection < -180) {
                        to += 360;
                    }
                    // limit the max speed to MAX_ROTATE_DEGREE
                    float distance = to - mDirection;
                    // Clamps the distance to ±1°; only the interpolation input below uses the
                    // clamped value.
                    if (Math.abs(distance) > MAX_ROATE_DEGREE) {
                        distance = distance > 0 ? MAX_ROATE_DEGREE : (-1.0f * MAX_ROATE_DEGREE);
                    }
                    // need to slow down if the distance is short
                    mDirection = normalizeDegree(mDirection
                            + ((to - mDirection) * mInterpolator.getInterpolation(Math.abs(distance) > MAX_ROATE_DEGREE ? 0.4f : 0.3f)));
                    mPointer.updateDirection(mDirection);
                }
                // Runs on every tick, even with no change, so the digit images are rebuilt every
                // 20 ms.
                updateDirection();
                // The re-post sits inside the guard, so setting mStopDrawing ends the loop after
                // its current tick.
                mHandler.postDelayed(mCompassViewUpdater, 20);
            }
        }
    };

    // 方向传感器监听
    private SensorEventListener mOrientationSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] of TYPE_ORIENTATION is the azimuth in degrees. It is negated so the dial
            // turns against the heading: azimuth 30 becomes -30, and normalizeDegree gives 330.
            float direction = event.values[0] * -1.0f;
            mTargetDirection = normalizeDegree(direction);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * EventBus calls this on the main thread between onStart and onStop. City and province are set
     * only when non-empty; the other four fields are always written with their units.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Singleton singleton) {
        if (singleton != null) {
            if (!TextUtils.isEmpty(singleton.getCity())) {
                city_tv.setText(singleton.getCity());
            }
            if (!TextUtils.isEmpty(singleton.getPrivince())) {
                province_tv.setText(singleton.getPrivince());
            }
            gaodu_tv.setText(singleton.getGaodu() + "m");
            shidu_tv.setText(singleton.getShidu() + "%");
            wendu_tv.setText(singleton.getWendu() + "°C");
            qiya_tv.setText(singleton.getPressure() + "kPa");
            // Rounds to two decimals: 31.2345 × 100 = 3123.45, which rounds to 3123 and divided by
            // 100 gives 31.23.
            float fLatitude = Math.round(singleton.getLatitude() * 100.0) / 100.0f;
            float fLongitude = Math.round(singleton.getLongitude() * 100.0) / 100.0f;
            latitide_num.setText("" + fLatitude);
            longitude_num.setText("" + fLongitude);
        }
    }


    /**
     * Shows a hemisphere label and a degree-minute-second value for each axis. A negative value
     * selects the south or west label and is shown by its absolute value, so -33.5 shows south
     * with 33°30'0".
     */
    private void updateLocation(double latitude, double longitude, double gaodu) {
        StringBuilder sb = new StringBuilder();
        Log.i("bdlocate", "locate:" + gaodu);
        if (gaodu != 0.0) {
            altitude_tv.setText(String.valueOf(gaodu));
        }
        if (latitude >= 0) {
            latitude_tv.setText(R.string.location_north);
            latitide_num.setText(getLocationString(latitude));
            sb.append(getString(R.string.location_north, getLocationString(latitude)));
        } else {
            latitude_tv.setText(getString(R.string.location_south));
            latitide_num.setText(getLocationString(-1 * latitude));
            sb.append(getString(R.string.location_south, getLocationString(-1 * latitude)));
        }
        sb.append("    ");

        if (longitude >= 0) {
            longitude_tv.setText(getString(R.string.location_east));
            longitude_num.setText(getLocationString(longitude));
            sb.append(getString(R.string.location_east, getLocationString(longitude)));
        } else {
            longitude_tv.setText(getString(R.string.location_west));
            longitude_num.setText(getLocationString(-1 * longitude));
            sb.append(getString(R.string.location_west, getLocationString(-1 * longitude)));
        }
        // Writes the altitude with an "m" suffix; this replaces the text set at the top whenever
        // gaodu is non-zero.
        altitude_tv.setText(String.valueOf(gaodu) + "m");

    }

    /**
     * Rebuilds the heading label and the digit images from mTargetDirection. Negating it again
     * recovers the heading: a target of 330 gives normalizeDegree(-330) = 30, which is northeast.
     */
    private void updateDirection() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clears the previous digits first; each call adds all images again.
        mAngleLayout.removeAllViews();
        float direction = normalizeDegree(mTargetDirection * -1.0f);
        int intDirection = (int) direction;
        // Eight 45° sectors centered on the compass points. A heading of exactly 22.5 matches no
        // branch and leaves the previous label.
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
        boolean numberStart = false;
        // Splits the integer heading into digit images. For 105, the hundreds digit 1 sets
        // numberStart so the zero tens digit is still drawn, giving 1, 0, 5. For 5, only one digit
        // is drawn.
        if (intDirection >= 100) {
            mAngleLayout.addView(getNumberImage(intDirection / 100));
            intDirection = intDirection % 100;
            numberStart = true;
        }
        if (intDirection >= 10 || numberStart) {
            mAngleLayout.addView(getNumberImage(intDirection / 10));
            intDirection = intDirection % 10;
        }
        mAngleLayout.addView(getNumberImage(intDirection));
        ImageView degreeImageView = new ImageView(this);
        degreeImageView.setImageResource(R.mipmap.degree);
        degreeImageView.setLayoutParams(lp);
        mAngleLayout.addView(degreeImageView);
    }

    /**
     * Maps 0 to 9 onto the digit drawables; callers pass only single digits, since the heading is
     * below 360.
     */
    private ImageView getNumberImage(int number) {
        ImageView numberImageView = new ImageView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (number) {
            case 0:
                numberImageView.setImageResource(R.mipmap.number_0);
                break;
            case 1:
                numberImageView.setImageResource(R.mipmap.number_1);
                break;
            case 2:
                numberImageView.setImageResource(R.mipmap.number_2);
                break;
            case 3:
                numberImageView.setImageResource(R.mipmap.number_3);
                break;
            case 4:
                numberImageView.setImageResource(R.mipmap.number_4);
                break;
            case 5:
                numberImageView.setImageResource(R.mipmap.number_5);
                break;
            case 6:
                numberImageView.setImageResource(R.mipmap.number_6);
                break;
            case 7:
                numberImageView.setImageResource(R.mipmap.number_7);
                break;
            case 8:
                numberImageView.setImageResource(R.mipmap.number_8);
                break;
            case 9:
                numberImageView.setImageResource(R.mipmap.number_9);
                break;
        }
        numberImageView.setLayoutParams(lp);
        return numberImageView;
    }

    /**
     * Order matters: the layout must be set before Findview, Findview must bind the views before
     * Init registers listeners and starts the location client, and deviceAddressList must exist
     * before Init starts the polling thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        Findview();
        music = new Music(this);
        myHandler = new Handler();
        loadDialog = new MyProgressdialog(getString(R.string.go_edit), this);
        deviceAddressList = Collections.synchronizedList(new ArrayList<String>());
        camera = android.hardware.Camera.open();
        parameters = camera.getParameters();
        parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        kaiguan = true;
        mysql = new Phone_sql(getApplicationContext());
        // Loaded here so the SOS click can clear the list before reloading it.
        phones = mysql.query();
        camera.release();
        Init();
        initResources();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // May be null on devices without the sensor; onResume and onPause check for this before
        // registering or unregistering.
        mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * Binds the tool and status views and the six tool launchers. initEvents runs last because it
     * needs mDrawerLayout.
     */
    private void Findview() {
        layoutShuiPingYi = (LinearLayout) findViewById(R.id.layoutshuipingyi);
        layoutFangDaJing = (LinearLayout) findViewById(R.id.layoutfangdajing);
        layoutGuaHua = (LinearLayout) findViewById(R.id.layoutguahua);
        layoutQianChui = (LinearLayout) findViewById(R.id.layoutqianchui);
        layoutLiangJiaoQi = (LinearLayout) findViewById(R.id.layoutliangjiaoqi);
        layoutZhiChi = (LinearLayout) findViewById(R.id.layoutzhichi);
        layoutLiangJiaoQi.setOnClickListener(this);
        layoutQianChui.setOnClickListener(this);
        layoutGuaHua.setOnClickListener(this);
        layoutFangDaJing.setOnClickListener(this);
        layoutShuiPingYi.setOnClickListener(this);
        layoutZhiChi.setOnClickListener(this);
        compass = (ImageView) findViewById(R.id.id_compass);
        community = (ImageView) findViewById(R.id.id_community);
        photograp = (ImageView) findViewById(R.id.id_photograp);
        battery = (LinearLayout) findViewById(R.id.id_battery);
        travel_treasure = (LinearLayout) findViewById(R.id.id_travel_treasure);
        flashlight = (LinearLayout) findViewById(R.id.id_flashlight);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        menu = (ImageView) findViewById(R.id.id_menu);
        share = (ImageView) findViewById(R.id.id_main_share);
        connect = (LinearLayout) findViewById(R.id.id_connect);
        sos = (RelativeLayout) findViewById(R.id.id_sos);
        wendu_tv = (TextView) findViewById(R.id.id_wendu);
        shidu_tv = (TextView) findViewById(R.id.id_shidu);
        qiya_tv = (TextView) findViewById(R.id.id_qiya);
        gaodu_tv = (TextView) findViewById(R.id.id_m_altitude);
        center_tv = (TextView) findViewById(R.id.id_center_tv);
        switch_iv = (ImageView) findViewById(R.id.id_switch_iv);
        initEvents();
    }

    /**
     * Wires the remaining buttons, the drawer fragment, the broadcast receiver, location, the
     * call-state listener and sounds 1 and 2. It then gets the Bluetooth adapter before
     * bleconect_init uses it, and finally starts the polling thread.
     */
    private void Init() {
        menu_fragment = new Menu_fragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, menu_fragment, "Menu").commit();
        compass.setOnClickListener(this);
        community.setOnClickListener(this);
        photograp.setOnClickListener(this);
        battery.setOnClickListener(this);
        travel_treasure.setOnClickListener(this);
        flashlight.setOnClickListener(this);
        menu.setOnClickListener(this);
        share.setOnClickListener(this);
        connect.setOnClickListener(this);
        sos.setOnClickListener(this);
        registerBroadcastReceiver();
        // Creates and starts the application's LocationClient, so onStart can start it again.
        LocateInit();
        initServices();
        TelephonyManager manager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneListener();
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        music.loadSfx(R.raw.jingbao, 1);
        music.loadSfx(R.raw.weak, 2);
        myBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        myBluetoothAdapter = myBluetoothManager.getAdapter();
        bleconect_init();
        // A result of 0 from isNetworkAvailable means no network, and only triggers a warning
        // toast.
        if (CommonUtil.isNetworkAvailable(MainNewActivity.this) == 0) {// 判断网络是否可用
            CustomToast customToast = new CustomToast(MainNewActivity.this,
                    getString(R.string.no_network), Toast.LENGTH_LONG);
            customToast.show();
        }
        WindowManager wm = this.getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        Log.i("aaa", "screenwidth:" + screenWidth);
        final byte[] loop_data = new byte[]{1, 7};
        // Device polling loop. While connected, each pass reads read_write, writes loop_data and
        // reads RSSI, about 1.3 s per pass. While scanning, it rescans. Otherwise it idles for 1
        // s. onDestroy interrupts it, which ends it.
        pollingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        if (Connect) {
                            // Start-up writes for a fresh link: loop_data, then the time, then the
                            // date, with a sleep after each write.
                            if (first == true) {
                                Thread.sleep(1000);
                                writeStringToGatt(loop_data);
                                Thread.sleep(700);
                                time = new TImeUtil(MainNewActivity.this);
                                writeStringToGatt(time.gettime());
                                Thread.sleep(700);
                                writeStringToGatt(time.getDate());
                                Log.i("aaa", "date" + time.getDate().toString());
                                Thread.sleep(700);
                            }
                            // Copies the volatile field once, so a close on another thread between
                            // the null check and the call cannot null it.
                            BluetoothGatt gatt = myBluetoothGatt;
                            if (gatt != null && read_write != null) {
                                gatt.readCharacteristic(read_write);
                                Log.i("ccc", "write");
                                Thread.sleep(500);
                            }
                            writeStringToGatt(loop_data);
                            Thread.sleep(700);
                            count++;
                            // Every third connected pass is a health check. If no temperature
                            // packet has arrived yet (wendu_str still shorter than 3 characters),
                            // the GATT is dropped and device is reconnected, and first is set so
                            // the start-up writes repeat.
                            if (count > 2) {
                                first = false;
                                if (wendu_str.length() < 3) {
                                    if (myBluetoothGatt != null) {
                                        myBluetoothGatt.close();
                                        myBluetoothGatt = null;
                                    }
                                    first = true;
                                    connect(device);
                                }
                                count = 0;
                            }
                            // Checked again because a callback may have dropped the link during
                            // the sleeps above; the RSSI result arrives in onReadRemoteRssi.
                            if (Connect) {
                                getRssi();
                            }
                            Thread.sleep(100);
                        } else if (scanning) {
                            reScanLeDevice();
                            Thread.sleep(3500);
                            Intent intent = new Intent("Again");
                            sendBroadcast(intent);
                        } else {
                            // Idle and not scanning: first is re-armed so the next connection
                            // starts with the start-up writes.
                            first = true;
                            Thread.sleep(1000);
                        }

                    } catch (InterruptedException e1) {
                        // Interrupts reach the thread during one of its sleeps, and returning ends
                        // the loop; onDestroy sends the interrupt.
                        e1.printStackTrace();
                        return;
                    }
                }

            }
        });
        pollingThread.start();

    }

    // 蓝牙连接函数
    private void bleconect_init() {
        if (myBluetoothAdapter.isEnabled()) {
            System.out.println("蓝牙已开启...");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    SharedPreferences sharedPreferences = getSharedPreferences(
                            "LAST_DEVICE", Context.MODE_PRIVATE);
                    // 使用getString方法获得value，注意第2个参数是value的默认值
                    device = sharedPreferences.getString("device", "A");
                    // "A" is the default for a missing entry, meaning no device was ever saved.
                    if (!device.equals("A")) {
                        connect(device);
                    }
                }
            }).start();

        } else {
            dialog();
        }
    }

    // 蓝牙对话框
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.open_bluetooth);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                myBluetoothAdapter.enable();
            }
        });
        builder.setNegativeButton(R.string.cancell, null);
        builder.create().show();
    }

    /**
     *  监听点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_menu:
                // Opens the left drawer and unlocks it, and refreshes the menu's login state each
                // time.
                mDrawerLayout.openDrawer(Gravity.LEFT);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                menu_fragment.refresh_login();
                break;
            case R.id.id_main_share:
                Intent intent = new Intent(MainNewActivity.this,
                        Share.class);
                startActivity(intent);
                break;
            case R.id.id_compass:
                Intent intent2 = new Intent(MainNewActivity.this,
                        ToolBoxActivity.class);
                // Sends the last fix and pressure; each is 0 if nothing has arrived yet.
                intent2.putExtra("latitude", latitude);
                intent2.putExtra("longitude", longitude);
                intent2.putExtra("altitude", altitude);
                intent2.putExtra("pressure", pressure);
                startActivity(intent2);
                break;
            case R.id.id_community:
                // A stored session id opens Community directly; without one, the flag is set and
                // the login is started.
                sid = mysql.get_sid();
                if (sid != null) {
                    Intent intent3 = new Intent(MainNewActivity.this, Community.class);
                    startActivity(intent3);
                } else {
                    run2community = true;
                    new WeixinLogin(this);
                }
                break;
            case R.id.id_photograp:
                // The torch is turned off before the camera app needs the camera. Location is
                // restarted and Path cleared, so the later Share step uses only this capture.
                close_flashligth();
                LocateInit();
                Path = null;
                startChoosePhoto();
                break;
            case R.id.id_battery:
                if (toast) {
                    if (Connect) {
                        // A battery value of 0 means no read has been parsed yet.
                        if(getbattery==0){
                            Toast.makeText(MainNewActivity.this, getString(R.string.getting),
                                    Toast.LENGTH_SHORT).show();
                        }else {
                            customToast = new CustomToast(MainNewActivity.this,getString(R.string.electricity) + getbattery+ "%", Toast.LENGTH_SHORT);
                            customToast.show();
                        }
                    } else {
                        Toast.makeText(MainNewActivity.this,
                                getString(R.string.please_connect),
                                Toast.LENGTH_SHORT).show();
                    }
                    toast = false;
                    Myhandler2.sendEmptyMessageDelayed(3, 2500);
                }
                break;
            case R.id.id_travel_treasure:
                if (toast) {
                    if (Connect) {
                        // While connected, the button toggles the anti-loss alarm. While not
                        // connected, it rescans, sleeps 500 ms on the main thread and retries the
                        // saved device.
                        anti_loss = !anti_loss;
                        swidth();
                    } else {
                        reScanLeDevice();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bleconect_init();
                    }
                    toast = false;
                    Myhandler2.sendEmptyMessageDelayed(3, 2500);
                }
                break;
            case R.id.id_flashlight:
                if (kaiguan) {
                    // Turning the torch on opens the camera and leaves it open; turning it off
                    // reuses the same camera and parameters, then releases them.
                    camera = android.hardware.Camera.open();
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    kaiguan = false;
                } else {
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    kaiguan = true;
                    camera.release();
                }
                break;
            case R.id.id_connect:
                if (Connect) {
                    // While connected, the first press only warns. A second press within 1500 ms
                    // disconnects and reopens Search.
                    if (System.currentTimeMillis() - sostime > 1500) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_agm), Toast.LENGTH_SHORT).show();
                        sostime = System.currentTimeMillis();
                    } else {
                        myBluetoothGatt.disconnect();
                        Agmconnect();
                    }
                } else {
                    Agmconnect();
                }
                break;
            case R.id.id_sos:
                LocateInit();
                // Numbers are reloaded on each press, so changes made elsewhere take effect.
                phones.clear();
                phones = mysql.query();
                if (phones.size() > 0) {
                    MyAddress = Singleton.getInstance().getLocate();
                    // A text goes to every number only when an address is known; the call to the
                    // first number is placed either way. The message reads "SOS:", the address,
                    // the altitude label, the altitude and "M".
                    if (MyAddress != null) {
                        SmsManager sms = SmsManager.getDefault();
                        for (int j = 0; j < phones.size(); j++) {
                            sms.sendTextMessage(
                                    phones.get(j),
                                    null,
                                    "SOS:" + MyAddress
                                            + getString(R.string.altitude) + "："
                                            + altitude + "M", null, null);
                        }
                    }
                    Intent sosintent = new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:"
                                    + phones.get(0)));
                    // ACTION_CALL dials at once instead of opening the dialer.
                    sosintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sosintent);
                } else {
                    if (toast) {
                        Toast.makeText(MainNewActivity.this,
                                getString(R.string.set_phonenum),
                                Toast.LENGTH_SHORT).show();
                        toast = false;
                        Myhandler2.sendEmptyMessageDelayed(3, 2500);
                    }
                }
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
            default:
                break;
        }
    }

    /**
     * 水平仪
     */
    private void goGradienter() {
        Intent intent = new Intent(this, GradienterActivity.class);
        startActivity(intent);
    }

    /**
     * 直尺
     */
    private void goRuler() {
        Intent intent = new Intent(this, RuleActivity.class);
        startActivity(intent);
    }

    /**
     * 涂鸦
     */
    private void goGuahua() {
        Intent intent = new Intent(this, GuahuaActivity.class);
        startActivity(intent);
    }

    /**
     * 放大镜
     */
    private void goFangDaJing() {
        Intent intent = new Intent(this, MainCameraActivity.class);
        startActivity(intent);
    }

    /**
     * 量角器
     */
    private void goPractractor() {
        Intent intent = new Intent(this, ProtractorActivity.class);
        startActivity(intent);
    }

    /**
     * 铅垂
     */
    private void goPlummet() {
        Intent intent = new Intent(this, PlummetActivity.class);
        startActivity(intent);
    }

    // 防丢开关图标

    private void swidth() {
        if (anti_loss) {
            switch_iv.setImageResource(R.mipmap.ic_travel_press);
        } else {
            switch_iv.setImageResource(R.mipmap.ic_travel_treasure);
        }
    }

    // 连接设备按钮

    private void Agmconnect() {
        deviceAddressList.clear();
        first = true;
        if (myBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(this, Search.class);
            startActivityForResult(intent, REQUEST_CODE_BLE);
            scanning = true;
            Connect = false;
        } else {
            dialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (mLocationProvider != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        Log.i("aaa", "onpause");
        mStopDrawing = true;
        mHandler.removeCallbacks(mCompassViewUpdater);
        if (mOrientationSensor != null) {
            mSensorManager.unregisterListener(mOrientationSensorEventListener);
        }
    }

    /**
     * Animates the content while a drawer slides. slideOffset runs from 0 (closed) to 1 (open). At
     * 0.5, scale = 0.5, the content shrinks to 0.9, and the left menu grows to 0.85 with alpha
     * 0.8.
     */
    private void initEvents() {
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View mMenu, float slideOffset) {

                View mContent = mDrawerLayout.getChildAt(0);

                float scale = 1 - slideOffset;
                float scaleRightContent = 0.8f + 0.2f * scale;
                if (mMenu.getTag().equals("LEFT")) {
                    float scaleLeftMenu = 1 - 0.3f * scale;
                    ViewHelper.setScaleX(mMenu, scaleLeftMenu);
                    ViewHelper.setScaleY(mMenu, scaleLeftMenu);
                    ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
                    // The content shifts right by the menu width times the offset and scales about
                    // its left edge's vertical center.
                    ViewHelper.setTranslationX(mContent, mMenu.getMeasuredWidth() * (1 - scale));
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, scaleRightContent);
                    ViewHelper.setScaleY(mContent, scaleRightContent);
                } else {
                    // For the other drawer the content shifts left and scales about its right
                    // edge.
                    ViewHelper.setTranslationX(mContent, -mMenu.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, scaleRightContent);
                    ViewHelper.setScaleY(mContent, scaleRightContent);
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // After any close, the right drawer is locked closed so it cannot be swiped open.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to exit() and super is skipped, so the default back handling does not finish
        // the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 退出按钮事件
    public void exit() {
        // The first press shows a hint. A second press within 2000 ms closes the GATT and
        // finishes.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.press_again),
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            if (myBluetoothGatt != null) {
                myBluetoothGatt.close();
                myBluetoothGatt = null;
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ccc", "resultcode222:" + resultCode);

        // 图片编辑 SDK 的返回结果
        if (requestCode == PGEditSDK.REQUEST_CODE) {
            // The edited photo's path replaces Path; a cancelled edit keeps the captured path.
            if (resultCode == RESULT_OK) {
                PGEditResult result = PGEditSDK.instance().handleEditResult(
                        data);

                Path = result.getReturnPhotoPath();
                Log.i("aaa", Path + "aaa");
            }
        }

        // After a capture, shows the loading dialog (dismissed by message 1 three seconds later)
        // and opens the editor on the captured file.
        if (requestCode == REQUEST_CODE_PICK_PICTURE && resultCode == RESULT_OK) {
            loadDialog.show();
            Myhandler2.sendEmptyMessageDelayed(1, 3000);
            if (mPicturePath != null) {
                startEdit();
            }

        } else if (requestCode == REQUEST_CODE_BLE && resultCode == RESULT_OK) {
            // Search returns an index into deviceAddressList, or -1 when none was chosen.
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                scanning = false;
                synchronized (deviceAddressList) {
                    // A rescan may have emptied the list since Search showed it; then connect fails.
                    myBluetoothDeviceAddress = position < deviceAddressList.size() ? deviceAddressList.get(position) : null;
                }
                boolean con = connect(myBluetoothDeviceAddress);
                // connect() reports only whether the request was issued; the link itself is
                // confirmed later in onConnectionStateChange. A successful request saves the
                // address for the next start.
                if (con) {
                    SharedPreferences settings = getSharedPreferences(
                            "LAST_DEVICE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("device", myBluetoothDeviceAddress);
                    editor.commit();
                } else {
                    customToast = new CustomToast(MainNewActivity.this,
                            getResources().getString(R.string.not_conect), Toast.LENGTH_SHORT);
                    customToast.show();
                }
            }
        }
    }

    // 显示经度纬度方法
    private String getLocationString(double input) {
        // Truncates to whole degrees, then turns the fraction into whole seconds. 31.5 gives du =
        // 31 and 0.5 × 3600 = 1800 s, so fen = 30 and miao = 0: 31°30'0". Callers pass only
        // non-negative values.
        int du = (int) input;
        int fen = ((int) ((input - du) * 3600)) / 60;
        int miao = ((int) ((input - du) * 3600)) % 60;
        return String.valueOf(du) + "°" + String.valueOf(fen) + "'"
                + String.valueOf(miao) + "\"";
    }

    private float normalizeDegree(float rangle) {
        // Adding 720 keeps the % result non-negative for inputs above -720: -30 gives 330, and 370
        // gives 1090 % 360 = 10.
        return (rangle + 720) % 360;
    }

    @SuppressLint("SdCardPath")
    public void startChoosePhoto() {
        // The camera app writes the full image to temp.jpg in external storage; onActivityResult
        // then edits that same path.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        mPicturePath = file.getAbsolutePath();
        Path = mPicturePath;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_CODE_PICK_PICTURE);
    }

    public void startEdit() {
        if (mPicturePath == null) {
            Toast.makeText(this, "Please choose photo first", Toast.LENGTH_SHORT).show();
        } else {
            // The output name is the AVATAR_LOCAL folder plus the current milliseconds and ".jpg".
            // The editor's result comes back under PGEditSDK.REQUEST_CODE.
            String folderPath = Constants.AVATAR_LOCAL;
            String outFilePath = folderPath + System.currentTimeMillis() + ".jpg";
            PGEditSDK.instance().startEdit(this, PGEditActivity.class, mPicturePath, outFilePath);
        }
    }

    // 百度定位设置
    private void LocateInit() {
        // Uses the application's shared LocationClient and hands it the temperature and humidity
        // views. Each call re-applies the options and starts it again.
        mLocationClient = ((Myapplication) getApplication()).mLocationClient;
        ((Myapplication) getApplication()).temp=wendu_tv;
        ((Myapplication) getApplication()).humi = shidu_tv;
        Set_optios();
        mLocationClient.start();
    }

    // 百度定位选项
    private void Set_optios() {
        LocationClientOption option = new LocationClientOption();
        // Battery-saving mode, tempcoor coordinates, a 100 ms scan span and full address data.
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setCoorType(tempcoor);
        option.setScanSpan(100);
        option.setAddrType("all");

        mLocationClient.setLocOption(option);
    }

    // Handler更新UI

    Handler Myhandler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 1 closes the loading dialog. Message 2 opens Share with the photo path, yin,
            // the shown weather texts and pressure. Message 3 reopens the toast gate.
            switch (msg.what) {
                case 1:
                    loadDialog.dismiss();
                    break;
                case 2:
                    Intent intent = new Intent(MainNewActivity.this, Share.class);
                    intent.putExtra("Path", Path);
                    intent.putExtra("yin", yin);
                    intent.putExtra("wendu", wendu_tv.getText());
                    intent.putExtra("shidu", shidu_tv.getText());
                    intent.putExtra("gaodu", gaodu_tv.getText());
                    intent.putExtra("pressure", pressure);
                    Log.i("aaa", "aaa" + Path);
                    startActivity(intent);
                    break;
                case 3:
                    toast = true;
                    break;
            }
            super.handleMessage(msg);
        }

    };

    // 广播
    public void registerBroadcastReceiver() {
        // Listens for "Address" and "Photo"; onDestroy unregisters the receiver.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME);
        myIntentFilter.addAction("Photo");
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    // 重写onStop
    @Override
    protected void onStop() {
        super.onStop();
        // EventBus registration is paired with onStart. The location client is stopped here as
        // well, and onStart starts it again.
        EventBus.getDefault().unregister(this);
        if (screen) {
            close_flashligth();
        }
        mLocationClient.stop();
    }

    @Override
    public void onStart() {
        // Registered before super.onStart so Singleton posts reach onMessageEvent. mLocationClient
        // already exists from onCreate.
        EventBus.getDefault().register(this);
        super.onStart();
        mLocationClient.start();
    }

    // 重载onDestroy
    @Override
    protected void onDestroy() {
        // Stops the polling thread, call-state updates, the GATT and the receiver.
        super.onDestroy();
        pollingThread.interrupt();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
                PhoneStateListener.LISTEN_NONE);
        if (myBluetoothGatt != null) {
            myBluetoothGatt.close();
            myBluetoothGatt = null;
        }
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forces the torch off when the window attaches.
        close_flashligth();
    }

    /**
     * 关闭手电筒
     */
    private void close_flashligth() {
        // Does nothing while the torch is off; otherwise it needs camera and parameters from the
        // flashlight click.
        if (!kaiguan) {
            kaiguan = true;
            parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.release();
        }
    }

    // 广播接收
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // 接收到广播后的方法
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "Address" stores the reported address. "Photo" stores yin and opens Share 30 ms
            // later through message 2.
            if (action.equals(ACTION_NAME)) {
                MyAddress = intent.getStringExtra("locate");
                Log.i("bdlocate", "aa" + MyAddress);
            } else if (action.equals("Photo")) {
                yin = intent.getBooleanExtra("yin", true);
                Log.i("aaa", "main:" + yin);
                Myhandler2.sendEmptyMessageDelayed(2, 30);
            }

        }
    };
    // 设备扫描回调
    private BluetoothAdapter.LeScanCallback myReLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // Adds each address only once, so a list index means order of first sighting. Each new
            // device is broadcast as "Device" with its name under "locate" and its rssi.
            if (!deviceAddressList.contains(device.getAddress())) {
                deviceAddressList.add(device.getAddress());
                Log.i("aaa", device.getAddress());
                Intent intent = new Intent("Device");
                intent.putExtra("locate", device.getName());
                intent.putExtra("rssi", rssi);
                sendBroadcast(intent);

            }
            System.out.println(deviceAddressList.size());
        }

    };

    /**
     * Starts a fresh scan. It drops the collected addresses and any GATT, and marks the link down.
     */
    public void reScanLeDevice() {
        if (deviceAddressList != null) {
            deviceAddressList.clear();
        }
        if (myBluetoothGatt != null) {
            myBluetoothGatt.close();
            myBluetoothGatt = null;
        }
        if (myBluetoothAdapter != null) {
            // Stopping first avoids registering the same callback twice. After 3 s the scan is
            // stopped while scanning is set or no connection has come up; a connection came through
            // connect(), which has already stopped the scan.
            myBluetoothAdapter.stopLeScan(myReLeScanCallback);
            myBluetoothAdapter.startLeScan(myReLeScanCallback);
            // Posted on myHandler, so this works when called from the polling thread too.
            myHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    System.out.println("查找3秒后结束……");
                    if (scanning || !Connect) {
                        myBluetoothAdapter.stopLeScan(myReLeScanCallback);
                    }
                }
            }, 3000);
            Connect = false;
            System.out.println("开始重新查找蓝牙设备");
        }
    }

    /*
         * 打开蓝牙gatt服务
         */
    public boolean connect(String deviceAddress) {
        // Records the address in device even when it fails. A null adapter or address returns
        // false. Any scan is stopped first.
        boolean con = true;
        device = deviceAddress;
        if ((myBluetoothAdapter == null) || (deviceAddress == null)) {
            con = false;
        } else {
            myBluetoothAdapter.stopLeScan(myReLeScanCallback);
            // With the same address and an existing GATT, the link is re-established through it;
            // otherwise a new GATT is opened with autoConnect false.
            if ((this.myBluetoothDeviceAddress != null)
                    && (deviceAddress.equals(this.myBluetoothDeviceAddress))
                    && (this.myBluetoothGatt != null)) {
                if (this.myBluetoothGatt.connect())
                    System.out.println("mBluetoothGatt不为空");
                else {
                    con = false;
                }

            } else {
                BluetoothDevice remoteDevice = this.myBluetoothAdapter
                        .getRemoteDevice(deviceAddress);
                if (remoteDevice == null) {
                    con = false;
                } else {
                    this.myBluetoothGatt = remoteDevice.connectGatt(
                            this, false, this.myGattCallback);
                    this.myBluetoothDeviceAddress = deviceAddress;

                }
            }
        }

        return con;
    }

    // 连接gatt回调函数

    private BluetoothGattCallback myGattCallback = new BluetoothGattCallback() {

        // 连接状态

        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status, int newState) {
            super.onConnectionStateChange(gatt, status,
                    newState);
            // Callbacks arrive off the main thread, so the views are changed through myHandler.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                System.out.println("连接上GATT！");
                // Services are discovered on every connect; onServicesDiscovered then looks up
                // both characteristics.
                myBluetoothGatt.getServices();
                myBluetoothGatt.discoverServices();
                Connect = true;
                myHandler.post(new Runnable() {
                    public void run() {
                        center_tv.setText(R.string.anti_loss);
                        swidth();
                        customToast = new CustomToast(MainNewActivity.this,
                                getResources().getString(R.string.connected), Toast.LENGTH_SHORT);
                        customToast.show();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                System.out.println("连接断开！");
                // The loss alarm plays only while anti-loss is on and no call is active.
                if (!calling&&anti_loss) {
                    music.play(1, 0);
                }
                Connect = false;
                myHandler.post(new Runnable() {
                    public void run() {
                        center_tv.setText(getString(R.string.connect_again));
                        customToast = new CustomToast(MainNewActivity.this,
                                getResources().getString(R.string.connect_fail), Toast.LENGTH_SHORT);
                        customToast.show();
                    }
                });
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt,
                                         int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i("aaa", "in");
            if (myBluetoothGatt != null) {
                // Both lookups return null when the device lacks the service; each missing one is
                // only logged.
                myGattService = myBluetoothGatt.getService(battery_uuid);
                myGattService2 = myBluetoothGatt.getService(uuid);
            }

            if (myGattService != null) {
                String aaa = myGattService.getUuid().toString();
                Log.i("aaa", aaa + "success");
                readGattCharacteristic = myGattService
                        .getCharacteristic(battery_level);
            } else {
                Log.i("aaa", "not_in1");
            }
            if (myGattService2 != null) {
                String aaa = myGattService2.getUuid().toString();
                Log.i("aaa", aaa + "success");
                read_write = myGattService2
                        .getCharacteristic(MYCJ_BLE_READ_WRITE);
            } else {
                Log.i("aaa", "not_in2");
            }

            // BluetoothGatt refuses a descriptor write while one is pending, so with both found,
            // the battery level's is written in onDescriptorWrite once read_write's is done.
            if (readGattCharacteristic != null && read_write == null) {
                Log.i("aaa", "success11");
                setCharacteristicNotification(readGattCharacteristic, true);
            }
            if (read_write != null) {
                Log.i("aaa", "success22");
                setCharacteristicNotification(read_write, true);
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Compares by identity with the read_write instance fetched in onServicesDiscovered;
            // it chains the battery level's descriptor after read_write's.
            if (readGattCharacteristic != null && descriptor.getCharacteristic() == read_write) {
                setCharacteristicNotification(readGattCharacteristic, true);
            }
        }
        public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            super.onCharacteristicRead(gatt,
                    characteristic, status);
            // Reads come from the polling thread's periodic read of read_write. The battery level
            // is taken from the hex text; getbattery is written here off the main thread.
            data = characteristic.getValue();
            strData = DataUtil.getStringByBytes(data);
            getbattery = DataUtil.getBattery(strData);
            Log.i("bbb", "data:"+strData+data.length);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        // 读数据
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt,
                    characteristic);
            data = characteristic.getValue();
            strData = DataUtil.getStringByBytes(data);
            System.out.println("收到的数据是 ： " + strData);
            Log.i("bbb", "data:"+strData);
            // Only 16-character packets are parsed, and the first byte picks the reading. Other
            // packets are only logged.
            if (data != null && data.length > 0) {
                if (strData.length() == 16) {
                    if (data[0] == 0x36) {
                        pressure_str = strData;
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Pressure is the hex from index 9 to the end, divided by 1000.
                                // For example, "00186A0" is 100000, giving 100.0 kPa. It is parsed
                                // on the main thread from pressure_str.
                                pressure = Integer.parseInt(
                                        pressure_str.substring(9), 16)/1000.0;
                                Singleton.getInstance().setPressure(pressure);
                                qiya_tv.setTextSize(20);
                                if(screenWidth>640){
                                    qiya_tv.setText("" + pressure);
                                }else{
                                    DecimalFormat df = new DecimalFormat(
                                            "######0.00");
                                    qiya_tv.setText("" + df.format(pressure));
                                }
                            }
                        });
                    } else if (data[0] == 0x37) {
                        shidu_str = strData;
                        // Humidity is the four hex characters at 8 to 11 in tenths of a percent:
                        // "0258" is 600, giving 60.0.
                        shidu = Integer.parseInt(shidu_str.substring(8, 12),
                                16) / 10.0;
                        Singleton.getInstance().setShidu(shidu);
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                shidu_tv.setText("" + shidu);
                            }
                        });
                    } else if (data[0] == 0x38) {
                        wendu_str = strData;
                        // Temperature is the same four characters in tenths of a degree. Values
                        // above 1000 are taken as negative 16-bit: "FF9C" is 65436, minus 65536
                        // gives -100, so -10.0. "00FA" gives 25.0.
                        int value = Integer.parseInt(wendu_str.substring(8, 12), 16);
                        if (value > 1000) {
                            value = value - 65536;
                        }
                        wendu = value / 10.0;
                        Singleton.getInstance().setWendu(wendu);
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wendu_tv.setText("" + wendu);
                            }
                        });
                    }
                }
            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // The polling thread requests RSSI about once per connected pass. Below -85 dBm, with
            // anti-loss on and no call active, each reply plays sound 2.
            if (rssi < -85&&!calling&&anti_loss) {
                music.play(2, 0);
            }

        }

    };

    /**
     * Enables notifications locally. For the three known UUIDs it also writes the client
     * configuration descriptor; any other characteristic gets only the local change. Without a
     * GATT it returns with nothing done.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic,
            boolean enabled) {
        if ((this.myBluetoothAdapter == null)
                || (this.myBluetoothGatt == null))
            return;

        this.myBluetoothGatt.setCharacteristicNotification(
                characteristic, enabled);
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic
                .getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID
                            .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.myBluetoothGatt.writeDescriptor(descriptor);

        } else if (MYCJ_BLE_READ_WRITE.equals(characteristic
                .getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID
                            .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.myBluetoothGatt.writeDescriptor(descriptor);
        } else if (battery_level.equals(characteristic
                .getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID
                            .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.myBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    // 读取远程设备的rssi值
    @SuppressLint("NewApi")
    private void getRssi() {
        // Copies the volatile field once so a concurrent close cannot null it between the check
        // and the call.
        BluetoothGatt gatt = myBluetoothGatt;
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    // 写入数据

    private void writeStringToGatt(byte[] bytes) {
        BluetoothGatt gatt = myBluetoothGatt;
        // Writes only when connected and read_write has been found. Any failed write sets first,
        // so the start-up writes run again on the next connected pass.
        if (bytes != null && Connect && read_write != null && gatt != null) {
            read_write.setValue(bytes);
            gatt.writeCharacteristic(read_write);

        } else {
            first = true;
        }

    }

    // 系统定位监听
    LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // When the provider comes back into service, refreshes from its last known fix;
            // updateLocation ignores a null fix.
            if (status != LocationProvider.OUT_OF_SERVICE) {
                Location location = mLocationManager
                        .getLastKnownLocation(mLocationProvider);
                updateLocation(location);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Location location = mLocationManager
                    .getLastKnownLocation(provider);
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }
    };

    private void initServices() {
        // Asks for the best enabled provider with fine accuracy, altitude and bearing, no cost and
        // low power. A null result makes onResume show locate_fail and onPause skip removeUpdates.
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        mCriteria.setSpeedRequired(false);
        mCriteria.setAltitudeRequired(true);
        mCriteria.setBearingRequired(true);
        mCriteria.setCostAllowed(false);
        mCriteria.setPowerRequirement(Criteria.POWER_LOW);
        mLocationProvider = mLocationManager.getBestProvider(mCriteria, true);
    }

    @SuppressWarnings("unused")
    @Override
    protected void onResume() {
        super.onResume();
        // Shows the last known fix at once, then asks for updates every 3000 ms with no minimum
        // distance.
        if (mLocationProvider != null) {
            updateLocation(mLocationManager
                    .getLastKnownLocation(mLocationProvider));
            mLocationManager.requestLocationUpdates(mLocationProvider, 3000, 0,
                    mLocationListener);
        } else {
            Toast.makeText(this, getString(R.string.locate_fail),
                    Toast.LENGTH_SHORT).show();
        }
        Log.i("aaa", "resume");
        if (mOrientationSensor != null) {
            mSensorManager.registerListener(
                    mOrientationSensorEventListener, mOrientationSensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }
        // Restarts the compass loop that onPause stopped.
        mStopDrawing = false;
        mHandler.postDelayed(mCompassViewUpdater, 20);
    }

    private void updateLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Only a positive altitude replaces the stored one, rounded to two decimals: 123.456 ×
            // 100 rounds to 12346, giving 123.46. A zero or negative reading keeps the previous
            // value.
            if (location.getAltitude() > 0.0) {
                altitude = location.getAltitude();
                altitude = Math.round(altitude * 100) / 100.0;
                Singleton.getInstance().setGaodu(altitude);
                gaodu_tv.setText("" + altitude);
            }
            Log.e("updateLocation", "updateLocation");
            updateLocation(latitude, longitude, altitude);
            // Shows the BLE pressure next to the fix once a pressure packet has set it.
            if (pressure != 0.0) {
                pressure_cp.setText(pressure + "kPa");
            }
            // City and province are copied only when both are known.
            if (Singleton.getInstance().getCity() != null && Singleton.getInstance().getPrivince() != null) {
                city_tv.setText(Singleton.getInstance().getCity());
                province_tv.setText(Singleton.getInstance().getPrivince());
            }
        }
    }

    private class PhoneListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Ringing and off hook both count as in a call; idle clears it, which lets the alarms
            // sound again.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // 等待接电话
                    calling = true;
                    Log.i("aaa", "aaa" + calling);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // 电话挂机
                    calling = false;
                    Log.i("aaa", "aaa" + calling);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 通话
                    calling = true;
                    break;
            }

        }

    }


}

/*
 * Runs the app's home screen: it wires buttons to a menu drawer, compass, community, share, photo
 * capture and editing, torch, SOS and device search, and keeps a Bluetooth LE link to a sensor
 * device. A background polling thread drives that link. While Connect is set it reads and writes
 * the read_write characteristic, sends a one-time handshake, requests signal strength and
 * reconnects when no temperature has arrived; while scanning it rescans. BluetoothGattCallback
 * methods post UI updates through myHandler. Location comes from both LocationManager and
 * LocationClient, and altitude, address and sensor readings feed the SOS message and the Share
 * screen.
 */
package com.ixsavik.travel_ui;

import android.app.Service;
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.ixsavik.Sqlites.Phone_sql;
import com.ixsavik.ble.DataUtil;
import com.ixsavik.ble.SampleGattAttributes;
import com.ixsavik.ble.TImeUtil;
import com.ixsavik.fragment.Menu_fragment;
import com.ixsavik.travel.R;
import com.ixsavik.utils.CommonUtil;
import com.ixsavik.utils.Constants;
import com.ixsavik.utils.CustomToast;
import com.ixsavik.utils.Music;
import com.ixsavik.utils.MyProgressdialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import us.pinguo.edit.sdk.PGEditActivity;
import us.pinguo.edit.sdk.base.PGEditResult;
import us.pinguo.edit.sdk.base.PGEditSDK;
import us.pinguo.edit.sdk.widget.Singleton;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private ImageView community, compass, photograp, menu;
	private LinearLayout battery, travel_treasure, flashlight;
	private DrawerLayout mDrawerLayout;
	private Menu_fragment menu_fragment;
	/**
	 * True while the torch is off. The flashlight click toggles it, and onDestroy turns the torch
	 * off only when it is false; being public static, its value outlives this instance.
	 */
	public static boolean kaiguan = true;
	private Parameters parameters = null;
	private Camera camera = null;
	/**
	 * Millisecond timestamps for the double-press checks: exitTime for the back key (2000 ms
	 * window) and sostime for the reconnect button while connected (1500 ms window).
	 */
	private long exitTime = 0, sostime = 0;
	private ImageView share;
	private LinearLayout connect;
	private RelativeLayout sos;
	private TextView wendu_tv, shidu_tv, qiya_tv, gaodu_tv, center_tv;
	private LocationManager mLocationManager;// 位置管理器
	private String mLocationProvider;// 位置提供器
	private double latitude, longitude, altitude, pressure;
	private File file;
	private String mPicturePath;
	private LocationClient mLocationClient;
	private String tempcoor = "bd09ll";
	private static final int REQUEST_CODE_PICK_PICTURE = 1;
	private static final String ACTION_NAME = "Address";
	private String MyAddress, Path;
	private List<String> phones;
	private MyProgressdialog loadDialog, progressdialog;
	/**
	 * Flags shared by the UI thread, the polling thread and Bluetooth callbacks, hence volatile.
	 * toast blocks repeat toasts for 2.5 s, calling mutes the alarms during a phone call, and
	 * first makes the polling thread resend its handshake writes.
	 */
	private volatile boolean yin, toast = true, calling = false, first = true;
	private Music music;
	private Handler myHandler;
	private Thread pollingThread;
	private PhoneListener phoneListener;
	/**
	 * Addresses found by the LE scan, in the order first seen; onActivityResult uses the position
	 * returned by Search as an index into it. It is synchronized because scan callbacks add to it
	 * while the UI and polling threads clear or read it.
	 */
	private List<String> deviceAddressList;
	public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
	private BluetoothManager myBluetoothManager;
	private BluetoothAdapter myBluetoothAdapter;
	private volatile BluetoothGatt myBluetoothGatt;
	private BluetoothGattCharacteristic read_write; // 特征属性
	private BluetoothGattService myGattService, myGattService2;
	private BluetoothGattCharacteristic readGattCharacteristic; // 特征
	private static final UUID uuid = UUID.fromString(SampleGattAttributes.MYCJ_BLE);
	private static final UUID MYCJ_BLE_READ_WRITE = UUID.fromString(SampleGattAttributes.MYCJ_BLE_READ_WRITE);
	/**
	 * Last raw value and its string form from either characteristic callback; static and
	 * overwritten by each read or notification.
	 */
	private static byte[] data;
	private static String strData, wendu_str, shidu_str, pressure_str;
	private static final UUID battery_uuid = UUID
			.fromString(SampleGattAttributes.BATTERY_SERVICE);
	private static final UUID battery_level = UUID
			.fromString(SampleGattAttributes.BATTERY_LEVEL);
	/**
	 * count tracks polling rounds between temperature checks; getbattery holds the level parsed in
	 * onCharacteristicRead, and the battery button treats 0 as not yet received.
	 */
	private int count = 0, getbattery;
	private String myBluetoothDeviceAddress;
	/**
	 * Connect mirrors the GATT connection state and gates every polling step; anti_loss enables
	 * the disconnect and weak-signal alarms and is toggled from the travel_treasure button.
	 */
	private volatile boolean Connect = false, anti_loss = true;
	private CustomToast customToast;
	private Phone_sql mysql;
	private double wendu, shidu;
	private volatile boolean scanning = false;
	private TImeUtil time;
	/**
	 * Address the polling thread reconnects to; "A" is the default meaning no saved device, the
	 * same default read from the LAST_DEVICE preferences.
	 */
	private String device = "A";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Findview();
		music = new Music(this);
		myHandler = new Handler();
		loadDialog = new MyProgressdialog(getString(R.string.go_edit), MainActivity.this);
		deviceAddressList = Collections.synchronizedList(new ArrayList<String>());
		// Opening the camera, setting flash off and releasing it puts the torch in a known off
		// state that matches kaiguan = true.
		camera = Camera.open();
		parameters = camera.getParameters();
		parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		kaiguan = true;
		mysql = new Phone_sql(getApplicationContext());
		// Emergency numbers for SOS; the SOS click queries them again before use.
		phones = mysql.query();
		camera.release();
		// Init must follow Findview because it attaches listeners to the views found there.
		Init();
	}

	private void Findview() {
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
	}

	/**
	 * Wires listeners, location, call monitoring, sounds and Bluetooth, then starts the polling
	 * thread; it runs once, from onCreate.
	 */
	private void Init() {
		menu_fragment = new Menu_fragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.left_drawer, menu_fragment, "Menu").commit();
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
		LocateInit();
		initServices();
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Service.TELEPHONY_SERVICE);
		phoneListener = new PhoneListener();
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		// Sound ids 1 and 2 are the ones played by the disconnect alarm and the weak-signal alarm.
		music.loadSfx(R.raw.jingbao, 1);
		music.loadSfx(R.raw.weak, 2);
		myBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		myBluetoothAdapter = myBluetoothManager.getAdapter();
		// The adapter must be set before bleconect_init and before the polling thread calls
		// connect.
		bleconect_init();
		if (CommonUtil.isNetworkAvailable(this) == 0) {
			CustomToast customToast = new CustomToast(this,
					getString(R.string.no_network), Toast.LENGTH_LONG);
			customToast.show();
		}
		// Payload written in every connected polling round and as the first handshake write.
		final byte[] loop_data = new byte[] { (byte) 0x01, (byte) 0x07 };
		// onDestroy interrupts the polling thread, which ends it.
		pollingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each round takes one of three paths: connected (read, one-time handshake, write,
				// periodic temperature check, RSSI request), scanning (rescan and broadcast
				// "Again" roughly every 3.5 s), or idle (re-arm the handshake and wait 1 s).
				while (true) {
					try {
						if (Connect) {
							// Copying the volatile field keeps the null check and the call on the
							// same object while callbacks or the UI may close and null it.
							BluetoothGatt gatt = myBluetoothGatt;
							if (gatt != null && read_write != null) {
								gatt.readCharacteristic(read_write);
								Log.i("ccc", "write");
								Thread.sleep(500);
							} else if (myBluetoothGatt == null) {
								connect(device);
								Thread.sleep(2000);
							}
							// The handshake runs once per connection: loop_data, then the time,
							// then the date, with pauses between writes; writeStringToGatt sets
							// first again if a write cannot be sent.
							if (first) {
								writeStringToGatt(loop_data);
								Thread.sleep(1000);
								time = new TImeUtil(MainActivity.this);
								writeStringToGatt(time.gettime());
								Thread.sleep(1500);
								writeStringToGatt(time.getDate());
								Log.i("aaa", "date" + time.getDate().toString());
								Thread.sleep(1000);
								first = false;
							}
							writeStringToGatt(loop_data);
							Thread.sleep(700);
							// On every third connected round a missing or short temperature string
							// leads to a rescan and reconnect; with the read and the 0.7 s and 0.1
							// s sleeps, each round takes at least about 1.3 s.
							count++;
							if (count > 2) {
								// 没有收到温度数据时重新查找并连接
								if (wendu_str == null || wendu_str.length() < 3) {
									reScanLeDevice();
									Thread.sleep(200);
									connect(device);
								}
								count = 0;
							}
							// Checked again because reScanLeDevice above sets Connect to false.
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
							// While idle, first is re-armed so the handshake repeats after the
							// next connection.
							first = true;
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {

						e.printStackTrace();
						// An interrupt from onDestroy during any sleep lands here and ends the
						// thread.
						return;
					}
				}
			}
		});
		pollingThread.start();
	}

	/**
	 * Reconnects to the address saved in LAST_DEVICE if Bluetooth is on; otherwise it asks the
	 * user to enable Bluetooth and connects nothing.
	 */
	private void bleconect_init() {
		if (myBluetoothAdapter.isEnabled()) {
			System.out.println("蓝牙已开启...");
			device = getSharedPreferences("LAST_DEVICE", MODE_PRIVATE)
					.getString("device", "A");
			// "A" is the stored default, meaning no device has been saved yet.
			if (!device.equals("A")) {
				connect(device);
			}
		} else {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableIntent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_menu:
			mDrawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.id_main_share:
			Intent intent = new Intent(this, Share.class);
			startActivity(intent);
			break;
		case R.id.id_compass:
			Intent intent2 = new Intent(this, Compass.class);
			// Compass receives the latest location fields; they stay 0 until a fix arrives, and
			// altitude changes only for positive readings.
			intent2.putExtra("latitude", latitude);
			intent2.putExtra("longitude", longitude);
			intent2.putExtra("altitude", altitude);
			intent2.putExtra("pressure", pressure);
			startActivity(intent2);
			break;
		case R.id.id_community:
			Intent intent3 = new Intent(this, Community.class);
			startActivity(intent3);
			break;
		case R.id.id_photograp:
			// Path is cleared so that a stale edited-photo path is not shared; startChoosePhoto
			// then sets it to the capture file.
			Path = null;
			startChoosePhoto();
			break;
		case R.id.id_battery:
			// toast stays false for 2.5 s after any toast here, until message 3 restores it, so
			// rapid taps show a single toast.
			if (toast) {
				if (Connect) {
					if (getbattery != 0) {
						customToast = new CustomToast(this,
								getString(R.string.electricity)
										+ getbattery + "%", Toast.LENGTH_SHORT);
						customToast.show();
					} else {
						Toast.makeText(MainActivity.this, getString(R.string.getting), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MainActivity.this, getString(R.string.please_connect), Toast.LENGTH_SHORT).show();
				}
				toast = false;
				Myhandler2.sendEmptyMessageDelayed(3, 2500);
			}

			break;
		case R.id.id_travel_treasure:
			if (toast) {
				// The center label is set to anti_loss on connection and to connect_again on
				// disconnect, so the button toggles the alarm while connected and otherwise closes
				// any old GATT and reconnects to the saved device.
				if (center_tv.getText().equals(getString(R.string.anti_loss))) {
					anti_loss = anti_loss ? false : true;
					if (anti_loss) {
						Toast.makeText(MainActivity.this, "防丢功能已开启", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainActivity.this, "防丢功能已关闭", Toast.LENGTH_SHORT).show();
					}
				} else {
					if (myBluetoothGatt != null) {
						myBluetoothGatt.close();
						myBluetoothGatt = null;
					}
					progressdialog = new MyProgressdialog(getResources()
							.getString(R.string.contecting),
							MainActivity.this);
					progressdialog.show();
					bleconect_init();
				}
				toast = false;
				Myhandler2.sendEmptyMessageDelayed(3, 2500);
			}

			break;
		case R.id.id_flashlight:
			// Turning the torch on opens the camera and keeps it open until the next click or
			// onDestroy; turning it off releases it.
			if (kaiguan) {
				camera = Camera.open();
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
			// While connected, a second press within 1.5 s is needed before starting a new search;
			// when disconnected, one press is enough.
			if (Connect) {
				if (System.currentTimeMillis() - sostime > 1500) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_agm), Toast.LENGTH_SHORT).show();
					sostime = System.currentTimeMillis();
				} else {
					Agmconnect();
				}
			} else {
				Agmconnect();
			}
			break;
		case R.id.id_sos:
			// Each stored number gets the SMS only once an address has arrived via the "Address"
			// broadcast; the call always goes to the first number.
			phones.clear();
			phones = mysql.query();
			if (phones.size() > 0) {
				if (MyAddress != null) {
					SmsManager smsManager = SmsManager.getDefault();
					for (int i = 0; i < phones.size(); i++) {
						smsManager.sendTextMessage(phones.get(i), null, "SOS:"
								+ MyAddress + getString(R.string.altitude)+"："+altitude+"M", null, null);
					}
				}
				Intent intent8 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ phones.get(0)));
				intent8.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent8);
			} else if (toast) {
				Toast.makeText(MainActivity.this, getString(R.string.set_phonenum),
						Toast.LENGTH_SHORT).show();
				toast = false;
				Myhandler2.sendEmptyMessageDelayed(3, 2500);
			}
			break;
		}
	}

	/**
	 * Starts device selection. It clears old results and sets scanning so the polling thread
	 * rescans and fills deviceAddressList, then opens Search for a result. Clearing Connect stops
	 * the connected path.
	 */
	private void Agmconnect() {
		deviceAddressList.clear();
		first = true;
		if (myBluetoothAdapter.isEnabled()) {
			Intent intent7 = new Intent(this, Search.class);
			startActivityForResult(intent7, REQUEST_CODE_BLE);
			scanning = true;
			Connect = false;
		} else {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableIntent);
		}
	}

	private static final int REQUEST_CODE_BLE = 11;

	@Override
	protected void onPause() {
		super.onPause();
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		if (mLocationProvider != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void exit() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again), Toast.LENGTH_SHORT)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("ccc", "resultcode222:" + resultCode);
		if (requestCode == PGEditSDK.REQUEST_CODE
				&& resultCode == RESULT_OK) {
			PGEditResult editResult = PGEditSDK.instance().handleEditResult(
					data);
			Path = editResult.getReturnPhotoPath();
			Log.i("aaa", Path + "aaa");
		}
		if (requestCode == REQUEST_CODE_PICK_PICTURE
				&& resultCode == RESULT_OK) {
			// Dialog shown while the editor opens; message 1 dismisses it after 3 s.
			loadDialog.show();
			Myhandler2.sendEmptyMessageDelayed(1, 3000);
			if (mPicturePath != null) {
				startEdit();
			}
		} else if (requestCode == REQUEST_CODE_BLE && resultCode == RESULT_OK) {
			// -1 means Search returned no position.
			int position = data.getIntExtra("position", -1);
			if (position != -1) {
				scanning = false;
				synchronized (deviceAddressList) {
					// A rescan may have emptied the list since Search showed it; then connect fails.
					myBluetoothDeviceAddress = position < deviceAddressList.size() ? deviceAddressList.get(position) : null;
				}
				// A connection attempt that starts is saved in LAST_DEVICE so bleconect_init
				// reconnects to it on the next launch; commit writes synchronously.
				boolean con = connect(myBluetoothDeviceAddress);
				if (con) {
					progressdialog = new MyProgressdialog(getResources()
							.getString(R.string.contecting),
							MainActivity.this);
					progressdialog.show();
					SharedPreferences sharedPreferences = getSharedPreferences(
							"LAST_DEVICE", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("device", myBluetoothDeviceAddress);
					editor.commit();
				} else {
					customToast = new CustomToast(this, getResources().getString(R.string.not_conect), Toast.LENGTH_SHORT);
					customToast.show();
				}
			}
		}
	}

	/**
	 * Captures a photo to temp.jpg on external storage; onActivityResult then passes that same
	 * path to startEdit.
	 */
	public void startChoosePhoto() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		mPicturePath = file.getAbsolutePath();
		Path = mPicturePath;
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, REQUEST_CODE_PICK_PICTURE);
	}

	public void startEdit() {
		if (mPicturePath == null) {
			Toast.makeText(this, "Please choose photo first", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String folderPath = Constants.AVATAR_LOCAL;
		// Edited output goes to a new file under Constants.AVATAR_LOCAL, named by the current time
		// in milliseconds.
		String outFilePath = folderPath + System.currentTimeMillis() + ".jpg";
		PGEditSDK.instance().startEdit(this, PGEditActivity.class,
				mPicturePath, outFilePath);
	}

	private void LocateInit() {
		// Uses the client held by the application object; it is started here and again in onStart,
		// and stopped in onStop.
		mLocationClient = ((Myapplication) getApplication()).mLocationClient;
		Set_optios();
		mLocationClient.start();
	}

	private void Set_optios() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Battery_Saving);
		option.setCoorType(tempcoor);
		// Requests a location every 100 ms, in battery-saving mode, with full address details.
		option.setScanSpan(100);
		option.setAddrType("all");
		mLocationClient.setLocOption(option);
	}

	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("Address");
		myIntentFilter.addAction("Photo");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * "Address" supplies the text used in SOS messages; "Photo" records yin and, through message
	 * 2, opens Share with the current photo path and readings.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_NAME)) {
				MyAddress = intent.getStringExtra("locate");
				Log.i("bdlocate", "aa" + MyAddress);
			} else if (action.equals("Photo")) {
				yin = intent.getBooleanExtra("yin", true);
				Myhandler2.sendEmptyMessageDelayed(2, 30);
			}
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		mLocationClient.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLocationClient.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The interrupt ends the polling thread through its InterruptedException return; the call
		// listener, GATT, receiver and a lit torch are released after it.
		pollingThread.interrupt();
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
		if (myBluetoothGatt != null) {
			myBluetoothGatt.close();
			myBluetoothGatt = null;
		}
		unregisterReceiver(mBroadcastReceiver);
		if(!kaiguan){
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			camera.release();
		} 
	}

	/**
	 * calling is true while ringing or off-hook and false when idle; the disconnect and
	 * weak-signal alarms stay silent while it is true.
	 */
	private class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				calling = false;
				Log.i("aaa", "aaa" + calling);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				calling = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				calling = true;
				Log.i("aaa", "aaa" + calling);
			default:
				break;
			}
		}
	}

	/**
	 * Main-thread handler: 1 dismisses the edit loading dialog, 2 opens Share with the photo path,
	 * the yin flag and the sensor texts, and 3 re-enables toasts.
	 */
	Handler Myhandler2 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadDialog.dismiss();
				break;
			case 2:
				Intent intent = new Intent(MainActivity.this, Share.class);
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
	/**
	 * Drops the current GATT and the known addresses, then scans for 3 s until the posted runnable
	 * stops the scan. Connect is set false so the polling thread leaves its connected path.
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
			myBluetoothAdapter.stopLeScan(myReLeScanCallback);
			// Stopping first means a scan already running with this callback is not doubled.
			myBluetoothAdapter.startLeScan(myReLeScanCallback);
			myHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					System.out.println("查找3秒后结束……");

					myBluetoothAdapter.stopLeScan(myReLeScanCallback);
				}
			}, 3000);
			Connect = false;
			System.out.println("开始重新查找蓝牙设备");
		}
	}

	private BluetoothAdapter.LeScanCallback myReLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Each address is added once and announced by a "Device" broadcast carrying its name,
			// so list order is the order devices were first seen.
			if (!deviceAddressList.contains(device.getAddress())) {
				deviceAddressList.add(device.getAddress());
				Log.i("aaa", device.getAddress());
				Intent intent = new Intent("Device");
				intent.putExtra("locate", device.getName());
				sendBroadcast(intent);
			}
			System.out.println(deviceAddressList.size());
		}
	};

	private BluetoothGattCallback myGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			// Service discovery is asynchronous; the characteristics can be used only after
			// onServicesDiscovered sets read_write and readGattCharacteristic.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				System.err.println("连接上GATT！");
				myBluetoothGatt.getServices();
				myBluetoothGatt.discoverServices();
				Connect = true;
				myHandler.post(new Runnable() {
					public void run() {
						if (progressdialog != null
								&& progressdialog.isShowing()) {
							progressdialog.dismiss();
						}
						center_tv.setText(getString(R.string.anti_loss)); 
						customToast = new CustomToast(MainActivity.this, getResources().getString(R.string.connected), Toast.LENGTH_SHORT);
						customToast.show();
					}
				});

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				System.out.println("连接断开！");
				// The disconnect alarm (sound 1) plays unless a call is active or anti-loss is
				// off.
				if (!calling && anti_loss) {
					music.play(1, 0);
				}
				Connect = false;
				myHandler.post(new Runnable() {
					public void run() {
						if (progressdialog != null
								&& progressdialog.isShowing()) {
							progressdialog.dismiss();
						}
						center_tv.setText(getString(R.string.connect_again));
						customToast = new CustomToast(MainActivity.this, getResources().getString(R.string.connect_fail), Toast.LENGTH_SHORT);
						customToast.show();
					}
				});
			}
		}

		@Override
		// 发现新服务
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			Log.i("aaa", "in");
			// Looks up the battery service and the device's own service; either may be missing,
			// which leaves its characteristic field unchanged.
			if (myBluetoothGatt != null) {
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

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			// Second step of the chain started in onServicesDiscovered: once read_write's
			// descriptor write completes, battery level notification is enabled.
			if (readGattCharacteristic != null && descriptor.getCharacteristic() == read_write) {
				setCharacteristicNotification(readGattCharacteristic, true);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			// This answers the polling thread's readCharacteristic on read_write, and the battery
			// level is parsed from that value.
			data = characteristic.getValue();
			strData = DataUtil.getStringByBytes(data);
			getbattery = DataUtil.getBattery(strData);
			Log.i("bbb", "data:" + strData + data.length);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			data = characteristic.getValue();
			strData = DataUtil.getStringByBytes(data);
			System.out.println("收到的数据是 ： " + strData);
			Log.i("bbb", "data:" + strData);
			// Only 16-character strings are parsed; the first byte selects which reading the frame
			// carries.
			if (data == null || data.length <= 0 || strData.length() != 16) {
				return;
			}
			if (data[0] == 0x36) { // 压力
				pressure_str = strData;
				myHandler.post(new Runnable() {

					@Override
					public void run() {
						// The last seven hex characters, divided by 1000; for example "00186A0" is
						// 100000, shown as 100.0. The parsing runs on the main thread from
						// pressure_str.
						pressure = Integer.parseInt(
								pressure_str.substring(9), 16) / 1000.0;
						Singleton.getInstance().setPressure(pressure);
						qiya_tv.setText(pressure + "");
					}
				});

			} else if (data[0] == 0x37) { // 湿度
				shidu_str = strData;
				// Four hex characters at positions 8 to 11, divided by 10; for example "0226" is
				// 550, giving 55.0.
				shidu = Integer.parseInt(shidu_str.substring(8, 12), 16) / 10.0;
				Singleton.getInstance().setShidu(shidu);
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						shidu_tv.setText(shidu + "");
					}
				});
			} else if (data[0] == 0x38) {// 温度
				wendu_str = strData;
				// Same field as humidity, read as signed: a value above 1000 (0x3E8) is taken as a
				// negative 16-bit number. For example "FF9C" is 65436, minus 65536 gives -100, so
				// -10.0.
				int value = Integer.parseInt(wendu_str.substring(8, 12), 16);
				if (value > 0x3E8) {
					value = value - 0x10000;
				}
				wendu = (value) / 10.0;
				Singleton.getInstance().setWendu(wendu);
				myHandler.post(new Runnable() {

					@Override
					public void run() {
						wendu_tv.setText(wendu + "");
					}
				});
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// RSSI reads come from getRssi in each connected polling round; below -85 dBm, sound 2
			// plays unless a call is active or anti-loss is off.
			if (rssi < -85 && !calling && anti_loss) {
				music.play(2, 0);// 低于当前信号强度报警
			}
		}
	};

	/**
	 * Returns true when an attempt starts, not when it succeeds; success arrives in
	 * onConnectionStateChange. device is updated even on failure, so the polling thread retries
	 * the last requested address. A matching address with an existing GATT reuses it; otherwise a
	 * new GATT opens with autoConnect false.
	 */
	public boolean connect(String address) {
		device = address;
		if (myBluetoothAdapter == null || address == null) {
			return false;
		}

		if (myBluetoothDeviceAddress != null
				&& address.equals(myBluetoothDeviceAddress)
				&& myBluetoothGatt != null) {
			if (myBluetoothGatt.connect()) {
				System.out.println("mBluetoothGatt不为空");
				return true;
			} else {
				return false;
			}
		}
		BluetoothDevice localBluetoothDevice = myBluetoothAdapter
				.getRemoteDevice(address);
		if (localBluetoothDevice == null) {
			return false;
		}

		myBluetoothGatt = localBluetoothDevice.connectGatt(this, false,
				myGattCallback);
		myBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Enables local notification and, for the three known characteristic UUIDs, writes the client
	 * configuration descriptor so the device starts sending; any other characteristic gets only
	 * the local flag.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {

		if (myBluetoothAdapter == null || myBluetoothGatt == null) {
			return;
		}
		myBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {

			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			myBluetoothGatt.writeDescriptor(descriptor);
		} else if (MYCJ_BLE_READ_WRITE.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			myBluetoothGatt.writeDescriptor(descriptor);
		} else if (battery_level.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			myBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Called only while Connect is set; the result arrives in onReadRemoteRssi.
	 */
	private void getRssi() {
		myBluetoothGatt.readRemoteRssi();
	}

	/**
	 * Writes only while connected with read_write known; any skipped write sets first so the
	 * handshake is sent again after reconnecting.
	 */
	private void writeStringToGatt(byte[] data) {

		BluetoothGatt gatt = myBluetoothGatt;
		if (data != null && Connect && read_write != null
				&& gatt != null) {

			read_write.setValue(data);
			gatt.writeCharacteristic(read_write);
		} else {
			first = true;
		}
	}

	/**
	 * Picks an enabled provider meeting fine accuracy, altitude and bearing at low power and no
	 * cost; null leaves location updates off, and onResume then shows a failure toast.
	 */
	private void initServices() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(false);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		mLocationProvider = mLocationManager.getBestProvider(criteria, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLocationProvider != null) {
			Location location = mLocationManager
					.getLastKnownLocation(mLocationProvider);
			updateLocation(location);
			// Updates every 3000 ms with no minimum distance; onPause removes them.
			mLocationManager.requestLocationUpdates(mLocationProvider, 3000, 0,
					mLocationListener);
		} else {
			Toast.makeText(this, getString(R.string.locate_fail),
					Toast.LENGTH_SHORT).show();
		}
	}

	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status != LocationProvider.OUT_OF_SERVICE) {
				updateLocation(mLocationManager
						.getLastKnownLocation(mLocationProvider));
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

	private void updateLocation(Location location) {
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// Non-positive altitudes are ignored and the previous value is kept; kept values are
			// rounded to two decimals, so 123.456 becomes round(12345.6) = 12346, then 123.46.
			if (location.getAltitude() > 0.0) {
				altitude = location.getAltitude();
				altitude = Math.round((altitude) * 100) / 100.0;
				Singleton.getInstance().setGaodu(altitude);
				gaodu_tv.setText(altitude + "");
			}
		}
	}
}

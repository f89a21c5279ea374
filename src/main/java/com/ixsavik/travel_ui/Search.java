package com.ixsavik.travel_ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixsavik.travel.R;

/**
 * Device picker. Lists the names of the "Device" broadcasts in arrival order, which is the order
 * of the caller's deviceAddressList, and starts over on each "Again" (a new scan follows). A tap
 * returns the row's index as "position".
 */
public class Search extends Activity {
	private ArrayAdapter<String> adapter;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Device")) {
				adapter.add(String.valueOf(intent.getStringExtra("locate")));
			} else {
				adapter.clear();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ListView devices = (ListView) findViewById(R.id.id_devices);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		devices.setAdapter(adapter);
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("position", position));
				finish();
			}
		});
		IntentFilter filter = new IntentFilter("Device");
		filter.addAction("Again");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}

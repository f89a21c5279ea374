/*
 * Shows in the angle label each value that the GuaHuaView passes to its Change listener, followed
 * by a degree sign.
 */
package com.ixsavik.toolbox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixsavik.toolbox.widget.GuaHuaView;
import com.ixsavik.travel.R;

/**
 * Picture hanging: shows the device's tilt to one decimal as GuaHuaView reports it.
 */
public class GuahuaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guahua);
		final TextView angle_tv = (TextView) findViewById(R.id.id_angle);
		((GuaHuaView) findViewById(R.id.id_guahua)).setChange(new GuaHuaView.Change() {
			@Override
			public void change(float length) {
				// The value goes into the label as the float's own text, so 12.5 shows as "12.5°".
				angle_tv.setText(length + "°");
			}
		});
	}
}

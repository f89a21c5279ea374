/*
 * Writes each tilt value that the PlummetView reports through ChangeAngle into the angle label,
 * with a degree sign.
 */
package com.ixsavik.toolbox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixsavik.toolbox.widget.PlummetView;
import com.ixsavik.travel.R;

/**
 * Plummet: shows the device's tilt as PlummetView reports it.
 */
public class PlummetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plummet);
		final TextView angle_tv = (TextView) findViewById(R.id.id_angle);
		((PlummetView) findViewById(R.id.id_plummet)).setmChangeAngle(new PlummetView.ChangeAngle() {
			@Override
			public void changeAngle(float change) {
				// Unlike the protractor screen, the value is not rounded: 3.25 shows as "3.25°".
				angle_tv.setText(change + "°");
			}
		});
	}
}

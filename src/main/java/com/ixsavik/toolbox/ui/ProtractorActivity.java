/*
 * Wires the ProtractorView to two controls: its Change callback fills the angle label, and the
 * style button flips a flag that is handed to changeStyle.
 */
package com.ixsavik.toolbox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsavik.toolbox.widget.ProtractorView;
import com.ixsavik.travel.R;

/**
 * Protractor: shows the angle between the two pointers; the style control switches the
 * background between its two looks.
 */
public class ProtractorActivity extends Activity {
	/**
	 * Tracks which look is on; it starts false and each tap flips it before passing the new state,
	 * so taps give true, false, true.
	 */
	private boolean isTran = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protractor);
		final TextView angle_tv = (TextView) findViewById(R.id.id_angle);
		final ProtractorView protractorView = (ProtractorView) findViewById(R.id.id_protractor);
		protractorView.setChange(new ProtractorView.Change() {
			@Override
			public void change(float change) {
				// Math.round of a float gives an int, so 37.6 shows as "38°" and 37.4 as "37°".
				angle_tv.setText(Math.round(change) + "°");
			}
		});
		findViewById(R.id.id_style).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isTran = !isTran;
				protractorView.changeStyle(isTran);
			}
		});
	}
}

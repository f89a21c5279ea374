package com.ixsavik.toolbox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsavik.toolbox.widget.MyRuler;
import com.ixsavik.travel.R;

/**
 * Ruler: shows the distance between the two handles; the unit control switches cm and inch.
 */
public class RuleActivity extends Activity {
	private boolean isCm = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule);
		final TextView length_tv = (TextView) findViewById(R.id.id_length);
		final MyRuler ruler = (MyRuler) findViewById(R.id.id_ruler);
		ruler.setmChange(new MyRuler.Change() {
			@Override
			public void change(final float length) {
				// The ruler's first frame is drawn off the UI thread.
				length_tv.post(new Runnable() {
					@Override
					public void run() {
						length_tv.setText(length + (isCm ? " cm" : " inch"));
					}
				});
			}
		});
		findViewById(R.id.id_unit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCm = !isCm;
				ruler.setIsCm(isCm);
			}
		});
	}
}

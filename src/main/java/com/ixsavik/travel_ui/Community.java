package com.ixsavik.travel_ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixsavik.travel.R;

/**
 * The community screen for a signed-in user: its title and a back control.
 */
public class Community extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community);
		findViewById(R.id.id_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

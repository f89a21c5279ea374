/*
 * Builds a readings text from the intent's extras, falling back for each reading to the value in
 * Singleton. The text is shown beside the photo or, when "yin" is true, moved into the photo's
 * frame. The same path and text fields feed the share control, which sends the image file when a
 * path was given and the text otherwise.
 */
package com.ixsavik.travel_ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsavik.travel.R;

import java.io.File;

import us.pinguo.edit.sdk.widget.Singleton;

/**
 * Shows the photo at "Path", if any, and the readings (from the extras, else from Singleton), laid
 * over the photo when "yin" is set. The share control hands the photo, or else the readings as
 * text, to the share chooser.
 */
public class Share extends Activity {
	private String path;
	private String readings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		Intent intent = getIntent();
		Singleton singleton = Singleton.getInstance();
		path = intent.getStringExtra("Path");
		CharSequence wendu = intent.getCharSequenceExtra("wendu");
		CharSequence shidu = intent.getCharSequenceExtra("shidu");
		CharSequence gaodu = intent.getCharSequenceExtra("gaodu");
		// A missing extra falls back to Singleton with the unit added, while a given extra is
		// shown as it is. With no "wendu" extra and a stored 25.0, the first line reads
		// "Temperature: 25.0°C". Pressure is a double extra that defaults to Singleton's value.
		readings = "Temperature: " + (wendu != null ? wendu : singleton.getWendu() + "°C")
				+ "\nHumidity: " + (shidu != null ? shidu : singleton.getShidu() + "%")
				+ "\nAltitude: " + (gaodu != null ? gaodu : singleton.getGaodu() + "m")
				+ "\nPressure: " + intent.getDoubleExtra("pressure", singleton.getPressure()) + "kPa";
		TextView readings_tv = (TextView) findViewById(R.id.id_readings);
		readings_tv.setText(readings);
		if (path != null) {
			ImageView photo = (ImageView) findViewById(R.id.id_photo);
			photo.setImageBitmap(BitmapFactory.decodeFile(path));
		}
		// The label has to leave its parent before addView, since Android rejects a view that
		// already has one.
		if (intent.getBooleanExtra("yin", false)) {
			((ViewGroup) readings_tv.getParent()).removeView(readings_tv);
			((FrameLayout) findViewById(R.id.id_photo_frame)).addView(readings_tv);
		}
		findViewById(R.id.id_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				if (path != null) {
					send.setType("image/*");
					send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				} else {
					send.setType("text/plain");
					send.putExtra(Intent.EXTRA_TEXT, readings);
				}
				startActivity(Intent.createChooser(send, null));
			}
		});
	}
}

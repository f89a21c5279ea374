package com.ixsavik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The compass dial: its image is turned about its centre by the given number of degrees.
 */
public class CompassView extends ImageView {

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateDirection(float direction) {
		setRotation(direction);
	}
}

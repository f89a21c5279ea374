/*
 * Draws a level gauge: a dial bitmap with a ball bitmap painted over it at public pixel
 * coordinates. The bitmaps are decoded once in the constructor and reused on every draw. The ball
 * appears wherever ballX and ballY were last set before a redraw.
 */
package com.ixsavik.toolbox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ixsavik.travel.R;

public class GradienterView extends View {
	public Bitmap compass;
	public Bitmap ball;

	public Bitmap bg;

	public int ballX;
	public int ballY;

	private int backWidth;
	private int backHeight;
	private int windowWidtn;
	private int windowHeight;

	private int paddingLeft;
	private int paddingTop;

	public GradienterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		compass = BitmapFactory.decodeResource(getResources(),
				R.drawable.gradienter_bg);
		ball = BitmapFactory
				.decodeResource(getResources(), R.drawable.small);

		bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.shuipingyi_bg);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(compass, paddingLeft, 0, null);
		// Drawn after the dial so the ball sits on top of it.
		canvas.drawBitmap(ball, ballX, ballY, null);
	}

}

/*
 * Shows a plummet bitmap that swings about the screen centre by an angle, over a background drawn
 * at the bottom of the window. While attached, the view listens for tag angle changes from
 * AccelHelper. Each change pulls the current angle, rounds it to one decimal, reports it through
 * Change and triggers a redraw. changeAngel sets the angle directly instead. setChange must be
 * called before the first angle change, because the callback invokes mChange without a null check.
 */
package com.ixsavik.toolbox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ixsavik.toolbox.utils.AccelHelper;
import com.ixsavik.toolbox.utils.OnTagAngleChangedLitener;
import com.ixsavik.travel.R;

public class GuaHuaView extends View implements OnTagAngleChangedLitener {
	// 别机的位置
	private float mPointX = 0;
	private float mPointY = 0;
	// 别机
	public Bitmap plummet = BitmapFactory.decodeResource(getResources(),
			R.drawable.guahua_point);
	public Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.guahua_bg);
	private int windowWidtn;
	private int windowHeight;
	private int backWidth = back.getWidth();
	private int backHeight = back.getHeight();
	/** 别机摆动到的角度 */
	private float plummetDegree = 10.0f;
	private Change mChange;

	public GuaHuaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		windowWidtn = wm.getDefaultDisplay().getWidth();
		windowHeight = wm.getDefaultDisplay().getHeight();

		// The pivot is the screen centre, using integer division, e.g. 1080 x 1920 gives (540,
		// 960).
		mPointX = windowWidtn / 2 ;
		mPointY = windowHeight / 2 ;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centred horizontally and bottom-aligned to the window, e.g. window 1080 x 1920 and back
		// 600 x 400 give x = 240 and y = 1520.
		canvas.drawBitmap(back, (windowWidtn - backWidth) / 2.0f, windowHeight - backHeight, null);
		canvas.save();
		drawPlummet(canvas);
	}

	/**
	 * Sets the angle as given, with no rounding and no call to mChange.
	 */
	public void changeAngel(float angel) {
		plummetDegree = angel;
		invalidate();
	}

	/**
	 * 画别机
	 */
	private void drawPlummet(Canvas ca) {
		// Rotating the canvas, rather than the bitmap, makes the image drawn at the origin swing
		// about the screen centre.
		ca.rotate(plummetDegree, mPointX, mPointY);
		ca.drawBitmap(plummet, 0, 0, null);
	}

	public GuaHuaView(Context context) {
		super(context);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowWidtn = wm.getDefaultDisplay().getWidth();
		windowHeight = wm.getDefaultDisplay().getHeight();
		mPointX = windowWidtn / 2 ;
		mPointY = windowHeight / 2 ;
	}

	// 启动时自动添加一次
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getAccelHelper() != null) {
			getAccelHelper().addTagAngleListener(this);
		}
	}

	// Pairs with onAttachedToWindow, so a closed screen's view is no longer told of readings.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getAccelHelper().removeTagAngleListener(this);
	}

	/**
	 * Looked up on every call through the application context, so that add and remove pass the
	 * same context.
	 */
	private AccelHelper getAccelHelper() {
		return AccelHelper.getInstance(this.getContext()
				.getApplicationContext());
	}

	@Override
	public void onTagAngleChanged() {
		plummetDegree = getAccelHelper().getCurrentAngleDegrees();

		// Math.round gives an int that is then divided as a float, e.g. 12.34 gives 123.4, then
		// 123, then 12.3.
		plummetDegree = (float) Math.round(plummetDegree * 10) / 10;// 保留一位小数
		mChange.change(plummetDegree);
		Log.e("plummetDegree", "plummetDegree " + plummetDegree);
		invalidate();
	}

	public void setChange(Change change) {
		mChange = change;
	}

	/**
	 * Receives the rounded angle each time onTagAngleChanged runs.
	 */
	public interface Change {
		void change(float length);
	}
}

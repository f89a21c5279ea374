/*
 * Shows a plumb line: a background bitmap aligned to the bottom centre of the screen, and a
 * plummet bitmap rotated about the top centre by an angle read from AccelHelper. The view
 * registers itself as an angle listener when attached and deregisters when detached. Each callback
 * reads the current angle, folds it into the range -90 to 90, sends the value rounded to one
 * decimal to the ChangeAngle listener and invalidates, so onDraw rotates the plummet to match.
 * setmChangeAngle must be called before readings arrive, because the callback uses the listener
 * without a null check.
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

public class PlummetView extends View implements OnTagAngleChangedLitener {
    private ChangeAngle mChangeAngle;
    /**
     * The rotation pivot is the horizontal screen centre at y 0, so the plummet swings from the
     * top edge.
     */
    private float mPointX = 0;
    private float mPointY = 0;
    private float plummetDegree = 0;

    public Bitmap back;
    public Bitmap plummet;

    /**
     * Full display dimensions, not the view's own size. Both constructors fill them the same way.
     */
    private int backWidth, backHeight, windowWidtn, windowHeight;

    public PlummetView(Context context) {
        super(context);
        back = BitmapFactory.decodeResource(getResources(), R.drawable.plummet_bg);
        plummet = BitmapFactory.decodeResource(getResources(), R.drawable.plummet);
        backWidth = back.getWidth();
        backHeight = back.getHeight();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowWidtn = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        // Half the screen width is computed with integer division before being stored, so an odd
        // width loses half a pixel.
        mPointX = windowWidtn / 2;
    }

    public PlummetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        back = BitmapFactory.decodeResource(getResources(), R.drawable.plummet_bg);
        plummet = BitmapFactory.decodeResource(getResources(), R.drawable.plummet);
        backWidth = back.getWidth();
        backHeight = back.getHeight();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowWidtn = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        mPointX = windowWidtn / 2;
    }

    public void setmChangeAngle(ChangeAngle mChangeAngle) {
        this.mChangeAngle = mChangeAngle;
    }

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

    private AccelHelper getAccelHelper() {
        // Passes the application context, not the view's context.
        return AccelHelper.getInstance(getContext().getApplicationContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is centred horizontally and its bottom edge sits on the screen's bottom
        // edge.
        canvas.drawBitmap(back, (windowWidtn - backWidth) / 2f, windowHeight - backHeight, null);
        drawPlummet(canvas);
    }

    public void changeAngel(float angel) {
        // Sets the angle directly and redraws, skipping the folding and listener call in
        // onTagAngleChanged.
        plummetDegree = angel;
        invalidate();
    }

    private void drawPlummet(Canvas canvas) {
        canvas.save();
        // Positive degrees turn the canvas clockwise around the pivot. The save here is not
        // restored in the shown draw path.
        canvas.rotate(plummetDegree, mPointX, mPointY);
        canvas.drawBitmap(plummet, (windowWidtn - plummet.getWidth()) / 2, 0, null);
    }

    @Override
    public void onTagAngleChanged() {
        plummetDegree = getAccelHelper().getCurrentAngleDegrees();
        Log.e("plummetDegree", "plummetDegree " + plummetDegree);
        // Java's % keeps the sign of the dividend, so both signs are handled. Traced: 45 stays 45,
        // 120 becomes 90, 200 becomes -90, 300 becomes -60, -100 becomes -90, -200 becomes 90 and
        // -300 becomes 60. Within each branch, Math.round(x*10)/10 keeps one decimal, so 12.34
        // becomes 123 and then 12.3.
        if (plummetDegree % 360 <= 90 & plummetDegree % 360 >= -90) {
            float change = (float) Math.round(plummetDegree * 10) / 10;
            mChangeAngle.changeAngle(change);
        } else if (plummetDegree % 360 > 90 & plummetDegree % 360 <= 180) {
            plummetDegree = 90;
            float change = (float) Math.round(plummetDegree * 10) / 10;
            mChangeAngle.changeAngle(change);
        } else if (plummetDegree % 360 > 180 & plummetDegree % 360 <= 270) {
            plummetDegree = -90;
            float change = (float) Math.round(plummetDegree * 10) / 10;
            mChangeAngle.changeAngle(change);
        } else if (plummetDegree % 360 > 270 & plummetDegree % 360 < 360) {
            plummetDegree = plummetDegree % 360 - 360;
            float change = (float) Math.round(plummetDegree * 10) / 10;
            mChangeAngle.changeAngle(change);
        } else if (plummetDegree % 360 < -90 & plummetDegree % 360 >= -180) {
            plummetDegree = -90;
            float change = (float) Math.round(plummetDegree * 10) / 10;
            mChangeAngle.changeAngle(change);
        } else if (plummetDegree % 360 < -80 & plummetDegree % 360 >= -270) {
            plummetDegree = 90;
            float change = (float) Math.round(plummetDegree * 10) / 10;
            mChangeAngle.changeAngle(change);
        } else if (plummetDegree % 360 < -270 & plummetDegree % 360 > -360) {
            plummetDegree = plummetDegree % 360 + 360;
            float change = (float) Math.round(plummetDegree * 10) / 10;
            mChangeAngle.changeAngle(change);
        }
        // Redraws even when no branch matched, which leaves the raw angle in plummetDegree.
        invalidate();
    }

    /**
     * 用于改变角度
     */
    public interface ChangeAngle {
        /**
         * Receives the folded angle rounded to one decimal.
         */
        void changeAngle(float change);
    }

}

/*
 * Models a protractor: a background bitmap at the bottom centre and two pointer bitmaps that
 * rotate about a pivot 11 px above the screen's bottom centre. On touch down, the finger position
 * becomes an angle from vertical, and a pointer within 20 degrees of it is selected. Moves then
 * set that pointer's angle, with a guard against a jump past ±90. Every onDraw reports the
 * absolute difference between the two pointer angles to the Change listener. The one-argument
 * constructor starts with the transparent background and the attribute constructor with the normal
 * one; changeStyle switches between them.
 */
package com.ixsavik.toolbox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixsavik.travel.R;

public class ProtractorView extends View {
    /**
     * Optional: when null, changeDegree reports nothing.
     */
    private Change mChange;
    public Bitmap back, pointer1, pointer2;
    boolean isTouchPoint1 = false;
    boolean isTouchPoint2 = false;
    /**
     * Half-width in degrees of the grab window around each pointer, with both ends excluded.
     */
    private int inDegree = 20;
    private int backWidth, backHeight, windowWidtn, windowHeight;
    /**
     * maxRotateAngle and minROtateAngle are the values a pointer is pinned to when the finger's
     * angle flips sign near horizontal.
     */
    private int maxRotateAngle = 90;
    private int minROtateAngle = -90;
    /**
     * Pointer 1 starts upright and pointer 2 starts pointing right, so the first report is 90.
     */
    private float point1Degree = 0;
    private float point2Degree = 90;
    private float mPointX = 0;
    private float mPointY = 0;
    /**
     * Angle of the latest touch in degrees from vertical, which touchAngle sets on down and on
     * move.
     */
    private float currentAngle = 0;

    public ProtractorView(Context context) {
        super(context);
        back = BitmapFactory.decodeResource(getResources(), R.drawable.protractor_tran);
        pointer1 = BitmapFactory.decodeResource(getResources(), R.drawable.pointer1);
        pointer2 = BitmapFactory.decodeResource(getResources(), R.drawable.pointer2);
        backWidth = back.getWidth();
        backHeight = back.getHeight();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowWidtn = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        mPointX = windowWidtn / 2;
        // Matches the pivot that drawPoint1 and drawPoint2 compute again for themselves.
        mPointY = windowHeight - 11;
    }

    public ProtractorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        back = BitmapFactory.decodeResource(getResources(), R.drawable.protractor_normal);
        pointer1 = BitmapFactory.decodeResource(getResources(), R.drawable.pointer1);
        pointer2 = BitmapFactory.decodeResource(getResources(), R.drawable.pointer2);
        backWidth = back.getWidth();
        backHeight = back.getHeight();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowWidtn = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        mPointX = windowWidtn / 2;
        mPointY = windowHeight - 11;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result;
        // Down, up and move are handled here and return true. Every other action, including
        // cancel, goes to the superclass.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                currentAngle = touchAngle(event.getX(), event.getY());
                // Both flags can be true when the pointers lie within 20 degrees of each other,
                // and then moves drive pointer 1 only.
                isTouchPoint1 = isTouchPoint1();
                isTouchPoint2 = isTouchPoint2();
                Log.e("touch", isTouchPoint1 + " " + isTouchPoint2);
                Log.e("beginAngle", "beginAngle: " + currentAngle + " " + isTouchPoint2 + " " + isTouchPoint1);
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                isTouchPoint1 = false;
                isTouchPoint2 = false;
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:

                // Ignores moves more than 3 px below the pivot. Below the pivot the denominator in
                // touchAngle changes sign and the angle would point to the wrong side.
                if (event.getY() - 3 > mPointY) {
                    result = true;
                    break;
                }
                currentAngle = touchAngle(event.getX(), event.getY());
                if (isTouchPoint1) {
                    // Example: pointer 1 at 87 with the finger slipping just below the pivot on
                    // the right yields about -89, so the pointer is pinned to 90 instead of
                    // jumping across.
                    if (point1Degree > 85 & currentAngle < 0) {
                        point1Degree = maxRotateAngle;
                    } else if (point1Degree < -85 & currentAngle > 0) {
                        point1Degree = minROtateAngle;
                    } else {
                        point1Degree = currentAngle;
                    }
                    invalidate();
                } else if (isTouchPoint2) {
                    if (point2Degree > 85 & currentAngle < 0) {
                        point2Degree = maxRotateAngle;
                    } else if (point2Degree < -85 & currentAngle > 0) {
                        point2Degree = minROtateAngle;
                    } else {
                        point2Degree = currentAngle;
                    }
                    invalidate();
                }
                result = true;
                break;
            default:
                result = super.dispatchTouchEvent(event);
                break;
        }
        return result;
    }

    /**
     * Returns atan(dx/dy) in degrees, where dy is positive above the pivot: right of centre is
     * positive and left is negative, in the open range -90 to 90. Example: pivot (540, 1909) and
     * touch (640, 1809) give 100/100, so atan 1 is 45 degrees. At the pivot's height the division
     * gives ±Infinity and the result is ±90.
     */
    private float touchAngle(float x, float y) {
        double lenght = (x - mPointX) / (mPointY - y);
        double radio = Math.atan(lenght);
        return (float) ((float) radio * 180f / Math.PI);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(back, (windowWidtn - backWidth) / 2f, windowHeight - backHeight, null);
        drawPoint1(canvas);
        drawPoint2(canvas);
        changeDegree();
    }

    public void changeStyle(boolean isTran) {
        // Decodes a new bitmap on each call. backWidth and backHeight keep the size measured in
        // the constructor.
        if (isTran) {
            back = BitmapFactory.decodeResource(getResources(), R.drawable.protractor_tran);
        } else {
            back = BitmapFactory.decodeResource(getResources(), R.drawable.protractor_normal);
        }
        invalidate();
    }

    public void setChange(Change mChange) {
        this.mChange = mChange;
    }

    /**
     * Reports the absolute difference: pointers at -30 and 45 give 75, and at 0 and 90 give 90.
     */
    private void changeDegree() {
        if (mChange != null) {
            if (point1Degree > point2Degree) {
                mChange.change(point1Degree - point2Degree);
            } else {
                mChange.change(point2Degree - point1Degree);
            }
        }
    }

    private boolean isTouchPoint1() {
        // Example: with point1Degree 0, a touch at 19.9 degrees selects pointer 1 and a touch at
        // 20 does not.
        return point1Degree - currentAngle < inDegree && point1Degree - currentAngle > -inDegree;
    }

    private boolean isTouchPoint2() {
        return point2Degree - currentAngle < inDegree && point2Degree - currentAngle > -inDegree;
    }


    private void drawArc(Canvas canvas) {
        canvas.restore();
        RectF oval = new RectF(0f, 0f, windowHeight, windowWidtn);
        Paint p = new Paint();
        p.setColor(0xffff0000);
        canvas.drawArc(oval, point1Degree, point2Degree, false, p);  //绘制圆弧
    }


    private void drawPoint1(Canvas canvas) {
        // Saves before rotating so that drawPoint2 can undo this rotation.
        canvas.save();
        canvas.rotate(point1Degree, windowWidtn / 2, windowHeight - 11);
        canvas.drawBitmap(pointer1, (windowWidtn - pointer1.getWidth()) / 2f, 0, null);
    }


    private void drawPoint2(Canvas canvas) {
        // Restores the save from drawPoint1 first, so pointer 2 rotates from the unrotated canvas
        // instead of adding to pointer 1's angle; drawPoint1 must therefore run first.
        canvas.restore();
        canvas.rotate(point2Degree, windowWidtn / 2, windowHeight - 11);
        canvas.drawBitmap(pointer2, (windowWidtn - pointer2.getWidth()) / 2f, 0, null);
    }

    /**
     * 根据角度变化相互变化实现
     */
    public interface Change {
        /**
         * 数值的改变通知UI改变角度
         */
        void change(float change);
    }

}

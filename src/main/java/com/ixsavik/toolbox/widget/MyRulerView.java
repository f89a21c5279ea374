/*
 * Draws a screen-wide ruler on a SurfaceView: a background bitmap, a row of tick marks with
 * centimetre labels, and two marker bitmaps that can be dragged sideways. init loads the bitmaps,
 * turns dp sizes into pixels, derives the tick spacing from the screen width and registers this
 * view as the surface callback. surfaceCreated paints the first frame. After that, each touch step
 * moves a marker and calls draw again. A drag follows the order down, move, up: onTouchBegain
 * picks a marker and sets touchStyle and unlockLineCanvas, onTouchMove reads them, and onTouchDone
 * clears them.
 */
package com.ixsavik.toolbox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.ixsavik.travel.R;

public class MyRulerView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * kedu1 and kedu2 are drawn with their left edge at kedu1LineX and kedu2LineX and their top at
     * y 0; back is drawn at the origin so that it covers the last frame.
     */
    public Bitmap back, kedu1, kedu2;
    /**
     * Chooses between drawCmNum and drawInchNum in draw.
     */
    private boolean isCM = true;
    private int kedu1Width, kedu2Width;
    Paint fontPaint;

    /**
     * Taken from the default display's metrics, so these are full-screen pixels, not the view's
     * measured size.
     */
    public int SCREEN_W, SCREEN_H;

    /**
     * RULE_HEIGHT is the length of a full tick, and drawCmNum sets RULE_SCALE again for each tick
     * as a fraction of it.
     */
    public float RULE_HEIGHT, RULE_SCALE;
    public float FONT_SIZE;
    /**
     * PADDING is half the kedu1 bitmap width, and PADDING_RIGHT is SCREEN_W minus that; together
     * they bound the marker positions and the range of ticks.
     */
    public float PADDING, PADDING_RIGHT;

    public MyRulerView(Context context) {
        super(context);
        init(context);
    }

    public MyRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setIsCm(boolean isCM) {
        // Redraws at once. If the surface does not exist yet, draw catches the failure and paints
        // nothing.
        this.isCM = isCM;

        /**
         * 切换显示
         */
        draw();
    }

    //刻度尺相关变量声明
    public float RADIUS_BIG, RADIUS_MEDIUM, RADIUS_SMALL;
    /**
     * Pixel distance between two adjacent ticks.
     */
    public float UNIT_MM;
    public float CYCLE_WIDTH, DISPLAY_SIZE_BIG, DISPLAY_SIZE_SMALL;

    //触摸相关变量
    private float kedu1StarttartX;
    private float kedu2StarttartX;

    /**
     * Marker positions start at 0, which lies left of PADDING until the first drag clamps them.
     */
    private float kedu1LineX = 0;
    /**
     * Vertical grab bands are raw pixels, not dp: y must lie strictly between 300 and 380 to grab
     * marker 1, and between 400 and 480 for marker 2.
     */
    private float kedu1TouchY1 = 300;
    private float kedu1TouchY2 = 380;

    private float kedu2LineX = 0;
    private float kedu2TouchY1 = 400;
    private float kedu2TouchY2 = 480;

    /**
     * -1 means no marker is held, 0 means kedu1 and 1 means kedu2.
     */
    private int touchStyle = -1;

    private float lineOffset;

    /**
     * True only from a successful grab until the touch ends; onTouchMove ignores motion while it
     * is false.
     */
    boolean unlockLineCanvas = false;


    /**
     * A marker is grabbed when x lies within 2*PADDING of its left edge, on either side, and y is
     * inside its band. Marker 2 is tested only if marker 1 was missed. Example: PADDING 30,
     * kedu1LineX 100, touch at (150, 350) gives an offset of 50, which is at most 60, and y is
     * between 300 and 380, so marker 1 is held.
     */
    private void onTouchBegain(float x, float y) {
        Log.e("y", "y: " + y);
        lineOffset = Math.abs(x - kedu1LineX);
        if (lineOffset <= PADDING * 2 && (y < kedu1TouchY2 & y > kedu1TouchY1)) {
            kedu1StarttartX = x;
            unlockLineCanvas = true;
            touchStyle = 0;
        }
        if (!unlockLineCanvas) {
            lineOffset = Math.abs(x - kedu2LineX);
            if (lineOffset <= PADDING * 2 && (y < kedu2TouchY2 & y > kedu2TouchY1)) {
                kedu2StarttartX = x;
                unlockLineCanvas = true;
                touchStyle = 1;
            }
        }
        Log.e("touch", "x: " + x + " Y: " + y + " lineOffset: " + lineOffset + " PADDING " + PADDING);
    }

    /**
     * Adds the finger's movement to the held marker, clamps it to [PADDING, PADDING_RIGHT] and
     * redraws. Example: kedu1LineX 100 with a last x of 150 and a new x of 170 moves the marker to
     * 120. The reference x is updated even when clamping happens, so reversing direction moves the
     * marker back at once.
     */
    private void onTouchMove(float x, float y) {
        if (unlockLineCanvas) {
            if (touchStyle == 0) {
                kedu1LineX += x - kedu1StarttartX;
                if (kedu1LineX < PADDING) {
                    kedu1LineX = PADDING;
                } else if (kedu1LineX > PADDING_RIGHT) {
                    kedu1LineX = PADDING_RIGHT;
                }

                kedu1StarttartX = x;
                draw();
            } else if (touchStyle == 1) {
                kedu2LineX += x - kedu2StarttartX;
                if (kedu2LineX < PADDING) {
                    kedu2LineX = PADDING;
                } else if (kedu2LineX > PADDING_RIGHT) {
                    kedu2LineX = PADDING_RIGHT;
                }
                kedu2StarttartX = x;
                draw();
            }
        }

    }

    /**
     * Releases the grab and redraws. kedu2StarttartX is left as it is because the next grab of
     * marker 2 overwrites it.
     */
    private void onTouchDone(float x, float y) {
        unlockLineCanvas = false;
        kedu1StarttartX = -1;
        touchStyle = -1;
        draw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //得到当前的x,和y
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchBegain(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchDone(event.getX(), event.getY());
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private void init(Context context) {
        back = BitmapFactory.decodeResource(getResources(), R.drawable.buler_bg);
        kedu1 = BitmapFactory.decodeResource(getResources(), R.drawable.kedu1);
        kedu2 = BitmapFactory.decodeResource(getResources(), R.drawable.kedu2);

        //初始化变量
        kedu1Width = kedu1.getWidth();
        kedu2Width = kedu2.getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        RADIUS_BIG = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, dm);
        RADIUS_MEDIUM = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        RADIUS_SMALL = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, dm);
        CYCLE_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        DISPLAY_SIZE_BIG = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
        DISPLAY_SIZE_SMALL = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        RULE_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
        FONT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);

        // Integer division: a 61 px wide kedu1 gives a PADDING of 30.
        PADDING = (kedu1Width / 2);
        SCREEN_W = dm.widthPixels;
        SCREEN_H = dm.heightPixels;

        PADDING_RIGHT = SCREEN_W - PADDING;
        // Computed in integer arithmetic before it is stored as a float. Example: SCREEN_W 1080
        // and kedu1Width 60 give 1020 / 100 = 10 px, so the fraction .2 is lost.
        UNIT_MM = (SCREEN_W - kedu1Width) / 100;

        // Registering the callback is what triggers surfaceCreated and with it the first draw.
        holder = getHolder();
        holder.addCallback(this);
        paint = new Paint();
        paint.setColor(0xff1eb8f8);

        fontPaint = new Paint();
        fontPaint.setTextSize(FONT_SIZE);
        fontPaint.setAntiAlias(true);
        fontPaint.setColor(0xff1eb8f8);

    }

    private void drawkedu1(Canvas canvas) {
        canvas.drawBitmap(kedu1, kedu1LineX, 0, null);
    }

    private void drawkedu2(Canvas canvas) {
        canvas.drawBitmap(kedu2, kedu2LineX, 0, null);
    }

    /**
     * Draws one tick per step from PADDING rightwards. Every tick is half height. A multiple of 10
     * is full height and gets the label i/10. Any other multiple of 5 is three quarters. Example:
     * i=10 draws a full tick labelled "1", i=15 a 0.75 tick, and i=7 a 0.5 tick.
     */
    private void drawCmNum(Canvas canvas) {
        float start = PADDING;
        int i = 0;
        // Runs while start is less than SCREEN_W - PADDING. With PADDING 30, UNIT_MM 10 and a
        // width of 1080, start goes 30, 40, and so on up to 1040, which is 102 ticks.
        while (SCREEN_W - PADDING - start > 0) {
            RULE_SCALE = 0.5f;
            if (i % 5 == 0) {
                if ((i & 1) == 0) {


                    RULE_SCALE = 1;
                    String text = String.valueOf(i / 10);

                    Rect mBounds = new Rect();
                    float textWidth = fontPaint.measureText(text);
                    fontPaint.getTextBounds(text, 0, text.length(), mBounds);
                    // The label is centred on the tick using its measured width and placed below
                    // the full tick height.
                    canvas.drawText(text, start - textWidth / 2, FONT_SIZE / 2 + mBounds.height() + RULE_HEIGHT, fontPaint);

                } else {
                    RULE_SCALE = 0.75f;
                }
            }

            RectF rect = new RectF();
            // Each tick is a 2 px wide bar centred on start and hanging down from the top edge.
            rect.left = start - 1;
            rect.top = 0;
            rect.right = start + 1;
            rect.bottom = rect.top + RULE_HEIGHT * RULE_SCALE;
            canvas.drawRect(rect, paint);

            start = start + UNIT_MM;
            i++;
        }
    }

    private void drawInchNum(Canvas canvas) {

    }


    SurfaceHolder holder;
    Paint paint;

    /**
     * Paints the background, the scale of the chosen unit and both markers. It is called from the
     * surface thread, from touch handlers and from setIsCm.
     */
    private void draw() {

        // lockCanvas may return null when the surface is unavailable. The exception this causes is
        // swallowed, and the finally block posts only a canvas that was actually locked, so every
        // lock is paired with exactly one unlock.
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            // Drawing order matters: the background erases the previous frame, then the scale is
            // drawn, then both markers on top.
            canvas.drawBitmap(back, 0, 0, null);
            if (isCM) {
                drawCmNum(canvas);
            } else {
                drawInchNum(canvas);
            }
            drawkedu1(canvas);
            drawkedu2(canvas);

        } catch (Exception e) {

        } finally {
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The first frame is painted on a new thread, and later frames are painted from touch
        // handlers on the UI thread.
        new Thread() {
            @Override
            public void run() {
                draw();
            }
        }.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}

/*
 * Draws an on-screen ruler on a SurfaceView and measures the gap between two draggable marker
 * bitmaps. The scale spans the screen width inside the padding and stands for 10 cm or 5 inches,
 * depending on isCM. A press picks one marker, each move shifts it by the finger's delta, and up
 * or cancel releases it; moves and releases call draw(). draw() locks the holder's canvas, paints
 * the background, ticks and markers, and converts the markers' pixel gap into the current unit for
 * the Change callback. The first draw starts on a background thread once the surface exists.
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

public class MyRuler extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    /**
     * The whole scale width is split into this many units from pixel width, not screen density.
     */
    private float MAC_CM = 10;//定义cm尺 10
    private float MAC_INCH = 5;//定义inch尺 5
    private boolean isCM = true;
    Paint paint;
    public Bitmap back;
    public Bitmap kedu1;
    public Bitmap kedu2;
    private float kedu1LineX = 0;
    private float kedu2LineX = 0;
    /**
     * Marker 1 can be grabbed only when y is strictly between 360 and 560 px, and marker 2 only
     * between 560 and 760 px, so y = 560 grabs neither.
     */
    private float kedu1TouchY1 = 360;
    private float kedu1TouchY2 = 560;
    private float kedu2TouchY1 = 560;
    private float kedu2TouchY2 = 760;
    private float kedu1StarttartX;
    private float kedu2StarttartX;
    /**
     * -1 means no marker is held, 0 means marker 1 and 1 means marker 2.
     */
    private int touchStyle = -1;
    private float lineOffset;
    private int kedu1Width;

    public int PADDING_RIGHT;
    public int PADDING;
    public int SCREEN_W;
    public int SCREEN_H;
    public float RULE_HEIGHT;
    public float FONT_SIZE;
    private float MIN_LENGTH;
    Paint fontPaint;
    private Change mChange;

    public void setmChange(Change mChange) {
        this.mChange = mChange;
    }

    public MyRuler(Context context) {
        super(context);
        init(context);
    }

    public MyRuler(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * 是否是cm尺
     */
    public void setIsCm(boolean isCm) {
        this.isCM = isCm;
        // Marker pixel positions stay the same, so the same gap is redrawn and reported in the
        // other unit.
        draw();
    }

    /**
     * 初始化
     */
    private void init(Context context) {
        back = BitmapFactory.decodeResource(getResources(), R.drawable.buler_bg);
        kedu1 = BitmapFactory.decodeResource(getResources(), R.drawable.kedu1);
        kedu2 = BitmapFactory.decodeResource(getResources(), R.drawable.kedu2);
        kedu1Width = kedu1.getWidth();
        // The scale starts at x = PADDING, so a marker whose left edge is at 0 has its horizontal
        // centre over the zero tick.
        PADDING = kedu1Width / 2;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        SCREEN_W = dm.widthPixels;
        SCREEN_H = dm.heightPixels;
        // This is the largest left edge either marker may take, measured with kedu1's width for
        // both.
        PADDING_RIGHT = SCREEN_W - kedu1Width;
        RULE_HEIGHT = 60;//刻度高度
        // 20 dp in pixels, e.g. 60 px at density 3.
        FONT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);//刻度上面数字大小
        holder = getHolder();
        // Needed so that surfaceCreated fires and performs the first draw.
        holder.addCallback(this);
        paint = new Paint();
        paint.setColor(0xff1eb8f8);
        fontPaint = new Paint();
        fontPaint.setTextSize(FONT_SIZE);
        fontPaint.setAntiAlias(true);
        fontPaint.setColor(0xff1eb8f8);
    }

    /**
     * 触摸开始时
     */
    private void onTouchBegain(float x, float y) {

        // Measured from the marker's left edge, with a tolerance of 3 x PADDING, e.g. 60 px when
        // PADDING is 20.
        lineOffset = Math.abs(x - kedu1LineX);
        if (lineOffset <= PADDING * 3 & y < kedu1TouchY2 & y > kedu1TouchY1) {
            kedu1StarttartX = x;

            unlockLineCanvas = true;
            touchStyle = 0;
        }
        // Marker 1 takes priority; marker 2 is tried only when marker 1 was not grabbed.
        if (!unlockLineCanvas) {
            lineOffset = Math.abs(x - kedu2LineX);
            if (lineOffset <= PADDING * 3 & y < kedu2TouchY2 & y > kedu2TouchY1) {
                kedu2StarttartX = x;

                unlockLineCanvas = true;
                touchStyle = 1;
            }
        }
    }

    /**
     * 滑动时
     */
    private void onTouchMove(float x, float y) {
        if (unlockLineCanvas) {
            if (touchStyle == 0) {
                // 计算滑动 的距离差 对线进行限制
                kedu1LineX += x - kedu1StarttartX;
                if (kedu1LineX < 0) {
                    kedu1LineX = 0;
                } else if (kedu1LineX > PADDING_RIGHT) {
                    kedu1LineX = PADDING_RIGHT;
                }
                // The reference point is reset so the next move adds only its own delta.
                kedu1StarttartX = x;
                draw();
            } else if (touchStyle == 1) {
                kedu2LineX += x - kedu2StarttartX;
                if (kedu2LineX < 0) {
                    kedu2LineX = 0;
                } else if (kedu2LineX > PADDING_RIGHT) {
                    kedu2LineX = PADDING_RIGHT;
                }
                kedu2StarttartX = x;
                draw();
            }
        }
    }

    /**
     * 触摸结束
     */
    private void onTouchDone(float x, float y) {
        unlockLineCanvas = false;
        kedu1StarttartX = -1;
        touchStyle = -1;
        draw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchBegain(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                onTouchDone(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchDone(event.getX(), event.getY());
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP coming after DOWN.
        return true;
    }

    /**
     * 画上划线
     */
    private void drawkedu1(Canvas canvas) {
        canvas.drawBitmap(kedu1, kedu1LineX, 0, null);

    }

    /**
     * 画下划线
     */
    private void drawkedu2(Canvas canvas) {
        canvas.drawBitmap(kedu2, kedu2LineX, 0, null);

    }

    /**
     * 画厘米数
     */
    private void drawCmNum(Canvas canvas, boolean isCm) {
        float macLength;
        if (isCm) {
            macLength = MAC_CM;
        } else {
            macLength = MAC_INCH;
        }
        float x = PADDING;
        // Pixels per tick, over the same scale width that draw() measures lengths on. E.g. width
        // 1080, PADDING 20: (1080 - 40 - 4) / 10 = 103.6, then / 10 = 10.36 px for cm or / 5 =
        // 20.72 px for inch.
        MIN_LENGTH = (SCREEN_W - PADDING * 2 - 4) / 10f / macLength;
        Log.e("MIN_LENGTH", "" + PADDING + "MIN_LENGTH: " + MIN_LENGTH + " " + (SCREEN_W - PADDING * 2 - 4));
        // The loop draws macLength x 10 + 1 ticks: 101 for cm and 51 for inch. Every fifth tick is
        // 25 px longer.
        for (int i = 0; i < macLength * 10 + 1; i++) {
            if (i % 5 == 0) {
                RectF rect = new RectF();
                rect.left = x - 1;
                rect.top = 0;
                rect.right = x + 1;
                rect.bottom = rect.top + RULE_HEIGHT + 25;
                canvas.drawRect(rect, paint);
                // Multiples of 5 that are also even are multiples of 10, so labels fall only on
                // whole units, e.g. i = 20 is labelled "2".
                if ((i & 1) == 0) {//偶数刻度标数字
                    String txt = String.valueOf(i / 10);
                    Rect bounds = new Rect();
                    float txtWidth = fontPaint.measureText(txt);
                    fontPaint.getTextBounds(txt, 0, txt.length(), bounds);
                    // The text is centred on the tick, with its baseline placed one text height
                    // below RULE_HEIGHT + 35, past the ends of the long ticks.
                    canvas.drawText(txt, x - txtWidth / 2,
                            RULE_HEIGHT + 35 + bounds.height(), fontPaint);
                }
                x += MIN_LENGTH;
            } else {
                RectF rect = new RectF();
                rect.left = x - 1;
                rect.top = 0;
                rect.right = x + 1;
                rect.bottom = rect.top + RULE_HEIGHT;
                canvas.drawRect(rect, paint);
                x += MIN_LENGTH;
            }
        }
    }

    /**
     * Set on press when a marker is grabbed and cleared on up or cancel; moves are ignored while
     * it is false.
     */
    boolean unlockLineCanvas = false;

    private void draw() {
        Canvas canvas = null;
        try {
            // If the surface is unavailable, lockCanvas returns null; the resulting exception is
            // swallowed by the empty catch and nothing is posted.
            canvas = holder.lockCanvas();
            canvas.drawBitmap(back, 0, 0, null);
            drawCmNum(canvas, isCM);
            drawkedu1(canvas);
            drawkedu2(canvas);
            float length;
            if (isCM) {
                // The gap in pixels over the scale width, times the unit count, e.g. width 1080
                // and PADDING 20 give 1036 px, so a 518 px gap reads 5.0 cm or 2.5 inch.
                length = MAC_CM * Math.abs(kedu1LineX - kedu2LineX) / (SCREEN_W - PADDING * 2 - 4);
            } else {
                length = MAC_INCH * Math.abs(kedu1LineX - kedu2LineX) / (SCREEN_W - PADDING * 2 - 4);
            }
            // Rounds to two decimals, e.g. 3.14159 gives 314.159, then 314, then 3.14.
            length = (float) Math.round(length * 100) / 100;//四舍五入
            mChange.change(length);
        } catch (Exception e) {
        } finally {
            if (canvas != null) {
                // Runs in finally, so a locked canvas is posted even if drawing or the callback
                // throws.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Later calls to draw() run on the caller's thread, from touch handling or setIsCm.
        new Thread() {
            @Override
            public void run() {
                draw();
            }
        }.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Receives the length, rounded to two decimals in cm or inch according to isCM, on every
     * successful draw.
     */
    public interface Change {
        void change(float length);
    }
}

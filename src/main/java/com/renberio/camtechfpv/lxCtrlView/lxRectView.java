/*
 * Draws a green rectangle over its area and turns short taps into touch points given as fractions
 * of the view's size. Callers pass rectangles as fractions too; setDrawRect and setSelectRect
 * scale them by the current width and height into pixel fields, and resetPath zeroes all of them.
 * onDraw paints only the draw rectangle, using greenPaint. A touch gesture that ends with fewer
 * than eight move events reaches listener as one normalized PointF.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import unnamed.UavController;

public class lxRectView extends View
{
    public static interface OnPointTouchListener {
        void onPointTouched(PointF pt);
    }

    public Paint bluePaint;
    public Paint redPaint;
    public Paint greenPaint;

    public float drawLeft;
    public float drawTop;
    public float drawRight;
    public float drawBottom;
    public float selectLeft;
    public float selectTop;
    public float selectRight;
    public float selectBottom;
    public float  pathX;
    public float  pathY;
    public float  pathWidth;
    public float  pathHeight;

    public float touchSlopX = 0.06f;
    public float touchSlopY = 0.07f;

    public OnPointTouchListener listener = null;
    public int moveCount = 0;
    public boolean pressed = false;
    public final UavController.TrackData touchPoint = new UavController.TrackData();

    /**
     * Each constructor calls this so the paints exist before the first onDraw; all three draw
     * 5-pixel outlines, not fills.
     */
    public final void initPaints()
    {
        bluePaint = new Paint();
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(5f);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(5f);

        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(5f);
    }

    /**
     * Takes fractions of the view size, e.g. left 0.25 on a 400-pixel-wide view stores selectLeft
     * 100; before layout, when width or height is 0, the call is ignored and the old values stay.
     */
    public void setSelectRect(float left, float top, float right, float bottom)
    {
        float width = getWidth();
        float height = getHeight();

        if(width <= 0 || height <= 0) return;

        selectLeft = width * left;
        selectTop = height * top;
        selectRight =width * right;
        selectBottom = height * bottom;

        postInvalidate();
    }

    /**
     * Same scaling as setSelectRect, but it does not call postInvalidate, so the new rectangle
     * appears at the next redraw requested elsewhere.
     */
    public void setDrawRect(float left, float top, float right, float bottom)
    {
        float width = getWidth();
        float height = getHeight();

        if(width <= 0 || height <= 0) return;

        drawLeft = width * left;
        drawTop = height * top;
        drawRight =width * right;
        drawBottom = height * bottom;
    }

    public void resetPath() {
        drawLeft = drawTop = drawRight = drawBottom = 0.0f;
        selectLeft = selectTop = selectRight = selectBottom = 0.0f;
        pathX = pathY = pathWidth = pathHeight = 0.0f;

        // postInvalidate can be called from any thread; it queues a redraw that shows the now
        // empty rectangle.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(drawLeft, drawTop, drawRight, drawBottom, greenPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float width = getWidth();
        float height = getHeight();

        switch(event.getAction()){

            case MotionEvent.ACTION_DOWN:
                // Each gesture starts its move count at zero.
                moveCount = 0;
                break;

            // a touch with fewer than 8 move events counts as a tap
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // e.g. on a 400x300 view, lifting at (100, 150) after 3 moves reports (0.25, 0.5);
                // a CANCEL is handled the same as an UP.
                if (moveCount < 8) {
                    if(listener != null)
                        listener.onPointTouched(new PointF(x / width, y / height));
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Capped at 8, which is all the tap test above needs.
                if(moveCount < 8)
                    ++moveCount;
                break;
        }

        String.format(Locale.ENGLISH, "onTouchEvent: %5.1f, %5.1f %5.1f %5.1f  moveCount:%d", x, y, width, height, moveCount);

        // Returning true for every event, ACTION_DOWN included, makes Android keep delivering the
        // rest of the gesture to this view.
        return true;
    }


    public lxRectView(Context context) {
        super(context);
        initPaints();
    }

    public lxRectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public lxRectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }
}

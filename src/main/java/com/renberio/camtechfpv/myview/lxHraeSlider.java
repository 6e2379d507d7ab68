/*
 * Implements a self-drawn joystick whose state is xValue and yValue in ranges the caller sets.
 * Every change goes through setPosition, which clamps to the range halves that enMask allows,
 * stores the values, sends Move to listener and schedules a redraw. Touch input maps the finger's
 * offset from the pad centre, measured in pad radii, onto the range, while the accelerometer calls
 * setPosition directly. touching and gyoEnabled together decide whether refresh may snap the knob
 * back. Pad geometry is recomputed from the current view size on each use, so it follows layout
 * changes.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen stick: a round pad with a knob. The position runs over xMin..xMax and yMin..yMax (y
 * grows upward); getXPercent/getYPercent give it as 0..1 with 0.5 at the centre. A touch anywhere
 * in the view puts the knob under the finger (limited to the pad and to the enabled directions);
 * on release x returns to the centre, and y too unless middle return is off (a throttle without
 * altitude hold stays where it was left). While gyoEnabled is set, touches are ignored and
 * setPosition (the accelerometer) moves the knob.
 */
public class lxHraeSlider extends View {
    /**
     * Shift of the pad's centre from the view's centre, as a fraction (-1..1) of the free room
     * between the pad and the view's edge. (0, 0.35) sits the pad a little below the middle.
     */
    public static class Offset {
        public float x;
        public float y;

        public Offset(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Directions the knob may move away from the centre.
     */
    public static class HraeEnableMask {
        public boolean left;
        public boolean right;
        public boolean up;
        public boolean down;

        public HraeEnableMask(boolean left, boolean right, boolean up, boolean down) {
            this.left = left;
            this.right = right;
            this.up = up;
            this.down = down;
        }
    }

    public enum Event { Down, Move, Up }

    public interface Listener {
        void onHraeEvent(lxHraeSlider slider, Event event);
    }

    public Listener listener = null;
    /**
     * Set while the gyro steers this stick.
     */
    public boolean gyoEnabled = false;

    /**
     * setXRange and setYRange recentre the knob, so any position set before a range change is
     * lost.
     */
    public float xMin = 0f, xMax = 1f, yMin = 0f, yMax = 1f;
    public float xValue = 0.5f, yValue = 0.5f;
    public Offset ofst = new Offset(0f, 0f);
    public HraeEnableMask enMask = new HraeEnableMask(true, true, true, true);
    public boolean middleY = true;
    public boolean hidden = false;
    public boolean touching = false;

    private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lxHraeSlider(@NonNull Context context) {
        super(context);
        padPaint.setColor(0x66FFFFFF);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
        knobPaint.setColor(0xFF1E88E5);
    }

    public void setXRange(float min, float max) {
        xMin = min;
        xMax = max;
        xValue = (min + max) / 2f;
        invalidate();
    }

    public void setYRange(float min, float max) {
        yMin = min;
        yMax = max;
        yValue = (min + max) / 2f;
        invalidate();
    }

    public void setOfst(Offset offset) {
        ofst = offset;
        invalidate();
    }

    public void setEnMg(HraeEnableMask mask) {
        enMask = mask;
        // Re-clamping the current position applies a newly disabled direction at once; it also
        // sends a Move event.
        setPosition(xValue, yValue);
    }

    // Hidden, the pad is not drawn; the stick still answers touches.
    public void setbHidden(boolean bHidden) {
        hidden = bHidden;
        invalidate();
    }

    // Whether y returns to the centre on release.
    public void setMiddleEyVl(boolean middle) {
        middleY = middle;
    }

    public float getXPercent() {
        // An empty range (min == max) reports the centre instead of dividing by zero.
        return xMax == xMin ? 0.5f : (xValue - xMin) / (xMax - xMin);
    }

    public float getYPercent() {
        return yMax == yMin ? 0.5f : (yValue - yMin) / (yMax - yMin);
    }

    /**
     * Moves the knob to (x, y) in range units, within the enabled directions.
     */
    public void setPosition(float x, float y) {
        float xMid = (xMin + xMax) / 2f, yMid = (yMin + yMax) / 2f;
        // A disabled direction pins its limit to the midpoint. Example: with a y range of 0..100
        // and down off, y = 20 becomes max(50, min(100, 20)) = 50, so the knob cannot go below
        // centre.
        x = Math.max(enMask.left ? xMin : xMid, Math.min(enMask.right ? xMax : xMid, x));
        y = Math.max(enMask.down ? yMin : yMid, Math.min(enMask.up ? yMax : yMid, y));
        xValue = x;
        yValue = y;
        if (listener != null) listener.onHraeEvent(this, Event.Move);
        // Unlike invalidate, postInvalidate may be called off the UI thread, so the redraw request
        // is valid wherever setPosition runs.
        postInvalidate();
    }

    /**
     * Applies the release rule when no finger holds the stick (so turning the gyro off centres it)
     * and redraws.
     */
    public void refresh() {
        if (!touching && !gyoEnabled) release();
        postInvalidate();
    }

    private void release() {
        // x always returns to centre; y keeps its value when middleY is off.
        setPosition((xMin + xMax) / 2f, middleY ? (yMin + yMax) / 2f : yValue);
    }

    private float padRadius() {
        return Math.min(getWidth(), getHeight()) * 0.3f;
    }

    private float padCenterX() {
        return getWidth() / 2f + ofst.x * (getWidth() / 2f - padRadius());
    }

    private float padCenterY() {
        // The free room is half the height minus the radius, so ofst.y = 1 puts the pad's bottom
        // on the view's bottom edge. Example: height 200 and radius 60 with ofst.y 0.35 give 100 +
        // 0.35 * 40 = 114.
        return getHeight() / 2f + ofst.y * (getHeight() / 2f - padRadius());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gyoEnabled || !isEnabled()) {
            // No finger holds the stick while the gyro steers it.
            touching = false;
            // Returning false refuses the gesture, so its later events do not come back to this
            // view.
            return false;
        }
        float r = padRadius();
        // A view that has not been laid out has zero size, and dividing by r would give
        // infinities.
        if (r <= 0) return false;
        float dx = Math.max(-1f, Math.min(1f, (event.getX() - padCenterX()) / r));
        // Screen y grows downward, so it is subtracted from the centre to make up positive;
        // clamping to -1..1 pins touches beyond the pad to its edge. Example: centre y 114, radius
        // 60 and touch y 54 give dy 1, which maps a 0..100 range to y 100.
        float dy = Math.max(-1f, Math.min(1f, (padCenterY() - event.getY()) / r));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (listener != null) listener.onHraeEvent(this, Event.Down);
                // fall through: the knob jumps under the finger
            case MotionEvent.ACTION_MOVE:
                setPosition((xMin + xMax) / 2f + dx * (xMax - xMin) / 2f, (yMin + yMax) / 2f + dy * (yMax - yMin) / 2f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // release runs before Up is sent, so listener already has the centred values,
                // delivered through a Move, when Up arrives.
                release();
                if (listener != null) listener.onHraeEvent(this, Event.Up);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hidden) return;
        float r = padRadius(), cx = padCenterX(), cy = padCenterY();
        canvas.drawCircle(cx, cy, r, padPaint);
        canvas.drawCircle(cx, cy, r, linePaint);
        canvas.drawLine(cx - r, cy, cx + r, cy, linePaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, linePaint);
        float kx = cx + (getXPercent() - 0.5f) * 2f * r;
        // The minus is needed because the percent grows upward while canvas y grows downward; a
        // percent of 0 or 1 puts the knob's centre on the pad's rim.
        float ky = cy - (getYPercent() - 0.5f) * 2f * r;
        canvas.drawCircle(kx, ky, r * 0.35f, knobPaint);
    }
}

/*
 * A horizontal slider holding a value from 0 to 64 (starting at 32), with a thumb view and a text
 * label showing the whole-number value. The host must call setLayoutParams with an explicit pixel
 * size: that sets the track, thumb and margin sizes and places the thumb, and until then every
 * value maps to x = 0. A press on the left or right half of the view steps the value down or up by
 * one and logs an event. The listener hears the final value only when the finger lifts or the
 * gesture is cancelled.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lcfld.vision410w.R;
import com.renberio.camtechfpv.MyApplication;

import java.util.Locale;

public class lgCarSlider extends RelativeLayout {

    /**
     * When false, onTouchEvent consumes touches without changing the value or notifying the
     * listener.
     */
    public boolean enabled = true;
    public float margin = 0;
    /**
     * Pixel width of the view; it starts at 1 and is replaced by layoutParams.width.
     */
    public float trackWidth = 1;

    public Context context;

    // 自动调整
    public float thumbWidth = 1;

    /**
     * Clamped to 0..64 by setValue; 32 is both the start value and the value that selects the
     * other log event code.
     */
    public float value = 32;

    public FrameLayout thumbLayout = null;
    public TextView valueText = null;

    public lgCarSlider(Context context) {
        super(context);

        init(context);
    }

    public lgCarSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public lgCarSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }


    private void setValueOffsetX(float x) {
        // Maps a pixel x to a value. x is clamped to [margin + thumb/2, trackWidth - margin -
        // thumb/2], shifted so that range starts at 0, then scaled onto 0..64. With the defaults
        // (trackWidth 1, thumbWidth 1, margin 0), offsetWidth is 0, so the early return avoids a
        // division by zero.
        float offsetWidth = trackWidth - thumbWidth - (margin * 2);
        if (offsetWidth <= 0) {
            return;
        }

        if (x < (thumbWidth / 2 + margin)) {
            x = margin + thumbWidth / 2;
        } else if (x > trackWidth - thumbWidth / 2 - margin) {
            x = trackWidth - margin - thumbWidth / 2;
        }

        x -= (thumbWidth / 2 + margin);
        value = 0 + (x / offsetWidth) * (64 - 0);

        setValue(value);
    }

    public void init(Context context) {
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.lg_car_slider, this, true);
        thumbLayout = view.findViewById(R.id.sliderth_layout);
        valueText = view.findViewById(R.id.slidertext);
        // Sets the label to the start value before any layout pass.
        valueText.setText(String.format(Locale.ENGLISH, "%d", (int) value));
    }

    public float getSeekPrecent() {
        // Fraction of the 0..64 range, for example 0.5 at value 32.
        return (value - 0) / (64 - 0);
    }

    public float getValue() {
        return value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!enabled)
            return true;

        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press position only picks a direction, so each press changes the value by
                // exactly one step, and setValue clamps it at 0 and 64.
                if (x < trackWidth / 2) {
                    setValue(value - 1);
                } else {
                    setValue(value + 1);
                }

                if ((int) value == 32) {
                    MyApplication.logEvent(3, 0);
                } else {
                    MyApplication.logEvent(2, 0);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener is told once per gesture, on lift or cancel, and not on each step.
                if (listener != null) {
                    listener.onValueChanged(this, getValue());
                }
                break;
        }
        return true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        int width = layoutParams.width;
        int height = layoutParams.height;
        // Reads layoutParams.width directly, so an exact pixel size is needed; MATCH_PARENT or
        // WRAP_CONTENT would give a negative width here.
        this.trackWidth = width;

        // Thumb and margins scale with the track. For a 1000 px track, the thumb is about 18.7 px
        // and each margin about 113.9 px, which leaves about 753.4 px of travel.
        this.thumbWidth = this.trackWidth * 0.018707482f;
        this.margin = this.trackWidth * 0.11394558f;

        // 设置文字大小
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(width, height) * 0.4f);

        ViewGroup.MarginLayoutParams lps = new RelativeLayout.LayoutParams(
                (int) thumbWidth,
                layoutParams.height
        );
        lps.setMargins(0, 0, 0, 0);
        thumbLayout.setLayoutParams(lps);

        // Re-applies the current value so the thumb moves to match the new sizes.
        setValue(value);
    }

    public void setValue(float v) {
        if ((v < 0)) {
            v = 0;
        } else if (v > 64) {
            v = 64;
        }
        value = v;

        float offsetWidth = trackWidth - thumbWidth - (margin * 2);
        // Inverse of setValueOffsetX. On a 1000 px track, value 32 gives offsetX of about 376.7,
        // so the thumb's left edge lands at about 490.6 px.
        float offsetX = 0 + ((v - 0) / (64 - 0)) * offsetWidth;
        thumbLayout.setX(offsetX + margin);

        valueText.setText(String.format(Locale.ENGLISH, "%.0f", value));
    }

    public interface ValueChangeListener {
        void onValueChanged(lgCarSlider slider, float value);
    }

    /**
     * Null by default; callers assign it directly.
     */
    public ValueChangeListener listener;
}

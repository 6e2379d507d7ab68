/*
 * Lays out a fixed three-child title bar by hand. onMeasure takes exactly the size it is given and
 * sizes the title text and both buttons from the bar height. onLayout then stretches the title
 * over the whole bar and places a square button at each end. The buttons are added after the
 * title, so they draw above it and get touches first where they overlap. This object is the click
 * listener of both buttons and turns the clicked view into a ButtonPosition for listener.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Title bar: a square button at each end and a centred title. Clicks on the buttons go to
 * listener with the button's position.
 */
public class lxTopView extends ViewGroup implements View.OnClickListener {
    public interface TopViewListener {
        void onTopViewClick(lxTopView view, ButtonPosition which);
    }

    public enum ButtonPosition {
        Left,
        Right
    }

    public TopViewListener listener = null;
    public ImageView leftButton, rightButton;
    public TextView titleText;

    public lxTopView(Context context) {
        this(context, null);
    }

    public lxTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff202020);
        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(0xffffffff);
        leftButton = new ImageView(context);
        rightButton = new ImageView(context);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        addView(titleText);
        addView(leftButton);
        addView(rightButton);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public View getLeftButton() {
        return leftButton;
    }

    public View getRightButton() {
        return rightButton;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Any view other than leftButton is reported as Right; only the two buttons have this
            // object as their listener.
            listener.onTopViewClick(this, v == leftButton ? ButtonPosition.Left : ButtonPosition.Right);
        }
    }

    // The buttons are squares of 80% of the bar height, one margin from each end.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec modes are not read, so the sizes are used as given whatever the mode.
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        int btn = (int) (h * 0.8f);
        float textSize = h * 0.4f;
        // Setting the size only when it changes avoids setTextSize asking for another layout on
        // every measure pass.
        if (titleText.getTextSize() != textSize) titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        int bs = MeasureSpec.makeMeasureSpec(btn, MeasureSpec.EXACTLY);
        leftButton.measure(bs, bs);
        rightButton.measure(bs, bs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        int btn = leftButton.getMeasuredWidth();
        // Example: a bar height of 100 gives 80-pixel buttons, a margin of 10 and 40-pixel title
        // text, so the right button spans w - 90 to w - 10.
        int m = (h - btn) / 2;
        titleText.layout(0, 0, w, h);
        leftButton.layout(m, m, m + btn, m + btn);
        rightButton.layout(w - m - btn, m, w - m, m + btn);
    }
}

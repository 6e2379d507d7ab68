/*
 * Draws a square image in the top share of the view and a centred line of text below it. The
 * setters store state and invalidate, onDraw picks the image, opacity and colour from selected,
 * and clicks reach listener through the view's own click handler.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Button with an image above a line of text. setSel switches to the selected image and text
 * colour; a click is reported to listener.
 */
public class lxVTextBtn extends View implements View.OnClickListener {
    public interface OnBtnClickListener {
        void onBtnClick(lxVTextBtn btn);
    }

    public OnBtnClickListener listener = null;
    public Drawable img = null, selImg = null;
    public String text = "";
    public int textColor = 0xffffffff, selTextColor = 0xffffffff;
    public boolean selected = false;
    // Share of the height given to the image; the text takes the rest.
    public float imgScale = 0.67f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lxVTextBtn(Context context) {
        super(context);
        // The view is its own click listener; setting another one from outside stops listener
        // being called.
        setOnClickListener(this);
    }

    public lxVTextBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setup(int imgRes, int selImgRes, String text, int textColor, int selTextColor) {
        // Id 0 means no image. mutate gives this button its own drawable state, so the setAlpha in
        // onDraw does not fade other users of the same resource.
        img = imgRes != 0 ? getResources().getDrawable(imgRes).mutate() : null;
        selImg = selImgRes != 0 ? getResources().getDrawable(selImgRes).mutate() : null;
        this.text = text;
        this.textColor = textColor;
        this.selTextColor = selTextColor;
        invalidate();
    }

    public void setImgScale(float scale) {
        imgScale = scale;
        invalidate();
    }

    public void setSel(boolean sel) {
        selected = sel;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onBtnClick(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float imgH = h * imgScale;
        // Without a selected image the normal one is shown, even when selected.
        Drawable d = selected && selImg != null ? selImg : img;
        if (d != null) {
            // The side is the smaller of the image band and the width, centred across: a 100x150
            // view at imgScale 0.67 gets a 100 px image over a 49.5 px text band.
            int s = (int) Math.min(imgH, w);
            int l = (int) ((w - s) / 2);
            d.setBounds(l, 0, l + s, s);
            d.setAlpha(selected ? 255 : 128);
            d.draw(canvas);
        }
        if (text != null) {
            float textH = h - imgH;
            paint.setColor(selected ? selTextColor : textColor);
            // Text size is 70% of the band and the baseline sits 75% down it, so the example above
            // gets 34.65 px text at y 137.6.
            paint.setTextSize(textH * 0.7f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, w / 2, imgH + textH * 0.75f, paint);
        }
    }
}

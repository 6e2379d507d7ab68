/*
 * Dims the whole view, draws a centred rounded progress bar with its percentage above it, and
 * redraws whenever setProgess stores a new clamped value; it consumes every touch so nothing
 * beneath reacts.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Full-screen firmware upgrade overlay: dims the screen and shows a progress bar with its
 * percentage. It swallows touches while shown.
 */
public class lxUpgradeView extends View {
    public int progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public lxUpgradeView(Context context) {
        super(context);
    }

    public lxUpgradeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Percent 0..100; values outside are clamped.
    public void setProgess(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // True claims every gesture, so views underneath get no touches.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.drawColor(0xb0000000);
        // The bar is 60% by 5% of the view and centred. In a 1000x500 view it is 600x25 at (200,
        // 237.5), and progress 40 fills 240 px of it.
        float barW = w * 0.6f, barH = h * 0.05f;
        float x = (w - barW) / 2, y = (h - barH) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff555555);
        // A radius of half the height rounds the ends fully, and the track goes first so the fill
        // covers it.
        canvas.drawRoundRect(new RectF(x, y, x + barW, y + barH), barH / 2, barH / 2, paint);
        paint.setColor(0xff00aca9);
        canvas.drawRoundRect(new RectF(x, y, x + barW * progress / 100f, y + barH), barH / 2, barH / 2, paint);
        paint.setColor(0xffffffff);
        paint.setTextSize(barH * 1.2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format(Locale.ENGLISH, "%d%%", progress), w / 2, y - barH, paint);
    }
}

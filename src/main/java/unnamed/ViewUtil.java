/*
 * Adds two helpers: layoutView forwards to NetUtil.setFrame, and setRoundBackground draws a
 * rounded rectangle whose four corners may differ.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * View placement and background helpers used by the control overlays.
 */
public class ViewUtil {
    // Absolute frame (x, y, w, h in pixels) inside a FrameLayout parent.
    public static void layoutView(float x, float y, float w, float h, View v) { NetUtil.setFrame(x, y, w, h, v); }

    /**
     * Rounded background with its own radius per corner: radii holds x/y pairs for top-left,
     * top-right, bottom-right and bottom-left. No stroke when strokeWidth is 0.
     */
    public static void setRoundBackground(int fillColor, int strokeWidth, int strokeColor, float[] radii, View v) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fillColor);
        // Eight values are needed, two per corner; for example {20,20,20,20,0,0,0,0} rounds only
        // the top corners.
        gd.setCornerRadii(radii);
        if (strokeWidth > 0) gd.setStroke(strokeWidth, strokeColor);
        v.setBackground(gd);
    }
}

/*
 * Thin wrappers over NetUtil.setFrame for double coordinates, plus a large-screen check and a
 * duration formatter.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import java.util.Locale;

/**
 * Layout helpers taking double sizes: absolute view frames, tablet check and "mm:ss" durations.
 */
public class LayoutHelper {
    // Same as NetUtil.setFrame: position and size in pixels, -1 for MATCH_PARENT.
    public static void setFrame(double x, double y, double w, double h, View v) {
        NetUtil.setFrame((float) x, (float) y, (float) w, (float) h, v);
    }

    public static void setRect(double x, double y, double w, double h, View v) { setFrame(x, y, w, h, v); }

    public static boolean isTablet(Activity act) {
        int size = act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Screen size buckets rise from small to xlarge, so large and xlarge both count as
        // tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Milliseconds as minutes:seconds, e.g. 90500 -> "01:30".
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        // Minutes are not capped at 59, so an hour is "60:00".
        return String.format(Locale.ENGLISH, "%02d:%02d", s / 60, s % 60);
    }
}

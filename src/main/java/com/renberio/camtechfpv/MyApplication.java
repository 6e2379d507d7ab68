/*
 * Fills shared statics once at process start. The screen size is stored as landscape, with the
 * larger display side as width. It also sets the path of an append-only text log in app storage
 * and keeps a live list of activities through lifecycle callbacks. Layouts read screenWidth and
 * screenHeight together with the design constants to scale their sizes. logEvent is synchronized
 * on the class, so lines from different threads are written whole, one at a time.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's Application: screen size (landscape, the larger side is the width), the design canvas
 * the layouts scale by, the event log file and the list of open screens.
 */
public class MyApplication extends Application {
    public static int screenWidth = 0, screenHeight = 0;
    // Design canvas in pixels: a size of n design pixels is n * screen / design on the screen.
    public static final int designWidth = 1920;
    public static final int designHeight = 1080;
    // Height of the smaller design the title bars are drawn on (ActivityPrivacy's 49/667 too).
    public static final int baseHeight = 667;
    public static String logFilePath = null;
    // Screens created and not yet destroyed, oldest first.
    public static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        screenHeight = Math.min(dm.widthPixels, dm.heightPixels);
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external app storage is unavailable, so the log
        // then falls back to internal files storage.
        logFilePath = new File(dir != null ? dir : getFilesDir(), "log.txt").getAbsolutePath();
        // Every access to activities locks on the list itself; code reading it elsewhere has to
        // take the same lock.
        synchronized (activities) { activities.clear(); }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { synchronized (activities) { activities.add(a); } }
            public void onActivityDestroyed(Activity a) { synchronized (activities) { activities.remove(a); } }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
    }

    // Appends "time event arg" to the log file (1 snapshot, 4/5 record start/stop, 2/3 trim step).
    public static synchronized void logEvent(int event, int arg) {
        // Events logged before onCreate has set the path are dropped.
        if (logFilePath == null) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        try (FileWriter w = new FileWriter(logFilePath, true)) {
            w.write(time + " " + event + " " + arg + "\n");
        } catch (IOException e) {
            // the log is best effort
        }
    }
}

/*
 * Keeps a language code under one preference key and pushes it into an activity's Resources
 * configuration. init and applySettings only apply the stored language, so they must run before
 * the screen reads strings or inflates views for the language to show there.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The user's language choice: stored in the preferences and applied to a screen's resources, so
 * getString and inflated layouts use it.
 */
public class AppSettings {
    public static final String LANG_ES = "es";
    public static final String LANG_TR = "tr";
    public static final String LANG_RU = "ru";
    public static final String extraLanguage = LANG_ES;
    public static final String secondExtraLanguage = LANG_TR;
    public static final String thirdExtraLanguage = LANG_RU;

    private static final String KEY_LANGUAGE = "UserDataLanguage";

    // The stored language code; the system language until the user picks one.
    public static String getLanguage(Context context) {
        return (String) PrefsUtil.getPref(context, KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(Context context, String lang) {
        PrefsUtil.putPref(context, KEY_LANGUAGE, lang);
    }

    public static void applyLanguage(Activity act) {
        String lang = getLanguage(act);
        // An empty code leaves the resources as they are rather than setting a locale with no
        // language.
        if (TextUtils.isEmpty(lang)) return;
        Resources res = act.getResources();
        // Changes go into a copy of the current configuration, and updateConfiguration then writes
        // all of it back, so only the locale differs.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void applySettings(Activity act) { applyLanguage(act); }

    public static void init(Activity act) { applyLanguage(act); }

    public static String getDeviceName(Context context) {
        // The context is not used; the name is the build's manufacturer and model joined by a
        // space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isNavBarVisible(Activity act) { return NetUtil.hasNavigationBar(act); }
}

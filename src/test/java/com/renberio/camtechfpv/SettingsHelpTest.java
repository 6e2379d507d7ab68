/*
 * Robolectric tests for the settings and help screens reached from the home screen. They cover the
 * language switch and whether it is remembered, the hand and pad modes kept in preferences, the
 * upgrade button and progress bar, and the help screen's version text and long press. The helpers
 * open a screen through the button that starts it, read a string in a chosen locale, and build a
 * fresh SetActivity so a saved setting can be checked as a restart would see it. Preferences carry
 * over between activities within one test, so the order of clicks in a test matters.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.lcfld.vision410w.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import unnamed.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsHelpTest {

    // Opens the screen the home screen's button starts (R.id.mainSetup / R.id.mainHelp).
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> cls) {
        from.findViewById(buttonId).performClick();
        // Robolectric records the intent instead of starting it, so the next started intent is
        // read back, checked to name the expected class, and then used to build that activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static String inLocale(Context ctx, String lang, int id) {
        // Copies the current configuration so that only the locale differs, then reads the string
        // through a context made from it; the activity's own locale stays unchanged.
        Configuration c = new Configuration(ctx.getResources().getConfiguration());
        c.setLocale(new Locale(lang));
        return ctx.createConfigurationContext(c).getString(id);
    }

    private static SetActivity newSet() {
        return Robolectric.buildActivity(SetActivity.class).setup().get();
    }

    @Test
    public void languageSwitchesTextsAndIsRemembered() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetActivity set = open(home, R.id.mainSetup, SetActivity.class);
        String en = inLocale(set, "en", R.string.act_setting_title), zh = inLocale(set, "zh", R.string.act_setting_title);
        // The two titles must differ, or the assertions below could not tell the languages apart.
        assertNotEquals(en, zh);
        assertEquals(en, set.titleText.getText().toString());
        StartApp.save(set, "set_en");

        set.langZh.performClick();
        assertEquals(zh, set.titleText.getText().toString());
        assertEquals(inLocale(set, "zh", R.string.set_language_text), set.languageText.getText().toString());
        // The chosen option's text is 0xffff6b6b; the next test also checks that an unchosen one
        // is white (0xffffffff).
        assertEquals(0xffff6b6b, set.langZh.getCurrentTextColor());
        StartApp.save(set, "set_zh");
        // A new settings screen and the help screen come up in Chinese.
        assertEquals(zh, newSet().titleText.getText().toString());
        HelpActivity help = open(set, R.id.act_set_help, HelpActivity.class);
        assertEquals(R.drawable.help_uav_zh, (int) help.imageResIds.get(0));
        StartApp.save(help, "help_zh");

        set.langEn.performClick();
        assertEquals(en, set.titleText.getText().toString());
        assertEquals(en, newSet().titleText.getText().toString());
        // This time help is opened from the home screen, so the language is checked through both
        // entries.
        help = open(home, R.id.mainHelp, HelpActivity.class);
        assertEquals(R.drawable.help_uav_en, (int) help.imageResIds.get(0));
        StartApp.save(help, "help_en");
    }

    @Test
    public void handAndPadModesAreRestored() {
        SetActivity set = newSet();
        assertEquals(0xffff6b6b, set.ctrlModeLeft.getCurrentTextColor());
        assertTrue(set.udrlShowBtn.selected);
        set.ctrlModeRight.performClick();
        set.udrlHideBtn.performClick();
        assertEquals(0xffff6b6b, set.ctrlModeRight.getCurrentTextColor());
        assertTrue(set.udrlHideBtn.selected);

        SetActivity again = newSet();
        assertEquals(0xffff6b6b, again.ctrlModeRight.getCurrentTextColor());
        assertEquals(0xffffffff, again.ctrlModeLeft.getCurrentTextColor());
        assertTrue(again.udrlHideBtn.selected);
        assertFalse(again.udrlShowBtn.selected);
        // Both choices end up stored as true under these keys; the default of false makes a
        // missing key fail the check.
        assertEquals(true, PrefsUtil.getPref(again, "UserDataRLHand", false));
        assertEquals(true, PrefsUtil.getPref(again, "UserDataUdrlMode", false));
    }

    @Test
    public void upgradeProgressAndReturn() {
        SetActivity set = newSet();
        set.upgradeBtn.performClick();
        assertEquals(set.getString(R.string.NoUpdate), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, set.upgradeProgressView.getVisibility());

        // Progress from the device moves the bar; back cancels the upgrade instead of leaving.
        set.upgradeProgressView.setVisibility(View.VISIBLE);
        // Progress 0.456 shows as 45, so the fraction is scaled by 100 and cut toward zero, not
        // rounded to 46.
        set.onUpdateProgress(null, 1, 0.456f);
        assertEquals(45, set.upgradeProgressView.progress);
        set.onBackPressed();
        assertEquals(View.GONE, set.upgradeProgressView.getVisibility());
        assertFalse(set.isFinishing());

        set.returnBtn.performClick();
        assertTrue(set.isFinishing());
    }

    @Test
    public void helpShowsVersionAndLongPressFlipsFps() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(1, help.viewPager.getAdapter().getCount());
        // The text is trimmed before comparing, so spaces around the version do not matter.
        assertEquals("v1.0.4(20250828)", help.versionText.getText().toString().trim());
        // Each long press flips the stored bShowFpsText flag, starting from false.
        help.versionText.performLongClick();
        assertEquals(true, PrefsUtil.getPref(help, "bShowFpsText", false));
        help.versionText.performLongClick();
        assertEquals(false, PrefsUtil.getPref(help, "bShowFpsText", false));
        help.backButton.performClick();
        assertTrue(help.isFinishing());
    }
}

/*
 * Robolectric tests for the privacy screen on a landscape 800dp by 480dp configuration. One test
 * checks that ActivityPrivacy loads its page from the app's assets, shows the privacy string as
 * its top bar title and finishes when the left button is clicked. The other checks that it holds a
 * sensor listener only while resumed.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lcfld.vision410w.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PrivacyTest {
    @Test
    public void showsAssetPageUnderTitleAndLeftButtonCloses() throws Exception {
        ActivityPrivacy act = Robolectric.buildActivity(ActivityPrivacy.class).setup().get();
        assertEquals("file:///android_asset/" + act.getString(R.string.PrivacyHttp), shadowOf(act.webView).getLastLoadedUrl());
        assertEquals(act.getString(R.string.PrivacyText), act.topView.titleText.getText().toString());
        // Saves the screen as target/screens/privacy.png before the click finishes the activity.
        StartApp.save(act, "privacy");
        act.topView.getLeftButton().performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void orientationSensorIsReleasedWhilePaused() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager lists no sensors until one is added, so the accelerometer is
        // added before the activity is set up.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<ActivityPrivacy> ctl = Robolectric.buildActivity(ActivityPrivacy.class).setup();
        assertEquals(1, shadowOf(sm).getListeners().size());
        ctl.pause();
        assertEquals(0, shadowOf(sm).getListeners().size());
        ctl.resume();
        assertEquals(1, shadowOf(sm).getListeners().size());
        ctl.pause().stop().destroy();
    }
}

/*
 * Robolectric tests that build MainActivity on an 800x480 landscape screen and check the home
 * screen: where the start button sits, starting without shared storage, the Wi-Fi name label, the
 * buttons that open other screens, exiting on a double back press, and counting location
 * permission requests. Each test builds a fresh activity through start(). The Wi-Fi label is set
 * from a background polling thread, so waitForText sleeps and drains the main looper until the
 * label shows the expected text.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcfld.vision410w.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import unnamed.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so layout and any first-start side effects, including
     * the initial permission request, have already happened when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The app starts on MainActivity, which shows its start button.
    @Test
    public void startsAndShowsStartButton() throws Exception {
        MainActivity act = start();
        TextView startButton = act.findViewById(R.id.mainStart);
        assertEquals(act.getString(R.string.start_btn), startButton.getText().toString());
        // layoutViews: screen 800x480, so the start button is 480*140/1080*2.48 wide, one margin from the right.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) startButton.getLayoutParams();
        // 480*140 is the exact integer 67200, so base is 67200/1080 ≈ 62.22; the width is (int)
        // 154.31 = 154 and the left margin is (int) (800 - 38.4 - 154.31) = 607.
        float base = 480 * 140 / 1080.0f;
        assertEquals((int) (base * 2.48f), lp.width);
        assertEquals((int) (800 - 480 * 0.08f - base * 2.48f), lp.leftMargin);
        StartApp.save(act, "main");
    }

    @Test
    public void startsWhileSharedStorageIsUnavailable() {
        // MEDIA_UNKNOWN makes getExternalFilesDir return null, and the start button must still be
        // shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        MainActivity act = start();
        assertEquals(null, act.getExternalFilesDir(null));
        assertTrue(act.findViewById(R.id.mainStart).isShown());
    }

    @Test
    public void ssidLabelFollowsWifiAndOpensWifiSettings() throws Exception {
        WifiManager wm = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info is set before the activity starts, so the first poll already sees
        // this SSID.
        shadowOf(info).setSSID("Drone-5G");
        shadowOf(wm).setConnectionInfo(info);
        MainActivity act = start();
        TextView label = act.findViewById(R.id.ActMainWiFiBtn);
        waitForText(label, "Drone-5G");
        // The poll thread picks up a disconnect about a second later.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        waitForText(label, "");
        label.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
    }

    private static void waitForText(TextView view, String text) throws InterruptedException {
        // 300 rounds of a 10 ms sleep plus a looper drain give the poll thread about 3 s to post
        // its update; if it never does, the assert below reports the last text shown.
        for (int i = 0; i < 300 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void buttonsOpenHelpSetupAndControl() {
        MainActivity act = start();
        ShadowActivity sa = shadowOf(act);
        act.findViewById(R.id.mainHelp).performClick();
        assertEquals(HelpActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        act.findViewById(R.id.mainSetup).performClick();
        assertEquals(SetActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        act.findViewById(R.id.mainStart).performClick();
        assertEquals(NewControlActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doubleBackExits() {
        // A second activity is opened first, so the test can check that the second back press
        // finishes it as well as MainActivity.
        HelpActivity other = Robolectric.buildActivity(HelpActivity.class).setup().get();
        MainActivity act = start();
        act.onBackPressed();
        assertEquals(act.getString(R.string.ShowMsg_DClickExit), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void permissionsRequestedOnFirstStartAndCounted() {
        MainActivity act = start();
        // This request comes from the activity's own first start and asks for two permissions with
        // request code 3.
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertEquals(3, req.requestCode);
        assertEquals(2, req.requestedPermissions.length);
        String loc = "android.permission.ACCESS_FINE_LOCATION";
        // The first single request prompts and stores the count; once denied without rationale
        // the user is sent to the settings (-1) and the count stays 1.
        assertEquals(0, act.requestLocationPermission(true));
        assertEquals(1, PrefsUtil.getPref(act, "XXH-" + loc, 0));
        assertEquals(2, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(-1, act.requestLocationPermission(true));
        assertEquals(1, MainActivity.getRequestCount(act, loc));
        // Once the permission is granted, requestLocationPermission returns 1.
        shadowOf(act.getApplication()).grantPermissions(loc);
        assertEquals(1, act.requestLocationPermission(true));
    }
}

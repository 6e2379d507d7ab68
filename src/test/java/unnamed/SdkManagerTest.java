/*
 * Tests the device layer through the SdkManager singleton for both kinds of link. The UAV link is
 * driven through the listener registered on UAVSDK, and the Fld link through lxPro's callback.
 * setUp installs listeners that write state, SDK type, config and update events into events as
 * short strings and collect frames and serial data. Each test then checks what reached the app,
 * and what the calls on sdk left in the recording fields of UAVSDK and lxPro. A UAV connects when
 * it answers with message 0x65 carrying a version string, and message 0x6A disconnects it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;

import com.example.sdk.UAVSDK;
import com.lxProLib.lxPro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// Device layer: SdkManager joined as the app joins it (attachContext, listener fields),
// with the device's side handed in through the UAVSDK and lxPro stand-ins.
@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    private final SdkManager sdk = SdkManager.getInstance();
    private final UAVSDK uav = UAVSDK.getInstance();
    private final lxPro pro = FldSdk.getInstance().pro;
    private final List<String> events = new ArrayList<>();
    private final List<lxPro.lgFrameInFo> frames = new ArrayList<>();
    private final List<byte[]> data = new ArrayList<>();

    @Before
    public void setUp() {
        sdk.attachContext(RuntimeEnvironment.getApplication());
        resetDevices();
        sdk.stateListener = new SdkManager.StateListener() {
            @Override
            public void onStateChanged(ControllerBase con, ConnectionState state) {
                // Tags each state with the singleton that reported it, e.g. "Ed uav", so the two
                // links can be told apart.
                events.add(state + (con == FldSdk.getInstance() ? " fld" : con == UavController.getInstance() ? " uav" : " ?"));
                if (state == ConnectionState.Ed) {
                    con.start(); // as NewControlActivity does on connect
                }
            }

            @Override
            public void onSdkChanged(SdkManager.SdkType sdkType) {
                events.add("sdk " + sdkType);
            }
        };
        sdk.frameListener = new SdkManager.FrameListener() {
            @Override
            public void onTrack(int cid, UavController.TrackData trackData) {
            }

            @Override
            public void onFrame(ControllerBase con, lxPro.lgFrameInFo frame) {
                frames.add(frame);
            }
        };
        sdk.dataListener = new SdkManager.DataListener() {
            @Override
            public void onData(ControllerBase con, byte[] bytes) {
                data.add(bytes);
            }

            @Override
            public void onMessage(ControllerBase con, byte[] bytes) {
            }
        };
        sdk.cfgListener = new SdkManager.CfgListener() {
            @Override
            public void onCfg(ControllerBase con, int type, String s) {
                events.add("cfg " + type + " " + s);
            }
        };
        sdk.updateListener = new SdkManager.UpdateListener() {
            @Override
            public void onUpdateProgress(ControllerBase con, int step, float progress) {
                events.add("update " + step + " " + progress);
            }
        };
    }

    @After
    public void tearDown() {
        resetDevices();
    }

    // The device layer is made of singletons: start and leave with no link, type or listener.
    private void resetDevices() {
        sdk.stateListener = null;
        sdk.frameListener = null;
        sdk.dataListener = null;
        sdk.cfgListener = null;
        sdk.updateListener = null;
        // The disconnect message ends any UAV link a test left open; the listeners are cleared
        // first, so this reset logs nothing.
        deviceSays(new byte[]{1, 0x6A});
        UavController.getInstance().verInfo.reset();
        FldSdk.getInstance().lastFrameTime = 0;
        sdk.sdkType = SdkManager.SdkType.Null;
        sdk.flowDevFlag = false;
        // -1 means no camera has been chosen, so a test can see start() select camera 0.
        uav.cameraIndex = -1;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so that work posted from a device callback
        // reaches the listeners before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deviceSays(byte[] msg) {
        uav.listener.handleCtlMsg(msg, 0);
        idle();
    }

    private void connectUav(String version) {
        byte[] v = version.getBytes();
        // Two header bytes, 0x01 and 0x65, followed by the version text; a 25-character version
        // gives a 27-byte message.
        byte[] msg = new byte[v.length + 2];
        msg[0] = 0x01;
        msg[1] = 0x65;
        System.arraycopy(v, 0, msg, 2, v.length);
        deviceSays(msg);
    }

    private byte[] sendJpeg() {
        // A real 64x48 red JPEG is encoded so the same bytes can be found again in the frame the
        // listener receives.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        uav.listener.handleJpeg(jpeg, 0, (byte) 0, 0);
        idle();
        return jpeg;
    }

    @Test
    public void uavConnectsStreamsTakesControlAndDisconnects() {
        assertSame(UavController.getInstance(), uav.listener);
        sdk.connect();
        assertTrue(uav.streaming);
        sendJpeg(); // frames before the version reply reach nobody
        assertTrue(frames.isEmpty());

        connectUav("FLOW_720P_V1.2.3_20240101");
        assertEquals(SdkManager.SdkType.Uav, sdk.getSdkType());
        assertTrue(events.contains("sdk Uav"));
        assertTrue(events.contains("Ed uav"));
        assertEquals(0, uav.cameraIndex); // start() selects the main camera
        // V1.2.3 is packed one byte per part: 0x01, 0x02, 0x03 give 0x010203.
        assertEquals(0x010203, UavController.getInstance().verInfo.ver);
        assertTrue(sdk.isFlowDev());

        byte[] jpeg = sendJpeg();
        assertEquals(1, frames.size());
        // UAV frames arrive as type 1 and hold the JPEG array itself, not a copy.
        assertEquals(1, frames.get(0).FrameType);
        assertSame(jpeg, frames.get(0).FrameBuf);
        assertTrue(sdk.isReady());
        assertEquals(1, sdk.getStatus());

        byte[] ctl = {102, -128, -128, -128, -128, 64, 64, -103};
        sdk.sendData(ctl);
        assertArrayEquals(ctl, uav.ctlMsgs.get(uav.ctlMsgs.size() - 1));

        deviceSays(new byte[]{1, 0x6A});
        assertEquals("Dis uav", events.get(events.size() - 1));
        assertFalse(sdk.isReady());
    }

    @Test
    public void uavTrackingQpAndSsidReachTheDevice() {
        connectUav("FLOW_720P_V1.2.3_20240101");
        sendJpeg();
        assertTrue(sdk.startPersonTrack(0.25f, 0.75f));
        assertTrue(uav.personTracking);
        assertEquals(0.75f, uav.personY, 0);
        sdk.stopPersonTrack();
        assertFalse(uav.personTracking);

        assertTrue(sdk.setHandFlow(true));
        assertTrue(uav.palmTracking);
        sdk.setHandFlow(false);
        assertFalse(uav.palmTracking);

        sdk.setQParams(10, 40, 3, 4);
        assertArrayEquals(new int[]{10, 40, 3, 4}, uav.qPara);

        // 19 matches the message length: two header bytes plus the 17 characters of
        // "<i=2^bf_ssid=abc>".
        assertEquals(19, sdk.setWifiSsid("abc"));
        byte[] sent = uav.customMsgs.get(uav.customMsgs.size() - 1);
        assertEquals(0x67, sent[1]);
        assertEquals("<i=2^bf_ssid=abc>", new String(sent, 2, sent.length - 2));
    }

    @Test
    public void uavIsReadyOnlyWhileFramesAreFresh() {
        connectUav("FLOW_720P_V1.2.3_20240101");
        assertFalse(sdk.isReady()); // connected, but no frame yet
        sendJpeg();
        // The readiness limit falls between 1400 and 1600 ms after the last frame: 1400 still
        // counts as ready and 1600 does not.
        UavController.getInstance().lastFrameTime = System.currentTimeMillis() - 1400;
        assertTrue(sdk.isReady());
        UavController.getInstance().lastFrameTime = System.currentTimeMillis() - 1600;
        assertFalse(sdk.isReady());
    }

    @Test
    public void versionSizeFieldAndBusyMessage() {
        connectUav("SS60X_V1.0.2_20240101,I=21300");
        // There is no FLOW prefix, so this is not a flow device, but the I= field gives it custom
        // sizes.
        assertFalse(sdk.isFlowDev());
        assertTrue(sdk.hasCustomSize());
        // "I=21300": camera 1 (live) previews at 720P, camera 2 at 640x480.
        assertEquals(new Point(1280, 720), sdk.computePreviewSize(1920, 1080, true, false));
        // Here camera 2's 640x480 is used, and for the portrait 1080x1920 request it comes back as
        // 480 wide by 640 high.
        assertEquals(new Point(480, 640), sdk.computePreviewSize(1080, 1920, false, false));

        // Message 0x69 sets the busy state, which isCameraInfoReady reports as true.
        deviceSays(new byte[]{1, 0x69});
        assertTrue(sdk.isCameraInfoReady());
        sendJpeg(); // the next frame clears the busy state
        assertFalse(sdk.isCameraInfoReady());
    }

    @Test
    public void uavUpdateCodesMapToProgressSteps() {
        // Traced against the expected list: 101 gives step 0, 103 gives step 1 at 0.5 from 50
        // percent, 200 gives step 3 at 1.0 from 100 percent, and 255 gives step -4. The codes 100
        // and 150 add no event.
        uav.listener.handleUpdateMsg(100, 10); // dropped
        uav.listener.handleUpdateMsg(101, 0);
        uav.listener.handleUpdateMsg(103, 50);
        uav.listener.handleUpdateMsg(200, 100);
        uav.listener.handleUpdateMsg(150, 0); // dropped
        uav.listener.handleUpdateMsg(255, 0);
        idle();
        assertEquals("[update 0 0.0, update 1 0.5, update 3 1.0, update -4 0.0]", events.toString());
    }

    @Test
    public void fldConnectsStreamsAndExchangesSerialData() {
        sdk.connect();
        assertTrue(pro.connectCount > 0);
        // State 2 reports connecting and 5 connected, and the SDK type switches to Fld between the
        // two events.
        pro.callback.onCntStateCbk(pro, 2);
        pro.callback.onCntStateCbk(pro, 5);
        assertEquals("[Ing fld, sdk Fld, Ed fld]", events.toString());
        assertEquals(SdkManager.SdkType.Fld, sdk.getSdkType());

        lxPro.lgFrameInFo frame = new lxPro.lgFrameInFo();
        frame.FrameType = 2;
        frame.W = 4;
        frame.H = 2;
        frame.FrameBuf = new byte[12];
        // Fld frames reach the frame listener as the same object; unlike the UAV callbacks, no
        // idle() call comes before the assertion.
        pro.callback.onStreamCbk(pro, frame);
        assertSame(frame, frames.get(0));
        assertTrue(sdk.isReady());
        assertEquals(1, sdk.getStatus());

        byte[] ctl = {102, -128, -128, -128, -128, 64, 64, -103};
        sdk.sendData(ctl);
        assertArrayEquals(ctl, pro.sentData.get(pro.sentData.size() - 1));

        byte[] serial = {0, 0x71};
        pro.callback.onSrlDataCbk(pro, serial);
        assertSame(serial, data.get(0));
        pro.callback.onCfgCbk(pro, 0, "{\"cmd\":1,\"rec\":1}");
        assertEquals("cfg 0 {\"cmd\":1,\"rec\":1}", events.get(events.size() - 1));
        // State 0 reports a disconnect.
        pro.callback.onCntStateCbk(pro, 0);
        assertEquals("Dis fld", events.get(events.size() - 1));
    }
}

/*
 * Routes app calls to one of two device controllers, which are held in a map keyed by SdkType, and
 * merges both controllers' callbacks into one set of listener events. Lifecycle and connect calls
 * go to every controller in the map. Most queries and commands go only to the controller of the
 * current sdkType, and return a fallback of -1, 0, false or null when that type has no entry. The
 * type changes when a controller reports a connection: a Uav connect, or an Fld connection state
 * of 5. Calls that read the map hold its lock, and a background thread polls the Wi-Fi SSID, which
 * the preview sizing also reads.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;

import com.lxProLib.lxPro;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements both the lxPro callback interfaces and UavController's listener interfaces, so this
 * one object can be registered with either kind of controller in attachContext.
 */
public class SdkManager extends ControllerBase implements lxPro.Callback, UavController.Listener, lxPro.UpdateFwCbk, UavController.UpdateListener {
    /**
     * Only Fld and Uav have entries in sdks. Null, Jl and KY select no controller, so every
     * per-type call returns its fallback while one of them is current.
     */
    public enum SdkType {
        Null,
        Uav,
        Fld,
        Jl,
        KY
    }

    /**
     * The step value is the update type passed through from whichever controller reports progress.
     */
    public interface UpdateListener {
        void onUpdateProgress(ControllerBase sdkBase, int step, float progress);
    }

    /**
     * onData carries serial data from the Fld callback; onMessage carries messages from the Uav
     * controller.
     */
    public interface DataListener {
        void onData(ControllerBase sdkBase, byte[] bytes);

        void onMessage(ControllerBase sdkBase, byte[] bytes);
    }

    /**
     * Receives config replies from the Fld device, tagged with the Fld entry of sdks.
     */
    public interface CfgListener {
        void onCfg(ControllerBase sdkBase, final int type, String s);
    }

    /**
     * onStateChanged receives Dis, Ing or Ed, and onSdkChanged fires from setSdkType when the type
     * or the flow-device flag changes.
     */
    public interface StateListener {
        void onStateChanged(ControllerBase sdkBase, ConnectionState state);

        void onSdkChanged(SdkType sdkType);
    }

    /**
     * onFrame gets Fld stream frames as they arrive and Uav JPEG data wrapped as FrameType 1.
     */
    public interface FrameListener {
        void onTrack(int cid, UavController.TrackData trackData);

        void onFrame(ControllerBase sdkBase, lxPro.lgFrameInFo frame);
    }

    /**
     * Built when the class loads, and the constructor starts the SSID watcher thread, so that
     * thread starts at first use of the class; any other instance starts its own watcher.
     */
    public static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    /**
     * The lookup is case-sensitive, so both "FlOW_" and "FLOW_" are stored as separate keys.
     */
    public static final Map prefixTypeMap = new HashMap() {
        {
            put("FlOW_", SdkType.Uav);
            put("FLOW_", SdkType.Uav);

            put("WIFI_", SdkType.Fld);
            put("GD89Pro_", SdkType.Fld);
            put("WTECH-", SdkType.Fld);
            put("WTECH_", SdkType.Fld);
        }
    };

    /**
     * Starts as Null, so per-type calls return their fallbacks until a connection callback sets a
     * real type.
     */
    public SdkType sdkType = SdkType.Null;
    /**
     * Also serves as the lock object for every dispatch through the map, including the nested
     * isReady and isUav checks.
     */
    public final Map sdks = new HashMap() {
        {
            put(SdkType.Fld, FldSdk.getInstance());
            put(SdkType.Uav, UavController.getInstance());
        }
    };

    /**
     * Application context set in attachContext and read for SSID lookups; it stays null until
     * then.
     */
    public Context context = null;
    public boolean flag = false;

    public StateListener stateListener = null;
    public FrameListener frameListener = null;
    public DataListener dataListener = null;
    public UpdateListener updateListener = null;
    public CfgListener cfgListener = null;

    public WifiWatcher wifiWatcher = null;

    /**
     * Last isFlowDev value reported by setSdkType, so a change in that flag triggers onSdkChanged
     * even when the type is unchanged.
     */
    public boolean flowDevFlag = false;

    public SdkManager() {
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        synchronized (sdks) {
            // Iteration follows HashMap order, so the two controllers are not called in a
            // guaranteed order.
            for (Object key : sdks.keySet()) {
                ControllerBase controller = (ControllerBase) sdks.get(key);
                if (controller != null) {
                    controller.onCreate(savedInstanceState);
                }
            }
        }
    }

    @Override
    public void onStart() {
        synchronized (sdks) {
            for (Object key : sdks.keySet()) {
                ControllerBase controller = (ControllerBase) sdks.get(key);
                if (controller != null) {
                    controller.onStart();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Controllers pause first, then the watcher stops polling; its thread keeps running and
        // sleeps in 10 ms steps.
        synchronized (sdks) {
            for (Object key : sdks.keySet()) {
                ControllerBase controller = (ControllerBase) sdks.get(key);
                if (controller != null) {
                    controller.onPause();
                }
            }
        }
        if (wifiWatcher != null) {
            wifiWatcher.paused = true;
        }
    }

    @Override
    public void onResume() {
        synchronized (sdks) {
            for (Object key : sdks.keySet()) {
                ControllerBase controller = (ControllerBase) sdks.get(key);
                if (controller != null) {
                    controller.onResume();
                }
            }
        }
        // Polling resumes within about 10 ms, and the next poll runs once more than 500 ms have
        // passed since the last one.
        if (wifiWatcher != null) {
            wifiWatcher.paused = false;
        }
    }

    @Override
    public boolean setHandFlow(boolean open) {
        synchronized (sdks) {
            // Closing goes to every controller, whatever the type or readiness, so whichever one
            // had hand flow open stops it; the result is true without checking their replies.
            if (!open) {
                for (Object key : sdks.keySet()) {
                    ControllerBase controller = (ControllerBase) sdks.get(key);
                    controller.setHandFlow(false);
                }
                return true;
            }
            // isReady locks sdks again. Java monitors are reentrant, so the nested call doesn't
            // deadlock. Opening only reaches a ready Uav controller.
            if (!SdkManager.getInstance().isReady() || !SdkManager.getInstance().isUav()) {
                return false;
            }
            // Once the check passes, sdkType is Uav, so this is the UavController entry.
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.setHandFlow(true);
        }
    }

    @Override
    public boolean startPersonTrack(float x, float y) {
        synchronized (sdks) {
            // Uses the same gate as opening hand flow: only a ready Uav controller can start
            // tracking.
            if (!SdkManager.getInstance().isReady() || !SdkManager.getInstance().isUav()) {
                return false;
            }
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.startPersonTrack(x, y);
        }
    }

    @Override
    public void stopPersonTrack() {
        synchronized (sdks) {
            // Stopping is not gated on readiness or type; it goes to whatever controller the
            // current type maps to.
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller != null) {
                controller.stopPersonTrack();
            }
        }
    }

    // Uses the active SDK's custom size if it has one, otherwise derives the size from the resolution named in the Wi-Fi SSID.
    public Point computePreviewSize(int width, int height, boolean live, boolean en4K) {
        // Defaults to 16:9 when either dimension is not positive. A ratio above 1 takes the
        // landscape branch; for example, 1280x720 gives about 1.78.
        float scale = 16f / 9f;
        if (width > 0 && height > 0) {
            scale = width * 1f / height;
        }
        if (hasCustomSize()) {
            // Type 1 asks for the live size and 2 for the other size. A null point, or one with a
            // mix of zero, positive or negative parts, falls through to the SSID path.
            Point cs = getCustomSize(width, height, (live) ? 1 : 2);
            if (cs != null) {
                if (cs.x > 0 && cs.y > 0) {
                    LogUtil.d("lxSdkUtil", "自定义差值: en4K:%d [%d, %d] -> [%d, %d]", en4K ? 1 : 0, width, height, cs.x, cs.y);
                    return cs;
                }
                // A point of (0, 0) means keep the requested size; the returned point is
                // overwritten with it and returned.
                if (cs.x == 0 && cs.y == 0) {
                    cs.x = width;
                    cs.y = height;

                    LogUtil.d("lxSdkUtil", "自定义默认: en4K:%d [%d, %d] -> [%d, %d]", en4K ? 1 : 0, width, height, cs.x, cs.y);
                    return cs;
                }
            }
        }
        Point ps;
        Point result;

        String wifiSsid = NetUtil.getWifiSsid(context);
        // Every K tag from 4K to 10K maps to this same bound: 4096x2160 when en4K is set,
        // otherwise 1920x1080.
        Point bound = new Point((en4K) ? 4096 : 1920, (en4K) ? 2160 : 1080);
        if (scale > 1.0f) {
            // Small inputs are raised to a 640x480 floor. This also covers zero sizes, which keep
            // the 16:9 scale and get 640x480.
            if (Math.min(width, height) < 480) {
                ps = new Point(640, 480);
            } else {
                ps = new Point(width, height);
            }
            if (!TextUtils.isEmpty(wifiSsid)) {
                // The first matching tag wins, so an SSID containing both "720P" and "4K" gets 720
                // lines. For 1280x720 with "1080P", ps becomes 1920x1080.
                if (wifiSsid.contains("720P")) {
                    ps.set((int) (720f * scale), 720);
                } else if (wifiSsid.contains("1080P") || wifiSsid.contains("410W")) {
                    ps.set((int) (1080f * scale), 1080);
                } else if (wifiSsid.contains("4K")) {
                    ps.set(bound.x, bound.y);
                } else if (wifiSsid.contains("5K")) {
                    ps.set(bound.x, bound.y);
                } else if (wifiSsid.contains("6K")) {
                    ps.set(bound.x, bound.y);
                } else if (wifiSsid.contains("7K")) {
                    ps.set(bound.x, bound.y);
                } else if (wifiSsid.contains("8K")) {
                    ps.set(bound.x, bound.y);
                } else if (wifiSsid.contains("9K")) {
                    ps.set(bound.x, bound.y);
                } else if (wifiSsid.contains("10K")) {
                    ps.set(bound.x, bound.y);
                }
                // Width is rounded to the nearest multiple of 16. For a 1000x600 input whose SSID
                // has no tag, ps stays 1000x600 and 1000/16 = 62.5 rounds to 63, giving 1008x600.
                result = new Point(Math.round((ps.x / 16f)) * 16, ps.y);
            } else {
                // With no SSID, the size is returned without the multiple-of-16 rounding.
                result = ps;
            }
            String.format(Locale.ENGLISH, "getInterpolation w > h: [%4dx%4d]->[%4dx%4d]->[%4dx%4d]  %5.2f  %s",
                    width, height, ps.x, ps.y, result.x, result.y, scale, wifiSsid);
        } else {
            // Inverted so the scale is height over width and at least 1. A square input, with
            // scale exactly 1, also takes this branch.
            scale = 1.0f / scale;
            if (Math.min(width, height) < 480) {
                // Portrait floor, with the landscape floor's sides swapped.
                ps = new Point(480, 640);
            } else {
                ps = new Point(width, height);
            }
            if (!TextUtils.isEmpty(wifiSsid)) {
                if (wifiSsid.contains("720P")) {
                    // For 720x1280 with "720P", the scale is about 1.78, so ps becomes 720x1280
                    // and 1280/16 = 80 keeps the height at 1280.
                    ps.set(720, (int) (720f * scale));
                } else if (wifiSsid.contains("1080P") || wifiSsid.contains("410W")) {
                    ps.set(1080, (int) (1080f * scale));
                } else if (wifiSsid.contains("4K")) {
                    // The bound is swapped so the K tags give a portrait size.
                    ps.set(bound.y, bound.x);
                } else if (wifiSsid.contains("5K")) {
                    ps.set(bound.y, bound.x);
                } else if (wifiSsid.contains("6K")) {
                    ps.set(bound.y, bound.x);
                } else if (wifiSsid.contains("7K")) {
                    ps.set(bound.y, bound.x);
                } else if (wifiSsid.contains("8K")) {
                    ps.set(bound.y, bound.x);
                } else if (wifiSsid.contains("9K")) {
                    ps.set(bound.y, bound.x);
                } else if (wifiSsid.contains("10K")) {
                    ps.set(bound.y, bound.x);
                }
                // In portrait, the height is rounded to a multiple of 16 instead of the width.
                result = new Point(ps.x, Math.round((ps.y / 16f)) * 16);
            } else {
                result = ps;
            }
            String.format(Locale.ENGLISH, "getInterpolation w < h: [%4dx%4d]->[%4dx%4d]->[%4dx%4d]  %5.2f  %s",
                    width, height, ps.x, ps.y, result.x, result.y, scale, wifiSsid);
        }
        return result;
    }

    public SdkType getSdkType() {
        return sdkType;
    }

    public boolean isFld() {
        return sdkType == SdkType.Fld;
    }

    public boolean isUav() {
        return sdkType == SdkType.Uav;
    }

    public void setSdkType(SdkType sdkType) {
        // Null is ignored, so a caller cannot clear the type back to Null through this method.
        if (sdkType == SdkType.Null) {
            return;
        }
        final SdkManager s = SdkManager.getInstance();
        boolean changed = s.sdkType != sdkType;

        s.sdkType = sdkType;

        // isFlowDev reads the newly set type's controller under the sdks lock, so the flag is
        // compared against the new device.
        if (changed || flowDevFlag != s.isFlowDev()) {
            flowDevFlag = s.isFlowDev();
            String wifiSsid = NetUtil.getWifiSsid(context);
            String msg = "检测SDK +: SSID:" + wifiSsid + "   mSdkType:" + s.sdkType + "  bFlowDev:" + flowDevFlag;
            if (stateListener != null) {
                // Listeners receive the new type after it has been stored, so getSdkType already
                // returns it inside the callback.
                stateListener.onSdkChanged(this.sdkType);
            }
        }
    }

    public final void init() {
        // stopWatcher clears the field, so each call replaces any running watcher with a fresh
        // thread.
        stopWatcher();

        if (wifiWatcher == null) {
            wifiWatcher = new WifiWatcher();
            wifiWatcher.start();
        }
    }

    public final void stopWatcher() {
        if (wifiWatcher != null) {
            // Clearing running ends the loop at its next check, and interrupt wakes the sleep,
            // which the catch turns into a break.
            wifiWatcher.running = false;
            wifiWatcher.interrupt();
            wifiWatcher = null;
        }
    }

    // Polls the Wi-Fi SSID every 500 ms while not paused.
    public class WifiWatcher extends Thread {
        /**
         * Both flags are written from other threads, so volatile makes the loop see the changes.
         */
        public volatile boolean running = true;
        public volatile boolean paused = false;
        /**
         * Time of the last poll; starting at 0 makes the first unpaused pass poll at once.
         */
        public long tick = 0;
        public long nowTicks = 0;
        /**
         * Last non-null SSID seen; a null read is skipped, so the previous value is kept.
         */
        public String wifiSsid = null;

        @Override
        public void run() {
            while (running) {
                long t;
                try {
                    // Short sleeps keep pause and stop responsive, while the 500 ms check below
                    // limits how often the SSID is read.
                    Thread.sleep(10);
                } catch (Exception e) {
                    break;
                }
                t = System.currentTimeMillis();
                if (!paused) {
                    if ((t - tick) > 500) {
                        tick = t;
                        String ssid = NetUtil.getWifiSsid(context);
                        if (ssid != null && !ssid.equals(wifiSsid)) {
                            wifiSsid = ssid;
                            if (!TextUtils.isEmpty(wifiSsid)) {
                                wifiSsid.startsWith("KY-");
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStateChanged(UavController controller, boolean connected) {
        // A connect switches the type to Uav before listeners hear of it; a disconnect leaves the
        // type unchanged.
        if (connected) {
            setSdkType(SdkType.Uav);
        }
        if (stateListener != null) {
            stateListener.onStateChanged(controller, connected ? ConnectionState.Ed : ConnectionState.Dis);
        }
    }

    @Override
    public void onMessage(UavController sdkBase, byte[] buffer) {
        if (dataListener != null) {
            dataListener.onMessage(sdkBase, buffer);
        }
    }

    @Override
    public void onUpdateProgress(UavController uavController, int type, float progress) {
        String msg = "onlxUavSdkUpdateFwCbk: " + NetUtil.getDebugInfo();
        if (updateListener != null) {
            // Reports with the Uav entry from the map rather than the controller passed in, and
            // forwards the type as the step.
            updateListener.onUpdateProgress((ControllerBase) sdks.get(SdkType.Uav), type, progress);
        }
    }

    @Override
    public void onTrack(UavController controller, int cid, UavController.TrackData trackData) {
        if (frameListener != null) {
            frameListener.onTrack(cid, trackData);
        }
    }

    @Override
    public void onJpeg(UavController controller, byte[] buffer) {
        if (frameListener != null) {
            // The frame is built only when a listener exists, and JPEG bytes take the same shape
            // as Fld stream frames.
            lxPro.lgFrameInFo frame = new lxPro.lgFrameInFo();
            frame.FrameType = 1;
            frame.FrameBuf = buffer;
            frameListener.onFrame(controller, frame);
        }
    }

    //
    // region ControllerBase 所有接口
    //
    @Override
    public int getStatus() {
        // Returns 0, not -1, when the current type has no controller.
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return 0;
            }
            return controller.getStatus();
        }
    }

    @Override
    public int connect() {
        synchronized (sdks) {
            // Every controller connects, whatever the current type, and their results are ignored;
            // the device that answers then sets sdkType through its connection callback.
            for (Object key : sdks.keySet()) {
                ControllerBase controller = (ControllerBase) sdks.get(key);
                if (controller != null) {
                    controller.connect();
                }
            }
        }
        return 0;
    }

    @Override
    public int sendData(byte[] buffer) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.sendData(buffer);
        }
    }

    @Override
    public String getInfo(int ID) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return null;
            }
            return controller.getInfo(ID);
        }
    }

    @Override
    public int attachContext(Context applicationContext) {
        // Keeps only the application context for SSID reads, and null stays null; the controllers
        // get the caller's context as passed.
        context = (applicationContext != null) ? applicationContext.getApplicationContext() : null;
        synchronized (sdks) {
            for (Object key : sdks.keySet()) {
                ControllerBase controller = (ControllerBase) sdks.get(key);
                if (controller != null) {
                    controller.attachContext(applicationContext);
                    // Each controller is wired to report back here: FldSdk gets the lxPro callback
                    // and firmware-update hook, and UavController gets its listener and update
                    // listener.
                    if (controller instanceof FldSdk) {
                        ((FldSdk) controller).setCallbacks(this, this);
                    } else if (controller instanceof UavController) {
                        ((UavController) controller).setListeners(this, this);
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public int setParam(int type) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.setParam(type);
        }
    }

    @Override
    public int setFlag(boolean flag) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.setFlag(flag);
        }
    }

    @Override
    public void setQParams(int minQP, int maxQP, int value, int qp4) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller != null) {
                controller.setQParams(minQP, maxQP, value, qp4);
            }
        }
    }

    @Override
    public int setWifiSsid(String wifiSsid) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.setWifiSsid(wifiSsid);
        }
    }

    @Override
    public int selectMainCamera() {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.selectMainCamera();
        }
    }

    //
    // endregion
    //

    //
    // region lxPro 回调
    //
    @Override
    public void onCaptureCbk(lxPro sdk, int errorType, String fileName) {

    }

    @Override
    public void onCfgCbk(lxPro sdk, int cmd, String s) {
        if (cfgListener != null) {
            cfgListener.onCfg((ControllerBase) sdks.get(SdkType.Fld), cmd, s);
        }
    }

    @Override
    public void onCntStateCbk(lxPro sdk, int stateType) {
        ConnectionState s = ConnectionState.Dis;
        // States 1 to 4 mean connecting and 5 means connected, which also switches the type to
        // Fld; any other value, including 0, reports Dis.
        switch (stateType) {
            case 1:
            case 2:
            case 3:
            case 4:
                s = ConnectionState.Ing;
                break;
            case 5:
                s = ConnectionState.Ed;
                setSdkType(SdkType.Fld);
                break;
        }
        if (stateListener != null) {
            stateListener.onStateChanged((ControllerBase) sdks.get(SdkType.Fld), s);
        }
    }

    @Override
    public void onDevInFoCbk(lxPro sdk, lxPro.lgDevInFo devinfo) {
    }

    @Override
    public void onDlStateCbk(lxPro sdk, int id, lxPro.lgDlState state) {

    }

    @Override
    public void onFileListCbk(lxPro sdk, int id, int state, lxPro.lgFileItem[] items) {

    }

    @Override
    public void onHwInFoCbk(lxPro sdk, lxPro.lgHwInFo lghwinfo) {

    }

    @Override
    public void onSrlDataCbk(lxPro sdk, byte[] buffer) {
        String s = "接收: " + (dataListener != null) + "  " + NetUtil.bytesToHex(null, true, buffer, buffer.length);
        if (dataListener != null) {
            // Serial bytes from the Fld device are forwarded unchanged, tagged with the Fld entry.
            dataListener.onData((ControllerBase) sdks.get(SdkType.Fld), buffer);
        }
    }

    @Override
    public void onStreamCbk(lxPro sdk, lxPro.lgFrameInFo frame) {
        // The Fld controller's lastFrameTime is stamped for every stream frame, even when no frame
        // listener is set.
        ControllerBase controller = (ControllerBase) sdks.get(SdkType.Fld);
        if (controller != null) {
            controller.lastFrameTime = System.currentTimeMillis();
        }
        if (frameListener != null) {
            frameListener.onFrame(controller, frame);
        }
    }

    @Override
    public void onUpdateFwCbk(lxPro sdk, int type, float progress) {
        if (updateListener != null) {
            // Fld firmware progress is forwarded with the Fld entry, mirroring the Uav path above.
            updateListener.onUpdateProgress((ControllerBase) sdks.get(SdkType.Fld), type, progress);
        }
    }
    //
    // endregion
    //

    @Override
    public int getPlayState() {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.getPlayState();
        }
    }

    @Override
    public int queryValue(String key) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.queryValue(key);
        }
    }

    @Override
    public void release() {
        synchronized (sdks) {
            // Only the current type's controller is released; the other entry is left as it is.
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller != null) {
                controller.release();
            }
        }
    }

    @Override
    public int switchCamera(boolean isFlow) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return -1;
            }
            return controller.switchCamera(isFlow);
        }
    }

    @Override
    public boolean isReady() {
        synchronized (sdks) {
            // False while the type is Null or has no controller, which also blocks hand flow and
            // tracking.
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.isReady();
        }
    }

    @Override
    public boolean isBusy() {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.isBusy();
        }
    }

    @Override
    public boolean hasCustomSize() {
        // Checked by computePreviewSize before getCustomSize; each call takes the lock on its own.
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.hasCustomSize();
        }
    }

    @Override
    public boolean isRollCamera() {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.isRollCamera();
        }
    }

    @Override
    public Point getCustomSize(int w, int h, int type) {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return null;
            }
            return controller.getCustomSize(w, h, type);
        }
    }

    @Override
    public boolean isCameraInfoReady() {
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.isCameraInfoReady();
        }
    }

    @Override
    public boolean isFlowDev() {
        // Used by setSdkType to detect a change in the flow-device flag.
        synchronized (sdks) {
            ControllerBase controller = (ControllerBase) sdks.get(sdkType);
            if (controller == null) {
                return false;
            }
            return controller.isFlowDev();
        }
    }
}

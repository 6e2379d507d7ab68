/*
 * Base of the device controllers: lifecycle hooks do nothing and every query or command returns
 * its unsupported value, so a caller can invoke any member on any controller. start and
 * getDeviceInfo pick up a subclass's selectMainCamera and getInfo. lastFrameTime is stamped per
 * stream frame and feeds FldSdk.isReady.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

/**
 * One device controller (UavController, FldSdk), and SdkManager, which hands each call on to the
 * controller of the current SdkType. A controller overrides what its device does; every other
 * member keeps the "not supported" result here (0 for getStatus, -1 for other ints, false, null).
 */
public class ControllerBase {
    /** Time (ms) of the last video frame, 0 when none since the link was lost. */
    public long lastFrameTime = 0;
    /** Time (ms) of the last data from the device. */
    public long lastDataTime = 0;
    /** Frames counted since the last reset. */
    public int frameCount = 0;

    public ControllerBase() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
    }

    public int attachContext(Context context) {
        // For int results here, -1 is the unsupported answer; subclasses return their own codes.
        return -1;
    }

    public int connect() {
        return -1;
    }

    /** 1 when the device takes control frames. */
    public int getStatus() {
        // 0 means control frames are not taken; FldSdk returns 1 only while frames are fresh.
        return 0;
    }

    public int selectMainCamera() {
        return -1;
    }

    /** Run once the link is up: the same work as selectMainCamera (the main camera is selected). */
    public int start() {
        // Dynamic dispatch runs the subclass's selectMainCamera, so overriding that alone gives
        // start a real result.
        return selectMainCamera();
    }

    public int getPlayState() {
        return -1;
    }

    public int sendData(byte[] data) {
        return -1;
    }

    public String getInfo(int id) {
        return null;
    }

    public String getDeviceInfo() {
        // Id 0 is the device info, so overriding getInfo changes this result too.
        return getInfo(0);
    }

    public int setParam(int type) {
        return -1;
    }

    public int setFlag(boolean flag) {
        return -1;
    }

    public int switchCamera(boolean isFlow) {
        return -1;
    }

    public int setWifiSsid(String wifiSsid) {
        return -1;
    }

    public int queryValue(String key) {
        return -1;
    }

    /** Palm ("hand flow") tracking on or off. */
    public boolean setHandFlow(boolean on) {
        return false;
    }

    /** Person tracking from the point (x, y) given as fractions of the picture. */
    public boolean startPersonTrack(float x, float y) {
        return false;
    }

    /** Ends person tracking. */
    public void stopPersonTrack() {
    }

    /** QP parameters of the picture encoder. */
    public void setQParams(int minQP, int maxQP, int value, int qp4) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isRollCamera() {
        return false;
    }

    public boolean isCameraInfoReady() {
        return false;
    }

    public boolean isFlowDev() {
        return false;
    }

    /** Whether small frames from this device are shown turned by -90 degrees. */
    public boolean isHomeLocation() {
        return false;
    }

    public boolean hasCustomSize() {
        return false;
    }

    public Point getCustomSize(int w, int h, int type) {
        // Null, matching hasCustomSize being false.
        return null;
    }
}

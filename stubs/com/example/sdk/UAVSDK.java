// Stand-in for the drone's UAVSDK device library (com.example.sdk.UAVSDK, a native Wi-Fi link to
// the UAV camera). Nothing is sent anywhere: every call the app makes is recorded in public fields
// and lists a test or run can read, and what the device sends (control messages, JPEG frames,
// tracking boxes, update progress) is handed in by calling the DataListener the app registered,
// e.g. UAVSDK.getInstance().listener.handleJpeg(bytes, 0, (byte) 0, 0).
package com.example.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UAVSDK {

    /** Receives what the device sends. */
    public interface DataListener {
        void handleCtlMsg(byte[] ctlMsg, long param);

        void handleJpeg(byte[] jpeg, long param, byte priv, int type);

        void handleTrack(int trackId, float[] trackArr);

        void handleUpdateMsg(int state, int percent);
    }

    private static final UAVSDK instance = new UAVSDK();

    public static UAVSDK getInstance() {
        return instance;
    }

    /** The listener the app registered with setDataListener. */
    public volatile DataListener listener = null;

    // What the app sent.
    public volatile int initCount = 0;
    public volatile boolean streaming = false;
    public volatile int versionRequests = 0;
    public volatile boolean palmTracking = false;
    public volatile boolean personTracking = false;
    public volatile float personX = 0;
    public volatile float personY = 0;
    public volatile int cameraIndex = -1;
    /** minQP, maxQP, value, qp4 of the last nativeSetQPara, or null. */
    public volatile int[] qPara = null;
    /** Control messages (nativeSendCtlMsg), each cut to the length given. */
    public final List<byte[]> ctlMsgs = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Custom messages (nativeSendCustomMsg), each cut to the length given. */
    public final List<byte[]> customMsgs = Collections.synchronizedList(new ArrayList<byte[]>());

    public void nativeInit() {
        initCount++;
    }

    public void setDataListener(DataListener listener) {
        this.listener = listener;
    }

    public void nativeStart() {
        streaming = true;
    }

    public void nativeStop() {
        streaming = false;
    }

    public void nativeStartPalmTrack() {
        palmTracking = true;
    }

    public void nativeStopPalmTrack() {
        palmTracking = false;
    }

    public void nativeStartPersonTrack(float x, float y) {
        personX = x;
        personY = y;
        personTracking = true;
    }

    public void nativeStopPersonTrack() {
        personTracking = false;
    }

    public void nativeGetVersion() {
        versionRequests++;
    }

    public void nativeSendCtlMsg(byte[] msg, int len) {
        ctlMsgs.add(Arrays.copyOf(msg, len));
    }

    public void nativeSendCustomMsg(byte[] msg, int len) {
        customMsgs.add(Arrays.copyOf(msg, len));
    }

    public void nativeSetQPara(int minQP, int maxQP, int value, int qp4) {
        qPara = new int[]{minQP, maxQP, value, qp4};
    }

    public void nativeSetCameraIndex(int index) {
        cameraIndex = index;
    }
}

// Stand-in for the FLD camera's lxPro device library (com.lxProLib.lxPro: Wi-Fi stream, config
// JSON, serial data and firmware update, all reported through callbacks). Nothing is sent
// anywhere: what the app sends is recorded in public fields and lists a test or run can read, and
// what the device sends is handed in by calling the Callback the app registered, e.g.
// pro.callback.onCntStateCbk(pro, 5) or pro.callback.onStreamCbk(pro, frame).
package com.lxProLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class lxPro {

    /** Receives what the device sends. */
    public interface Callback {
        void onCaptureCbk(lxPro sdk, int errorType, String fileName);

        /** Config reply; type 0 carries a JSON text. */
        void onCfgCbk(lxPro sdk, int cmd, String s);

        /** 1..4 connecting, 5 connected, anything else disconnected. */
        void onCntStateCbk(lxPro sdk, int stateType);

        void onDevInFoCbk(lxPro sdk, lgDevInFo devinfo);

        void onDlStateCbk(lxPro sdk, int id, lgDlState state);

        void onFileListCbk(lxPro sdk, int id, int state, lgFileItem[] items);

        void onHwInFoCbk(lxPro sdk, lgHwInFo hwinfo);

        /** Serial (UART) data from the device. */
        void onSrlDataCbk(lxPro sdk, byte[] buffer);

        void onStreamCbk(lxPro sdk, lgFrameInFo frame);
    }

    public interface UpdateFwCbk {
        void onUpdateFwCbk(lxPro sdk, int type, float progress);
    }

    /** One stream frame: FrameType 1 is a JPEG in FrameBuf, 2 a YUV420p image of W x H. */
    public static class lgFrameInFo {
        public int FrameType = 0;
        public byte[] FrameBuf = null;
        public int W = 0;
        public int H = 0;
    }

    public static class lgDevInFo {
    }

    public static class lgHwInFo {
    }

    public static class lgFileItem {
    }

    public static class lgDlState {
    }

    /** Keys and ids of the config JSON. */
    public static class lxCmd {
        public static String keyCmd() {
            return "cmd";
        }
    }

    public static class lgDevCbk {
        public static int getKId() {
            return 1;
        }

        public static String keyDevCbkPic() {
            return "pic";
        }

        public static String keyDevCbkRec() {
            return "rec";
        }
    }

    public static class lgStrSet {
        public static int getKId() {
            return 2;
        }
    }

    /** The callbacks the app registered. */
    public volatile Callback callback = null;
    public volatile UpdateFwCbk updateFwCbk = null;

    // What the app sent.
    public volatile int connectCount = 0;
    /** Serial data sent to the device (sendSrlData). */
    public final List<byte[]> sentData = Collections.synchronizedList(new ArrayList<byte[]>());

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setUpdateFwCbk(UpdateFwCbk updateFwCbk) {
        this.updateFwCbk = updateFwCbk;
    }

    /**
     * Always returns 0 and only counts the call. No onCntStateCbk follows on its own, unlike the
     * device library, which goes on to report the link's state. A run must call
     * callback.onCntStateCbk itself.
     */
    public int connect() {
        connectCount++;
        return 0;
    }

    public int sendSrlData(byte[] data) {
        sentData.add(Arrays.copyOf(data, data.length));
        return data.length;
    }
}

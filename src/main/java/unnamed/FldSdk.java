/*
 * Singleton controller that passes connect and serial sends straight to its lxPro. It reports
 * ready, and status 1, only while a stream frame has arrived in the last 1.5 s.
 */
package unnamed;

import com.lxProLib.lxPro;

/**
 * The FLD camera controller over the lxPro device library. lxPro reports state, frames, serial
 * data, config JSON and update progress straight to the callbacks handed in with setCallbacks
 * (SdkManager); SdkManager stamps lastFrameTime on this controller for every stream frame.
 */
public class FldSdk extends ControllerBase {
    private static final FldSdk instance = new FldSdk();

    public static FldSdk getInstance() {
        return instance;
    }

    public final lxPro pro = new lxPro();

    public void setCallbacks(lxPro.Callback callback, lxPro.UpdateFwCbk updateFwCbk) {
        pro.setCallback(callback);
        pro.setUpdateFwCbk(updateFwCbk);
    }

    @Override
    public int connect() {
        return pro.connect();
    }

    @Override
    public int sendData(byte[] data) {
        return pro.sendSrlData(data);
    }

    /** Frames count as fresh for 1.5 s, as on the UAV. */
    @Override
    public boolean isReady() {
        // A lastFrameTime of 0 counts as stale, so the controller is not ready until the first
        // frame arrives.
        return System.currentTimeMillis() - lastFrameTime < 1500;
    }

    @Override
    public int getStatus() {
        return isReady() ? 1 : 0;
    }
}

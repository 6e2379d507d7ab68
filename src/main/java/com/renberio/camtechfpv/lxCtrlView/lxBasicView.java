/*
 * Defines the contract every control overlay fulfils. Abstract getters expose stick, trim and path
 * positions and the state of each button, and abstract setters push state into the buttons. The
 * defaulted methods forward to empty hooks (setEaSliderPosition, setSclSliderValue, stopLoop) or
 * return fixed values. A subclass therefore gets a working no-op for any part it lacks and
 * overrides only the hooks it can honour. The callback field is where an overlay reports its
 * events.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the control overlays (lxCtrlView and the lxUavCtrlView / lxFldCtrlView children it
 * holds): the getters the control loop reads, the setters the activity drives, and the callback
 * the selected view reports its events to (lxCtrlView.setViewType hands it only to the selected
 * child).
 */
public abstract class lxBasicView extends FrameLayout {
    /**
     * Starts null; a view that is never given a callback has nowhere to report its events.
     */
    public lxCtrlView.Callback callback = null;

    public lxBasicView(@NonNull Context context) {
        super(context);
    }

    public lxBasicView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public lxBasicView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract lxCtrlView.ViewType getViewType();

    // region stick, trim and path values (0..1, 0.5 is the centre)
    public abstract float getATuningVpercent();
    public abstract float getETuningVpercent();
    public abstract float getRTuningVpercent();
    public abstract float getTTuningVpercent();
    public abstract float getEaSliderXpercent();
    public abstract float getEaSliderYpercent();
    public abstract float getTrSliderXpercent();
    public abstract float getTrSliderYpercent();
    public abstract float getPathPercentX();
    public abstract float getPathPercentY();
    // endregion

    public abstract int getSpeedBtnState();
    public abstract int getXyRollFlag();

    // region button states
    public abstract boolean getBackBtnState();
    public abstract boolean getDownBtnState();
    public abstract boolean getGestureBtnState();
    public abstract boolean getGyoBtnState();
    public abstract boolean getGyoCheckBtnState();
    public abstract boolean getHandFlowState();
    public abstract boolean getHeadlessBtnState();
    public abstract boolean getHlBtnState();
    public abstract boolean getMirrorBtnState();
    public abstract boolean getMoreBtnState();
    public abstract boolean getOnoffBtnState();
    public abstract boolean getPathBtnState();
    public abstract boolean getRecordBtnState();
    public abstract boolean getRollBtnState();
    public abstract boolean getStopBtnState();
    public abstract boolean getUpBtnState();
    public abstract boolean getVr3DBtnState();
    // endregion

    // region setters
    public abstract void setSwCamSel(boolean sel);
    public abstract void setVr3DSel(boolean sel);
    public abstract void setCtrlUdrlRLmode(boolean mode);
    public abstract void setDownBtnState(boolean state);
    public abstract void setGyoBtnState(boolean state);
    public abstract void setHandFlowBtnState(boolean state);
    public abstract void setHlBtnState(boolean state);
    public abstract void setMirrorBtnState(boolean state);
    public abstract void setMoreBtnState(boolean state);
    public abstract void setOnoffBtnState(boolean state);
    public abstract void setPathBtnState(boolean state);
    public abstract void setPersonFlowBtnState(boolean state);
    public abstract void setRecordBtnState(boolean state);
    public abstract void setRollBtnState(boolean state);
    public abstract void setStopBtnState(boolean state);
    public abstract void setSwCamBtnState(boolean state);
    public abstract void setUpBtnState(boolean state);
    public abstract void setVr3DBtnState(boolean state);
    public abstract void setDeviceOrientation(int orientation);
    public abstract void setRecordText(String text);
    // endregion

    /**
     * Whether the picture is shown mirrored; by default it follows the mirror button.
     */
    public boolean isMirrored(boolean fld) {
        // The fld flag is ignored here; only an override can treat the two cases differently.
        return getMirrorBtnState();
    }

    /**
     * Moves the stick the gyro drives (x, y in the stick's 0..100 range).
     */
    public void setTouchPosition(float x, float y) {
        // x and y go straight to setEaSliderPosition, which does nothing by default, so gyro
        // steering has no effect on a view that does not override it.
        setEaSliderPosition(x, y);
    }

    /**
     * Shows a zoom value (pinch or slider) on the scale slider.
     */
    public void updateProgress(float curr, int type) {
        // curr and type pass unchanged to setSclSliderValue as value and flag.
        setSclSliderValue(curr, type);
    }

    /**
     * Stops the view's button loop.
     */
    public void resetState() {
        // With stopLoop left empty, resetting a view that has no loop does nothing.
        stopLoop();
    }

    /**
     * Stored mirror setting for the front (true) or main camera; views without one are not mirrored.
     */
    public boolean readMirror(boolean frontCamera) {
        // Always false here, whichever camera is asked for.
        return false;
    }

    // Hooks for the defaults above; a view overrides the ones it has the parts for.
    public void setEaSliderPosition(float x, float y) {
    }

    /**
     * Empty unless overridden; updateProgress feeds it.
     */
    public void setSclSliderValue(float value, int flag) {
    }

    /**
     * Empty unless overridden; resetState is its caller here.
     */
    public void stopLoop() {
    }
}

/*
 * Hosts a set of control child views keyed by ViewType and forwards the lxBasicView API to
 * whichever child is currently selected. Each constructor runs initViews. It rebuilds the map with
 * a single lxUavCtrlView, adds that view as a child and selects the Uav type, and only then sets
 * initialized. Nearly every getter and setter reads views.get(currentViewType) under the views
 * lock. It either delegates to that child or, when no child is stored for that key, returns a
 * fixed default. setViewType and setCallback together decide which child is visible and holds the
 * callback, while updateProgress and setLayoutParams reach every child.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import unnamed.NetUtil;

/**
 * Extends lxBasicView so it can stand wherever a single control view is expected, while the state
 * actually lives in its children.
 */
public class lxCtrlView extends lxBasicView
{
    /**
     * Key used by every delegating method; it stays Nil until initViews selects Uav, and
     * setViewType never sets it back to Nil.
     */
    public ViewType currentViewType = ViewType.elxCtrlViewTypeNil;

    /**
     * Doubles as the lock for all child access; the only entry the code here ever puts in is the
     * Uav view.
     */
    public final Map<ViewType, lxBasicView> views = new HashMap<>();
    public Context context = null;
    /**
     * Raised at the end of initViews; setLayoutParams checks it so layout calls that arrive before
     * the children exist do only the superclass work.
     */
    public boolean initialized = false;


    /**
     * Each constructor calls initViews right after super, so the child map and the selection are
     * ready once construction returns.
     */
    public lxCtrlView(@NonNull Context context)
    {
        super(context);
        initViews(context);
    }

    private void initViews(Context context)
    {
        this.context = context;

        // keySet returns a live view of the map, so the second loop below sees the entry put after
        // clear(), not the keys present at this point.
        Set<ViewType> keys = views.keySet();

        synchronized (views)
        {
            // Detaching the old children first lets initViews run again without leaving stale
            // views attached; on a first run the map is empty and this loop does nothing.
            for (ViewType key : keys)
            {
                lxBasicView view = views.get(key);
                if (view != null) {
                    removeView(view);
                }
            }

            views.clear();

            views.put(ViewType.elxCtrlViewTypeUav, new lxUavCtrlView(this.context));

            // Because the key set is live, this loop adds exactly the freshly built lxUavCtrlView
            // as a child.
            for (ViewType key : keys)
            {
                lxBasicView view = views.get(key);
                if (view != null) {
                    addView(view);
                }
            }
        }

        // Selecting Uav makes that child VISIBLE and hands it whatever callback the superclass
        // field holds at this moment.
        setViewType(ViewType.elxCtrlViewTypeUav);
        // Set only after the children exist and one is selected.
        initialized = true;
    }


    // region implement of super

    @Override
    public boolean isMirrored(boolean fld) {
        // Pattern shared by the delegating members: read the child for currentViewType under the
        // views lock, so a concurrent initViews or setViewType cannot swap it mid-call, and fall
        // back to a default when no child is stored.
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.isMirrored(fld);
        }
    }

    @Override
    public void setTouchPosition(float x, float y) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if(view != null) view.setTouchPosition(x, y);
        }
    }

    @Override
    public void updateProgress(float curr, int type) {
        // Unlike the other forwarding methods, progress goes to every child, hidden ones included,
        // not only the selected one.
        Set<ViewType> keys = views.keySet();

        synchronized (views) {
            for (ViewType key : keys) {
                lxBasicView view = views.get(key);
                if (view != null) {
                    view.updateProgress(curr, type);
                }
            }
        }
    }

    @Override
    public float getATuningVpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            // Slider and tuning getters fall back to 0.5f; e.g. after
            // setViewType(elxCtrlViewTypeFld) no child is stored under that key, so views.get
            // returns null and this returns 0.5f.
            return view == null ? 0.5f : view.getATuningVpercent();
        }
    }

    @Override
    public boolean getBackBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getBackBtnState();
        }
    }

    @Override
    public boolean getDownBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getDownBtnState();
        }
    }

    @Override
    public float getETuningVpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.5f : view.getETuningVpercent();
        }
    }

    @Override
    public float getEaSliderXpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.5f : view.getEaSliderXpercent();
        }
    }

    @Override
    public float getEaSliderYpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.5f : view.getEaSliderYpercent();
        }
    }

    @Override
    public boolean getGestureBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getGestureBtnState();
        }
    }

    @Override
    public boolean getGyoBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getGyoBtnState();
        }
    }

    @Override
    public boolean getGyoCheckBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getGyoCheckBtnState();
        }
    }

    @Override
    public boolean getHandFlowState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getHandFlowState();
        }
    }

    @Override
    public boolean getHeadlessBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getHeadlessBtnState();
        }
    }

    @Override
    public boolean getHlBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            // Unlike the other button getters, the fallback here is true.
            return view == null ? true : view.getHlBtnState();
        }
    }

    @Override
    public boolean getMirrorBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getMirrorBtnState();
        }
    }

    @Override
    public boolean getMoreBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getMoreBtnState();
        }
    }

    @Override
    public boolean getOnoffBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getOnoffBtnState();
        }
    }

    @Override
    public boolean getPathBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getPathBtnState();
        }
    }

    @Override
    public float getPathPercentX() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            // Path coordinates fall back to 0.0f rather than the 0.5f used by the slider getters.
            return view == null ? 0.0f : view.getPathPercentX();
        }
    }

    @Override
    public float getPathPercentY() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.0f : view.getPathPercentY();
        }
    }

    @Override
    public float getRTuningVpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.5f : view.getRTuningVpercent();
        }
    }

    @Override
    public boolean getRecordBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getRecordBtnState();
        }
    }

    @Override
    public boolean getRollBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getRollBtnState();
        }
    }

    @Override
    public int getSpeedBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            // Integer states fall back to 0.
            return view == null ? 0 : view.getSpeedBtnState();
        }
    }

    @Override
    public boolean getStopBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getStopBtnState();
        }
    }

    @Override
    public float getTTuningVpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.5f : view.getTTuningVpercent();
        }
    }

    @Override
    public float getTrSliderXpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.5f : view.getTrSliderXpercent();
        }
    }

    @Override
    public float getTrSliderYpercent() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0.5f : view.getTrSliderYpercent();
        }
    }

    @Override
    public boolean getUpBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getUpBtnState();
        }
    }

    @Override
    public ViewType getViewType() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            // Reports the selected child's own type, so when the key has no entry the answer is
            // Nil rather than currentViewType.
            return view != null ? view.getViewType() : ViewType.elxCtrlViewTypeNil;
        }
    }

    @Override
    public boolean getVr3DBtnState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? false : view.getVr3DBtnState();
        }
    }

    @Override
    public int getXyRollFlag() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            return view == null ? 0 : view.getXyRollFlag();
        }
    }

    @Override
    public void resetState() {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            // Only the selected child is reset; hidden children keep their state.
            if (view != null) view.resetState();
        }
    }

    @Override
    public void setSwCamSel(boolean sel) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null) view.setSwCamSel(sel);
        }
    }

    @Override
    public void setVr3DSel(boolean sel) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null) view.setVr3DSel(sel);
        }
    }

    /**
     * Calling setViewType again with the unchanged type pushes the new callback to the selected
     * child and clears it on the others; without that step the child would keep its old callback
     * until the next type change.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        setViewType(this.currentViewType);
    }

    @Override
    public void setCtrlUdrlRLmode(boolean mode) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setCtrlUdrlRLmode(mode);
        }
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setDeviceOrientation(orientation);
        }
    }

    @Override
    public void setDownBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setDownBtnState(state);
        }
    }

    @Override
    public void setGyoBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setGyoBtnState(state);
        }
    }

    @Override
    public void setHandFlowBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setHandFlowBtnState(state);
        }
    }

    @Override
    public void setHlBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setHlBtnState(state);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // If this runs before initViews has finished, the flag check returns early. That includes
        // a call from the superclass constructor, when Java has not yet run field initializers and
        // views is still null.
        if(! initialized) return;

        Set<ViewType> keys = views.keySet();

        synchronized (views) {
            for (ViewType key : keys) {
                lxBasicView view = views.get(key);
                if (view != null) {
                    // every child view fills the whole control area
                    NetUtil.setViewFrame(0, 0, params.width, params.height, view);
                }
            }
        }
    }

    @Override
    public void setMirrorBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setMirrorBtnState(state);
        }
    }

    @Override
    public void setMoreBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setMoreBtnState(state);
        }
    }

    @Override
    public void setOnoffBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setOnoffBtnState(state);
        }
    }

    @Override
    public void setPathBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setPathBtnState(state);
        }
    }

    @Override
    public void setPersonFlowBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setPersonFlowBtnState(state);
        }
    }

    @Override
    public void setRecordBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setRecordBtnState(state);
        }
    }

    @Override
    public void setRecordText(String text) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setRecordText(text);
        }
    }

    @Override
    public void setRollBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setRollBtnState(state);
        }
    }

    @Override
    public void setStopBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setStopBtnState(state);
        }
    }

    @Override
    public void setSwCamBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null) view.setSwCamBtnState(state);
        }
    }

    @Override
    public void setUpBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null)  view.setUpBtnState(state);
        }
    }

    @Override
    public void setVr3DBtnState(boolean state) {
        synchronized (views) {
            lxBasicView view = views.get(currentViewType);
            if (view != null) view.setVr3DBtnState(state);
        }
    }

    public void setViewType(ViewType type) {
        // Nil is ignored, so once a type is set the selection can never return to Nil and the
        // previous one stays in force.
        if(type == ViewType.elxCtrlViewTypeNil) return;

        Set<ViewType> keys = views.keySet();

        synchronized (views) {
            // A type with no matching child is still accepted: every child is then hidden and
            // loses its callback, and the getters return their defaults.
            this.currentViewType = type;

            // only the selected view is shown and receives the callback
            for (ViewType key : keys) {
                lxBasicView view = views.get(key);
                if (view != null) {
                    // Selection compares each child's own reported type with currentViewType, not
                    // the map key it is stored under.
                    boolean selected = (view.getViewType() == currentViewType);
                    view.setVisibility( selected ? VISIBLE : GONE);
                    view.callback = selected ? callback : null;
                }
            }
        }
    }

    // endregion


    public lxCtrlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxCtrlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Nil marks no selection; initViews builds no child for Fld.
     */
    public enum ViewType { elxCtrlViewTypeNil, elxCtrlViewTypeFld, elxCtrlViewTypeUav;
        /**
         * Builds a new array on each call, with Nil first, so callers may change it without
         * affecting later calls.
         */
        public static ViewType[] allTypes() {
            return new ViewType[] { elxCtrlViewTypeNil, elxCtrlViewTypeFld, elxCtrlViewTypeUav };
        }
    }

    /**
     * setViewType hands this to the selected child only and sets null on every other child.
     */
    public interface Callback {
        void onMirrorChanged(lxBasicView view, boolean mirrored);
        void onMvClicked(lxBasicView view);
        void onFilesClicked(lxBasicView view);
        void onExitClicked(lxBasicView view);
        void onPhotoClicked(lxBasicView view);
        void onVr3DChanged(lxBasicView view, boolean on);
        void onGyoChanged(lxBasicView view, boolean on);

        /**
         * These four hooks return a boolean to the caller, unlike the others in this interface.
         */
        boolean onHandFlowRequested(lxBasicView view, boolean on);
        boolean onPersonFlowChanged(lxBasicView view, boolean on);
        boolean onRecordRequested(lxBasicView view, boolean on);
        boolean onSwitchCameraRequested (lxBasicView view, boolean on);

        void onValueChanged(lxBasicView view, float curr);
    }
}

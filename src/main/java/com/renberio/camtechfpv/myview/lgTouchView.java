/*
 * A touch surface that turns horizontal drags into a value clamped to [min, max]. Each drag step
 * adds the finger's pixel movement, scaled by the track width, to the current value. The listener
 * is called on every press, move and lift with state 1, 2 or 3; other actions set the state to 0
 * and make no call. trackWidth comes only from setLayoutParams and is 0 before that call, so a
 * drag needs it set first.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lcfld.vision410w.R;

public class lgTouchView extends FrameLayout {

    /**
     * state is 1 for press, 2 for move and 3 for lift.
     */
    public interface TouchValueListener {
        void onValueChanged(float value, int state);
    }

    public TouchValueListener listener = null;
    // 当前触摸是否有效，就是作动作是否有效
    public boolean enabled = true;

    // 当前触摸状态
    public int touchState = 0;

    /**
     * Defaults give a 0..1 range. The value persists between gestures, so each drag continues from
     * where the last one ended.
     */
    public float max = 1, min = 0, value = 0;
    public float trackWidth = 0, trackHeight = 0;

    public FrameLayout touchLayout = null;

    // 上次触摸的 X 坐标
    public float lastX = 0;

    public lgTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchLayout = (FrameLayout) LayoutInflater.from(context).inflate(
                R.layout.view_touch,
                this,
                true
        ).findViewById(R.id.View_TouchLayout);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Disabled views still consume the event, but the value, state and listener are left
        // unchanged.
        if (!enabled) {
            return true;
        }

        // 分解表面触摸状态事件
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 标记当前触摸状态
                touchState = 1;
                // 记录按下位置
                lastX = x;

                break;
            case MotionEvent.ACTION_MOVE:
                // 标记当前触摸状态
                // 正在滑动
                touchState = 2;

                // 修正当前触摸位置
                value = ((value - min) / (max - min) * trackWidth + (x - lastX)) / trackWidth * (max - min) + min;
                // 记录当前位置, 下次绘制时的基准
                lastX = x;
                if (value < min)
                    value = min;
                else if (value > max)
                    value = max;

                break;
            case MotionEvent.ACTION_UP:
                // 当前状态
                touchState = 3;

                break;

            default:
                // Cancel and other actions land here, so the listener is not called for them.
                touchState = 0;
                break;
        }

        if ((null != listener) && (touchState > 0)) {
            listener.onValueChanged(value, touchState);
        }

        return true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        // 固定宽高
        int nw = layoutParams.width;
        int nh = layoutParams.height;

        // Negative values such as MATCH_PARENT or WRAP_CONTENT are ignored and the previous track
        // size stays.
        if ((nw < 0) || (nh < 0))
            return;
        this.trackWidth = nw;
        this.trackHeight = nh;
    }
}

/*
 * A slider whose state is a fraction from 0 to 1, mapped linearly onto minValue..maxValue
 * (1.0..5.9 by default) and shown in a label as a multiplier. Moves set the fraction from the
 * finger position; the listener gets down, move and release codes, not values. The label shows
 * while a finger is down. setLayoutParams works out the thumb size, bar frame and track length
 * from an explicit pixel size, and trackLength is zero until it runs.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcfld.vision410w.R;

import java.util.Locale;

import unnamed.NetUtil;

public class lxSclSlider extends FrameLayout
{
    public Context context = null;

    public View root = null;
    public FrameLayout bgView = null;
    public FrameLayout thumbView = null;
    public TextView valueText = null;

    public interface  SliderListener{
        /**
         * These are the codes for onSliderEvent: REL on release or cancel, DN on down, and MV
         * after a move has already updated the value.
         */
        public static final int REL = 0;
        public static final int DN = 1;
        public static final int MV = 2;
        public void onSliderEvent(final lxSclSlider vSlider, final int event);
    }
    public SliderListener listener = null;

    public float viewHeight = 0.0f;
    public float trackLength = 0.0f;
    public float thumbWidth = 40.0f;
    public float thumbHeight = 40.0f;
    /**
     * Initializers run in order, so this starts at 40.
     */
    public float viewWidth = thumbWidth;
    public float labelHeight = 15.0f;

    public float maxValue = 5.9f;
    public float minValue = 1.0f;
    public float percent = 0.0f;
    public boolean enabled = true;

    public float baseOffset = 0.0f;
    public float dragOffset = 0.0f;

    public lxSclSlider(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxSclSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxSclSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        root        = inflater.inflate(R.layout.lx_sclslder, this, true);
        bgView      = (FrameLayout) root.findViewById(R.id.lxSclSliderBgView);
        thumbView   = (FrameLayout) root.findViewById(R.id.lxSclSliderThView);
        valueText   = (TextView) root.findViewById(R.id.lxSclSliderText); valueText.setVisibility(View.GONE);
    }
    /**
     * Turns an absolute value into a fraction, so 3.45 in 1.0..5.9 gives 0.5. A dEnable of 0 hides
     * the label, and any other number shows it.
     */
    public void setValueWithLabel(float  vValue, int dEnable) {
        float percent = (vValue-minValue)/(maxValue-minValue); setValue(percent);valueText.setVisibility((dEnable==0)?View.GONE:View.VISIBLE);
    }
    /**
     * Clamps the value, then computes (v - 1) * 10 + 1, so 1.0 shows as 1.0, 1.5 as 6.0 and 5.9 as
     * 50.0; the fixed 1 does not follow minValue.
     */
    public float toDisplayValue(float vValue){ vValue=(vValue<minValue)?minValue:(vValue>maxValue)?maxValue:vValue; vValue =((vValue-1)*10)+1; return vValue;}
    public float getPercent(){return percent;}
    public float getValue(){return (percent*(maxValue-minValue))+minValue;}

    @Override public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);if(!enabled)return false;
        // Centres the thumb under the finger: with a 40 px thumb and a 400 px track, X 220 gives
        // 200 / 400 = 0.5.
        final float offsetX = event.getX() - (thumbWidth/2);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A down does not move the thumb; the value changes only on moves.
                if (listener != null) listener.onSliderEvent(this, SliderListener.DN);
                valueText.setVisibility(View.VISIBLE);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                final float vValue = offsetX / trackLength; setValue(vValue);
                if (listener != null) listener.onSliderEvent(this, SliderListener.MV);
            }
            break;
            // Cancel is handled like release, so the label hides however the gesture ends.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (listener != null) listener.onSliderEvent(this, SliderListener.REL);
                valueText.setVisibility(View.GONE);
            }
            break;
        }
        return true;
    }
    public void    setEnable(final boolean flag){
        this.enabled=flag;setAlpha(this.enabled?1.0f:0.3f);
        setClickable(this.enabled);
    }
    @Override  public void setLayoutParams(final ViewGroup.LayoutParams params){
        super.setLayoutParams(params);if(params.width<0||params.height<0)return;
        final float wFull   = params.width;
        final float hFull   = params.height;
        // For a 400 px width this gives about 22.97 px for the bar height and 35.9 px for the
        // thumb.
        final float utWidth  = (wFull*.0574162680f);
        final float imgSize = (utWidth * 1.5625f);

        thumbHeight = imgSize;thumbWidth = imgSize;
        viewHeight        = hFull;
        // The track is the width minus one thumb, so at fraction 1 the thumb ends flush with the
        // right edge.
        final float bgWidth = wFull-thumbWidth;
        final float bgHeight=utWidth;
        trackLength = bgWidth;
        final float toffY = 0.4f;
        // The label takes the top 40% of the height. The bar is inset 0.425 thumb on each side and
        // centred on the thumb row at the bottom.
        labelHeight=hFull*toffY;final float ofsetX=imgSize*0.85f; final float bgX=ofsetX/2; final float bgY=hFull-imgSize;
        final float bgOffY=(thumbHeight-bgHeight)/2;
        viewWidth=wFull;
        NetUtil.setViewFrame(bgX,bgY+bgOffY,   wFull-ofsetX,bgHeight, bgView);

        NetUtil.setViewFrame( 0, 0,  viewWidth,labelHeight,valueText);valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,labelHeight*.8f);

        // Places the thumb again for the new track length.
        this.setValue(percent);
    }

    public void setValue(final float percent){
        // Clamps the fraction to 0..1; the thumb's left edge goes to fraction * trackLength along
        // the bottom of the view.
        float vValue=percent; vValue=(vValue<=0f)?0f:(vValue>=1f)?1f:vValue;
        this.percent=vValue;
        float offset = (trackLength*vValue);
        NetUtil.setViewFrame(offset ,viewHeight-thumbHeight,            thumbWidth,thumbHeight,        thumbView);


        //data Label 갱신
        float displayValue = toDisplayValue( getValue() );
        // For a fraction of 0.5: value 3.45, display 25.5, label "x25.5".
        valueText.setText( String.format(Locale.ENGLISH,"x%.1f", displayValue ) );
    }
}

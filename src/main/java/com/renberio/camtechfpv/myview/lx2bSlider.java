/*
 * A horizontal slider with a step button at each end: a touch near the thumb drags it, and the end
 * buttons step the value down or up by one. Every path ends in setValue, which clamps the value,
 * truncates it to a whole number, moves the thumb, updates the numeric title and resizes the fill
 * bar. setLayoutParams works out all child geometry from an explicit pixel size, and trackLength
 * and thumbSize stay zero until it runs. The listener hears about a change after a button click or
 * when a drag is released, not during the drag.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.vision410w.R;

import java.util.Locale;

import unnamed.NetUtil;

public class lx2bSlider extends FrameLayout implements View.OnClickListener
{
    public Context context = null;

    public View root = null;
    public FrameLayout sliderView = null;
    public View bgView = null;
    /**
     * Fill bar; it starts hidden at inflation, and setValue resizes it.
     */
    public View qjView = null;

    public ImageView thumbImg = null;

    public FrameLayout leftBtn = null; public ImageView leftImg = null;
    public TextView titleView = null;
    public FrameLayout rightBtn = null; public ImageView rightImg = null;

    public interface  ValueListener{
        public void onValueChanged(final lx2bSlider vSlider);
    }
    /**
     * Called after a step-button click and when a drag ends with a release; when null, no one is
     * notified.
     */
    public ValueListener listener = null;

    /**
     * Pixel geometry filled only by setLayoutParams; before that, setValue computes maxX as 0 and
     * the thumb sits at X 0.
     */
    public float viewWidth = 0.0f;
    public float viewHeight = 0.0f;
    public float trackLength = 0.0f;
    public float trackHeight = 0.0f;
    public float thumbSize = 0.0f;

    public float maxValue = 64.0f;
    public float minValue = 0.0f;
    /**
     * Field initializers run in order, so this uses the 64 and 0 above and starts at 32.
     */
    public float value = (maxValue - minValue)/2;
    public boolean enabled = true;
    public boolean dragging = false;

    public lx2bSlider(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lx2bSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lx2bSlider(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the layout attached to this view, then finds the children by id; the title and fill
     * bar start hidden. Clicks on both end buttons go to this view's onClick.
     */
    public final void initViews(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        root = inflater.inflate(R.layout.lx_2b_slder, this, true);
        sliderView = (FrameLayout) root.findViewById(R.id.lx2bSlderView);
        bgView = root.findViewById(R.id.lx2bSlderViewBg);
        qjView = root.findViewById(R.id.lx2bSlderViewQj);
        qjView.setVisibility(View.GONE);
        thumbImg = (ImageView) root.findViewById(R.id.lx2bSlderViewThImg);
        leftBtn = (FrameLayout) root.findViewById(R.id.lx2bSlderViewLBtn); leftImg = (ImageView) root.findViewById(R.id.lx2bSlderViewLimg);
        titleView = (TextView) root.findViewById(R.id.lx2bSlderViewTitle); titleView.setVisibility(View.GONE);
        rightBtn = (FrameLayout) root.findViewById(R.id.lx2bSlderViewRBtn); rightImg = (ImageView) root.findViewById(R.id.lx2bSlderViewRimg);

        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
    }
    /**
     * Takes the bounds in either order, then re-applies the current value so it is clamped into
     * the new range: setRange(10, 100) keeps 32, and setRange(0, 20) drops it to 20.
     */
    public void setRange(final float rMAX, final float rMIN) { this.maxValue=Math.max(rMAX,rMIN);this.minValue=Math.min(rMAX,rMIN); setValue(value);}
    /**
     * Gives 0 at minValue and 1 at maxValue; for example, 32 in 0..64 gives 0.5.
     */
    public float getPercent(){return (value-minValue)/(maxValue-minValue);}


    /**
     * setValue clamps, so at a bound the value stays put but the listener still fires. Clicks from
     * any other view return before the listener is called.
     */
    @Override public void onClick(View view){final int id = view.getId();switch(id){ case R.id.lx2bSlderViewLBtn:setValue(value-1);break;case R.id.lx2bSlderViewRBtn:setValue(value+1);break;default:return;}

        if(listener!=null)listener.onValueChanged(this);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider returns false so the gesture is not consumed. The touch X is shifted
        // by sliderView's left edge before it is compared with the thumb's X.
        super.onTouchEvent(event);if(!enabled)return false;final float eventX=event.getX()-sliderView.getLeft();;
        final int action=event.getAction();switch (action){case MotionEvent.ACTION_DOWN:{

            // start dragging only when the touch lands near the thumb
            final float tWidth = thumbImg.getWidth();final float tXC=tWidth/2; final float thumbXC=thumbImg.getX()+tXC;
            // The hit zone reaches 1.5 thumb widths either side of the thumb centre: a 30 px thumb
            // at X 100 has its centre at 115 and accepts touches strictly between 70 and 160.
            final float rangeX = tWidth*1.5f;
            float rangeA=thumbXC-rangeX ; float rangeB = thumbXC+rangeX;
            // Each down decides again, so a touch outside the zone clears any earlier drag state.
            dragging = (eventX>rangeA && eventX <rangeB)?true:false;

        }break;
        // Moves update the value without notifying; only the release below calls the listener.
        case MotionEvent.ACTION_MOVE:{ if(dragging){setOfsetX(eventX);}}break;
        case MotionEvent.ACTION_UP:{ if(dragging){setOfsetX(eventX);if(listener!=null)listener.onValueChanged(this);} }break;
    }
        return true;
    }
    @Override public void setLayoutParams(final ViewGroup.LayoutParams params){
        // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit pixel sizes drive this
        // layout; otherwise the children keep their earlier frames.
        super.setLayoutParams(params);if(params.width<0||params.height<0)return;
        viewWidth=params.width;
        viewHeight=params.height;

        // Example for 400 x 40: btnSize is min(400, 40) * 0.9 = 36, btnWidth is 39.6, the icon
        // inset is 1.8 by 2, and the bar height is 10.
        final float hFull = viewHeight;final float btnSize=Math.min(viewWidth,hFull)*0.90f;final float btnWidth=btnSize*1.1f;final float btnOftX=(btnWidth-btnSize)/2;final float btnOftY=(hFull-btnSize)/2;final float ctrlBGH=hFull/4;
        final float ctrlBGY = (hFull-ctrlBGH)/2;final float titleH=hFull*0.3f;  final float titleY=0;
        final float fullWidth=viewWidth;
        float thumbImgSize = hFull/2;
        // The track is the width left between the two buttons: 400 - 2 * 39.6 = 320.8. The thumb
        // is half the height, 20.
        trackLength = fullWidth - btnWidth*2;this.thumbSize=thumbImgSize;this.trackHeight=hFull;

        NetUtil.setViewFrame(0,titleY,        fullWidth,titleH,           titleView);
        final float bgOffsetX=btnWidth;
        // sliderView starts right after the left button; the bar and fill below start at X 0 and
        // span trackLength, matching its width.
        NetUtil.setViewFrame(bgOffsetX,0,trackLength,hFull,sliderView);
        NetUtil.setViewFrame(0,ctrlBGY,   trackLength,ctrlBGH, bgView);
        NetUtil.setViewFrame(0,ctrlBGY,   trackLength,ctrlBGH, qjView);
        final float thumbOffsetY = (hFull-thumbImgSize)/2;
        final float thumbOffsetX=0;
        NetUtil.setViewFrame(thumbOffsetX,thumbOffsetY,thumbImgSize,thumbImgSize,thumbImg);
        NetUtil.setViewFrame(0,0, btnWidth ,hFull, leftBtn); NetUtil.setViewFrame(fullWidth-btnWidth ,0, btnWidth ,hFull, rightBtn);
        NetUtil.setViewFrame(btnOftX,btnOftY,btnSize,btnSize,leftImg);   NetUtil.setViewFrame(btnOftX,btnOftY,btnSize,btnSize,rightImg);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,titleH*.8f);
        // A radius of half the side makes the square thumb round; the bar and fill use half their
        // height.
        NetUtil.setRoundBg(0xFF00ACA9,0,0,thumbImgSize/2,thumbImg);
        final float qjBGRIus=ctrlBGH/2;
        NetUtil.setRoundBg(0xFFFFFFFF,0,0,qjBGRIus,bgView);
        NetUtil.setRoundBg(0xFFFF7200,0,0,qjBGRIus,qjView);

        // Places the thumb and fill again using the new trackLength and thumbSize.
        setValue(value);
    }

    public void    setTitleShow(final boolean flag){ this.titleView.setVisibility(flag?View.VISIBLE:View.GONE);}
    /**
     * Disabling dims the view to 30% opacity, makes onTouchEvent bail out and makes both end
     * buttons unclickable.
     */
    public void    setEnable(final boolean flag){
        this.enabled=flag;setAlpha(this.enabled?1.0f:0.3f);
        setClickable(this.enabled);
        leftBtn.setClickable(this.enabled);                      rightBtn.setClickable(this.enabled);
    }
    /**
     * Clamps X to 0..(bar width - thumb width) and scales it into the range: with a 320 px bar, a
     * 20 px thumb and range 0..64, X 150 gives 150 / 300 * 64 = 32.
     */
    private void    setOfsetX(final float offsetX) {
        final float thumbWidth = thumbImg.getWidth(); final float wWidth = bgView.getWidth() - thumbWidth;
        final float minX = 0;       float maxX = wWidth;        final float thumbX=(offsetX<=minX)?minX:(offsetX>=maxX)?maxX:offsetX;
        final float oftPercent=(thumbX-minX)/maxX;
        final float vValue = oftPercent*(maxValue-minValue)+minValue;
        setValue(vValue);
    }
    public void    setValue(final float rValue){
        // Clamps the value, then truncates it toward zero, so 31.9 becomes 31 and a drag only
        // lands on whole steps.
        float vValue=rValue;vValue=(vValue<=minValue)?minValue:(vValue>=maxValue)?maxValue:vValue;vValue=(int)vValue;this.value=vValue;
        float range = maxValue - minValue;   final float valueOffset = value - minValue;    final float fraction=valueOffset/range;
        // The thumb's left edge spans 0..trackLength - thumbSize: 32 in 0..64 with 320.8 and 20
        // gives 0.5 * 300.8 = 150.4.
        float maxX = trackLength - thumbSize;   final float minX = 0;
        final float oftX = minX+((maxX-minX)*fraction);
        thumbImg.setX(oftX);
        // Shows no decimals and uses English number formatting whatever the device locale.
        titleView.setText( String.format(Locale.ENGLISH,"%.0f", value) );

        // The fill has the bar's height (trackHeight/4) and centring, and ends at the thumb centre.
        // oftX 125.6 with a 30 px thumb gives a width of 140.6.
        final float qjH=trackHeight/4;final float qjOftY=(trackHeight-qjH)/2;final float qjW=oftX+(thumbSize/2);
        NetUtil.setViewFrame(0,qjOftY,qjW,qjH, qjView);
    }
}

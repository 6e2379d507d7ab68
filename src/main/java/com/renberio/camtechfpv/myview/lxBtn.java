/*
 * A Button that keeps its own selected and enabled flags and restyles its background and text
 * colour from two drawable resource ids and two colours. Each state change reaches applyStyle
 * through setSel or setMode. The mode flag chooses between setting the current state's resource
 * directly and building a selector through NetUtil.setSelectorBg. setSel stamps selectTime with
 * the wall clock when the button is selected.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import unnamed.NetUtil;

public class lxBtn extends Button{
    public Context      context=null;
    public boolean      selected=false; public boolean modeFlag=false; public boolean enabled=true;
    public  int         normalBgRes=0;
    public  int         selectedBgRes=0;
    /**
     * Milliseconds from System.currentTimeMillis at the last selection; 0 while unselected.
     */
    public  long        selectTime=0;
    public  boolean     pending=false;
    public  Object      tag = null;

    public int textColorUnsel=0;
    public int textColorSel=0;

    public lxBtn(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public lxBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public lxBtn(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Returns early when the selection and both resources are unchanged, so repeated calls skip
     * restyling.
     */
    public  void    setState(final boolean sel,final int nbgRes, final int sbgRes){if(selected==sel && normalBgRes==nbgRes && selectedBgRes==sbgRes)return;this.normalBgRes=nbgRes;this.selectedBgRes=sbgRes;setSel(sel); }
    /**
     * The early return happens before modeFlag is stored, so a call that changes only the mode has
     * no effect.
     */
    public  void    setStateWithMode(final boolean sel, final boolean flgMode, final  int nbgRes, final int sbgRes){if(selected==sel && normalBgRes==nbgRes && selectedBgRes==sbgRes)return;this.normalBgRes=nbgRes;this.selectedBgRes=sbgRes;this.modeFlag=flgMode;setSel(sel); }

    /**
     * Has no early return, so it always restyles.
     */
    public void setColors(  final boolean sel, final boolean flgMode, final int unselColor, final int selColor){ this.modeFlag=flgMode;this.textColorUnsel=unselColor;this.textColorSel=selColor; setSel(sel);     }
    public final void   applyStyle(final boolean bDrawable){
        // When both ids are 0, the background is left alone. Otherwise the current state's
        // resource is either set directly or passed to the selector builder as the first resource.
        if(selectedBgRes!=0||normalBgRes!=0){ if(bDrawable){ if(selected){ setBackgroundResource(selectedBgRes); }else{ setBackgroundResource(normalBgRes); } }else{   if(selected){     NetUtil.setSelectorBg(context,this,selectedBgRes,normalBgRes);   }else{ NetUtil.setSelectorBg(context,this,normalBgRes,selectedBgRes); }   }      }
        // Text colour is set only when there is text; both colours start as 0.
        if(!TextUtils.isEmpty(getText())){setTextColor(selected?textColorSel:textColorUnsel);}
    }

    public  boolean toggle(){setSel(!selected); return selected; }
    public  boolean getIsEnable(){return enabled;}
    public  boolean getSel(){return selected;}

    /**
     * Passes enabled as the style mode, so a disabled button takes the selector path and an
     * enabled one the direct drawable; modeFlag itself is left unchanged.
     */
    public  void    setEnable(boolean bEnable){enabled=bEnable;setClickable(enabled);setAlpha(enabled?1.0f:0.3f);applyStyle(enabled);}
    public void     setMode(final boolean b){ modeFlag=b;applyStyle(modeFlag);    }
    /**
     * Restyling is skipped while context is null.
     */
    public  void    setSel(boolean sel){selected=sel; selectTime=selected?System.currentTimeMillis():0; if(context==null)return; setMode(this.modeFlag); }

}

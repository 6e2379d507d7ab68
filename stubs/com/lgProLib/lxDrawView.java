// Stand-in for the maker's debug drawing overlay (com.lgProLib.lxDrawView): the control screen's
// layout holds one and the screen only hides it, so a plain View does its part.
package com.lgProLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class lxDrawView extends View {
    public lxDrawView(Context context) {
        super(context);
    }

    public lxDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

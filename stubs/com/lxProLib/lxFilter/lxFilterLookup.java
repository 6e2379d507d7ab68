// Stand-in for the maker's lookup-table (LUT) colour filter of lxEglView
// (com.lxProLib.lxFilter.lxFilterLookup): keeps the settings it is given in public fields.
package com.lxProLib.lxFilter;

import android.graphics.Bitmap;

public class lxFilterLookup {
    public boolean isUse = false;
    public float vl = 0f;
    public Bitmap bitmap = null;

    public void setIsUse(boolean use) {
        isUse = use;
    }

    public void setVl(float value) {
        vl = value;
    }

    public void setBitmap(Bitmap lookup) {
        bitmap = lookup;
    }
}

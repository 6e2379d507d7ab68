// Stand-in for the maker's water-ripple filter of lxEglView
// (com.lxProLib.lxFilter.lxFilterWaterRipple): keeps the settings it is given in public fields;
// speed is the ripple phase that each addSpeed call moves on.
package com.lxProLib.lxFilter;

public class lxFilterWaterRipple {
    public boolean isUse = false;
    public float speed = 0f;

    public void setIsUse(boolean use) {
        isUse = use;
    }

    public void addSpeed(float step) {
        speed += step;
    }
}

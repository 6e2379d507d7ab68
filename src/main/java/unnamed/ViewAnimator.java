/*
 * Moves a view with a TranslateAnimation and then makes the move permanent. The animation only
 * shifts the drawing, so when it ends the offset is folded into the view's left and top margins in
 * the same callback. The caller's listener receives every event, and its onAnimationEnd comes
 * after the margins have changed. animate is the same call under another name.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view by a translation over a duration. The deltas are relative to the view's laid-out
 * position; when the slide ends the view's margins are moved by (toX, toY), so the view really
 * stays where it was slid to (touches included) and the next slide starts from there.
 */
public class ViewAnimator {
    public static void translate(float fromX, float toX, float fromY, float toY, long duration, final View v,
                                 Interpolator interpolator, final Animation.AnimationListener listener) {
        // Only the end offsets are kept; fromX and fromY set the animation's starting point and
        // are never added to the margins.
        final float dx = toX, dy = toY;
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(duration);
        if (interpolator != null) anim.setInterpolator(interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the margins move, so its translation is not
                // drawn on top of the new position.
                v.clearAnimation();
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // Params without margins keep the view where it was, so it returns to its start
                // when the slide ends. The offset is truncated: a leftMargin of 100 with toX 40.7
                // becomes 140.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.leftMargin += (int) dx;
                    mlp.topMargin += (int) dy;
                    v.setLayoutParams(mlp);
                }
                if (listener != null) listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) listener.onAnimationRepeat(animation);
            }
        });
        v.startAnimation(anim);
    }

    public static void animate(float fromX, float toX, float fromY, float toY, long duration, View v,
                               Interpolator interpolator, Animation.AnimationListener listener) {
        translate(fromX, toX, fromY, toY, duration, v, interpolator, listener);
    }
}

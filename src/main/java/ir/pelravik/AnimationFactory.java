/*
 * Builds a new half-second animation set on each call for the banner: one fades in while sliding
 * up 30 pixels into place, the other only fades out.
 */
package ir.pelravik;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * The banner's animations: fading and sliding in, fading out.
 */
final class AnimationFactory {
    private AnimationFactory() {
    }

    static AnimationSet enterAnimation() {
        // True makes the children share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        // Offsets are pixels: it starts 30 below its resting place and ends there.
        set.addAnimation(new TranslateAnimation(0, 0, 30, 0));
        set.setDuration(500);
        return set;
    }

    static AnimationSet exitAnimation() {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.setDuration(500);
        return set;
    }
}

package io.codetail.animation;

import android.view.View;

/**
 * Stand-in for the CircularReveal library's ViewAnimationUtils, which is not served here: the
 * reveal is the platform's android.view.ViewAnimationUtils reveal, wrapped in a SupportAnimator.
 */
public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}

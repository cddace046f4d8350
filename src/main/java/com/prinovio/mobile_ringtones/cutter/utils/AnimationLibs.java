/*
 * Runs one-shot property animations on views passed in. Each method builds an ObjectAnimator or
 * AnimatorSet, starts it at once and keeps no state, so nothing is shared between calls. Only
 * StartSlideinWithFade hands its animator back, so the others cannot be cancelled or listened to
 * by the caller.
 */
package com.prinovio.mobile_ringtones.cutter.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * The suggestion overlay's animations. Each starts at once.
 */
public final class AnimationLibs {

    private AnimationLibs() {
    }

    /**
     * Swells the view a little, then shrinks it to nothing as it fades out, over duration ms.
     */
    public static void StartScaleoutinFadeAnimation(View view, int duration) {
        // Three scale values make keyframes at the start, the middle and the end, while alpha runs
        // straight to 0. With 600 ms the view peaks at 1.15 near 300 ms, already about half faded,
        // and ends invisible at scale 0.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.15f, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.15f, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Slides the view in from the left as it fades in, over duration ms. The started animator is
     * returned, so that the caller can act when it ends.
     */
    public static Animator StartSlideinWithFade(View view, int duration) {
        // 48 dp in pixels: at density 3 the view starts 144 px left of its resting place. Any
        // translationX it had is replaced, and it ends at 0.
        float distance = 48 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -distance, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        return animator;
    }

    /**
     * Rocks the view to either side by the given degrees, three times, and back upright.
     */
    public static void shakewithrotate(View view, int degrees) {
        // Eight values give seven equal steps of 100 ms over 700 ms. The int degrees becomes a
        // float, and the last value returns rotation to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION,
                0f, degrees, -degrees, degrees, -degrees, degrees, -degrees, 0f);
        animator.setDuration(700);
        animator.start();
    }

    /**
     * Lights the three views up one after another, each fading in and back out.
     */
    public static void fadeObjectsinSeries(View first, View second, View third) {
        AnimatorSet set = new AnimatorSet();
        // Each pulse lasts 400 ms, so the set takes 1200 ms, and every view ends at alpha 0.25
        // whatever alpha it had before.
        set.playSequentially(pulse(first), pulse(second), pulse(third));
        set.start();
    }

    private static Animator pulse(View view) {
        // Alpha climbs to 1 at the 200 ms midpoint and falls back.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.25f, 1f, 0.25f);
        animator.setDuration(400);
        return animator;
    }
}

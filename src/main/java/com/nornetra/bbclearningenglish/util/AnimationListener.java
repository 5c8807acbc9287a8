package com.nornetra.bbclearningenglish.util;

import android.animation.Animator;

/**
 * An Animator listener whose callbacks do nothing, so callers override only the ones they need.
 */
public class AnimationListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

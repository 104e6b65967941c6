/*
 * The reader screens' animations: a view moved along y over a given time, its progress (0 to 1, or
 * 1 to 0 when reversed) reported to a callback that is told when it ends, and the scan icon's spin.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class SwipeAnimator {

    public interface ProgressCallback {
        void setProgress(float progress);

        void onFinished(boolean isFinish);

        boolean isReversed();
    }

    private static SwipeAnimator instance;

    public static synchronized SwipeAnimator getInstance() {
        if (instance == null) {
            instance = new SwipeAnimator();
        }
        return instance;
    }

    public void animateTranslation(final View view, final float from, final float to, long duration,
                                   final ProgressCallback callback) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float progress = callback.isReversed() ? 1 - fraction : fraction;
                view.setTranslationY(from + (to - from) * progress);
                callback.setProgress(progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onFinished(true);
            }
        });
        animator.start();
    }

    /**
     * Turns the view round and round until its animation is cleared.
     */
    public void spin(View view) {
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1500);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        view.startAnimation(spin);
    }
}

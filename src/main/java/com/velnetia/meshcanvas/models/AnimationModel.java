/*
 * Factory for the app's view animations. Each method builds and returns a new Animation, so
 * callers can start the same effect on several views at once; durations are in milliseconds and
 * scale effects pivot on the view's center. Most one-shot effects set fillAfter so the final alpha
 * or size stays after they end. backgroundTransition instead swaps a drawable directly and
 * restores the old background on a timer.
 */
package com.velnetia.meshcanvas.models;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.libs.Util;

public class AnimationModel {

    /**
     * A zero-length fade to 0 that is held afterward, hiding a view at once while it keeps its
     * place in layout.
     */
    public static AlphaAnimation SpinnerInit() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Fades in to 80% opacity over 150 ms, not to full; SpinnerHide starts from that same 0.8.
     */
    public static AlphaAnimation SpinnerShow() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 0.8f);
        animation.setDuration(150);
        animation.setFillAfter(true);
        return animation;
    }

    public static AlphaAnimation SpinnerHide() {
        AlphaAnimation animation = new AlphaAnimation(0.8f, 0.0f);
        animation.setDuration(150);
        animation.setFillAfter(true);
        return animation;
    }

    public static AlphaAnimation ImageShow() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(150);
        animation.setFillAfter(true);
        return animation;
    }

    public static AlphaAnimation ImageHide() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(150);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Appears instantly, while TextHide fades out slowly over 750 ms.
     */
    public static AlphaAnimation TextShow() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        return animation;
    }

    public static AlphaAnimation TextHide() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(750);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Starts at half opacity and returns to full in 100 ms.
     */
    public static AlphaAnimation ButtonClick() {
        AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
        animation.setDuration(100);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Pulses between 10% and full opacity forever, 1 s each way. It sets no fillAfter, so it runs
     * until the caller clears or cancels it.
     */
    public static AlphaAnimation ButtonShine() {
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    public static AlphaAnimation ButtonShineQ() {
        AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    /**
     * Zero duration jumps straight to the end value: this one sets full opacity and ButtonHalf
     * sets 50%, each held by fillAfter.
     */
    public static AlphaAnimation ButtonFull() {
        AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        return animation;
    }

    public static AlphaAnimation ButtonHalf() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Briefly shows the background_transition drawable and puts the original background back after
     * 200 ms. That resource must be a TransitionDrawable, or the cast throws.
     */
    public static void backgroundTransition(final View view) {
        // Captured before the swap so the timer callback can restore it.
        final Drawable oriDrawable = view.getBackground();
        TransitionDrawable transition = (TransitionDrawable) Main.mContext.getResources().getDrawable(R.drawable.background_transition);
        view.setBackgroundDrawable(transition);
        // Starts a 100 ms transition and immediately calls reverseTransition, also with 100 ms.
        transition.startTransition(100);
        transition.reverseTransition(100);

        Util.setTimeout(new Util.timeoutCallback() {
            @Override
            public void runCallback() {
                view.setBackgroundDrawable(oriDrawable);
            }
        }, 200);
    }

    /**
     * Grows from 95% to full size in 150 ms; filterCatClick starts deeper, at 85%.
     */
    public static ScaleAnimation filterClick() {
        ScaleAnimation animation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        return animation;
    }

    public static ScaleAnimation filterCatClick() {
        ScaleAnimation animation = new ScaleAnimation(0.85f, 1.0f, 0.85f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        return animation;
    }

    /**
     * Pulses between 95% and full size forever, 500 ms each way; tapHintv2 swings wider, from 80%
     * to 120%.
     */
    public static ScaleAnimation tapHint() {
        ScaleAnimation animation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    public static ScaleAnimation tapHintv2() {
        ScaleAnimation animation = new ScaleAnimation(0.8f, 1.2f, 0.8f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    /**
     * repeatCount 10 means 11 runs of 500 ms, 5500 ms in total. With REVERSE the eleventh run goes
     * forward, so it stops at full size.
     */
    public static ScaleAnimation rewardHint() {
        ScaleAnimation animation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setRepeatCount(10);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    /**
     * Loads the shake resource and overrides its duration to 100 ms.
     */
    public static Animation shake() {
        Animation animation = AnimationUtils.loadAnimation(Main.mContext, R.anim.shake);
        animation.setDuration(100);
        return animation;
    }

    /**
     * shareInterpolator false lets each child keep its own interpolator. The text fades out while
     * shrinking from 2.5x to normal size over 300 ms, and stays hidden.
     */
    public static AnimationSet textMagnify() {
        AnimationSet animation = new AnimationSet(false);

        AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.0f);
        animAlpha.setDuration(300);
        animAlpha.setFillAfter(true);

        ScaleAnimation animScale = new ScaleAnimation(2.5f, 1.0f, 2.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale.setDuration(300);
        animScale.setFillAfter(true);

        animation.addAnimation(animAlpha);
        animation.addAnimation(animScale);
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * time sets the length of both children, e.g. 200 gives a 200 ms fade and shrink to 5% size.
     * The set's fillAfter holds that faded, shrunken end state until the caller removes the item.
     */
    public static AnimationSet removeListItem(int time) {
        AnimationSet animation = new AnimationSet(false);

        AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.0f);
        animAlpha.setDuration(time);

        ScaleAnimation animScale = new ScaleAnimation(1.0f, 0.05f, 1.0f, 0.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale.setDuration(time);

        animation.addAnimation(animAlpha);
        animation.addAnimation(animScale);
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Slower 300 ms fades for overlays, held at their end value.
     */
    public static AlphaAnimation OverlayShow() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        return animation;
    }

    public static AlphaAnimation OverlayHide() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Press feedback from 90% back to full size in 150 ms (ButtonPressed2 starts at 75%). It is
     * not held, since it ends at normal size.
     */
    public static ScaleAnimation ButtonPressed() {
        ScaleAnimation animation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        return animation;
    }

    public static ScaleAnimation ButtonPressed2() {
        ScaleAnimation animation = new ScaleAnimation(0.75f, 1.0f, 0.75f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        return animation;
    }
}

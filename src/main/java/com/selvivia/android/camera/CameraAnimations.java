/*
 * Builds ObjectAnimators for camera-screen transitions: scaling, horizontal translation, fading,
 * and moving the camera preview into and back out of a scaled, offset position. Each factory
 * returns an unstarted animator with a linear interpolator and TRANSITION_DURATION, so callers
 * start it themselves or combine it with others. Several start values are read from the view when
 * the animator is created. An animator built while another is still running therefore starts from
 * the view's state at that moment.
 */
package com.selvivia.android.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CameraAnimations {

    /**
     * Duration in milliseconds shared by every animator here.
     */
    public static final int TRANSITION_DURATION = 225;

    /**
     * The first value is the target scaleX and the second is the target scaleY; both animate
     * from the view's current scale.
     */
    public static Animator scaleView(View view, float toScaleX, float toScaleY) {
        // Delegates with no listener.
        return scaleView(view, toScaleX, toScaleY, null);
    }

    /**
     * A null listener adds nothing; otherwise it is attached before returning.
     */
    public static Animator scaleView(View view, float toScaleX, float toScaleY, Animator.AnimatorListener listener) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", view.getScaleX(), toScaleX);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", view.getScaleY(), toScaleY);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(TRANSITION_DURATION);
        if(listener != null) {
            scaleDown.addListener(listener);
        }
        return scaleDown;
    }

    public static Animator translateX(View view, float fromX, float toX) {
        // Delegates with no listener.
        return translateX(view, fromX, toX, null);
    }

    /**
     * fromX and toX are absolute translation values, not offsets, so the view jumps to fromX when
     * the animator starts.
     */
    public static Animator translateX(View view, float fromX, float toX, Animator.AnimatorListener listener) {
        PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("TranslationX", fromX, toX);
        ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translateX);
        translateAnimator.setInterpolator(new LinearInterpolator());
        translateAnimator.setDuration(TRANSITION_DURATION);
        if(listener != null) {
            translateAnimator.addListener(listener);
        }
        return translateAnimator;

    }

    /**
     * Both alpha ends are explicit, and no listener variant exists.
     */
    public static Animator animateAlpha(View view, float fromAlpha, float toAlpha) {
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", fromAlpha, toAlpha);
        ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(view, alpha);
        translateAnimator.setInterpolator(new LinearInterpolator());
        translateAnimator.setDuration(TRANSITION_DURATION);
        return translateAnimator;
    }

    /**
     * Undoes cameraPreviewForwardAnimation by returning scaleY to 1 and both translations to 0;
     * scaleX is left untouched.
     */
    public static Animator cameraPreviewReverseAnimation(View cameraSwitcher, Animator.AnimatorListener listener) {
        // adjust scale
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY",cameraSwitcher.getScaleY(), 1f);
        // Align the viewfinder with the bounds of the camera viewport
        PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("TranslationX", cameraSwitcher.getTranslationX(), 0);
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("TranslationY", cameraSwitcher.getTranslationY(), 0);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(cameraSwitcher, scaleY, translateX, translateY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(TRANSITION_DURATION);
        if(listener != null) {
            scaleDown.addListener(listener);
        }
        return scaleDown;

    }

    /**
     * Scales only Y and moves the view to the given offsets. For example, scale 0.8, xPadding 20
     * and displacement 100 leave the preview at 80% height, 20 right and 100 down. The reverse
     * animation brings it back to 1, 0, 0.
     */
    public static Animator cameraPreviewForwardAnimation(View cameraSwitcher, int xPadding, float displacement, float scale) {

        // adjust scale
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY",cameraSwitcher.getScaleY(), scale);

        // Align the viewfinder with the bounds of the camera viewport
        PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("TranslationX", cameraSwitcher.getTranslationX(), xPadding);
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("TranslationY", cameraSwitcher.getTranslationY(), displacement);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(cameraSwitcher, scaleY, translateX, translateY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(TRANSITION_DURATION);
        return scaleDown;
    }

    /**
     * The height is read when the animator is created, so a view not yet laid out (height 0) only
     * fades. Translation always starts at 0, whatever the current value.
     */
    public static Animator translateViewOffBottomAndFadeOut(View view) {
        // bottom align
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("TranslationY", 0, view.getHeight());
        // fade out
        PropertyValuesHolder fadeOut = PropertyValuesHolder.ofFloat("alpha", 1, 0);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, translateY, fadeOut);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(TRANSITION_DURATION);
        return scaleDown;

    }

    /**
     * Alpha starts at 0, so the view turns fully transparent as soon as the animator starts, then
     * fades in while sliding back to translation 0.
     */
    public static Animator restoreViewToOriginalTranslationAndFadeIn(View view) {
        // restore original translation
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("TranslationY", view.getTranslationY(), 0);
        // fade in
        PropertyValuesHolder fadeOut = PropertyValuesHolder.ofFloat("alpha", 0, 1);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, translateY, fadeOut);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(TRANSITION_DURATION);
        return scaleDown;

    }

    /**
     * The Y target comes before the X target here, the reverse of scaleView's order.
     */
    public static Animator restoreScaledView(View view, float toY, float toX) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", view.getScaleX(), toX);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", view.getScaleY(), toY);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(TRANSITION_DURATION);
        return scaleDown;
    }
}

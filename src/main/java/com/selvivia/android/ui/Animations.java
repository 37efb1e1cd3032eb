/*
 * Builds ready-made view animations of two kinds: property animators (ObjectAnimator) that tween
 * translation, alpha and scale, and legacy AlphaAnimations whose listeners switch the view's
 * visibility at start and end. All methods except animateHeart return an unstarted animation for
 * the caller to start; animateHeart loads and starts two XML animations itself. Several builders
 * read the view's current translation, alpha or scale when they are built, so the motion depends
 * on the view's state at that moment. All interpolation is linear, and short overloads delegate to
 * a fuller version with default arguments.
 */
package com.selvivia.android.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.selvivia.android.R;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.utils.ViewUtil;

/**
 * Utility class with static animations
 */
public class Animations {
    public static final int FADE_DURATION = 250;
    public static final int FADE_DELAY = 400;
    public static final int FADE_DELAY_LONG = 1000;
    /**
     * Duration of getRefreshAnimation's half-alpha fade, in milliseconds as setDuration expects.
     */
    public static final int REFRESH_FADE_DURATION = 400;

    /**
     * Slides the view from translationXStart back to its resting translation of 0; for example, a
     * start of 200 moves it 200 px left until it rests.
     */
    public static Animator translateX(int duration, final View view, float translationXStart) {
        PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat("TranslationX", translationXStart, 0);

        ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhTX);
        translateAnimator.setInterpolator(new LinearInterpolator());
        translateAnimator.setDuration(duration);

        return translateAnimator;
    }

    /**
     * Defaults the target translationY to 300 px, so the view moves down from wherever it
     * currently sits.
     */
    public static Animator translateY(int duration, final View view) {
        return translateY(duration, view, 300);
    }

    /**
     * The start value is the translationY read here, when the animator is built, not when it
     * starts.
     */
    public static Animator translateY(int duration, final View view, int translationY) {
        PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat("TranslationY", view.getTranslationY(), translationY);

        ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhTY);
        translateAnimator.setInterpolator(new LinearInterpolator());
        translateAnimator.setDuration(duration);

        return translateAnimator;
    }

    /**
     * Always starts at translation 0, whatever the current offset, and moves up 300 px; there is
     * no return trip.
     */
    public static Animator translateYOff(int duration, final View view) {
        PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat("TranslationY", 0, -300);

        ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhTY);
        translateAnimator.setInterpolator(new LinearInterpolator());
        translateAnimator.setDuration(duration);
        translateAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel() also calls onAnimationEnd, so the view ends up GONE even when
                // cancelled; translationY stays at -300, so anyone showing the view again must
                // reset it.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        return translateAnimator;
    }

    /**
     * Fades and collapses vertically from the current alpha and scaleY to 0 over
     * GlobalConstants.ANIM_DURATION; with the default centre pivot it shrinks toward its vertical
     * middle, and it stays VISIBLE at scale 0 because no listener is attached.
     */
    public static Animator squishAndFadeOut(final View viewToAnimate) {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", viewToAnimate.getAlpha(), 0);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", viewToAnimate.getScaleY(), 0);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(viewToAnimate, pvhAlpha, pvhScaleY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(GlobalConstants.ANIM_DURATION);

        return scaleDown;
    }

    /**
     * Unlike squishAndFadeOut, both properties start at 0 rather than the current value, so a
     * half-shown view snaps to hidden before it grows back.
     */
    public static Animator unSquishAndFadeIn(final View viewToAnimate) {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(viewToAnimate, pvhAlpha, pvhScaleY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(GlobalConstants.ANIM_DURATION);

        return scaleDown;
    }

    public static Animation fadeOutOld(final View viewToFade, int fadeDuration) {
        return fadeOutOld(viewToFade, fadeDuration, 0, null);
    }

    /**
     * Only the caller's onAnimationEnd is forwarded, and it runs after the view has already been
     * set GONE.
     */
    public static Animation fadeOutOld(final View viewToFade, int fadeDuration, int fadeDelay, final Animation.AnimationListener listener) {
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(fadeDuration);
        alphaAnimation.setStartOffset(fadeDelay); // delay the start of this animation by the fade delay (defaults to 0)
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Forced VISIBLE so that a hidden view can still be seen fading.
                viewToFade.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter, an AlphaAnimation drops its alpha when it ends and the view
                // would pop back to fully opaque, so hiding it here is what keeps it gone.
                viewToFade.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return alphaAnimation;
    }

    public static Animation fadeInAnimator(final View viewToFade, int duration) {
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at start so the fade itself can be seen.
                viewToFade.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // VISIBLE is set again at the end, so the view stays shown even if its visibility
                // changed during the fade.
                viewToFade.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return alphaAnimation;
    }

    /**
     * Starts fully transparent and grows from the given scale to full size.
     */
    public static Animator fadeInAndScaleUp(final View view, int duration, float scale) {
        return fadeInAndScaleUp(view, duration, scale, 0);
    }

    /**
     * Passing a start alpha of 1 keeps the alpha fixed, so only the size changes.
     */
    public static Animator scaleUp(final View view, int duration, float scale) {
        return fadeInAndScaleUp(view, duration, scale, 1);
    }

    /**
     * Alpha and both scales always end at 1; for example, scale 0.8 grows the view from 80% to
     * 100% on each axis while alpha goes from startAlpha to 1.
     */
    public static Animator fadeInAndScaleUp(final View view, int duration, float scale, float startAlpha) {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", startAlpha, 1);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", scale, 1);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", scale, 1);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, pvhAlpha, pvhScaleX, pvhScaleY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(duration);

        return scaleDown;
    }

    public static Animator fadeIn(final View view) {
        return fadeIn(view, GlobalConstants.ANIM_DURATION);
    }

    /**
     * Runs from the current alpha to 1; if alpha is already 1, the animator still runs for the
     * full duration with no visible change.
     */
    public static Animator fadeIn(final View view, int duration) {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", view.getAlpha(), 1);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhAlpha);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);

        return anim;
    }

    public static Animator fadeOut(final View view) {
        return fadeOut(view, GlobalConstants.ANIM_DURATION);
    }

    /**
     * Visibility is left as it is, so the view stays in the layout after it reaches alpha 0.
     */
    public static Animator fadeOut(final View view, int duration) {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", view.getAlpha(), 0);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhAlpha);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);

        return anim;
    }

    /**
     * Fading in goes from 0.5 to 1 and fading out goes from 1 to 0.5; there is no fillAfter, so
     * the view's alpha returns to normal when the animation ends unless the listener changes
     * something.
     */
    public static Animation getRefreshAnimation(boolean fadeIn, Animation.AnimationListener listener) {
        float fromAlpha = fadeIn ? 0.5f : 1;
        float toAlpha = fadeIn ? 1 : 0.5f;

        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(REFRESH_FADE_DURATION);
        alphaAnimation.setAnimationListener(listener);

        return alphaAnimation;
    }

    /**
     * Each holder has a single value, so the animator starts from the property's value when it
     * starts and goes to the given scale and translation.
     */
    public static Animator scaleDownAndTranslateView(int duration, final View view, float scaleFactorX, float scaleFactorY, int translateY, Animator.AnimatorListener listener) {
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", scaleFactorX);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", scaleFactorY);
        PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat("TranslationY", translateY);

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY, pvhTY);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(duration);
        scaleDown.addListener(listener);

        return scaleDown;
    }

    /**
     * The translation target is fixed when the animator is built: for example, a current
     * translationX of 10 plus a convertToPx result of 36 gives a target of 46, while scaleX moves
     * to scaleFactorX.
     */
    public static Animator scaleDownView(int duration, final View view, float scaleFactorX, Animator.AnimatorListener listener) {
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", scaleFactorX);
        PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat("TranslationX", view.getTranslationX() + ViewUtil.convertToPx(18, view.getResources()));

        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhTX);
        scaleDown.setInterpolator(new LinearInterpolator());
        scaleDown.setDuration(duration);
        scaleDown.addListener(listener);

        return scaleDown;
    }

    public static Animation getFlashAlphaAnimation(final View flashOverlay, int duration) {
        return getFlashAlphaAnimation(flashOverlay, duration, null);
    }

    /**
     * Flashes the overlay from transparent to half opacity, shows it at the start and hides it
     * with GONE at the end.
     */
    public static Animation getFlashAlphaAnimation(final View flashOverlay, int duration, final Runnable endAction) {
        Animation alphaAnimation = new AlphaAnimation(0, 0.5f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                flashOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flashOverlay.setVisibility(View.GONE);

                // When an end action is given, the overlay is invalidated first and the action
                // runs after that.
                if (endAction != null) {
                    flashOverlay.invalidate();
                    endAction.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return alphaAnimation;
    }

    /**
     * feedPhoto must contain the chosen overlay (R.id.eye when private to the owner, otherwise
     * R.id.heart), or the overlay is null. The overlay plays anim_heart while the photo plays
     * anim_photo, both starting now, and the overlay turns INVISIBLE when its animation ends, so
     * it keeps its layout space.
     */
    public static void animateHeart(View feedPhoto, Context context, boolean isPrivateToOwner) {
        final View heart;
        if (isPrivateToOwner) {
            heart = feedPhoto.findViewById(R.id.eye);
        } else {
            heart = feedPhoto.findViewById(R.id.heart);
        }

        heart.setVisibility(View.VISIBLE);
        Animation heartFade = AnimationUtils.loadAnimation(context, R.anim.anim_heart);
        heartFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                heart.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        heart.startAnimation(heartFade);

        Animation photoFade = AnimationUtils.loadAnimation(context, R.anim.anim_photo);
        feedPhoto.startAnimation(photoFade);
    }
}

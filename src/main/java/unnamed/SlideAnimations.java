/*
 * Runs enter and exit animations on an Android View, chosen by a Transition's type, duration and
 * easing. animateIn puts the view at a start pose for the type and animates it back to rest;
 * animateOut animates from wherever the view is to an end pose. A null transition gives a plain
 * fade with the caller's fallback duration. interpolatorFor maps easing names, and each direction
 * falls back to its own shared default interpolator.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SlideAnimations {
    public static final SlideAnimations INSTANCE = new SlideAnimations();
    public static final AccelerateDecelerateInterpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();
    public static final DecelerateInterpolator decelerate = new DecelerateInterpolator();
    public static final AccelerateInterpolator accelerate = new AccelerateInterpolator();

    public static final void animateIn(final View view, final Transition transition, final long fallbackDurationMs, final Animator.AnimatorListener animatorListener) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Resets position and scale but not alpha, so the fade runs from the view's current alpha
        // up to 1.
        if (transition == null) {
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
            view.animate().alpha(1.0f).rotationY(0.0f).setDuration(fallbackDurationMs).setInterpolator(accelerateDecelerate).setListener(animatorListener);
            return;
        }
        // Every typed transition starts from a hidden rest pose, so leftovers from an earlier
        // animation do not shift the start.
        view.setAlpha(0.0f);
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setRotationY(0.0f);
        // Before layout the view reports a size of 0, so the display size is used as the travel
        // distance instead.
        float width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        float height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;

        switch (transition.getType()) {
            // slide-left starts one width to the right and moves left into place; slide-up starts
            // one height below. zoom starts at 85% scale and flip edge-on at 90 degrees. Any other
            // type only fades in.
            case "slide-left":
                view.setTranslationX(width);
                break;
            case "slide-up":
                view.setTranslationY(height);
                break;
            case "zoom":
                view.setScaleX(0.85f);
                view.setScaleY(0.85f);
                break;
            case "flip":
                view.setRotationY(90.0f);
                break;
        }
        ViewPropertyAnimator animate = view.animate().translationX(0.0f).translationY(0.0f).scaleX(1.0f).scaleY(1.0f).rotationY(0.0f);
        Intrinsics.checkNotNullExpressionValue(animate, "rotationY(...)");
        // Slide types become fully opaque at once and only move; every other type also fades from
        // 0 to 1.
        if (StringsKt.startsWith(transition.getType(), "slide", false)) {
            view.setAlpha(1.0f);
        } else {
            animate.alpha(1.0f);
        }
        // A null or unrecognised easing falls back to decelerate for entering.
        animate.setDuration(transition.getDurationMs()).setInterpolator(interpolatorFor(transition.getEasing()) != null ? interpolatorFor(transition.getEasing()) : decelerate).setListener(animatorListener);
    }

    public static final void animateOut(View view, Transition transition, long fallbackDurationMs, Animator.AnimatorListener animatorListener) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Without a transition the view just fades out from its current alpha.
        if (transition == null) {
            view.animate().alpha(0.0f).setDuration(fallbackDurationMs).setInterpolator(accelerateDecelerate).setListener(animatorListener);
            return;
        }
        float width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        float height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        ViewPropertyAnimator animator = view.animate();
        // Exits mirror the entries: slide-left leaves leftward by one width and slide-up upward by
        // one height without fading, zoom grows to 115% and flip turns to -90 degrees while
        // fading, and any other type only fades.
        switch (transition.getType()) {
            case "slide-left":
                animator.translationX(-width);
                break;
            case "slide-up":
                animator.translationY(-height);
                break;
            case "zoom":
                animator.scaleX(1.15f).scaleY(1.15f).alpha(0.0f);
                break;
            case "flip":
                animator.rotationY(-90.0f).alpha(0.0f);
                break;
            default:
                animator.alpha(0.0f);
                break;
        }
        // Exits fall back to accelerate when the easing is null or unrecognised.
        animator.setDuration(transition.getDurationMs()).setInterpolator(interpolatorFor(transition.getEasing()) != null ? interpolatorFor(transition.getEasing()) : accelerate).setListener(animatorListener);
    }

    /**
     * Returns a new interpolator on each call, or null for a null or unrecognised name so that
     * callers choose their own default.
     */
    public static final Interpolator interpolatorFor(String easing) {
        if (easing == null) {
            return null;
        }
        switch (easing) {
            case "linear":
                return new LinearInterpolator();
            case "ease-in":
                return new AccelerateInterpolator();
            case "ease-out":
                return new DecelerateInterpolator();
            case "ease-in-out":
                return new AccelerateDecelerateInterpolator();
            default:
                return null;
        }
    }
}

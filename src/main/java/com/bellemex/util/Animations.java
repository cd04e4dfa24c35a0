/*
 * Static factories for the view transitions: vertical slides, vertical grow and shrink, and a
 * fade-in. Each call returns a fresh Animation with its duration already set. The slide and resize
 * helpers measure their values in fractions of the animated view's own height. Every animation
 * ends with the view in its own place and at its full size.
 */
package com.bellemex.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The ad views' transitions. Each call builds a new animation, as every ad sets its own listeners
 * on the ones it holds; all of them end at the view's own place and size.
 */
public class Animations {
    /**
     * Durations in milliseconds: 400 for every slide, 300 for every grow or shrink, and 700 for
     * the fade-in.
     */
    private static final long SLIDE_MILLIS = 400;
    private static final long RESIZE_MILLIS = 300;
    private static final long FADE_MILLIS = 700;

    public static Animation slideDownFromTop() {
        // The view starts one full height above its place and moves down to its own position.
        return slide(-1f, 0f);
    }

    public static Animation slideUpToTop() {
        return slide(0f, -1f);
    }

    public static Animation slideUpFromBottom() {
        return slide(1f, 0f);
    }

    public static Animation slideDownToBottom() {
        return slide(0f, 1f);
    }

    /** Grows downwards from the top edge. */
    public static Animation expandDown() {
        // The Y scale runs from 0 to 1 with the pivot at fraction 0 of the height, so the top edge
        // stays still while the view grows downward.
        return resize(0f, 1f, 0f);
    }

    /** Grows upwards from the bottom edge. */
    public static Animation expandUp() {
        return resize(0f, 1f, 1f);
    }

    /** Shrinks towards the top edge. */
    public static Animation collapseUp() {
        return resize(1f, 0f, 0f);
    }

    /** Shrinks towards the bottom edge. */
    public static Animation collapseDown() {
        return resize(1f, 0f, 1f);
    }

    public static Animation fadeIn() {
        Animation a = new AlphaAnimation(0f, 1f);
        a.setDuration(FADE_MILLIS);
        return a;
    }

    /**
     * With RELATIVE_TO_SELF the Y values are fractions of the view's height. For a 200-pixel view,
     * fromY -1 starts 200 pixels up and toY 0 ends in place. X stays at 0 throughout.
     */
    private static Animation slide(float fromY, float toY) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        a.setDuration(SLIDE_MILLIS);
        return a;
    }

    /**
     * The X scale stays at 1, so only the height changes. pivotY is a fraction of the view's
     * height: 0 keeps the top edge fixed, 1 keeps the bottom edge fixed.
     */
    private static Animation resize(float fromY, float toY, float pivotY) {
        Animation a = new ScaleAnimation(1f, 1f, fromY, toY, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, pivotY);
        a.setDuration(RESIZE_MILLIS);
        return a;
    }
}

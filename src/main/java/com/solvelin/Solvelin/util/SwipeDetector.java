/*
 * Turns touch events into swipe and tap callbacks. The owner must forward each MotionEvent to
 * onTouchEvent. That hands it to an internal GestureDetector, which calls back onFling and
 * onSingleTapUp on this object, and these in turn notify the SimpleSwipeListener given at
 * construction.
 */
package com.solvelin.Solvelin.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

	private GestureDetector mDetector;
	private SimpleSwipeListener mListener;
	/**
	 * This is the maximum vertical travel, in pixels, that a horizontal swipe may have. The
	 * distance and velocity thresholds come from the device's scaled ViewConfiguration values.
	 */
	private int mMaxSwipeOffPath = 100;
	private int mSwipeMinDistance;
	private int mSwipeMinVelocity;
	
	public SwipeDetector(Context context, SimpleSwipeListener listener) {
		mDetector = new GestureDetector(context, this);
		mListener = listener;
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		mSwipeMinDistance = vc.getScaledTouchSlop();
		mSwipeMinVelocity = vc.getScaledMinimumFlingVelocity();
	}
	
	public void onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if (e1 == null || e2 == null) return false;
		
        float xDistance = Math.abs(e1.getX() - e2.getX());
        float yDistance = Math.abs(e1.getY() - e2.getY());

        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        boolean result = false;
		
        // A fling counts as a swipe only if vertical travel is under 100 pixels and smaller than
        // horizontal travel, horizontal speed beats the minimum fling velocity, and horizontal
        // travel exceeds touch slop. For example, 200 px across and 30 px down at high speed
        // qualifies, while 80 across and 90 down does not.
        if (yDistance < mMaxSwipeOffPath
                && yDistance < xDistance
                && (velocityX > mSwipeMinVelocity)
                && xDistance > mSwipeMinDistance)
        {
                // the listener receives a cancel copy of the end event
                MotionEvent canceledEvent = MotionEvent.obtain(e2);
                // The cancel event is a new copy made by obtain, so e2 itself is left unchanged.
                canceledEvent.setAction(MotionEvent.ACTION_CANCEL);
                // direction: 2 when moving left, 1 when moving right
                if (e1.getX() > e2.getX()) {
                    mListener.onSwipe(2, velocityX, canceledEvent);
                } else {
                    mListener.onSwipe(1, velocityX, canceledEvent);
                }
                result = true;
        }
		
		return result;
	}
	
	/**
	 * Every single tap is reported and consumed by returning true.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		mListener.onSingleTap();
		return true;
	}
	
	public interface SimpleSwipeListener {
		
		public void onSingleTap();
		
		public void onSwipe(int direction, float velocity, MotionEvent cancelEvent);
	}

}

/*
 * A button split into three touch zones (left quarter, middle half, right quarter) reports to one
 * registered listener which zone a touch ended in. Every constructor installs the touch handler.
 * On press the handler swaps in a pressed left or right background, and on release or cancel it
 * restores the normal one.
 */
package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.solvelin.Mestis.R;

public class CalenderDateButton extends Button {

    private static final String TAG = CalenderDateButton.class.getName();
    private CalenderDateButtonPressListener listener;

    /**
     * Receives 1 for the left zone, 2 for the middle and 3 for the right.
     */
    public static interface CalenderDateButtonPressListener {
        public void onButtonReleased(int button);
    }

    public CalenderDateButton(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CalenderDateButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalenderDateButton(final Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down, up and cancel are consumed; any other action, such as a move, is returned
                // unhandled.
                boolean shouldConsume = true;
                float touchX = event.getX();
                final int arrowZoneWidth = getWidth() / 4;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        // A press in the middle zone, or any press before setListener, leaves the
                        // background unchanged.
                        if (touchX < arrowZoneWidth) {
                            setBackgroundResource(R.drawable.calendar_button_left_pressed);
                        } else if (touchX > getWidth() - arrowZoneWidth) {
                            setBackgroundResource(R.drawable.calendar_button_right_pressed);
                        }
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                // A cancel reports a zone just like a release, taken from the last touch x.
                case MotionEvent.ACTION_CANCEL:
                    if (listener != null) {
                        // The middle is the fallback: at a width of 200, x 30 gives 1, x 160 gives
                        // 3, and x 50 or 150 gives 2 because both bounds are strict.
                        int buttonId = 2;
                        if (touchX < arrowZoneWidth) {
                            buttonId = 1;
                        } else if (touchX > getWidth() - arrowZoneWidth) {
                            buttonId = 3;
                        }
                        listener.onButtonReleased(buttonId);
                    }
                    // This runs even without a listener, so no pressed image outlives the gesture.
                    setBackgroundResource(R.drawable.calendar_button_normal);
                    invalidate();
                    break;
                default:
                    shouldConsume = false;
                    break;
                }
                return shouldConsume;
            }
        });
    }

    public void setListener(CalenderDateButtonPressListener listener) {
        this.listener = listener;
    }
}

package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * A {@link Button} that envelops a standard front-end property of buttons, that
 * of highlighting when a button is pushed.
 */
public class PushButton extends Button {
    public PushButton(Context context) {
        super(context);

        init();
    }

    /**
     * Every constructor calls this, so each button gets the highlight-on-press listener.
     */
    private void init() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable d = getBackground();
                // The filter goes on the whole background, so a state list keeps changing with
                // the state; mutate keeps it off the drawables other buttons share.
                d = d.mutate();

                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN): {
                        // Each channel is kept and 0x22 is added, clamped at 0xFF, e.g. 0x80
                        // becomes 0xA2, so the button looks brighter while pressed.
                        LightingColorFilter lightFilter = new LightingColorFilter(0xffffff, 0x222222);
                        d.setColorFilter(lightFilter);

                        PushButton.this.setBackgroundDrawable(d);
                        PushButton.this.invalidate();
                        break;
                    }

                    case (MotionEvent.ACTION_UP):
                    // CANCEL also clears the filter, so the highlight does not stay on after an
                    // aborted press.
                    case (MotionEvent.ACTION_CANCEL): {
                        d.clearColorFilter();

                        PushButton.this.setBackgroundDrawable(d);
                        PushButton.this.invalidate();
                        break;
                    }
                }

                // Returning false leaves the event unconsumed, so normal press and click handling
                // still runs.
                return false;
            }
        });
    }

    public PushButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PushButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }
}

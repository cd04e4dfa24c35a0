/*
 * Stand-in for the Facebook Android SDK 3.x LoginButton: a tap signs in through the stand-in
 * Session (or signs out when a session is open). Only what the app calls is here.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    private List<String> readPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text stays the same after signing in, whereas the SDK's button switches to a log-out
        // label.
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session active = Session.getActiveSession();
                if (active != null && active.isOpened()) {
                    active.closeAndClearTokenInformation();
                } else {
                    Session.openActiveSession(getContext());
                }
            }
        });
    }

    /**
     * The permissions are kept but never read here, whereas the SDK's button asks for them when
     * signing in.
     */
    public void setReadPermissions(List<String> permissions) {
        this.readPermissions = permissions;
    }
}

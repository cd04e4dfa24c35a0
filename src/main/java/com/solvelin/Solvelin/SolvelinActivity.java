/*
 * Base activity that reports its class to the engine: it is pushed on onResume and popped on
 * onStop. It also adds the signed-in user's profile values to an ad request as request parameters.
 */
package com.solvelin.Solvelin;

import android.support.v4.app.FragmentActivity;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Solvelin.model.User;
import com.bellemex.widget.Ad;

public class SolvelinActivity extends FragmentActivity {
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The class object is the key, so the push here and the pop in onStop name the same entry.
        SolvelinEngine.getEngine().pushActivity(this.getClass());
    }

    @Override
    protected void onStop() {
        super.onStop();
        SolvelinEngine.getEngine().popActivity(this.getClass());
    }

    /**
     * Adds only the values that are known: hometown when not null, year of birth when above 1900
     * (1985 becomes "1985", 0 is skipped), and sex when not UNKNOWN, sent as its enum ordinal in
     * string form.
     */
    public void addAdParams(Ad ad) {
        User user = SolvelinEngine.getEngine().getUser();
        if (user != null) {
            if (user.getHometown() != null) ad.addRequestParam("city", user.getHometown());
            if (user.getYearOfBirth() > 1900) ad.addRequestParam("yob", Integer.toString(user.getYearOfBirth()));
            if (user.getSex() != User.Sex.UNKNOWN) ad.addRequestParam("sex", Integer.toString(user.getSex().ordinal()));
        }
    }
}

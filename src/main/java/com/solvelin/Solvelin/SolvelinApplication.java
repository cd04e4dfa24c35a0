/*
 * Creates the engine once per process when the application starts, then begins prefetching a
 * splash ad whose id comes from string resources.
 */
package com.solvelin.Solvelin;

import android.app.Application;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Mestis.R;
import com.bellemex.widget.SplashAd;

public class SolvelinApplication extends Application {
    @SuppressWarnings("unused")
    private static final String TAG = SolvelinApplication.class.getName();

    private SolvelinEngine mEngine = null;
    private SplashAd mSplash;

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine is built from the application context before any activity runs; the other
        // classes reach it through SolvelinEngine.getEngine().
        mEngine = new SolvelinEngine(this);
        mSplash = new SplashAd(this, getString(R.string.splash_advert_sid));
        mSplash.prefetch();
    }
}

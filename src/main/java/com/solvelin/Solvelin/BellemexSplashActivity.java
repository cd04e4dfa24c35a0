package com.solvelin.Solvelin;

import android.content.Intent;
import android.os.Bundle;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.solvelin.Mestis.R;
import com.bellemex.widget.Ad;
import com.bellemex.widget.SplashAd;

/**
 * This class implements the Bellemex splash screen
 */
public class BellemexSplashActivity extends SolvelinActivity implements Ad.EventListener {
	private final static String TAG = BellemexSplashActivity.class.getName();
	
    private SplashAd mSplashAd;
    private boolean mMediaPlaying = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bellemex_splash_activity);
        
        mSplashAd = new SplashAd(this, getString(R.string.splash_advert_sid));
        mSplashAd.setEventListener(this);
        
        addAdParams(mSplashAd);
        
        mSplashAd.show();
        
        // After 5000 ms the splash is dismissed unless media is playing; a playing video stays up
        // until onMediaCompleted proceeds.
        mSplashAd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mMediaPlaying){
                	mSplashAd.dismiss();
                }
            }
            
        }, 5000); 
    }

    /**
     * The main page data starts loading while the ad is showing.
     */
    @Override
    public void onLoad(String sid) {
    	//We've loaded splash ad. Start main page preload.
    	SolvelinEngine.getEngine().updateData(false);
    }

    @Override
    public void onNoAd(String sid) {
    	//No ad for that splash-id. Proceed to the next activity.
       	proceed();
    }

    @Override
    public void onPrefetchStatus(int status) {
        //NOP
    }

    /**
     * Blocks the timed dismissal above.
     */
    @Override
    public void onMediaStarted(String sid) {
        //If the media is started, we must not dismiss the splash ad and proceed
        mMediaPlaying  = true;
    }

    @Override
    public void onMediaCompleted(String sid) {
        mMediaPlaying  = false;
        proceed();
    }

    @Override
    public void onClose(String sid) {
        //The splash ad have been closed. Proceed to the next activity
       proceed();
    }
    
    /**
     * Every way out of the splash ends here; finishing means Back does not return to the ad.
     */
    private void proceed(){
        //Proceed to the WelcomeActivity
        Intent welcome = new Intent(getApplicationContext(), WelcomeActivity.class);
        SolvelinEngine.getEngine().startActivity(welcome, BellemexSplashActivity.this, WelcomeActivity.class);
        this.finish();
   }  
}

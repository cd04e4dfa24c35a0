/*
 * Ad event listener that stamps the engine's last big-ad time when an ad loads; every other ad
 * event is ignored.
 */
package com.solvelin.Solvelin.util;

import com.solvelin.Solvelin.engine.SolvelinEngine;
import com.bellemex.widget.Ad;
import com.bellemex.widget.SimpleAd;

public class SimpleBellemexEventListener implements Ad.EventListener {
	private static final String TAG = SimpleBellemexEventListener.class.getName();
	
	private final String mAdName;
	private final SimpleAd mAd;
	
	public SimpleBellemexEventListener(SimpleAd ad, String adName) {
		mAdName = adName;
		mAd = ad;
	}

	/**
	 * The engine is reached through its global accessor, so this callback records only timing and
	 * does not touch the held ad or its name.
	 */
	@Override
	public void onLoad(String sid) {
		SolvelinEngine.getEngine().setLastBigAdTimestamp();
	}

	@Override
	public void onNoAd(String sid) {
	}

	@Override
	public void onPrefetchStatus(int status) {
	}

	@Override
	public void onMediaStarted(String sid) {
	}

	@Override
	public void onMediaCompleted(String sid) {
	}

	@Override
	public void onClose(String sid) {
	}
	
	

}

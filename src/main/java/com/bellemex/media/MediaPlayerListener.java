package com.bellemex.media;

/**
 * Listener interface for state changes in {@link AudioPlayer}
 * 
 */
public interface MediaPlayerListener {

	/** Called when playback has started */
	public void onStart();
	
	/** Called when playback is stopped by the user */
	public void onStoppedByUser(int currentPosition);
	
	/** Called when media is buffering */
	public void onBuffering();
	
	/** Called when playback is paused, with the current play position */
	public void onPause(int currentPosition);
	
	/** Called when media player encounters an error */
	public void onError();
	
	/** Called after media has been played through to completion */
	public void onCompletion();

}

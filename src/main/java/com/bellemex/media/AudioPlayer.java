/*
 * Plays one audio source at a time through a single Android MediaPlayer and reports state changes
 * to an optional MediaPlayerListener. play uses a cached file when FileCache has one and otherwise
 * streams the URI, then prepares asynchronously. onPrepared starts playback at the position pause
 * last saved and notifies the listener. Completion, MediaPlayer errors and stop release the player
 * and null it; only the constructor creates one, so after that play just logs, pause does nothing,
 * and a new AudioPlayer is needed to play again.
 */
package com.bellemex.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bellemex.util.FileCache;
import com.bellemex.util.Logg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {

	private static final String TAG = "AudioPlayer";

	private MediaPlayer mediaPlayer;

	private MediaPlayerListener mediaPlayerListener;
	/**
	 * Millisecond position saved by pause and used by onPrepared to seek; it starts at 0, so the
	 * first play begins at the start of the media.
	 */
	private int currentPosition = 0;
	protected Context context;
	/**
	 * Held so stop can close the stream whose descriptor was handed to the player for cached
	 * files.
	 */
	FileInputStream fis;

	public AudioPlayer(Context context) {
		this.context = context;
		initMediaPlayer();
	}

	/** Initialization of MediaPlayer. Set all needed listeners. */
	private void initMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
	}

	public void setMediaPlayerListener(MediaPlayerListener mediaPlayerListener) {
		this.mediaPlayerListener = mediaPlayerListener;
	}

	public synchronized void play(String src, String mediaName) {
		if (mediaPlayer != null) {
			try {
				// A cached copy is preferred; a null result means the source is not cached, and it
				// is streamed from the network instead.
				File cachedFile = getFileFromCache(src);
				if (cachedFile != null) {
					setDataSourceFile(cachedFile);
				} else {
					setDataSourceUri(Uri.parse(src));
				}
				// Returns at once; playback begins only when onPrepared fires, and any failure
				// while setting the source or preparing is reported as a listener error.
				mediaPlayer.prepareAsync();
			} catch (Throwable e) {
				publishError();
			}
		} else {
			Logg.e(TAG, "play - No MediaPlayer");
		}
	}

	public synchronized void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			// Read after pausing so the saved value is where playback actually stopped, and a
			// later prepare resumes from there.
			currentPosition = getCurrentPosition();
			publishPause(currentPosition);
		}
	}

	public synchronized void stop() {
		releaseMediaPlayer();
		closeInputStream();
	}

	public synchronized void reset(){
		if (mediaPlayer != null){
			// Unlike stop, this keeps the same MediaPlayer instance, so it can be given a new
			// source.
			mediaPlayer.reset();
		}
	}

	public int getDuration() {
		int duration = 0;
		if (mediaPlayer != null) {
			duration = mediaPlayer.getDuration();
		}
		return duration;
	}

	public int getCurrentPosition() {
		int currentPosition = 0;
		if (mediaPlayer != null) {
			currentPosition = mediaPlayer.getCurrentPosition();
		}
		return currentPosition;
	}

	public boolean isPlaying() {
		boolean isPlaying = false;
		if (mediaPlayer != null) {
			isPlaying = mediaPlayer.isPlaying();
		}
		return isPlaying;
	}

	/**
	 * Once the file is prepared the mediaplayer should begin playing the audio
	 * from the last stored position.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Logg.d(TAG, "onPrepared");
		mp.start();
		mp.seekTo(currentPosition);
		publishStart();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logg.d(TAG, "onCompletion");
		mp.stop();
		releaseMediaPlayer();
		publishCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releaseMediaPlayer();
		publishError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Releases the media player if it is being used and sets it to null to avoid
	 * the reuse.
	 */
	private void releaseMediaPlayer() {
		Logg.d(TAG, "releaseMediaPlayer");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void publishStart() {
		if (mediaPlayerListener != null) {
			mediaPlayerListener.onStart();
		} else {
			Logg.d(TAG, "No mediaListener has been set");
		}
	}

	private void publishPause(int position) {
		if (mediaPlayerListener != null) {
			mediaPlayerListener.onPause(position);
		} else {
			Logg.d(TAG, "No mediaListener has been set");
		}
	}

	private void publishCompletion() {
		if (mediaPlayerListener != null) {
			mediaPlayerListener.onCompletion();
		} else {
			Logg.d(TAG, "No mediaListener has been set");
		}
	}

	private void publishError() {
		if (mediaPlayerListener != null) {
			mediaPlayerListener.onError();
		} else {
			Logg.d(TAG, "No mediaListener has been set");
		}
	}

	private File getFileFromCache(String src) {
		FileCache fc = FileCache.getFileCache(context);
		return fc.retrieveAndKeep(src);
	}

	private void setDataSourceFile(File file) throws Exception{
		Logg.d(TAG, "Play from file");
		fis =  new FileInputStream(file);
		mediaPlayer.setDataSource(fis.getFD());
	}

	private void setDataSourceUri(Uri uri) throws IOException {
		Logg.d(TAG, "Play from network");
		mediaPlayer.setDataSource(context, uri);
	}

	private void closeInputStream(){
		if(fis != null){
			try {
				fis.close();
				fis = null;
			} catch (IOException e) {
				Logg.d(TAG,"Failed closing file stream");
			}
		}
	}

}

/*
 * Plays one audio URI at a time by extending MediaPlayer and listening to its own events. play()
 * resets the player and prepares the source asynchronously, then onPrepared calls start(), which
 * resumes from the saved position and reports the played time. pause() saves the position, and
 * completion and errors each report their own state. The state listener must be set before play(),
 * since every one of these callbacks calls it without a check.
 */
package com.bellemex.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class AudioPlayer extends MediaPlayer implements
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
  private static final String LOG_TAG = "AudioPlayer";
  /**
   * Set after the listener is notified, so inside onStateChanged getMediaState() still returns the
   * previous state.
   */
  private MediaState mediaState = MediaState.MEDIA_STATE_STOPPED;
  private Context context = null;
  private OnAudioStateChangedListener onAudioStateChangedListener;
  /**
   * Position in milliseconds to resume from: saved by pause() and set to zero by play().
   */
  private int currentPosition = 0;

  public interface OnAudioStateChangedListener {
    void onStateChanged(MediaState mediaState, String time);
  }

  public enum MediaState {
    MEDIA_STATE_STOPPED, MEDIA_STATE_START, MEDIA_STATE_PAUSED, MEDIA_STATE_PLAYED_TO_END, MEDIA_STATE_ERROR
  }

  @Override
  public void start() throws IllegalStateException {
    super.start();
    Logg.d(LOG_TAG, "onStart");
    // Seeking after start resumes a paused clip at its saved spot. For a new clip the saved value
    // is 0, so playback starts at the beginning.
    seekTo(currentPosition);
    onAudioStateChangedListener.onStateChanged(MediaState.MEDIA_STATE_START, getPlayTime());
    mediaState = MediaState.MEDIA_STATE_START;
  }

  @Override
  public void pause() throws IllegalStateException {
    super.pause();
    // Saved before reporting, so a later start() or error report uses this position.
    currentPosition = getCurrentPosition();
    onAudioStateChangedListener.onStateChanged(MediaState.MEDIA_STATE_PAUSED, getPlayTime());
    mediaState = MediaState.MEDIA_STATE_PAUSED;
  }

  public AudioPlayer(Context context) {
    super();
    this.context = context;
    this.setOnPreparedListener(this);
    this.setOnCompletionListener(this);
    this.setOnErrorListener(this);
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    Logg.d(LOG_TAG, "onPrepared");
    // Playback begins on its own once asynchronous preparation completes.
    start();
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    Logg.d(LOG_TAG, "onBufferingUpdate percent: " + percent);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Logg.d(LOG_TAG, "onCompletion");
    onAudioStateChangedListener.onStateChanged(MediaState.MEDIA_STATE_PLAYED_TO_END, getPlayTime());
    mediaState = MediaState.MEDIA_STATE_PLAYED_TO_END;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
    // A player in error, or reset, has no duration or position to ask for: asking is a new error.
    // The time reported is the one saved by pause().
    reset();
    onAudioStateChangedListener.onStateChanged(MediaState.MEDIA_STATE_ERROR, String.valueOf(currentPosition / 1000));
    mediaState = MediaState.MEDIA_STATE_ERROR;
    return true;
  }

  public void play(String mediaPath) {
    try {
      // Resetting first makes setDataSource legal whatever state the previous clip left the player
      // in.
      this.reset();
      // A new track starts from its beginning, not from where the last one was paused.
      currentPosition = 0;
      this.setDataSource(context, Uri.parse(mediaPath));
      this.prepareAsync();
    } catch(IllegalArgumentException e) {
      Logg.w(LOG_TAG, "IllegalArgumentException trying to play audio", e);
    } catch(SecurityException e) {
      Logg.w(LOG_TAG, "SecurityException trying to play audio", e);
    } catch(IllegalStateException e) {
      Logg.w(LOG_TAG, "IllegalStateException trying to play audio", e);
    } catch(IOException e) {
      Logg.w(LOG_TAG, "IOException trying to play audio", e);
    } catch(Exception e) {
      Logg.e(LOG_TAG, "Exception trying to play audio", e);
    }
  }

  public MediaState getMediaState() {
    return mediaState;
  }

  // Played time in whole seconds (total seconds minus remaining seconds), as a string
  private String getPlayTime() {
      // Each part is cut to whole seconds before subtracting. For a duration of 65500 ms at
      // position 30200, the total is 65 and the remainder of 35300 ms is 35, so the result is
      // "30".
      int total = getDuration();
      int totalSeconds = total / 1000;
      int remaining = total - getCurrentPosition();
      int remainingSeconds = remaining / 1000;

      return String.valueOf(totalSeconds - remainingSeconds);
  }

  public void setOnAudioStateChangedListener(OnAudioStateChangedListener onAudioStateChangedListener) {
    this.onAudioStateChangedListener = onAudioStateChangedListener;
  }
}

/*
 * Builds the full-screen video ad layout and runs playback: this RelativeLayout holds a black
 * vertical LinearLayout, which holds a header row with the countdown text and an optional close
 * button, and a weighted video area with a FrameLayout around the VideoView and a loading spinner.
 * The VideoView reports prepare, completion and error back to this class. On prepare, the spinner
 * is hidden, a one-second countdown fills the timer text, and the MediaPlayerListener is told the
 * video started; completion, errors and close taps stop playback and notify the same listener.
 * start() plays a cached file from FileCache when there is one, and otherwise streams the video's
 * source path. Child views are found again by the fixed ids below, so those ids must stay
 * distinct.
 */
package com.bellemex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellemex.media.MediaPlayerListener;
import com.bellemex.util.AdInfo;
import com.bellemex.util.FileCache;
import com.bellemex.util.Logg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is responsible for displaying the video view, and control the progressbar, close button,
 * customer margins etc.
 * 
 * 
 */
public class WSVideoView extends RelativeLayout implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    
    private static final String TAG = "WSVideoView";
    /**
     * Public id of the countdown TextView; the ids from 1 to 8 are all different, which
     * findViewById relies on.
     */
    public static final int TIME_VIEW_ID = 3;
    private static final int VIDEO_VIEW_ID = 4;
    private static final int CLOSE_BUTTON_VIEW_ID = 5;
    private static final int BASE_LAYOUT_ID = 6;
    private static final int PROGRESSBAR_ID = 7;
    private static final int VIDEO_LAYOUT_ID = 2;
    /**
     * Padding in pixels on all four sides of the header row.
     */
    private static final int HEADER_MARGIN = 10;
    private static final int HEADER_LAYOUT_ID = 1;
    private static final int USER_DEFINED_AREA_ID = 8;

    private Context context;
    private AdInfo.Video video;
    private VideoView videoView;

    /**
     * Replaced on each onPrepared and cancelled by cleanUp; null until the first prepare.
     */
    private VideoCountDownTimer videoCountDownTimer;
    private MediaPlayerListener mediaPlayerListener;
    /**
     * Length of the video in milliseconds, taken from the prepared MediaPlayer and used as the
     * countdown length.
     */
    private int duration;
    /**
     * Created in onCreate on the thread that builds the view; onPrepared posts its view changes
     * through it.
     */
    private Handler uiHandler;

    public WSVideoView(Context context, AdInfo.Video video) {
        // context and video must be assigned before onCreate, because setupView builds views with
        // context and reads video.isClosable().
        super(context,null);
        this.context = context;
        this.video = video;
        onCreate(context);
    }

    /**
     * 
     * Implements the OnCreate methods. 
     * 
     * @param context
     */
    protected void onCreate(Context context) {
        Logg.d(TAG, "onCreate");

        // Created before setupView, so it exists before any player callback can need it.
        uiHandler = new Handler();

        setupView();
    }

    /**
     * Setup the base view.
     */
    public void setupView() {
        // Video Base Layout
        setId(BASE_LAYOUT_ID);
        RelativeLayout.LayoutParams videoViewBaseLayout = getLayoutParamsFillParent();
        setLayoutParams(videoViewBaseLayout);
        setBackgroundColor(Color.TRANSPARENT);

        // Video Layout
        videoView = createVideoView();
        ProgressBar progress = createProgressBar();
        RelativeLayout videoLayout = createVideoLayout();

        // TimerView
        TextView timerView = createTimeView();

        // Close Button
        ImageView closeButton = createCloseView();

        // Headerlayout
        RelativeLayout headerLayout = createHeaderLayout();

        // Surface Layout
        FrameLayout surfaceLayout = createSurfaceLayout();

        // User defined customer area 
        LinearLayout userDefinedArea = createUserDefinedArea();

        // The nesting is: this view, then userDefinedArea, which holds the header row (timer, and
        // maybe the close button) and the video layout (surface frame with the VideoView, plus the
        // spinner).
        headerLayout.addView(timerView);

        surfaceLayout.addView(videoView);

        videoLayout.addView(surfaceLayout);
        videoLayout.addView(progress);

        userDefinedArea.addView(headerLayout);
        userDefinedArea.addView(videoLayout);

        addView(userDefinedArea);

        // The close button is added only after the whole tree is attached to this view, so
        // setupCloseButtonDelegate can then find both it and the header by id.
        if (shallCloseButtonBeShown()) {
            // Adding the close button as the last view making it get hit by touch events first
            headerLayout.addView(closeButton);
            setupCloseButtonDelegate();
        }
    }

    /**
     * Tells whether the close button should be shown, based on isClosable() of the Video object.
     * 
     * @return
     */
    private boolean shallCloseButtonBeShown() {
        return video.isClosable();
    }

    /**
     * Sets the video layout.
     * 
     * @return
     */
    private RelativeLayout createVideoLayout() {
        RelativeLayout videoLayout = new RelativeLayout(context);
        videoLayout.setId(VIDEO_LAYOUT_ID);
        // A weight of 1 in the vertical LinearLayout gives the video area the height left over
        // under the header.
        LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        videoLayoutParams.gravity = Gravity.CENTER;
        videoLayout.setLayoutParams(videoLayoutParams);
        return videoLayout;
    }

    /**
     * Sets the surface layout.
     * 
     * @return
     */
    private FrameLayout createSurfaceLayout() {
        FrameLayout surfaceLayout = new FrameLayout(context);
        LayoutParams videoRelativeLayoutParams = getLayoutParamsWrapContent();
        // Centring the frame lets the smaller surface set in updateLayout sit in the middle of the
        // video area.
        videoRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        surfaceLayout.setLayoutParams(videoRelativeLayoutParams);
        return surfaceLayout;
    }

    private VideoView createVideoView() {
        VideoViewFactory factory;
        // Both factories configure the view the same way; at ECLAIR and above the surface is also
        // placed on top of the window.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
            factory = new EclairVideoViewFactory();
        } else {
            factory = new DonutVideoViewFactory();
        }
        return factory.createVideoView();
    }

    /**
     * Creates the layout wrapping the timer and the close button.
     * 
     * @return
     */
    private RelativeLayout createHeaderLayout() {
        RelativeLayout headerLayout = new RelativeLayout(context);
        headerLayout.setId(HEADER_LAYOUT_ID);
        headerLayout.setPadding(HEADER_MARGIN, HEADER_MARGIN, HEADER_MARGIN, HEADER_MARGIN);
        RelativeLayout.LayoutParams timerLayoutParams = new RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        timerLayoutParams.addRule(RelativeLayout.ABOVE, VIDEO_LAYOUT_ID);
        headerLayout.setLayoutParams(timerLayoutParams);
        // Clickable so taps on the header are consumed by it, which also makes it a suitable
        // parent for the close button's enlarged touch area.
        headerLayout.setClickable(true);
        return headerLayout;
    }

    private TextView createTimeView() {
        TextView timerView = new TextView(context);
        timerView.setId(TIME_VIEW_ID);
        timerView.setTextSize(16f);
        timerView.setTextColor(Color.WHITE);
        LayoutParams timeRelativeLayoutParams = getLayoutParamsWrapContent();
        timeRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        timerView.setLayoutParams(timeRelativeLayoutParams);
        return timerView;
    }

    private ImageView createCloseView() {
        ImageView closeButton = new ImageView(context) {

            // On the first touch down, the playback position is read before stop(), since stop()
            // ends playback; that position is then reported as the point where the user stopped.
            // Every other action gets the default ImageView handling.
            public boolean onTouchEvent(MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        int position = videoView.getCurrentPosition();
                        stop();
                        publishOnStoppedByUser(position);
                        return true;
                }
                return super.onTouchEvent(event);
            }
        };
        RelativeLayout.LayoutParams closeButtonLayoutParams = getLayoutParamsWrapContent();
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        //Make it high res and similar for all devices
        BufferedInputStream buf = null;
        InputStream in = null; 
        try {
        	in = getClass().getResourceAsStream("button_close.png");
        	buf = new BufferedInputStream(in);
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	// Sets the density the decoder gives to the bitmap, which is the same on every device.
        	opt.inDensity = 300;
			Bitmap bitMap = BitmapFactory.decodeStream(buf, null, opt);
        	closeButton.setImageBitmap(bitMap);
        	
        }catch (Exception e) {
			Logg.e(TAG, "Error reading file", e);
		}finally{
			// Both the raw stream and its buffered wrapper are closed whether or not decoding
			// succeeded.
			try {
				if(in!= null){
					in.close();
				}
				if(buf!=null){
					buf.close();
				}
				
			} catch (IOException e) {
				Logg.e(TAG, "Error reading file", e);
			}
		}
        closeButton.setId(CLOSE_BUTTON_VIEW_ID);
        return closeButton;
    }

    /**
     * 
     * Since the close button is so small we allow the user to tap 50 pixels outside the touchable area of the button.
     */
    private void setupCloseButtonDelegate() {
        // Returns without doing anything if the close button was never added, as happens when the
        // video is not closable.
        final View delegate = findViewById(CLOSE_BUTTON_VIEW_ID);

        if (delegate != null) {
            final View parent = findViewById(HEADER_LAYOUT_ID);
            parent.post(new Runnable() {
                // Post in the parent's message queue to make sure the
                // parent has already been assigned a size.
                public void run() {
                    Rect delegateArea = new Rect();
                    // Example: a hit rectangle of (400, 10, 440, 50) grows by 50 px on each side
                    // to (350, -40, 490, 100), measured in the header's coordinates because
                    // getHitRect is relative to the parent.
                    int delegateAreaTouchSize = 50;
                    delegate.getHitRect(delegateArea);
                    delegateArea.top = delegateArea.top - delegateAreaTouchSize;
                    delegateArea.bottom = delegateArea.bottom + delegateAreaTouchSize;
                    delegateArea.left = delegateArea.left - delegateAreaTouchSize;
                    delegateArea.right = delegateArea.right + delegateAreaTouchSize;
                    TouchDelegate touchDelegate = new TouchDelegate(delegateArea, delegate);
                    // A view holds only one TouchDelegate, so this replaces any earlier one on the
                    // header.
                    parent.setTouchDelegate(touchDelegate);
                }
            });
        }
    }

    /**
     * Creates the layout wrapping the area designed for customer margins.
     * 
     * @return userDefinedArea
     */
    private LinearLayout createUserDefinedArea() {
        LinearLayout userDefinedArea = new LinearLayout(context);
        userDefinedArea.setId(USER_DEFINED_AREA_ID);
        userDefinedArea.setOrientation(LinearLayout.VERTICAL);
        // The black background fills the whole view around the video, and making it clickable
        // stops taps from reaching views behind it.
        userDefinedArea.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams relativeLayoutParams = getLayoutParamsFillParent();
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        userDefinedArea.setLayoutParams(relativeLayoutParams);
        userDefinedArea.setClickable(true);
        return userDefinedArea;
    }

    /**
     * 
     * Creates the progress-bar that is shown while the video is loading.
     * 
     * @return
     */
    private ProgressBar createProgressBar() {
        ProgressBar progress = new ProgressBar(context, null,
                android.R.attr.progressBarStyleSmall);
        progress.setId(PROGRESSBAR_ID);
        LayoutParams progressRelativeLayout = getLayoutParamsWrapContent();
        progressRelativeLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progress.setLayoutParams(progressRelativeLayout);
        return progress;
    }

    /**
     * 
     * Removes the progress-bar.
     */
    private void removeProgressBar() {
        ProgressBar progress = (ProgressBar) findViewById(PROGRESSBAR_ID);
        // GONE rather than INVISIBLE, so the spinner no longer takes part in layout.
        progress.setVisibility(View.GONE);
    }

    /**
     * 
     * Updates the layout attributes width and height to match the set video-size sent from the server.
     * 
     * @param width - video width.
     * @param height - video height.
     */
    public void updateLayout(float width, float height) {
        // Must be called after layout; before that the surface is 0 by 0 and every size computed
        // here is 0. The cast below relies on the surface's parent being the FrameLayout.
        SurfaceView surface = (SurfaceView) findViewById(VIDEO_VIEW_ID);

        int frameWidth = surface.getWidth();
        int frameHeight = surface.getHeight();

        float wRatio = frameWidth / width;
        float hRatio = frameHeight / height;
        float aspectRatio = width / height;

        FrameLayout.LayoutParams lpm = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Fits the video inside the frame. Example: frame 480x320, video 640x360 gives wRatio 0.75
        // and hRatio 0.89, so the else branch keeps width 480 and sets height 480/1.78 = 270.
        if (wRatio > hRatio) {
            lpm.width = (int) (frameHeight * aspectRatio);
            lpm.height = frameHeight;
        } else {
            lpm.width = frameWidth;
            lpm.height = (int) (frameWidth / aspectRatio);
        }
        surface.setLayoutParams(lpm);
    }

    private LayoutParams getLayoutParamsWrapContent() {
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    private LayoutParams getLayoutParamsFillParent() {
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
    }

    /**
     * MediaPlayer listener methods.
     * 
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // cleanUp only cancels the countdown; returning true marks the error as handled, so
        // MediaPlayer does not go on to call onCompletion.
        Logg.e(TAG, "onError - what = " + what + ", + extra = " + extra);
        cleanUp();
        publishError();
        return true;
    }

    public void onCompletion(MediaPlayer mp) {
        Logg.d(TAG, "onCompletion");
        // Playback is stopped and the timer cancelled before the listener hears of completion.
        stop();
        publishCompletion();
    }

    public void onPrepared(MediaPlayer mp) {
        duration = mp.getDuration();
        // The view changes are posted to the UI handler; publishStart below runs straight away, so
        // the listener may be told before the spinner is gone.
        uiHandler.post(new Runnable() {

            public void run() {
                removeProgressBar();
                // Example: a 30500 ms video ticks about once a second, showing 30, 29 and so on,
                // and onFinish sets "0".
                videoCountDownTimer = new VideoCountDownTimer(duration, 1000);
                videoCountDownTimer.start();

            }
        });
        publishStart();
    }

    /**
     * Communicates with the mediaplayerlistener.
     */
    private void publishStart() {
        // Like the other publish methods, a missing listener only produces a debug log, and the
        // event is lost.
        if (mediaPlayerListener != null) {
            mediaPlayerListener.onStart();
        } else {
            Logg.d(TAG, "No mediaListener has been set");
        }
    }

    /**
     * Communicates with the mediaplayerlistener.
     */
    private void publishCompletion() {
        if (mediaPlayerListener != null) {
            mediaPlayerListener.onCompletion();
        } else {
            Logg.d(TAG, "No mediaListener has been set");
        }
    }

    /**
     * Communicates with the mediaplayerlistener.
     */
    private void publishOnStoppedByUser(int currentTimeMillis) {
        if (mediaPlayerListener != null) {
            mediaPlayerListener.onStoppedByUser(currentTimeMillis);
        } else {
            Logg.d(TAG, "No mediaListener has been set");
        }
    }

    /**
     * Communicates with the mediaplayerlistener.
     */
    private void publishError() {
        if (mediaPlayerListener != null) {
            mediaPlayerListener.onError();
        } else {
            Logg.d(TAG, "No mediaListener has been set");
        }
    }

    /**
     * 
     * Plays the video.
     */
    public void start() {
        // Cancels the countdown from any earlier run before starting again.
        cleanUp();
        FileCache fc = FileCache.getFileCache(context);
        // A null result means no cached copy, and the video is then streamed from its source path.
        File videoFile = fc.retrieveAndKeep(this.video.getSrc());
        
        if(videoFile != null){
        	try{
        		Logg.d(TAG, "Play from file");
        		Uri videoPathFile = Uri.parse(videoFile.getPath());
        		videoView.setVideoURI(videoPathFile);
        	}catch(Exception e){
        		// If the file URI cannot be set, playback is stopped, the error is reported and
        		// start returns without playing.
        		stop();
        		publishError();
        		return;
        	}
        }else {
            Logg.d(TAG, "Play from network");
            videoView.setVideoPath(this.video.getSrc());
        }
        videoView.requestFocus();
        // Called before the player is prepared; onPrepared later hides the spinner and starts the
        // countdown.
        videoView.start();
    }

    /**
     * 
     * Stop the video when user is done with playback.
     */
    public void stop() {
        // Stops playback first, then cancels the countdown; the close button and onCompletion both
        // go through here.
        videoView.stopPlayback();
        cleanUp();
    }

    /**
     * Returns whether the video is playing.
     * 
     *
     */
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Sets the mediaplayeristener.
     * 
     * @param mediaListener
     */
    public void setMediaPlayerListener(MediaPlayerListener mediaListener) {
        mediaPlayerListener = mediaListener;
    }

    /**
     * 
     * Handles VideoView and Video object.
     */
    private abstract class VideoViewFactory {

        /**
         * Every VideoView reports prepare, completion and error to the enclosing WSVideoView,
         * whichever subclass creates it.
         */
        public VideoView createVideoView() {
            VideoView videoView = new VideoView(context);
            videoView.setId(VIDEO_VIEW_ID);
            LayoutParams videoRelativeLayoutParams = getLayoutParamsWrapContent();
            videoView.setLayoutParams(videoRelativeLayoutParams);
            videoView.setOnPreparedListener(WSVideoView.this);
            videoView.setOnCompletionListener(WSVideoView.this);
            videoView.setOnErrorListener(WSVideoView.this);
            //Make sure that the videoview can get clickable
            videoView.setClickable(true);
            //Avoid black artifacts on older versions of android by pushing buffers
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
            	Logg.w(TAG, "Older OS version - Push buffers for video");
            	// Used only below HONEYCOMB.
            	videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            return videoView;
        }
    }

    /**
     *Sets the video view to be on top of the customer area. 
     */
    private class EclairVideoViewFactory extends VideoViewFactory {
        @Override
        public VideoView createVideoView() {
            VideoView videoView = super.createVideoView();
            // Puts the video surface above the window, so the black area and header cannot cover
            // it.
            videoView.setZOrderOnTop(true);
            return videoView;
        }
    }

    /**
     * Creates the videoView.
     */
    private class DonutVideoViewFactory extends VideoViewFactory {
        @Override
        public VideoView createVideoView() {
            return super.createVideoView();
        }
    }

    /**
     * 
     * Creates the countdown - Updates every seconds of the countdown.
     */
    private class VideoCountDownTimer extends CountDownTimer {
        TextView time;

        public VideoCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The timer view is looked up once, here, so the countdown must be created after
            // setupView has added it.
            time = (TextView) findViewById(TIME_VIEW_ID);
        }

        @Override
        public void onFinish() {
            time.setText("0");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (videoView != null) {
                // Integer division rounds down: 29999 ms left shows 29.
                int seconds = (int) (millisUntilFinished / 1000);
                time.setText("" + seconds);
            }
        }
    }

    private void cleanUp() {
        // Only cancels the timer; the object stays until the next onPrepared replaces it.
        if (videoCountDownTimer != null) {
            videoCountDownTimer.cancel();
        }
    }
}

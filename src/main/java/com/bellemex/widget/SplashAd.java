/*
 * Shows a full-screen splash advertisement: a black, centred layout holding a fixed-size web view,
 * placed inside a non-cancelable translucent dialog. show() attaches the layout as dialog content
 * and starts a fetch limited to four seconds. handle() reads the answer, onLoad() puts its HTML
 * into the web view and sizes it, and once the page has loaded the show step plays the first
 * autoplay media, opens the dialog and schedules dismissTask. If that timer fires during playback,
 * the media handlers dismiss the ad when playback ends instead. Every dismissal terminates media
 * and closes the dialog, whose dismiss listener publishes the close event.
 */
package com.bellemex.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bellemex.server.MediaService;
import com.bellemex.util.AdInfo;
import com.bellemex.util.Animations;
import com.bellemex.util.CalendarManager;
import com.bellemex.util.Charsets;
import com.bellemex.util.Logg;
import com.bellemex.views.AdWebView;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class SplashAd extends Ad

{

	private static final String TAG = "SplashAd";

	/**
	 * Audio playback whose completion, user stop or error dismisses the ad only after dismissTask
	 * has fired during playback; before that, these events leave the splash open.
	 */
	class AudioHandler extends Ad.AudioHandler

	{

		public AudioHandler(String audioName, MediaService mediaService)

		{

			super(audioName, mediaService);

		}

		@Override
		public void onStoppedByUser(int playTime)

		{

			super.onStoppedByUser(playTime);

			Logg.d(TAG, "onStoppedByUser - dismissWhenMediaFinishes = " + dismissWhenMediaFinishes);

			if (dismissWhenMediaFinishes)

				dismiss();

		}

		@Override
		public void onCompletion()

		{

			super.onCompletion();

			Logg.d(TAG, "onCompletion - dismissWhenMediaFinishes = " + dismissWhenMediaFinishes);

			if (dismissWhenMediaFinishes)

				dismiss();

		}

		@Override
		public void onError()

		{

			super.onError();

			Logg.d(TAG, "onError - dismissWhenMediaFinishes = " + dismissWhenMediaFinishes);

			if (dismissWhenMediaFinishes)

				dismiss();

		}

	}

	/**
	 * Dialog that hosts the SplashAd.
	 */
	private class SplashDialog extends Dialog

	{

		public SplashDialog(Context context)

		{

			super(context);

		}

		/**
		 * Used with a full-screen translucent theme, so the dialog covers the screen without a
		 * title bar.
		 */
		public SplashDialog(Context context, int theme)

		{

			super(context, theme);

		}

	}

	/**
	 * Video playback that takes over the whole dialog, with the same dismissWhenMediaFinishes rule
	 * for its end events as AudioHandler.
	 */
	class VideoHandler extends Ad.VideoHandler

	{

		public VideoHandler(String videoName, MediaService mediaService)

		{

			super(videoName, mediaService);

		}

		@Override
		protected void enableVideoView(AdInfo.Video video)

		{

			super.enableVideoView(video);

			// The video view is stretched to fill its parent, replaces this layout as dialog
			// content and starts at once; disableVideoView puts this layout back.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

			params.width = LayoutParams.FILL_PARENT;

			params.height = LayoutParams.FILL_PARENT;

			videoView.setLayoutParams(params);

			splashDialog.setContentView(videoView);

			videoView.start();

		}

		@Override
		protected void disableVideoView()

		{

			super.disableVideoView();

			splashDialog.setContentView(SplashAd.this);

		}

		@Override
		public void onStoppedByUser(int playTime)

		{

			super.onStoppedByUser(playTime);

			if (dismissWhenMediaFinishes)

				dismiss();

		}

		@Override
		public void onCompletion()

		{

			super.onCompletion();

			if (dismissWhenMediaFinishes)

				dismiss();

		}

		@Override
		public void onError()

		{

			super.onError();

			if (dismissWhenMediaFinishes)

				dismiss();

		}

	}

	/**
	 * Methods the page calls through the "ad" bridge object; WebView runs them on its own bridge
	 * thread, so play requests run there directly while pause and close are handed to adExecutor.
	 */
	private class JavaScriptInterface

	{

		@JavascriptInterface

		public void playVideoJS(String videoName)

		{

			playVideo(videoName);

		}

		@JavascriptInterface

		public void playAudioJS(String src, String audioName)

		{

			playAudio(src, audioName);

		}

		@JavascriptInterface

		public void pauseAudioJS(String src)

		{

			pauseAudio(src);

		}

		@JavascriptInterface

		public void closeJS()

		{

			close();

		}

	}

	/**
	 * Default web view size in pixels, kept for any dimension the ad layout leaves null.
	 */
	private static final int WIDTH = 320;

	private static final int HEIGHT = 480;

	/**
	 * Display time in seconds used whenever no positive updateFrequency is present.
	 */
	private static final int DEFAULT_DURATION = 5;

	/**
	 * Default timeout value in seconds for downloading the SplashAd.
	 */
	private static final int DEFAULT_TIMEOUT = 4;

	/**
	 * One fade-in animation object, restarted on the web view at every showing.
	 */
	private Animation inAnimation = Animations.fadeIn();

	private AdWebView webView;

	private Dialog splashDialog;

	private boolean clickToContinue;

	/**
	 * Set by dismissTask when its timer fires during playback, so the media handlers dismiss at
	 * the end of playback; show() clears it for each new showing.
	 */
	private boolean dismissWhenMediaFinishes = false;

	/**
	 * Pending dismissTask run from the latest onShow, kept so the next onShow can cancel it.
	 */
	private ScheduledFuture<?> dismissFuture;

	public boolean getClickToContinue()

	{

		return clickToContinue;

	}

	/**
	 * Inflated from layout XML; updateFrequency keeps its inherited value, and handle() later
	 * replaces anything of zero or less with five seconds.
	 */
	public SplashAd(Context context, AttributeSet attributeSet)

	{

		super(context, attributeSet);

		onCreate(context);

	}

	public SplashAd(Context context, String zoneId)

	{

		super(context);

		// If no duration is set, the default duration is 5 seconds.  

		updateFrequency = DEFAULT_DURATION;

		onCreate(context);

		setSid(zoneId);

	}

	/**
	 * Dismisses the SplashAd right away unless media is still playing, in
	 * which case it is dismissed once the media finishes.
	 */
	private final Runnable dismissTask = new Runnable()

	{

		@Override
		public void run()

		{

			Logg.d(TAG, "dismissTask - mediaHandler = " + mediaHandler);

			if (mediaHandler == null) //if there is no MediaHandler, dismiss().  

				dismiss();

			else if (!mediaHandler.isPlaying()) //if there is a MediaHandler and is not playing, dismiss().  

				dismiss();

			else

				dismissWhenMediaFinishes = true;

		}

	};

	/**
	 * Builds the view tree once per instance; the dialog created here is reused by every show()
	 * and dismiss().
	 */
	private void onCreate(Context context)

	{

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)); //the parent layout always occupies all the available screen space.  

		setGravity(Gravity.CENTER); //the actual SplashAd will be centered in the parent layout.  

		setBackgroundColor(Color.BLACK); //borders around the SplashAd should be black.  

		splashDialog = new SplashDialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		// The back key cannot close the dialog; it closes only through dismiss().
		splashDialog.setCancelable(false);

		splashDialog.setOnDismissListener(new DialogInterface.OnDismissListener()

		{

			@Override
			public void onDismiss(DialogInterface dialog)

			{

				publishOnClose();

			}

		});

		webView = new AdWebView(getContext());

		// Before Android 4.2 the page could reach any Java method through the bridge, so it is
		// only opened where just its annotated methods are exposed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JavaScriptInterface(), "ad");
		}

		webView.setBackgroundColor(Color.BLACK); //borders around the SplashAd should be black.  

		webView.setSize(WIDTH, HEIGHT); //set the size of the webview to 320x480  

		// This user agent is reused for calendar requests and for every MediaService created for
		// playback.
		userAgent = webView.getSettings().getUserAgentString();

		webView.setOnCalendarEventListener(new AdWebView.OnCalendarEventListener()

		{

			@Override
			public void onCalendarEvent(String calendarUrl, String calendarClickUrl)

			{

				CalendarManager.get(getContext(), userAgent).fetchCalendarAndLaunchDialog(calendarUrl, calendarClickUrl);

			}

		});

		// Showing waits until the page has finished loading, so runOnShowTask is triggered from
		// here rather than from onLoad.
		webView.setOnUrlLoadedListener(new AdWebView.OnUrlLoadedListener()

		{

			@Override
			public void onUrlLoaded()

			{

				runOnShowTask(); //Notify onShow  

			}

		});

		addView(webView);

	}

	/**
	 * Shows the actual SplashAd.
	 */
	public void show()

	{

		Logg.d(TAG, "show");

		// Resets state from an earlier showing so a reused instance can be shown again.
		isClosed = false;

		dismissWhenMediaFinishes = false;

		adExecutor.execute(new Runnable()

		{

			@Override
			public void run()

			{

				// Attaching this layout as dialog content is posted to adExecutor instead of
				// running on the caller's thread.
				splashDialog.setContentView(SplashAd.this);

			}

		});

		runUpdateTaskWithTimeout(DEFAULT_TIMEOUT);

	}

	/**
	 * Dismisses the current SplashAd.
	 */
	@Override
	public void dismiss()

	{

		Logg.d(TAG, "dismiss");

		isClosed = true;

		terminateMedia();

		try

		{

			// Exceptions from closing the dialog are logged, not rethrown, so dismiss() can be
			// called from the timer, the media handlers and the bridge alike.
			splashDialog.dismiss();

		}

		catch (Exception e)

		{

			Logg.e(TAG, e.getMessage(), e);

		}

	}

	@Override
	void handle() throws JSONException, NoAdException

	{

		super.handle();

		// An answer without a display time keeps the default one.
		if (updateFrequency <= 0)
			updateFrequency = DEFAULT_DURATION;

		clickToContinue = adInfo.isClickToContinue();

	}

	@Override
	void onNoAd() //do nothing  

	{

	}

	@Override
	void onLoad()

	{

		Logg.d(TAG, "onLoad");

		// No base URL or history URL is given, and the HTML is read as UTF-8.
		webView.loadDataWithBaseURL(null, html, "text/html", Charsets.UTF_8, null);

		updateWebviewSize();

	}

	/**
	 * Update the size of the webview based on the adLayout variables field
	 * width and height.
	 */
	private void updateWebviewSize()

	{

		// Each dimension falls back separately: a layout width of 300 with a null height gives a
		// 300x480 web view.
		int webViewWidthInPixels = WIDTH;

		if (adInfo.getAdLayoutWidthInPixels() != null)

			webViewWidthInPixels = adInfo.getAdLayoutWidthInPixels();

		int webViewHeightInPixels = HEIGHT;

		if (adInfo.getAdLayoutHeightInPixels() != null)

			webViewHeightInPixels = adInfo.getAdLayoutHeightInPixels();

		webView.setSize(webViewWidthInPixels, webViewHeightInPixels);

	}

	/**
	 * Displays the SplashAd and its animation, starts the first autoplay
	 * media and schedules the dismissTask.
	 */
	@Override
	void onShow()

	{

		Logg.d(TAG, "onShow");

		// Video takes precedence; when isVideo() holds, audio autoplay is never checked, and only
		// the first autoplay entry in the list plays.
		if (isVideo())

		{

			for (AdInfo.Video video : videos)

			{

				if (video.isAutoPlay())

				{

					playVideo(video.getName());

					break;

				}

			}

		}

		else if (isAudio())

		{

			for (AdInfo.Audio audio : audios)

			{

				if (audio.isAutoPlay())

				{

					playAudio(audio.getSrc(), audio.getName());

					break;

				}

			}

		}

		splashDialog.show();

		webView.startAnimation(inAnimation);

		// SplashAd is shown, start dismiss timeout 

		Logg.d(TAG, "onShow - Schedule dismiss - updateFrequency = " + updateFrequency);

		// A dismissal still pending from an earlier showing must not close this one.
		if (dismissFuture != null) {
			// cancel(false) stops a pending run but lets one already executing finish.
			dismissFuture.cancel(false);
		}

		// With the default duration, dismissTask runs on the scheduler five seconds after onShow.
		dismissFuture = getScheduler().schedule(dismissTask, updateFrequency, TimeUnit.SECONDS);

	}

	private void playVideo(String videoName)

	{

		Logg.d(TAG, "playVideo - videoName = " + videoName);

		// Only one handler is kept; a playing one is stopped before it is replaced, and each
		// request gets a new MediaService.
		if (mediaHandler != null && mediaHandler.isPlaying())

			mediaHandler.stop();

		mediaHandler = new VideoHandler(videoName, new MediaService(getContext(), adInfo, sid, userAgent));

		// Video starts with a null source, while audio passes its src.
		mediaHandler.play(null);

	}

	private void playAudio(String src, String audioName)

	{

		if (mediaHandler != null && mediaHandler.isPlaying())

			mediaHandler.stop();

		mediaHandler = new AudioHandler(audioName, new MediaService(getContext(), adInfo, sid, userAgent));

		mediaHandler.play(src);

	}

	private final Runnable onPauseAudioTask = new Runnable()

	{

		@Override
		public void run()

		{

			try

			{

				// Only an AudioHandler is paused, so pauseAudio leaves a playing video alone;
				// player exceptions are logged.
				if (mediaHandler != null && mediaHandler instanceof AudioHandler)

					mediaHandler.pause();

			}

			catch (Exception e)

			{

				Logg.e(TAG, "Problem pausing media player: ", e);

			}

		}

	};

	private void pauseAudio(String uri)

	{

		adExecutor.execute(onPauseAudioTask);

	}

	private final Runnable onCloseTask = new Runnable()

	{

		@Override
		public void run()

		{

			dismiss();

		}

	};

	private void close()

	{

		// isClosed is set at once on the calling thread, before dismiss() runs on adExecutor and
		// sets it again.
		isClosed = true;

		adExecutor.execute(onCloseTask);

	}

}

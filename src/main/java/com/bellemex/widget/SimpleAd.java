/*
 * Shows banner ads in two AdWebViews held by a ViewSwitcher, so a new ad can load into the hidden
 * view while the current one stays on screen. Each update patches the fetched HTML in handle and
 * loads it in onLoad. Once the page reports loaded, onShow sizes the view, starts autoplay media
 * and animates the swap, and startTimer schedules the next update. The ad's JavaScript calls back
 * through a bridge to expand, collapse, close or play media, queued on adExecutor. Window
 * visibility and screen on/off broadcasts start and stop the timer.
 */
package com.bellemex.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.bellemex.server.MediaService;
import com.bellemex.util.AdInfo;
import com.bellemex.util.Animations;
import com.bellemex.util.CalendarManager;
import com.bellemex.util.Charsets;
import com.bellemex.util.LocationManager;
import com.bellemex.util.Logg;
import com.bellemex.views.AdWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;

public class SimpleAd extends Ad { 
	private static final String TAG = "SimpleAd";
	/**
	 * Base ad size in ad units; layout heights scale these by the screen width divided by WIDTH.
	 */
	private static final int WIDTH = 320;
	private static final int HEIGHT = 48;
	private static final int DEFAULT_EXPAND_HEIGHT = 252;
	private static final int DEFAULT_COLLAPSE_HEIGHT = 48;
	
	public static final String EXPAND_DIRECTION_UP = "up";
	public static final String EXPAND_DIRECTION_DOWN = "down";
	
	/**
	 * Holds "up" or "down" once setExpandDirection has run, and formatUrl sends it with each
	 * request.
	 */
	private String expandDirection;
	
	/**
	 * Chosen together by setExpandDirection: expand and collapse animate size changes, while the
	 * slide pair animates one ad leaving and the next arriving.
	 */
	private Animation expand;
	private Animation collapse;
	private Animation inAnimation;
	private Animation outAnimation;
	private Animation slideHide;
	private Animation slideShow;

	/**
	 * True until the first ad is shown, and set back by close or dismiss; it decides whether HTML
	 * goes into the current view with only an in-animation, or into the hidden view followed by a
	 * swap.
	 */
	private boolean isFirstLoad = true;
	/**
	 * True from onLoad until onShow finishes, so an expand requested in between only records the
	 * size for the incoming ad.
	 */
	private boolean isLoading = false;
	private boolean goneOnNoAd;
	private boolean autoStart;
	private int collapseHeight;
	private int expandHeight;
	private int width;
	private int height;

	private BroadcastReceiver screenReceiver;
	
	private ViewSwitcher viewSwitcher;
	private ViewGroup videoParent;

	/**
	 * The pending periodic update; startTimer cancels it before scheduling another, so at most one
	 * waits.
	 */
	private ScheduledFuture<?> scheduledUpdateTask;
	
	/**
	 * Built from code, autoStart is false, so nothing loads until forceUpdate or startTimer, and
	 * goneOnNoAd stays false.
	 */
	public SimpleAd(Context context) {
		super(context);
		autoStart = false;
		setExpandDirection(null);
		onCreate(); 
	}
	
	public SimpleAd(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {			
			// Custom attributes are read from the app's own resource namespace; from XML,
			// goneOnNoAd and autoStart both default to true.
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();

			setExpandDirection(attrs.getAttributeValue(namespace, "expandDirection"));
 			
 			goneOnNoAd = attrs.getAttributeBooleanValue(namespace, "goneOnNoAd", true);
 			autoStart = attrs.getAttributeBooleanValue(namespace, "autoStart", true);
		}
		onCreate();
	}
	
	private void onCreate() {
		Logg.d(TAG, "onCreate");
		
		collapseHeight = getCollapseHeight();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		setLayoutParams(lp);
		
		viewSwitcher = new ViewSwitcher(getContext());
		viewSwitcher.setLayoutParams(lp);
		// Gone children are left out of measurement, so the hidden web view does not set the
		// switcher's size.
		viewSwitcher.setMeasureAllChildren(false); 
		
		AdWebView webview1 = createWebView();
		AdWebView webview2 = createWebView();

		viewSwitcher.addView(webview1);
		viewSwitcher.addView(webview2);
		
		addView(viewSwitcher);
		
		// Uses the slide pair picked by setExpandDirection, which resets these two again whenever
		// it is called.
		inAnimation = slideShow;
		outAnimation = slideHide;
		
		if(autoStart){
			forceUpdate();
		}
	}

	private AdWebView createWebView() {
		Logg.d(TAG, "createWebView");
		
		AdWebView webView = new AdWebView(getContext());		
		// Before Android 4.2 the page could reach any Java method through the bridge, so it is
		// only opened where just its annotated methods are exposed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JavaScriptInterface(), "ad");
		}
		
		// The user agent of the most recently created web view is kept for calendar fetches and
		// media services.
		userAgent = webView.getSettings().getUserAgentString();
		
		webView.setOnCalendarEventListener(new AdWebView.OnCalendarEventListener() {
			@Override
			public void onCalendarEvent(final String calendarUrl, final String calendarClickUrl) {				
				CalendarManager.get(getContext(), userAgent).fetchCalendarAndLaunchDialog(calendarUrl, calendarClickUrl);
			}
		});
		
		webView.setOnUrlLoadedListener(new AdWebView.OnUrlLoadedListener() {
			@Override
			public void onUrlLoaded() {
				Logg.d(TAG, "onUrlLoaded - thread - " + Thread.currentThread().getName());
				// Once the ad is closed or dismissed, a page that finishes loading neither shows
				// nor schedules another update.
				if (! isClosed) {
					// After the page loads, the show task runs and the next update is scheduled
					// from this moment.
					runOnShowTask();
					startTimer();
				}
			}						
		});
		
		return webView;
	}

	public long getUpdateFrequency(){
		return updateFrequency;
	}
	
	public boolean getGoneOnNoAd(){
		return goneOnNoAd;
	}
	
	/**
	 * Sets the gone on no ad.
	 *
	 * @param goneOnNoAd true will hide the ad as gone on no ad. false will make it invisible instead.
	 */
	public void setGoneOnNoAd(boolean goneOnNoAd){
		this.goneOnNoAd = goneOnNoAd;
	}
	
	@Override
	String formatUrl() throws UnsupportedEncodingException {
		// The direction is URL-encoded and appended to the base request URL, for example
		// "&expandDirection=down".
		String direction = URLEncoder.encode(expandDirection, Charsets.UTF_8);
		return super.formatUrl() + "&expandDirection="+direction;
	}
	
	/**
	 * Gets the expand direction.
	 *
	 * @return the expand direction. Either "up" or "down".
	 */
	public String getExpandDirection() {
		// Any value other than "down", null included, reads as "up".
		return (expandDirection != null && expandDirection.equals(EXPAND_DIRECTION_DOWN)) ? EXPAND_DIRECTION_DOWN : EXPAND_DIRECTION_UP;
	}
	
	/**
	 * Sets the expand direction. This is an xml attribute so use this method if you programmatically
	 * need to set the expand direction.
	 *
	 * @param expandDirection either "up" or "down"
	 */
	public void setExpandDirection(String expandDirection) {
		Logg.d(TAG, "setExpandDirection - " + expandDirection);
			
		// "down" opens below the banner, so slides enter from the top; anything else, null
		// included, selects "up", with slides from the bottom.
		if (expandDirection != null && expandDirection.equals(EXPAND_DIRECTION_DOWN)) {
			this.expandDirection = EXPAND_DIRECTION_DOWN;
			expand = Animations.expandDown();
			collapse = Animations.collapseUp();
			slideHide = Animations.slideUpToTop();
			slideShow = Animations.slideDownFromTop();			
		} else {
			this.expandDirection = EXPAND_DIRECTION_UP;
			expand = Animations.expandUp();
			collapse = Animations.collapseDown();
			slideHide = Animations.slideDownToBottom();
			slideShow = Animations.slideUpFromBottom();
		}
			
		// Replaces any custom in or out animation with the slide pair for the new direction.
		inAnimation = slideShow;
		outAnimation = slideHide;
	}
	
	private int getCollapseHeight(){
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Scales the 48-unit height to the screen width: a 1080-pixel screen gives 1080 / 320 * 48
		// = 162 pixels.
		return (int) (((screenWidth / (float) WIDTH) * DEFAULT_COLLAPSE_HEIGHT));
	}
	
	private int getExpandHeight(){
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Same scale for the 252-unit expanded height: 1080 pixels gives 850.5, truncated to 850.
		return (int) (((screenWidth / (float) WIDTH) * DEFAULT_EXPAND_HEIGHT));
	}
	
	/**
	 * Sets the animation used to show the ad
	 *
	 * @param inAnimation the new in animation
	 */
	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	/**
	 * Sets the animation used to hide the ad
	 *
	 * @param outAnimation the new out animation
	 */
	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		switch (visibility) {
		case View.VISIBLE:			
			Logg.d(TAG, "onWindowVisibilityChanged - VISIBLE");
			// Becoming visible restarts updates and listens for screen on and off; one receiver
			// object is reused across registrations.
			startTimer();
			if (screenReceiver == null) {
				screenReceiver = new ScreenReceiver();
			}
			getContext().registerReceiver(screenReceiver, createScreenFilter());
			break;
		case View.INVISIBLE:
			Logg.d(TAG, "onWindowVisibilityChanged - INVISIBLE");
		    break;
		case View.GONE:			
			Logg.d(TAG, "onWindowVisibilityChanged - GONE");
			// Android throws if the receiver was never registered, so that failure is ignored
			// before the ad is dismissed.
			try {
				getContext().unregisterReceiver(screenReceiver);
			} catch (Exception e) {}
			// GONE ends the ad: dismiss also shuts down the scheduler used for timed updates.
			dismiss();
			break;
		default:					
			break;
		}
	}

	/**
	 * Start timer for periodic ad updates.
	 */
	public void startTimer(){
		Logg.d(TAG, "startTimer nextUpdateDelay " + updateFrequency);
		// A zero or negative frequency leaves updates off; otherwise any pending update is
		// cancelled first, so repeated calls never stack two.
		if(updateFrequency > 0){
			stopTimer();
			scheduledUpdateTask = runUpdateTask(updateFrequency);
		}
	}
	
	/**
	 * Force update of ad regardless of timer.
	 */
	public void forceUpdate(){
		Logg.d(TAG, "forceUpdate");
		// Runs one update cycle through the base class's run, outside the timer.
		super.run();
	}
	
	/**
	 * Stop timer.
	 */
	public void stopTimer() {
		Logg.d(TAG, "stopTimer nextUpdateDelay " + updateFrequency);
		if(scheduledUpdateTask != null && ! scheduledUpdateTask.isDone()){
			// cancel(false) lets an update that is already running finish, and stops only one
			// still waiting.
			scheduledUpdateTask.cancel(false);
		}
	}
	
	@Override
	void handle() throws JSONException, NoAdException {
		Logg.d(TAG, "handle ");
		super.handle();
		
		Logg.d(TAG, "handle nextUpdateDelay " + updateFrequency);
		
		// Resets the collapsed height to the fixed 48 ad units that onCollapseTask passes to
		// setSize.
		collapseHeight = getCollapseHeight_pixels();
				
		// Placeholders in the creative's HTML become calls into the bridge registered as "ad",
		// wiring its expand, collapse and close to this view.
		html = html.replace("/*SDK Expand*/", "ad.expandJS();");
		html = html.replace("/*SDK Collapse*/", "ad.collapseJS();");
		html = html.replace("/*SDK Close*/", "ad.closeJS();");
		
		double lon = LocationManager.get().getLongitude();
		String tLon = "";
		// A coordinate of exactly 0.0 is taken as unknown and replaced by an empty string; the
		// same rule applies to latitude.
		if (lon != 0.0)
			tLon = Double.toString(lon);
		
		double lat = LocationManager.get().getLatitude();
		String tLat = "";
		if (lat != 0.0)
			tLat = Double.toString(lat);
		
		html = html.replace("/*SDK Latitude*/", tLat);
		html = html.replace("/*SDK Longitude*/", tLon);

		// The creative's layout size is used when the ad info has one; otherwise the size is 320
		// by 48.
		width = (adInfo.getAdLayoutWidthInPixels() != null ? adInfo.getAdLayoutWidthInPixels() : WIDTH);
		height = (adInfo.getAdLayoutHeightInPixels() != null ? adInfo.getAdLayoutHeightInPixels() : HEIGHT);
		expandHeight = getExpandHeight_pixels();		
	}
	
	private int getExpandHeight_pixels() {
		// Fixed in ad units, unlike getExpandHeight, which scales to screen pixels for layout
		// params.
		return DEFAULT_EXPAND_HEIGHT;
	}
	
	private int getCollapseHeight_pixels() {
		return DEFAULT_COLLAPSE_HEIGHT;
	}
	
	/* (non-Javadoc)
	 * @see com.bellemex.widget.Ad#onNoAd()
	 */
	@Override
	void onNoAd(){
		Logg.d(TAG, "onNoAd ");
		// After a failed request, updates retry at UPDATE_FREQUENCY_ON_ERROR, and the view
		// collapses before it is hidden or made invisible.
		updateFrequency = UPDATE_FREQUENCY_ON_ERROR;
		startTimer();
		collapse();
		if(goneOnNoAd){
			setAsGone();
		}else{
			setAsInvisible();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bellemex.widget.Ad#onLoad()
	 */
	@Override
	public void onLoad() {
		Logg.d(TAG, "onLoad ");
		AdWebView webview = (AdWebView) viewSwitcher.getCurrentView();
		AdWebView backup = (AdWebView) viewSwitcher.getNextView();
		isLoading = true;
		// The first ad goes into the visible view; later ones load into the hidden view, so the
		// current ad stays shown until doTransition swaps them.
		if (isFirstLoad) {
			webview.loadDataWithBaseURL(null, html, "text/html", Charsets.UTF_8, null);
		} else {
			backup.loadDataWithBaseURL(null, html, "text/html", Charsets.UTF_8, null);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellemex.widget.Ad#onShow()
	 */
	@Override
	public void onShow() {
		super.onShow();
		Logg.d(TAG, "onShow ");
		try {			
			if (isVideo()) {
				// Only the first autoplay entry starts, and videos are checked before audio.
				for (AdInfo.Video video : videos) {
					if (video.isAutoPlay()) {
						playVideo(video.getName());
						break;
					}
				}
			} else if (isAudio()) {
				for (AdInfo.Audio audio : audios) {
					if (audio.isAutoPlay()) {
						playAudio(audio.getSrc(), audio.getName());
						break;
					}					
				}			
			}						
			
			AdWebView webview = (AdWebView) viewSwitcher.getCurrentView();
			AdWebView backup = (AdWebView) viewSwitcher.getNextView();
			backup.setBackgroundColor(Color.TRANSPARENT);
			// The view that just received HTML gets the ad's size and becomes the only clickable
			// one.
			if (isFirstLoad) {
				webview.setSize(width, height, true);
				webview.setClickable(true);
				backup.setClickable(false);
				resizeViews();
			} else {
				backup.setSize(width, height, true);
				webview.setClickable(false);
				backup.setClickable(true);
			}
			
			setAsVisible();
			doTransition();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared even when showing fails, so later expands resize the views directly again.
			isLoading = false;
		}
	}
	
	/** 
	 * Dismiss the ad. View becomes gone and updates stop.
	 */
	@Override
	public void dismiss() {
		// Unlike close, this also shuts down the update scheduler; queued tasks are dropped before
		// the dismiss task is queued.
		isClosed = true;
		if(singleThreadExecutor != null) singleThreadExecutor.shutdownNow();
		adExecutor.clear(); 
		getScheduler().shutdownNow();
		adExecutor.execute(onDismissTask);
	}

	private void setAsGone() { 
		viewSwitcher.setVisibility(View.GONE);
		setVisibility(View.GONE);
	}
	
	private void setAsInvisible(){
		viewSwitcher.setVisibility(View.INVISIBLE);
		setVisibility(View.INVISIBLE);
	}
	
	private void setAsVisible(){
		viewSwitcher.setVisibility(View.VISIBLE);
		setVisibility(View.VISIBLE);
	}
	
	private void doTransition() {
		Logg.d(TAG, "doTransition");
		setInAnimation(inAnimation);
		setOutAnimation(outAnimation);

		// The listener is set again on each transition, which replaces the hide-on-end listener
		// that onCloseTask may have set.
		outAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The hidden view is brought forward and slid in only after the old ad has slid
				// out.
				viewSwitcher.showNext();            
				resizeViews();
				startAnimation(inAnimation);                		
			}
		});

		// The first ad has nothing to replace, so it only slides in.
		if (isFirstLoad) {
			Logg.d(TAG, "doTransition - In Animation");
			startAnimation(inAnimation);			
			isFirstLoad = false;
		} else {
			Logg.d(TAG, "doTransition - Out Animation");
			startAnimation(outAnimation);
		}
	}

	private void resizeViews() {
		viewSwitcher.getCurrentView().requestLayout();
		viewSwitcher.getNextView().requestLayout();
		viewSwitcher.requestLayout();
	}
	
	private void expand() {
		// A timed update does not replace an ad while it is expanded; collapse restarts the timer.
		stopTimer(); 
		adExecutor.execute(onExpandTask);
	}
	
	private void collapse() {
		startTimer();
		adExecutor.execute(onCollapseTask);
	}

	/**
	 * Close the {@link Ad}: stops its media, animates it out and hides it.
	 */
	public void close(){
		// Unlike dismiss, this leaves the update scheduler running, and it animates the ad out
		// before hiding it.
		isClosed = true;
		if(singleThreadExecutor != null) singleThreadExecutor.shutdownNow();
		adExecutor.clear(); 
		adExecutor.execute(onCloseTask);		
	}
	
	private final Runnable onExpandTask = new Runnable() {
		@Override
		public void run() {
			try {
				Logg.d(TAG, "onExpandTask - isLoading = " + isLoading);
				// While a new ad is loading, only the target size is stored, and onShow applies it
				// to the incoming view.
				if (isLoading) {
					height = expandHeight;
					width = WIDTH; 
				} else {
					startAnimation(expand);

					AdWebView webview = (AdWebView) viewSwitcher.getCurrentView();			
					// setSize takes ad units (320 by 252), while the layout height gets the
					// screen-scaled pixel value.
					webview.setSize(WIDTH, expandHeight, true);							
					webview.getLayoutParams().height = getExpandHeight();
					
					AdWebView backup = (AdWebView) viewSwitcher.getNextView();
					backup.setSize(WIDTH, expandHeight, true);					
					backup.getLayoutParams().height = getExpandHeight();					
				}
            
				resizeViews();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final Runnable onCollapseTask = new Runnable() {
		@Override
		public void run() {
			try {
				Logg.d(TAG, "onCollapseTask");
            
				startAnimation(collapse);

				AdWebView webview = (AdWebView) viewSwitcher.getCurrentView();
				// collapseHeight is in ad units here (the fixed 48 after handle), while the layout
				// height uses screen pixels.
				webview.setSize(WIDTH, collapseHeight, true);				
				webview.getLayoutParams().height = getCollapseHeight();
				webview.requestLayout();
				
				AdWebView backup = (AdWebView) viewSwitcher.getNextView();			
				backup.setSize(WIDTH, collapseHeight, true);				
				backup.getLayoutParams().height = getCollapseHeight();
				backup.requestLayout();
				
				viewSwitcher.requestLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final Runnable onCloseTask = new Runnable(){
		@Override
		public void run() {
			try {
				Logg.d(TAG, "onCloseTask");
				terminateMedia();
            
				// The out-animation's listener is swapped, so the end of this slide hides the view
				// instead of showing the next ad.
				outAnimation.setAnimationListener(new AnimationListener() {
	                @Override
	                public void onAnimationStart(Animation animation) {					
	                }
	
	                @Override
	                public void onAnimationRepeat(Animation animation) {					
	                }
	
	                @Override
	                public void onAnimationEnd(Animation animation) {	
	                	setAsGone();
	                }
				});
	            startAnimation(outAnimation);
	            // The next ad shown takes the first-load path again.
	            isFirstLoad = true;
			}
			catch(Exception e){
				e.printStackTrace();
			} finally {
				// Close listeners are notified even if stopping media or animating failed.
				publishOnClose();				
			}
		}
	};
	
	private final Runnable onDismissTask = new Runnable() {
		@Override
		public void run() {
			try {
				Logg.d(TAG, "onDismissTask");								
				setAsGone();
				stopTimer();
				terminateMedia();
				isFirstLoad = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private final Runnable onPauseAudioTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Pauses only when the current handler plays audio; a playing video is left
				// running.
				if (mediaHandler != null && mediaHandler instanceof AudioHandler) {
					mediaHandler.pause();
				}
			} catch (Exception e) {
				Logg.e(TAG, "Problem pausing media player: ", e);
			}
		}
	};
	
	private void playVideo(String videoName) {
		Logg.d(TAG, "playVideo - videoName = " + videoName);			
		
		// A handler that is playing is stopped before it is replaced, so only one item plays at a
		// time.
		if(mediaHandler != null && mediaHandler.isPlaying()){
			mediaHandler.stop();
			mediaHandler = null;
		}
		
		// Each play gets a new MediaService built from this ad's info, sid and user agent.
		mediaHandler = new VideoHandler(videoName, new MediaService(getContext(), adInfo, sid, userAgent));
		mediaHandler.play(null);
	}
	
	private void playAudio(String src, String audioName) {										
		if(mediaHandler != null && mediaHandler.isPlaying()){
			mediaHandler.stop();
		}
		
		mediaHandler = new AudioHandler(audioName, new MediaService(getContext(), adInfo, sid, userAgent));
		mediaHandler.play(src);
	}
	
	private void pauseAudio(String uri) {
		// Pausing runs on adExecutor, after any ad tasks already queued.
		adExecutor.execute(onPauseAudioTask);
	}
	
	/**
	 * Sets the parent where {@link VideoView} is added.
	 *
	 * @param videoParent the new video parent. Video is not playable without a parent
	 */
	public void setVideoParent(ViewGroup videoParent){
		this.videoParent = videoParent;
	}
	
	private IntentFilter createScreenFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		return filter;
	}

	/**
	 * Methods called from the ad's JavaScript.
	 */
	private class JavaScriptInterface {		
		/**
		 * The web view calls these from its JavaScript thread; media requests are handed to
		 * adExecutor, and expand, collapse and close queue their own tasks.
		 */
		@JavascriptInterface
		public void expandJS() {
			SimpleAd.this.expand();
		}
		
		@JavascriptInterface
		public void collapseJS() {
			SimpleAd.this.collapse();
		}

		@JavascriptInterface
		public void closeJS() {
			SimpleAd.this.close();
		}			
		
		@JavascriptInterface
		public void playVideoJS(final String videoName) {
			Logg.d(TAG, "playVideoJS - videoName = " + videoName);
			adExecutor.execute(new Runnable() {
				public void run() {
					SimpleAd.this.playVideo(videoName);
				}
			});						
		}
		
		@JavascriptInterface
		public void playAudioJS(final String src, final String audioName) {						
			Logg.d(TAG, "playAudioJS - src = " + src);
			adExecutor.execute(new Runnable() {
				public void run() {
					SimpleAd.this.playAudio(src, audioName);
				}
			});
		}
		
		@JavascriptInterface
		public void pauseAudioJS(final String src) {						
			Logg.d(TAG, "pauseAudioJS - src = " + src);
			adExecutor.execute(new Runnable() {
				public void run() {
					SimpleAd.this.pauseAudio(src);
				}
			});
		}			
	}
		
	class VideoHandler extends Ad.VideoHandler {		
		public VideoHandler(String videoName, MediaService mediaService) {
			super(videoName, mediaService);
		}
		
		/**
		 * Playback holds off timed updates until onCompletion restarts the timer, so an ad is not
		 * swapped in the middle of its media.
		 */
		@Override
		public void play(String url) {
			super.play(url);
			stopTimer();
		}

		@Override
		public void onCompletion() {
			super.onCompletion();
			startTimer();
		}

		@Override
		protected void enableVideoView(AdInfo.Video video) {
			super.enableVideoView(video);
						
			// Video is shown only when a parent was set through setVideoParent and the base class
			// made a video view; the parent is then made visible and playback starts.
			if (videoParent != null && videoView != null) {
				Logg.d(TAG, "enableVideoView - add videoAdView");
				videoParent.addView(videoView);
				videoParent.setVisibility(View.VISIBLE);
				videoView.start();					
			} else {
				Logg.e(TAG, "No video parent");
			}
		}			
		
		@Override
		protected void disableVideoView() {
			super.disableVideoView();
			
			// Removes every child of the parent, not only the video view, and then hides the
			// parent.
			if (videoParent != null) {
				videoParent.removeAllViews();								
				videoParent.setVisibility(View.GONE);
			} else {
				Logg.e(TAG, "No video parent");
			}
		}
	}
	
	class AudioHandler extends Ad.AudioHandler {		
		public AudioHandler(String audioName, MediaService mediaService) {
			super(audioName, mediaService);
		}

		@Override
		public void play(String url) {
			super.play(url);
			stopTimer();
		}
		
		@Override
		public void onCompletion() {
			super.onCompletion();
			startTimer();
		}
	}
		
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen off stops updates and screen on resumes them; other actions are ignored.
			final String action = intent.getAction();			
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				Logg.d(TAG, "onReceive - Screen on");				
				startTimer();
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				Logg.d(TAG, "onReceive - Screen off");
				stopTimer();				
			}
		}
	}
}

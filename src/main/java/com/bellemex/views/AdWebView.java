/*
 * Sets up a transparent, scroll-bar-free WebView with JavaScript on, for showing ad content, and
 * sizes it to fill the display's width or height while keeping the content's aspect ratio. setSize
 * works out the measured size and a zoom percentage, which onMeasure applies on every layout pass,
 * so setSize must run before layout or the view measures 0 by 0. All URL loads go through
 * AdWebViewClient: URLs with the calendar prefix are split into two strings for
 * OnCalendarEventListener, and any other URL is handed to the system as an ACTION_VIEW intent. The
 * chrome clients tell OnUrlLoadedListener when load progress reaches 100.
 */
package com.bellemex.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.util.Logg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The AdWebView is a special WebView that supports several methods in the SDK
 * and fires events.
 * 
 * 
 */
public class AdWebView extends WebView {
	private static final String TAG = "AdWebView";
	private OnUrlLoadedListener onUrlLoadedListener;
	/**
	 * Zoom as a percentage, set by setSize as display size over content size times 100 and passed
	 * to setInitialScale on every measure pass.
	 */
	private int scale;
	/**
	 * Width and height in pixels that onMeasure reports whatever the parent asks for; both stay 0
	 * until setSize is called.
	 */
	private int width;
	private int height;
	/**
	 * Read only when a calendar URL arrives, so it can be set or replaced at any time; while it is
	 * null, calendar URLs are dropped.
	 */
	private OnCalendarEventListener onCalendarEventListener;

	/**
	 * Constructor that takes the current context as parameter.
	 * 
	 * @param context
	 *            the current context.
	 */
	public AdWebView(Context context) {
		super(context);
		// Every constructor ends in onCreate, so a view built in code or inflated from XML gets
		// the same settings and clients.
		onCreate(context);
	}

	/**
	 * Constructor that takes the context and a set of attributes.
	 * 
	 * @param context
	 *            the current context.
	 * @param attrs
	 *            the set of attributes.
	 */
	public AdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(context);
	}

	/**
	 * Constructor that takes the context, a set of attributes and a style.
	 * 
	 * @param context
	 *            the current context.
	 * @param attrs
	 *            the set of attributes.
	 * @param defStyle
	 *            the defined style.
	 */
	public AdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate(context);
	}

	protected void onCreate(Context context) {
		setBackgroundColor(Color.TRANSPARENT);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
			try {
				
				// setGeolocationEnabled is looked up and invoked by reflection, so the class does
				// not need it at compile time; any failure is only logged, and the clients below
				// are still installed.
				Method m = getSettings().getClass().getMethod("setGeolocationEnabled", boolean.class);
				m.invoke(getSettings(), true);
			}catch (Exception e) {
				Logg.w(TAG, "Error invoking setGeolocationEnabled", e);
			}
			
		}else{
			Logg.i(TAG,"Geolocation not available from WebView for Android SDK < 5");
		}
		// With this client every link is routed by shouldOverrideUrlLoading, which always returns
		// true, so the page itself never navigates away.
		setWebViewClient(new AdWebViewClient());
		// At SDK ECLAIR and above the chrome client also answers geolocation prompts; below it,
		// progress reporting is the only thing handled.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR){
			setWebChromeClient(new FroyoAdWebChromeClient());
		}else{
			setWebChromeClient(new EclairAdWebChromeClient());
		}
	}

	/**
	 * Sets height and width of the view.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public void setSize(int width, int height) {
		setSize(width, height, false);
	}

	/**
	 * Sets height and width of the view.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public void setSize(int width, int height, boolean forceMatchDisplayWidth) {
		// Example: content 320x50 on a 480x800 display gives ratios 6.4 and 0.6; since 0.6 <= 6.4
		// the first branch sets scale = 480/320*100 = 150, width 480 and height 480/6.4 = 75. A
		// content height of 0 makes the ratio infinite, which takes the first branch and gives
		// height 0.
		double contentAspectRatio = (double) width / (double) height;
		WindowManager windowManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		double displayAspectRatio = (double) displayWidth
				/ (double) displayHeight;
		// Content wider than the display, relative to height, or a forced match, fills the display
		// width; otherwise the content fills the display height and the width follows from the
		// ratio.
		if (forceMatchDisplayWidth || displayAspectRatio <= contentAspectRatio) {
			scale = (int) (((double) displayWidth / (double) width) * 100);
			this.width = displayWidth;
			this.height = (int) (displayWidth / contentAspectRatio);
		} else {
			scale = (int) (((double) displayHeight / (double) height) * 100);
			this.height = displayHeight;
			this.width = (int) (displayHeight * contentAspectRatio);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so parent constraints never change the size chosen in
		// setSize.
		setMeasuredDimension(this.width, this.height);
		setInitialScale(scale);
		 // setInitialScale() has no effect on Android versions lower than 2.1
		 // but we can change the zoom scale using some reflections.

		 if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR_MR1){
		 try {
		 // Below ECLAIR_MR1 the zoom is applied through the hidden setNewZoomScale; a scale of 150
		 // becomes a zoom factor of 1.5f. Any reflection failure is only logged, because the
		 // dimensions are already set.
		 Method method = WebView.class.getDeclaredMethod("setNewZoomScale",
		 new Class<?>[] { float.class, boolean.class });
		 if (!method.isAccessible()) {
		 method.setAccessible(true);
		 }
		 method.invoke(this, scale / 100.0f, true);
		 } catch (SecurityException e) {
		 Logg.w(TAG, e.getMessage()); //No need to fail, we already showed the ad
				} catch (IllegalArgumentException e) {
					Logg.w(TAG, e.getMessage()); //No need to fail, we already showed the ad
				} catch (IllegalAccessException e) {
					Logg.w(TAG, e.getMessage()); //No need to fail, we already showed the ad
				} catch (InvocationTargetException e) {
					Logg.w(TAG, e.getMessage()); //No need to fail, we already showed the ad
				} catch (NoSuchMethodException e) {
					Logg.w(TAG, e.getMessage()); //No need to fail, we already showed the ad
				}
			}
	}

	private class AdWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			if (url.startsWith("/*SDK Calendar ")) {
				//We need to parse
				String parsedUrl = url.replace("/*SDK Calendar ", "");
				parsedUrl = parsedUrl.replace("*/", "");
				final String[] urls = parsedUrl.split(" ");
				// With no listener or fewer than two space-separated tokens, nothing happens;
				// tokens after the second are ignored.
				if (onCalendarEventListener != null && urls.length > 1) {
					onCalendarEventListener.onCalendarEvent(urls[0], urls[1]);
				}
			} else {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("/*SDK Calendar ")) {
				//We need to parse
				String parsedUrl = url.replace("/*SDK Calendar ", "");
				parsedUrl = parsedUrl.replace("*/", "");
				final String[] urls = parsedUrl.split(" ");
				if (onCalendarEventListener != null && urls.length > 1) {
					onCalendarEventListener.onCalendarEvent(urls[0], urls[1]);
				}
			} else {
				// Any other URL goes to whichever app handles ACTION_VIEW for it, such as a
				// browser; if none does, the failure is only logged.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Starting an activity from a Context that is not an Activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				if (!(getContext() instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logg.w(TAG, "No application opens " + url, e);
				}
			}
			return true;
		}
	}

	private class EclairAdWebChromeClient extends WebChromeClient {
		/**
		 * Fires when update of progress is called. Finds out whether or not
		 * this url is loaded i.e. the progress is at 100%.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// There is no guard against repeats: every progress callback at 100 or more calls the
			// listener again.
			if (newProgress >= 100 && onUrlLoadedListener != null) {
				onUrlLoadedListener.onUrlLoaded();
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	private class FroyoAdWebChromeClient extends WebChromeClient {
		/**
		 * Fires when update of progress is called. Finds out whether or not
		 * this url is loaded i.e. the progress is at 100%.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress >= 100 && onUrlLoadedListener != null) {
				onUrlLoadedListener.onUrlLoaded();
			}
			super.onProgressChanged(view, newProgress);
		}
		
		/**
		 * Answers geolocation permission requests from the page: the user has not agreed to share
		 * the location with it, so none is granted.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			callback.invoke(origin, false, false);
		}
	}
	

	/**
	 * Sets the OnUrlLoadedListener.
	 * 
	 * @param onUrlLoadedListener
	 *            the listener.
	 */
	public void setOnUrlLoadedListener(OnUrlLoadedListener onUrlLoadedListener) {
		// Replaces any earlier listener; null stops the load notifications, because each chrome
		// client checks for null first.
		this.onUrlLoadedListener = onUrlLoadedListener;
	}

	/**
	 * The OnUrlLoadedListener interface.
	 * 
	 * 
	 */
	public interface OnUrlLoadedListener {
		void onUrlLoaded();
	}

	/**
	 * The OnCalendarEventListener interface.
	 * 
	 * 
	 */
	public interface OnCalendarEventListener {
		void onCalendarEvent(String calendarUrl, String calendarClickUrl);
	}

	/**
	 * Sets the OnCalendarEventListener.
	 * 
	 * @param onCalendarEventListener
	 *            the listener.
	 */
	public void setOnCalendarEventListener(
			OnCalendarEventListener onCalendarEventListener) {
		this.onCalendarEventListener = onCalendarEventListener;
	}
}

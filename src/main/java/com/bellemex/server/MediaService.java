/*
 * Reports audio and video playback events for an ad to the ad server as notification requests.
 * Each public event method builds a path from one of the templates and hands it to postRequest.
 * The path carries the device uuid, the ad and request ids from AdInfo, the session id, the play
 * time where the template has one, and the media name, each URL-encoded. postRequest prefixes the
 * server scheme and host from AdManager and posts the request on a new thread. When there is no
 * AdInfo or encoding fails, the format method returns null and nothing is sent.
 */
package com.bellemex.server;

import android.content.Context;

import com.bellemex.util.AdInfo;
import com.bellemex.util.Charsets;
import com.bellemex.widget.AdManager;
import com.bellemex.util.DeviceInfoCache;
import com.bellemex.util.HttpManager;
import com.bellemex.util.Logg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class MediaService {

	/**
	 * Every template shares the same path on the ad server's host and fills its plain %s slots
	 * strictly in the order they appear.
	 */
	private static final String URL_TEMPLATE_VIDEO_START = "/map/engine/adnotification?"
			+ "uuid=%s&adId=%s&reqId=%s&sid=%s&operation=videoStart&mediaName=%s";

	/**
	 * Only the stopped and paused templates carry a playTime slot, so they take six values instead
	 * of five.
	 */
	private static final String URL_TEMPLATE_VIDEO_STOPPED = "/map/engine/adnotification?"
			+ "uuid=%s&adId=%s&reqId=%s&sid=%s&operation=videoStopped&playTime=%s&mediaName=%s";

	private static final String URL_TEMPLATE_VIDEO_PLAYED_TO_END = "/map/engine/adnotification?"
			+ "uuid=%s&adId=%s&reqId=%s&sid=%s&operation=videoPlayedToEnd&mediaName=%s";

	private static final String URL_TEMPLATE_AUDIO_START = "/map/engine/adnotification?"
			+ "uuid=%s&adId=%s&reqId=%s&sid=%s&operation=audioStart&mediaName=%s";

	private static final String URL_TEMPLATE_AUDIO_PAUSED = "/map/engine/adnotification?"
			+ "uuid=%s&adId=%s&reqId=%s&sid=%s&operation=audioPaused&playTime=%s&mediaName=%s";

	private static final String URL_TEMPLATE_AUDIO_PLAYED_TO_END = "/map/engine/adnotification?"
			+ "uuid=%s&adId=%s&reqId=%s&sid=%s&operation=audioPlayedToEnd&mediaName=%s";

	private static final String TAG = "MediaService";

	private Context context;

	private AdInfo adInfo;

	/**
	 * Session id, URL-encoded into the sid parameter of every notification.
	 */
	private String sid;

	/**
	 * User agent passed to HttpManager for each post.
	 */
	private String userAgent;

	public MediaService(Context context, AdInfo adInfo, String sid, String userAgent) {
		this.context = context;
		this.adInfo = adInfo;
		this.sid = sid;
		this.userAgent = userAgent;
	}

	/**
	 * Each call starts its own thread and returns immediately. Notifications posted in quick
	 * succession may therefore reach the server in any order, and the caller never sees the
	 * response or a failure, which are only logged.
	 */
	void postRequest(final String url) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null or blank url is dropped without a request; the format methods return
					// null when AdInfo is missing or encoding fails.
					if (!StringUtils.isBlank(url)) {
						HttpManager httpManager = HttpManager.get(context, userAgent);
						// The templates hold only the path and query, so the scheme and host from
						// AdManager are joined in front of them at send time.
						String response = httpManager.postRequest(AdManager.getServerScheme() + "://" + AdManager.getServerHost() + url);
						Logg.d(TAG, "response: " + response);
					}
				} catch (IOException e) {
					Logg.e(TAG, "Problem posting request to server url " + url);
				}
			}
		});
		thread.start();
	}

	public void videoStart(String mediaName) {
		Logg.d(TAG, "videoStart");
		String url = formatVideoStartUrl(mediaName);
		postRequest(url);
	}

	/**
	 * currentDuration is sent as given in playTime; it is a string, so its units and format come
	 * from the caller.
	 */
	public void videoStopped(String mediaName, String currentDuration) {
		Logg.d(TAG, "videoStopped");
		String url = formatVideoStoppedUrl(mediaName, currentDuration);
		postRequest(url);
	}

	public void videoPlayedToEnd(String mediaName) {
		Logg.d(TAG, "videoPlayedToEnd");
		String url = formatVideoPlayedToEndUrl(mediaName);
		postRequest(url);
	}

	public void audioStart(String mediaName) {
		Logg.d(TAG, "audioStart");
		String url = formatAudioStartUrl(mediaName);
		postRequest(url);
	}

	public void audioPaused(String mediaName, String currentDuration) {
		Logg.d(TAG, "audioPaused");
		String url = formatAudioPausedUrl(mediaName, currentDuration);
		postRequest(url);
	}

	public void audioPlayedToEnd(String mediaName) {
		Logg.d(TAG, "audioPlayedToEnd");
		String url = formatAudioPlayedToEndUrl(mediaName);
		postRequest(url);
	}

	/**
	 * Encoding turns characters such as spaces into URL form before they enter the query; for
	 * example, a media name of my clip becomes mediaName=my+clip. The uuid arrives already encoded
	 * from getUuid.
	 */
	String formatVideoStartUrl(String mediaName) {
		String formattedUrl = null;

		if (adInfo != null) {
			try {
				String uuid = getUuid();
				String adId = URLEncoder.encode(adInfo.getAdId(), Charsets.UTF_8);
				String reqId = URLEncoder.encode(adInfo.getRequestId(), Charsets.UTF_8);
				String sessionId = URLEncoder.encode(sid, Charsets.UTF_8);
				String mediaNameEncoded = URLEncoder.encode(mediaName, Charsets.UTF_8);
				formattedUrl = String.format(URL_TEMPLATE_VIDEO_START, uuid, adId, reqId, sessionId, mediaNameEncoded);
			} catch (UnsupportedEncodingException e) {
				Logg.e(TAG, "Video start url encoding failed");
			}
		}

		return formattedUrl;
	}

	String formatVideoStoppedUrl(String mediaName, String currentDuration) {
		String formattedUrl = null;

		if (adInfo != null) {
			try {
				String uuid = getUuid();
				String adId = URLEncoder.encode(adInfo.getAdId(), Charsets.UTF_8);
				String reqId = URLEncoder.encode(adInfo.getRequestId(), Charsets.UTF_8);
				String sessionId = URLEncoder.encode(sid, Charsets.UTF_8);
				String currentDurationEncoded = URLEncoder.encode(currentDuration, Charsets.UTF_8);
				String mediaNameEncoded = URLEncoder.encode(mediaName, Charsets.UTF_8);
				// With a play time of 1500 and a media name of intro, the query ends
				// operation=videoStopped&playTime=1500&mediaName=intro.
				formattedUrl = String.format(URL_TEMPLATE_VIDEO_STOPPED, uuid, adId, reqId, sessionId,
						currentDurationEncoded, mediaNameEncoded);
			} catch (UnsupportedEncodingException e) {
				Logg.e(TAG, "Video stopped url encoding failed");
			}
		}

		return formattedUrl;
	}

	String formatVideoPlayedToEndUrl(String mediaName) {
		String formattedUrl = null;

		if (adInfo != null) {
			try {
				String uuid = getUuid();
				String adId = URLEncoder.encode(adInfo.getAdId(), Charsets.UTF_8);
				String reqId = URLEncoder.encode(adInfo.getRequestId(), Charsets.UTF_8);
				String sessionId = URLEncoder.encode(sid, Charsets.UTF_8);
				String mediaNameEncoded = URLEncoder.encode(mediaName, Charsets.UTF_8);
				formattedUrl = String.format(URL_TEMPLATE_VIDEO_PLAYED_TO_END, uuid, adId, reqId, sessionId,
						mediaNameEncoded);
			} catch (UnsupportedEncodingException e) {
				Logg.e(TAG, "Video played to end url encoding failed");
			}
		}

		return formattedUrl;
	}

	String formatAudioStartUrl(String mediaName) {
		String formattedUrl = null;

		if (adInfo != null) {
			try {
				String uuid = getUuid();
				String adId = URLEncoder.encode(adInfo.getAdId(), Charsets.UTF_8);
				String reqId = URLEncoder.encode(adInfo.getRequestId(), Charsets.UTF_8);
				String sessionId = URLEncoder.encode(sid, Charsets.UTF_8);
				String mediaNameEncoded = URLEncoder.encode(mediaName, Charsets.UTF_8);
				formattedUrl = String.format(URL_TEMPLATE_AUDIO_START, uuid, adId, reqId, sessionId, mediaNameEncoded);
			} catch (UnsupportedEncodingException e) {
				Logg.e(TAG, "Audio start url encoding failed");
			}
		}

		return formattedUrl;
	}

	String formatAudioPausedUrl(String mediaName, String currentDuration) {
		String formattedUrl = null;

		if (adInfo != null) {
			try {
				String uuid = getUuid();
				String adId = URLEncoder.encode(adInfo.getAdId(), Charsets.UTF_8);
				String reqId = URLEncoder.encode(adInfo.getRequestId(), Charsets.UTF_8);
				String sessionId = URLEncoder.encode(sid, Charsets.UTF_8);
				String currentDurationEncoded = URLEncoder.encode(currentDuration, Charsets.UTF_8);
				String mediaNameEncoded = URLEncoder.encode(mediaName, Charsets.UTF_8);
				// The paused notification carries the play time just like video stopped, so a
				// pause reported at 1500 yields playTime=1500 in the query.
				formattedUrl = String.format(URL_TEMPLATE_AUDIO_PAUSED, uuid, adId, reqId, sessionId,
						currentDurationEncoded, mediaNameEncoded);
			} catch (UnsupportedEncodingException e) {
				Logg.e(TAG, "Audio pause url encoding failed");
			}
		}

		return formattedUrl;
	}

	String formatAudioPlayedToEndUrl(String mediaName) {
		String formattedUrl = null;

		if (adInfo != null) {
			try {
				String uuid = getUuid();
				String adId = URLEncoder.encode(adInfo.getAdId(), Charsets.UTF_8);
				String reqId = URLEncoder.encode(adInfo.getRequestId(), Charsets.UTF_8);
				String sessionId = URLEncoder.encode(sid, Charsets.UTF_8);
				String mediaNameEncoded = URLEncoder.encode(mediaName, Charsets.UTF_8);
				formattedUrl = String.format(URL_TEMPLATE_AUDIO_PLAYED_TO_END, uuid, adId, reqId, sessionId,
						mediaNameEncoded);
			} catch (UnsupportedEncodingException e) {
				Logg.e(TAG, "Audio played to end url encoding failed");
			}
		}

		return formattedUrl;
	}

	/**
	 * Returns the device uuid already URL-encoded. When no DeviceInfoCache is available or it
	 * holds no uuid, it falls back to an empty value, so the uuid parameter is sent empty rather
	 * than failing the whole URL.
	 */
	private String getUuid() {
		DeviceInfoCache deviceInfoCache = DeviceInfoCache.get(context);
		String deviceId = "";

		try {
			if (deviceInfoCache != null) {
				deviceId = deviceInfoCache.getUuid() != null ? deviceInfoCache.getUuid() : "";
				deviceId = URLEncoder.encode(deviceId, Charsets.UTF_8);
			}
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only printed; deviceId then keeps its unencoded value.
			e.printStackTrace();
		}
		return deviceId;
	}
}

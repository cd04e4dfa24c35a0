/*
 * Downloads an iCalendar feed over HTTP, asks the user whether to add it, and writes its events,
 * with at most one reminder each, into the device calendar. fetchCalendarAndLaunchDialog runs only
 * when a calendar was found, then starts FetchCalendarTask. That task downloads the feed, requests
 * a second click URL, parses the feed with ical4j and shows a confirmation dialog on the UI
 * thread. Its Ok button starts StoreCalendarEventsTask, which hands the parsed feed to a
 * CalendarWrapper. The wrapper is picked once per manager: CalendarContract columns on API 14 and
 * later, raw content URIs on older releases. The context, HTTP client and wrapper all belong to
 * the singleton, so all three are rebuilt whenever get sees a new context.
 */
package com.bellemex.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Trigger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CalendarManager {
	private static final String TAG = "CalendarManager";
	private static CalendarManager instance;

	private final Context context;
	private final HttpClient httpClient;
	/**
	 * Picked by platform level in the constructor; the calendar id it looks up then decides
	 * whether any fetch runs.
	 */
	private final CalendarWrapper calendarWrapper;

	/**
	 * Lazily created singleton for one context: a call from another context (another screen)
	 * replaces it, so its dialogs show on that screen. The user agent of later calls from the same
	 * context is ignored.
	 */
	public static CalendarManager get(Context context, String userAgent) {
		// Contexts are compared by identity, so any other context object rebuilds the manager with
		// a fresh HTTP client, cookie store and calendar lookup.
		if (instance == null || instance.context != context) {
			instance = new CalendarManager(context, userAgent);
		}
		return instance;
	}

	private CalendarManager(Context context, String userAgent) {
		this.context = context;
		// A null user agent becomes an empty string before it is set on the client parameters.
		this.httpClient = newThreadSafeHttpClient(userAgent == null ? "" : userAgent);
		// This must come after the context is assigned, because both wrapper implementations query
		// the content resolver while they are being constructed.
		this.calendarWrapper = newCalendarWrapper();
	}

	private DefaultHttpClient newThreadSafeHttpClient(String userAgent) {
		HttpParams params = new BasicHttpParams();

		// Only the connect timeout is bounded here, at 20 000 ms; no socket read timeout is set.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe manager lets the click request run while the calendar response's stream
		// is still open on another pooled connection.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
		// Cookies set by one response are kept in this store and sent with later requests from the
		// same client.
		httpClient.setCookieStore(new BasicCookieStore());

		return httpClient;
	}

	private CalendarWrapper newCalendarWrapper() {
		CalendarWrapper wrapper;
		// CalendarContract, used by ModernCalendar, exists from API 14 on, so older devices fall
		// back to the raw content URIs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wrapper = new ModernCalendar(context);
		} else {
			wrapper = new LegacyCalendar();
		}
		return wrapper;
	}

	public void fetchCalendarAndLaunchDialog(String calendarUrl, String calendarClickUrl) {
		// hasCalendar is false when no calendar id could be found at construction, for example
		// when calendar permission was missing then.
		if (calendarWrapper.hasCalendar()) {
			new FetchCalendarTask().execute(calendarUrl, calendarClickUrl);
		} else {
			Logg.w(TAG, "No calendar support was found");
		}
	}

	/**
	 * Reads and writes the calendar provider through CalendarContract column names, with the
	 * calendar id looked up once in the constructor.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private class ModernCalendar extends CalendarWrapper {
		private static final int PROJECTION_ID_INDEX = 0;
		private static final String CALENDAR_SELECTION = Calendars.VISIBLE + "=1";
		/**
		 * The id column must stay first, because rows are read by the fixed index
		 * PROJECTION_ID_INDEX.
		 */
		private final String[] CALENDAR_PROJECTION = {
				Calendars._ID,           // 0
				Calendars.VISIBLE,       // 1
		};
		private Context context;

		public ModernCalendar(Context context) {
			this.context = context;
			// The lookup happens once, so a calendar permission granted later goes unnoticed until
			// get builds a new manager.
			this.calendarId = getCalendarId(getCalendarBaseUri());
		}

		@Override
		protected Long getCalendarId(Uri uri) {
			Long id = null;
			// Without READ_CALENDAR no query is made and null is returned, which makes hasCalendar
			// false.
			boolean hasCalendarPermission = context.getPackageManager().checkPermission(Manifest.permission.READ_CALENDAR, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			if (hasCalendarPermission) {
				ContentResolver cr = context.getContentResolver();
				Cursor cursor = cr.query(uri, CALENDAR_PROJECTION, CALENDAR_SELECTION, null, null);
				// Only the first visible calendar row is used, and no sort order is given, so the
				// provider's order decides which calendar that is.
				if (cursor != null && cursor.moveToFirst()) {
					id = cursor.getLong(PROJECTION_ID_INDEX);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return id;
		}

		@Override
		protected long insertEvent(long calendarId, EventInfo eventInfo) {
			// The event is tagged with the device's default zone id, e.g. "Europe/Paris"; start
			// and end are stored as millisecond instants.
			String timeZone = TimeZone.getDefault().getID();

			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			if (eventInfo.dtStart != null) {
				values.put(Events.DTSTART, eventInfo.dtStart.getTime());
			}
			if (eventInfo.dtEnd != null) {
				values.put(Events.DTEND, eventInfo.dtEnd.getTime());
			}
			values.put(Events.TITLE, eventInfo.title);
			values.put(Events.DESCRIPTION, eventInfo.description);
			values.put(Events.CALENDAR_ID, calendarId);
			values.put(Events.EVENT_TIMEZONE, timeZone);
			Uri uri = cr.insert(Events.CONTENT_URI, values);

			// The new event's id is the last path segment of the returned URI; for example,
			// ".../events/42" yields 42.
			return Long.parseLong(uri.getLastPathSegment());
		}

		@Override
		protected void addReminder(long eventId, long minutes) {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Reminders.MINUTES, minutes);
			values.put(Reminders.EVENT_ID, eventId);
			values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			cr.insert(Reminders.CONTENT_URI, values);
		}

		@Override
		protected Uri getCalendarBaseUri() {
			return Calendars.CONTENT_URI;
		}
	}

	/**
	 * Legacy calendar implementation (i.e. pre API 14)
	 */
	private class LegacyCalendar extends CalendarWrapper {
		/**
		 * The first of these authorities that answers a query becomes the base for the calendars,
		 * events and reminders URIs.
		 */
		private static final String CALENDAR_BASE_URI_PRE_2_2 = "content://calendar/";
		private static final String CALENDAR_BASE_URI_2_2 = "content://com.android.calendar/";

		private final Uri calendarsUri;
		private final Uri eventsUri;
		private final Uri remindersUri;

		public LegacyCalendar() {
			Uri baseUri = getCalendarBaseUri();
			// When neither authority answers, all URIs and the calendar id stay null, so
			// hasCalendar returns false.
			if (baseUri == null) {
				calendarsUri = null;
				eventsUri = null;
				remindersUri = null;
				calendarId = null;
			} else {
				calendarsUri = Uri.withAppendedPath(baseUri, "calendars");
				eventsUri = Uri.withAppendedPath(baseUri, "events");
				remindersUri = Uri.withAppendedPath(baseUri, "reminders");
				calendarId = getCalendarId(calendarsUri);
			}
		}

		@Override
		protected long insertEvent(long calendarId, EventInfo eventInfo) {
			ContentValues event = new ContentValues();
			event.put("calendar_id", calendarId);
			event.put("title", eventInfo.title);
			// Unlike the CalendarContract path, this one also stores the event location.
			event.put("eventLocation", eventInfo.eventLocation);
			event.put("description", eventInfo.description);

			if (eventInfo.dtStart != null) {
				event.put("dtstart", eventInfo.dtStart.getTime());
			}

			if (eventInfo.dtEnd != null) {
				event.put("dtend", eventInfo.dtEnd.getTime());
			}

			// These status and flag values are written for every event; hasAlarm is set even when
			// no reminder row follows.
			event.put("eventStatus", 1);
			event.put("visibility", 0);
			event.put("transparency", 0);
			event.put("hasAlarm", 1);

			Uri eventUri = context.getContentResolver().insert(eventsUri, event);
			return Long.parseLong(eventUri.getLastPathSegment());
		}

		@Override
		protected void addReminder(long eventId, long minutes) {
			ContentValues reminder = new ContentValues();
			reminder.put("event_id", eventId);
			reminder.put("method", 1); // METHOD_ALERT
			reminder.put("minutes", minutes);
			context.getContentResolver().insert(remindersUri, reminder);
		}

		@Override
		protected Long getCalendarId(Uri calendarsUri) {
			Long calendarId = null;
			String[] calendarProjection = {"_id", "selected"};
			// The first calendar with selected=1 is used, and its id column is located by name
			// rather than by position.
			String calendarSelection = "selected=1";
			Cursor managedCursor = context.getContentResolver().query(calendarsUri, calendarProjection, calendarSelection, null, null);
			if (managedCursor != null && managedCursor.moveToFirst()) {
				int idColumn = managedCursor.getColumnIndex("_id");
				calendarId = managedCursor.getLong(idColumn);
			}
			if (managedCursor != null) {
				managedCursor.close();
			}
			return calendarId;
		}

		@Override
		protected Uri getCalendarBaseUri() {
			// The older authority is probed first; a null cursor means that provider is absent, so
			// the newer authority is tried next.
			Uri calendarsUri = Uri.parse(CALENDAR_BASE_URI_PRE_2_2 + "calendars");
			try {
				Cursor managedCursor = context.getContentResolver().query(calendarsUri, null, null, null, null);
				if (managedCursor != null) {
					managedCursor.close();
					return Uri.parse(CALENDAR_BASE_URI_PRE_2_2);
				} else {
					calendarsUri = Uri.parse(CALENDAR_BASE_URI_2_2 + "calendars");
					managedCursor = context.getContentResolver().query(calendarsUri, null, null, null, null);
					if (managedCursor != null) {
						managedCursor.close();
						return Uri.parse(CALENDAR_BASE_URI_2_2);
					}
				}
			} catch (Exception e) {
				// Any exception while probing is treated as having no calendar, not as an error.
				return null;
			}
			return null;
		}
	}

	/**
	 * Holds the import loop shared by both implementations; subclasses supply the
	 * provider-specific lookup, event insert and reminder insert.
	 */
	private abstract class CalendarWrapper {
		protected Long calendarId;
		/**
		 * This field is overwritten for each event, so after an import it holds only the last one.
		 */
		protected EventInfo eventInfo;

		public void storeCalendarEvents(Calendar cal) {
			// Without WRITE_CALENDAR nothing is stored and nothing is reported, though the
			// progress dialog still closes.
			boolean hasWriteCalendarPermission = context.getPackageManager()
					.checkPermission(Manifest.permission.WRITE_CALENDAR, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

			if (hasWriteCalendarPermission) {
				// Every VEVENT is inserted in feed order; other component types in the feed are
				// ignored.
				for (Iterator i = cal.getComponents("VEVENT").iterator(); i.hasNext(); ) {
					VEvent vEvent = (VEvent) i.next();
					eventInfo = new EventInfo(vEvent);

					// The calendar id is unboxed here; it is non-null because a fetch only starts
					// after hasCalendar returned true.
					Long eventId = insertEvent(calendarId, eventInfo);
					// A reminder is only placed when the event has a start, because the offset is
					// measured from it.
					if (eventId != null && eventInfo.dtStart != null) {
						ComponentList alarms = vEvent.getAlarms();
						if (alarms != null) {
							for (Iterator iterator = alarms.iterator(); iterator.hasNext(); ) {
								VAlarm alarm = (VAlarm) iterator.next();
								Trigger trigger = alarm.getTrigger();
								if (trigger != null) {
									Dur dur = trigger.getDuration();
									if (dur != null) {
										Date durTime = dur.getTime(eventInfo.dtStart);
										// Example: a start at 10:00 with a duration that resolves
										// to 09:45 gives 900 000 ms, so 900 s and then 15 minutes;
										// integer division drops any leftover seconds.
										long minutes = ((eventInfo.dtStart.getTime() - durTime.getTime()) / 1000) / 60;
										addReminder(eventId, minutes);
										// Only the first alarm whose trigger has a duration
										// becomes a reminder; triggers without a duration are
										// skipped.
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		public boolean hasCalendar() {
			return calendarId != null;
		}

		protected abstract long insertEvent(long calendarId, EventInfo eventInfo);

		protected abstract void addReminder(long eventId, long minutes);

		protected abstract Long getCalendarId(Uri calendarsUri);

		protected abstract Uri getCalendarBaseUri();

		class EventInfo {
			String title;
			String eventLocation;
			String description;
			Date dtStart;
			Date dtEnd;

			public EventInfo(VEvent component) {
				// Missing summary, location or description become empty strings, while a missing
				// start or end stays null.
				title = component.getSummary() != null ? component.getSummary().getValue() : "";
				eventLocation = component.getLocation() != null ? component.getLocation().getValue() : "";
				description = component.getDescription() != null ? component.getDescription().getValue() : "";
				dtStart = component.getStartDate() != null ? component.getStartDate().getDate() : null;
				// Passing true lets ical4j derive the end from the start plus DURATION when DTEND
				// is absent.
				dtEnd = component.getEndDate(true) != null ? component.getEndDate(true).getDate() : null;
			}
		}
	}

	/**
	 * Writes the confirmed events off the UI thread while a progress dialog the user cannot cancel
	 * is shown.
	 */
	private class StoreCalendarEventsTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		Calendar cal;

		public StoreCalendarEventsTask(Calendar cal) {
			this.cal = cal;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", "Saving calendar events...", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			calendarWrapper.storeCalendarEvents(cal);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed whether or not any events were actually stored.
			progressDialog.dismiss();
		}
	}

	private class FetchCalendarTask extends AsyncTask<String, Void, Calendar> {
		ProgressDialog progressDialog;
		private String userAgent;
		/**
		 * Set on the background thread and read in onPostExecute on the UI thread, which AsyncTask
		 * runs after doInBackground finishes.
		 */
		private boolean failure = false;

		public FetchCalendarTask() {
		}

		@Override
		protected void onPreExecute() {
			// The user may cancel this dialog, unlike the save dialog, and that cancels the fetch.
			progressDialog = ProgressDialog.show(context, "", "Downloading calendar events...", true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected Calendar doInBackground(String... urls) {
			Calendar calendar;
			try {
				// The arguments arrive in the order fetchCalendarAndLaunchDialog passes them: feed
				// URL first, then click URL.
				InputStream is = downloadCalendarStream(urls[0], urls[1]);
				try {
					calendar = getCalendar(is);
				} finally {
					// Closing the stream gives its connection back to the pool.
					is.close();
				}
			} catch (Exception e) {
				// A failure in the download, the click request or the parsing is only logged, and
				// no dialog is shown.
				Logg.w(TAG, "Failed to get calendar events", e);
				failure = true;
				calendar = null;
			}
			return calendar;
		}

		@Override
		protected void onPostExecute(final Calendar cal) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// After a failure or a cancelled download, the user sees only the progress dialog
			// close.
			if (!failure && !isCancelled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Calendar events");
				// The user must pick Ok or Cancel.
				// The name is optional in a feed; without it the events are asked for unnamed.
				Property name = cal.getProperty("X-WR-CALNAME");
				builder.setMessage("Do you want to add " + (name != null ? "\"" + name.getValue() + "\"" : "these events") + " to your calendar?")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Events are stored only after Ok; Cancel just closes the dialog.
								new StoreCalendarEventsTask(cal).execute();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		}

		private InputStream downloadCalendarStream(String calendarUrl, String calendarClickUrl) throws IOException {
			return getCalendarInputStream(calendarUrl, calendarClickUrl);
		}

		private InputStream getCalendarInputStream(String calendarUrl, String calendarClickUrl) throws IOException {
			// The response body is handed on whatever the status code is; a body that is not
			// iCalendar makes the parse throw, and that counts as a failure.
			HttpGet httpGet = new HttpGet(calendarUrl);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			// The click URL is requested after the calendar response arrives, and its body is
			// consumed so that the connection goes back to the pool. An error here closes the
			// calendar stream and fails the whole fetch. Otherwise the stream is returned unread.
			HttpGet clickGet = new HttpGet(calendarClickUrl);
			try {
				EntityUtils.consume(httpClient.execute(clickGet).getEntity());
			} catch (IOException e) {
				is.close();
				throw e;
			}

			return is;
		}

		private Calendar getCalendar(InputStream in) throws Exception {
			// A new builder is made for each parse, and the stream is read in full by build.
			CalendarBuilder cb = new CalendarBuilder();
			return cb.build(in);
		}
	}
}

/*
 * Shared static helpers for date formatting and parsing, played-time display, empty checks and
 * stream reading. Each SimpleDateFormat is one shared instance. Every call that uses one locks on
 * that instance, because SimpleDateFormat keeps mutable state and is not thread-safe.
 */
package com.solvelin.Solvelin.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

	private final static SimpleDateFormat YYYY_MM_DD_HH_MM = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private final static SimpleDateFormat DD_MM_YYYY_WEEKDAY = new SimpleDateFormat("dd.MM.yyyy EEEE");
	private final static SimpleDateFormat DD_MM_YYYY = new SimpleDateFormat("dd.MM.yyyy");
	private final static SimpleDateFormat DD_MM = new SimpleDateFormat("dd.MM");
	private final static SimpleDateFormat YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
	private final static SimpleDateFormat YYYY_MM_DD_HH_MM_SS	= new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

	/**
	 * Epoch arguments are milliseconds passed straight to format, and output uses the default time
	 * zone and locale.
	 */
	public static String formatDateTime(long epoch) {
		synchronized(YYYY_MM_DD_HH_MM) {
			return YYYY_MM_DD_HH_MM.format(epoch);
		}
	}
	public static String formatDateTime(Date createdAt) {
		return formatDateTime(createdAt.getTime());
	}
	
	public static String formatDate(long epoch) {
		synchronized(DD_MM_YYYY) {
			return DD_MM_YYYY.format(epoch);
		}
	}
	
	public static String formatDateNoYear(long epoch) {
		synchronized(DD_MM) {
			return DD_MM.format(epoch);
		}
	}
	
	public static Date parseDateYMD(String date) throws ParseException {
		synchronized(YYYY_MM_DD) {
			return YYYY_MM_DD.parse(date);
		}
	}
	
	public static String formatDateWeekday(long epoch) {
		synchronized(DD_MM_YYYY_WEEKDAY) {
			return DD_MM_YYYY_WEEKDAY.format(epoch);
		}
	}
	
	/**
	 * Splits seconds into whole minutes and a remainder, both zero-padded to two digits. For
	 * example, 125 gives 2 and 5, so the result is "02.05"; minutes above 99 simply widen.
	 */
	public static String formatTimePlayed(long timePlayedSeconds) {
		long minutes = timePlayedSeconds / 60;
		long seconds = timePlayedSeconds % 60;
		
		return String.format("%02d.%02d", minutes, seconds);
	}
	
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then decodes all bytes with the
	 * platform default charset. The stream is not closed here.
	 */
	public static String readToString(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int read = 0;

		while((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}

		return bytes.toString();
	}
	
	/**
	 * A parse failure is swallowed and the input text is returned as given.
	 */
	public static String formatYMDtoDMY(String date) {
		String retval = date;
		try {
			retval = StringUtil.formatDate(parseDateYMD(date).getTime());
		} catch (ParseException p) {
			
		}
		return retval;
	}
	
	public static String formatYMDtoDM(String date) {
		String retval = date;
		try {
			retval = StringUtil.formatDateNoYear(parseDateYMD(date).getTime());
		} catch (ParseException p) {
			
		}
		return retval;
	}
	
}

/*
 * Wraps android.util.Log and prefixes each message with the calling thread's name. Debug, info and
 * warning output is switched off by a compile-time constant, while errors are always written.
 */
package com.bellemex.util;

import android.util.Log;

public class Logg {
	
	/**
	 * While false, every d, i and w overload does nothing, not even building the message.
	 */
	private static final boolean LOG_ENABLED = false;
	
	public static void d(String TAG, String msg) {
		if (LOG_ENABLED) {
			Log.d(TAG, createMessage(msg));
		}
	}
	
	public static void i(String TAG, String msg) {
		if (LOG_ENABLED) {
			Log.i(TAG, createMessage(msg));
		}
	}
	
	public static void w(String TAG, String msg) {
		if (LOG_ENABLED) {
			Log.w(TAG, createMessage(msg));
		}
	}
	
	/**
	 * Errors bypass LOG_ENABLED.
	 */
	public static void e(String TAG, String msg) {
		Log.e(TAG, createMessage(msg));
	}
	
	public static void d(String TAG, String msg, Exception e) {
		if (LOG_ENABLED) {
			Log.d(TAG, createMessage(msg), e);
		}
	}
	
	public static void i(String TAG, String msg, Exception e) {
		if (LOG_ENABLED) {
			Log.i(TAG, createMessage(msg), e);
		}
	}
	
	public static void w(String TAG, String msg, Exception e) {
		if (LOG_ENABLED) {
			Log.w(TAG, createMessage(msg), e);
		}
	}
	
	public static void e(String TAG, String msg, Exception e) {
		Log.e(TAG, createMessage(msg), e);
	}

	/**
	 * For a call on the main thread with "done", this returns "[main] done".
	 */
	private static String createMessage(String msg) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[").append(Thread.currentThread().getName()).append("] ");
		strBuilder.append(msg);
		
		return strBuilder.toString();
	}
	
	
}

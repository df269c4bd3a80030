/*
 * Wraps android.util.Log under one fixed tag, and log_d discards its message.
 */
package com.mimelin.plugin.utils;

import android.util.Log;

public class PPSLog {
	private static final String TAG = "PPSLOG";
	public static void log_d(String msg) {
	}

	public static void log_i(String msg) {
		Log.i(TAG, msg);
	}

	public static void log_e(String msg) {
		Log.e(TAG, msg);
	}
	public static void log_w(String msg) {
		Log.w(TAG, msg);
	}
}

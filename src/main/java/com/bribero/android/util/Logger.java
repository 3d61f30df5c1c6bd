/*
 * Static front for android.util.Log that drops any call whose tag or message is null and sends
 * untagged calls under "Logger". Debug, info and verbose output also depend on ENABLE_LOG, while
 * error and warning calls always go through; print does nothing.
 */
package com.bribero.android.util;

import android.util.Log;

public final class Logger {
	private static final String COMMON_TAG = "Logger";

	/**
	 * Gates only the d, i and v methods; the e and w methods ignore it.
	 */
	private static boolean ENABLE_LOG = true;

	public static void d(String tag, String msg) {
		if (ENABLE_LOG && tag != null && msg != null) {
			Log.d(tag, msg);
		}
	}

	public static void d(String msg) {
		if (ENABLE_LOG && msg != null) {
			Log.d(COMMON_TAG, msg);
		}
	}

	/**
	 * The stack trace is printed even when a null tag or message makes the Log.e call skip.
	 */
	public static void e(String tag, String msg, Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		if (tag != null && msg != null) {
			Log.e(tag, msg, e);
		}
	}

	public static void e(String tag, String msg) {
		if (tag != null && msg != null) {
			Log.e(tag, msg);
		}
	}

	public static void e(String msg) {
		if (msg != null) {
			Log.e(COMMON_TAG, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (ENABLE_LOG && tag != null && msg != null) {
			Log.i(tag, msg);
		}
	}

	public static void i(String msg) {
		if (ENABLE_LOG && msg != null) {
			Log.i(COMMON_TAG, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (ENABLE_LOG && tag != null && msg != null) {
			Log.v(tag, msg);
		}
	}

	public static void v(String msg) {
		if (ENABLE_LOG && msg != null) {
			Log.v(COMMON_TAG, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (tag != null && msg != null) {
			Log.w(tag, msg);
		}
	}

	public static void w(String msg) {
		if (msg != null) {
			Log.w(COMMON_TAG, msg);
		}
	}

	public static void print(String info) {
	}
}

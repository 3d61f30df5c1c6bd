// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent: every call does nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * Umeng's SDK records and uploads these events; nothing here is kept or sent.
 */
public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void openActivityDurationTrack(boolean enabled) {
	}
}

/*
 * Builds a plain-text send Intent whose subject is the app name and whose body is the share_body
 * string. It wraps the Intent in a chooser titled with the app name and starts it from the held
 * Activity. The key and result hooks do nothing, so a host may forward its events here without
 * effect.
 */
package com.bribero.android.mypage;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.bribero.android.R;

/**
 * Shares the app's share text through the system: an ACTION_SEND (text/plain) Intent handed to
 * the chooser, which lists every app that can send it.
 */
public class ShareManager {

	/**
	 * The host Activity supplies both the string resources and the startActivity call used by
	 * share().
	 */
	private Activity mActivity;

	public ShareManager(Activity activity) {
		mActivity = activity;
	}

	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.share_body));
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.app_name)));
	}

	/**
	 * The chooser is a separate screen that handles its own keys, so nothing is consumed here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * The chooser is started without a request code and returns no result; nothing to handle.
	 */
	public void callBack(int requestCode, int resultCode, Intent data) {
	}
}

/*
 * Gives each screen one lazily created progress dialog helper: showProgress creates it on first
 * use and dismissProgress closes it.
 */
package com.bribero.android;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.bribero.android.util.DialogUtil;

/**
 * Base of the app's screens: one modal progress dialog per activity.
 */
public class DHCBaseActivity extends FragmentActivity {

	/**
	 * Created by the first showProgress call with that call's context and reused by later calls;
	 * null until then.
	 */
	private DialogUtil mDialogUtil;

	/**
	 * A msgResId of 0 shows the default loading text.
	 */
	public void showProgress(Context ctx, int msgResId, boolean cancelable) {
		if (mDialogUtil == null) {
			mDialogUtil = new DialogUtil(ctx);
		}
		if (msgResId == 0) {
			mDialogUtil.showProgress(ctx, cancelable);
		} else {
			mDialogUtil.showProgress(ctx, msgResId, cancelable);
		}
	}

	/**
	 * Does nothing when no progress dialog is showing.
	 */
	public void dismissProgress() {
		if (mDialogUtil != null) {
			mDialogUtil.dismissProgress();
		}
	}
}

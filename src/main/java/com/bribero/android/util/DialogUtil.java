/*
 * Wraps one progress Dialog holding a TextProgressBar, built by init and reused by the
 * showProgress overloads. init builds a new dialog only when none exists or the current one is not
 * showing, so a visible dialog is never replaced. Every showProgress variant installs a cancel
 * listener that forwards to the OnDialogCancelListener set through setOnDialogCancelListener, if
 * there is one.
 */
package com.bribero.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.customview.TextProgressBar;

public class DialogUtil {
	
	private Dialog mProgress;
	TextProgressBar mProgressBar;
	TextView mTextView;
	public static final int MSG_GET_LOCATION 		= 0;
	public static final int MSG_LOGIN 				= 1;
	public static final int MSG_LOGOUT 				= 2;
	public static final int MSG_WRITE_REVIEW 		= 3;
	public static final int MSG_GET_RESTAURANT_LIST = 4;
	
	/**
	 * Keeps whatever text the bar already has and always makes the dialog cancelable; the cancel
	 * listener is attached after show.
	 */
	public void showProgress(final Context context) {
		if (mProgress == null) {
			init(context);
		}
		mProgress.show();
		mProgress.setCancelable(true);
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onDialogCancel();
				}
			}
		});
	}
	
	/**
	 * Resets the text to the shared loading string on every call and lets the caller choose
	 * whether back or outside taps cancel.
	 */
	public void showProgress(final Context context, boolean cancelable) {
		if (mProgress == null) {
			init(context);
		}
		mProgress.show();
		if (cancelable) {
			mProgress.setCancelable(true);
		} else {
			mProgress.setCancelable(false);
		}
		
		mProgressBar.setText(context.getResources().getString(R.string.loading));
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onDialogCancel();
				}
			}
		});
	}
	
	/**
	 * Calls init unconditionally, so a dialog that is not on screen is rebuilt with this context
	 * before its text is set. A dialog that is showing is kept, and only its text changes.
	 */
	public void showProgress(final Context context, int resId, boolean cancelable) {
		init(context);
		mProgressBar.setText(context.getResources().getString(resId));
		mProgress.show();
		mProgress.setCancelable(cancelable);
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onDialogCancel();
				}
			}
		});
	}
	
	public DialogUtil(Context context) {
		init(context);
	}
	
	public void init(Context context) {
		if (mProgress == null || !mProgress.isShowing()) {
			dismissProgress();
			// The new dialog uses the app's progress dialog style and a large indeterminate bar
			// with the app's spinner drawable, sized to wrap its content.
			mProgress = new Dialog(context, R.style.YogiyoProgressDialog);
	        mProgressBar = new TextProgressBar(context, null, android.R.attr.progressBarStyleLarge);
			mProgressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progressbar_yogiyo));
			mProgress.addContentView(mProgressBar, new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void dismissProgress() { 
        if (mProgress != null && mProgress.isShowing()) {
        	mProgress.dismiss();
        }
	}
	
	/**
	 * @return mProgress
	 */
	public Dialog getmProgress() {
		return mProgress;
	}

	public interface OnDialogCancelListener {
		public void onDialogCancel();
	}
	
	/**
	 * When this is null, cancelling only closes the dialog.
	 */
	OnDialogCancelListener mListener;
	public void setOnDialogCancelListener(OnDialogCancelListener listener) {
		mListener = listener;
	}
}

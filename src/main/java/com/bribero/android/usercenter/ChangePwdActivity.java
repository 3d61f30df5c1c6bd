/*
 * Lets the user change their password using two fields, an old one and a new one, each with a
 * toggle that shows or hides its text. A watcher on both fields enables the save button only when
 * neither field is blank. Tapping save rejects a new password that contains a space, then shows
 * progress and starts ChangePwdThread. That thread reads both fields, calls changePassword, and
 * posts the outcome to MyHandler. MyHandler forwards it to handleMessage on the main thread, which
 * dismisses the progress and then either closes the screen or shows the error.
 */
package com.bribero.android.usercenter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

public class ChangePwdActivity extends DHCBaseActivity {

	/**
	 * Built in onCreate on the main thread, so it delivers the worker thread's results on the main
	 * Looper.
	 */
	private MyHandler mHandler;

	private EditText mOldPwdEditText, mNewPwdEditText;

	private BorderButton mSaveBtn;

	/**
	 * Both flags start hidden. btnClick flips them, and each one decides the input type of its own
	 * field.
	 */
	private boolean isNewPwdVisible = false, isOldPwdVisible = false;

	private ImageView mOldPwdIcon, mNewPwdIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd_main);

		mHandler = new MyHandler(this);
		isNewPwdVisible = false;
		isOldPwdVisible = false;
		initView();
	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.modify_pwd));
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The home arrow enabled in initActionBarView closes the screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void initView() {
		initActionBarView();
		mOldPwdEditText = (EditText) findViewById(R.id.pwd);
		mOldPwdEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				changeSaveBtnStatus();
			}
		});

		// On first display the flag is false, so the old-password field starts as a masked
		// password field.
		mOldPwdEditText.setInputType(isOldPwdVisible ? EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD : EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);

		mNewPwdEditText = (EditText) findViewById(R.id.pwd1);
		mNewPwdEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				changeSaveBtnStatus();
			}
		});
		mNewPwdEditText.setInputType(!isNewPwdVisible ? EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD : EditorInfo.TYPE_CLASS_TEXT
				| EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);

		mOldPwdIcon = (ImageView) findViewById(R.id.img_eye);
		mNewPwdIcon = (ImageView) findViewById(R.id.img_eye1);

		mSaveBtn = (BorderButton) findViewById(R.id.save);
		// Starts disabled because both fields begin empty. changeSaveBtnStatus enables it once
		// both fields hold text.
		mSaveBtn.setEnable(false);
	}

	private void changeSaveBtnStatus() {
		// Trimming makes a field holding only spaces count as empty; for example, "   " keeps the
		// button disabled.
		boolean hasOldPwd = !mOldPwdEditText.getEditableText().toString().trim().equals("");
		boolean hasNewPwd = !mNewPwdEditText.getEditableText().toString().trim().equals("");
		mSaveBtn.setEnable(hasOldPwd && hasNewPwd);
	}

	private boolean checkPwd() {

		// Only the new password is checked, and the check uses the untrimmed text, so "ab cd" or "
		// abc" fails. When it fails, the dialog explains why and no request starts.
		if (mNewPwdEditText.getEditableText().toString().contains(" ")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ChangePwdActivity.this);
			builder.setTitle(getString(R.string.yogiyo));
			builder.setMessage(getString(R.string.invalid_pwd_prompt_2));
			builder.setPositiveButton(getString(R.string.btn_ok), null);
			builder.create().show();
			return false;
		}

		return true;
	}

	public void btnClick(View v) {

		switch (v.getId()) {
		case R.id.img_eye_container:
			isOldPwdVisible = !isOldPwdVisible;
			mOldPwdIcon.setSelected(isOldPwdVisible);
			mOldPwdEditText.setInputType(isOldPwdVisible ? EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			// Puts the cursor at the end of the existing text after the input type changes, so
			// typing continues from there.
			mOldPwdEditText.setSelection(mOldPwdEditText.getEditableText().toString().length());
			break;
		case R.id.img_eye_container1:
			isNewPwdVisible = !isNewPwdVisible;
			mNewPwdIcon.setSelected(isNewPwdVisible);
			mNewPwdEditText.setInputType(!isNewPwdVisible ? EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
					: EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			mNewPwdEditText.setSelection(mNewPwdEditText.getEditableText().toString().length());
			break;
		case R.id.save:
			if (checkPwd()) {
				// The progress stays up until handleMessage dismisses it, whichever way the
				// request ends.
				showProgress(this, R.string.progress_change_pwd, false);
				(new ChangePwdThread()).start();
			}
			break;
		case R.id.delete_all:
			// Clears only the old-password field.
			mOldPwdEditText.setText("");
			break;
		case R.id.forgot_pwd:
			Intent intent = new Intent(ChangePwdActivity.this, CommonEditActivity.class);
			intent.putExtra("type", CommonEditActivity.ACTIVITY_TYPE_FORGOT_PWD);
			// Opens CommonEditActivity in forgot-password mode with request code 0.
			startActivityForResult(intent, 0);

			break;
		}
	}

	/**
	 * Handles the result sent back by the password change thread.
	 */
	private void handleMessage(Message msg) {
		try {
			// 11111 is the value ChangePwdThread posts on success. Any other what is an
			// ApiException code, with the exception's message in obj.
			switch (msg.what) {
			case 11111:
				dismissProgress();
				CommonUtil.showToast(this, R.string.save_success, Toast.LENGTH_SHORT);
				finish();
				break;
			default:
				dismissProgress();
				String errorStr = (String) msg.obj;
				// obj is null when the exception had no message, so a generic error text is shown
				// instead.
				if (errorStr == null) {
					errorStr = getString(R.string.unknow_error);
				}

				new AlertDialog.Builder(this).setTitle(getString(R.string.yogiyo)).setMessage(errorStr).setPositiveButton(getString(R.string.btn_ok), null)
						.create().show();
				break;
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}

	}

	/**
	 * Forwards every message to the activity's handleMessage, using the activity reference set
	 * once at construction.
	 */
	static class MyHandler extends Handler {
		ChangePwdActivity mActivity;

		MyHandler(ChangePwdActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null)
				mActivity.handleMessage(msg);
		}
	}

	/**
	 * As an inner class it reads the activity's fields and mHandler directly, taking the field
	 * text at run time, after the save click.
	 */
	class ChangePwdThread extends Thread {

		public ChangePwdThread() {
		}

		@Override
		public void run() {

			try {
				String old = mOldPwdEditText.getEditableText().toString();
				String newPwd = mNewPwdEditText.getEditableText().toString();
				// The new password is passed both as the password and as its confirmation, because
				// this screen has only one new-password field.
				DHChinaApp.getInstance().request.changePassword(old, newPwd, newPwd);

				Message msg = mHandler.obtainMessage();
				msg.what = 11111;
				mHandler.sendMessage(msg);
			} catch (ApiException e) {
				Logger.e("ResetPasswordThread error : " + e.getMessage());
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.obj = e.getMessage();
					msg.what = e.getCode();
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the closing animation on every call to finish, including after a successful save
		// and from the home arrow.
		overridePendingTransition(R.anim.activity_close_in_anim, R.anim.activity_close_out_anim);
	}
}

/*
 * Drives a single text-entry screen in one of three modes chosen by the "type" extra: entering a
 * phone number to start a password reset, editing the nickname, or typing a new password. initView
 * and getActionbarTitle set up the field, icons, button and title for the mode. btnClick and
 * handleBtnClick validate the input and start a network thread that is handed mHandler. Replies
 * come through MyHandler into handleMessage, which opens VerifySMSActivity, finishes with result
 * 1113, broadcasts a login-status change, or shows an error dialog. A 1113 result returning from
 * VerifySMSActivity is passed up the same way, so the screens close together.
 */
package com.bribero.android.usercenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.network.thread.ChangeNickNameThread;
import com.bribero.android.network.thread.ResetPasswordThread;
import com.bribero.android.network.thread.SendSMSRequestThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

public class CommonEditActivity extends DHCBaseActivity {

	/**
	 * Values of the "type" extra. An absent extra gives 0. Any other number matches no case, which
	 * leaves the field unstyled, the title empty and the main button doing nothing.
	 */
	public static final int ACTIVITY_TYPE_FORGOT_PWD = 0;
	public static final int ACTIVITY_TYPE_MODIFY_NICK_NAME = 1;
	public static final int ACTIVITY_TYPE_INPUT_NEW_PWD = 2;

	private MyHandler mHandler;

	private EditText mEditText;
	private BorderButton mBtn;
	private ImageView mLeftImg, mRightImg;

	/**
	 * Whether the new-password field shows plain text. It starts masked and the eye icon flips it.
	 */
	private boolean isPwdVisible = false;
	/**
	 * Read once in onCreate. Every switch in the class branches on it, so it must be set before
	 * initView runs.
	 */
	private int mType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_edit_main);
		mType = getIntent().getIntExtra("type", ACTIVITY_TYPE_FORGOT_PWD);
		// Created on the main thread here, so messages the request threads send to it are handled
		// on that thread.
		mHandler = new MyHandler(this);
		initView();
	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getActionbarTitle());
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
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

		mEditText = (EditText) findViewById(R.id.edittext);

		mLeftImg = (ImageView) findViewById(R.id.edt_left_icon);

		mRightImg = (ImageView) findViewById(R.id.edt_right_icon);

		// The watcher reads mBtn, which is assigned only below. This works because no text change
		// happens before that assignment, and the nickname setText further down comes after it.
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Blank means empty after trimming, so "   " counts as empty: the right icon hides
				// and the button is disabled. In password mode this hides the eye icon too.
				boolean show = !(mEditText.getEditableText().toString().trim().equals(""));
				mRightImg.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				mBtn.setEnable(show);
			}
		});

		mBtn = (BorderButton) findViewById(R.id.btn);
		// Starts disabled because the field starts empty. In nickname mode the setText below fires
		// the watcher, which re-enables it when a non-blank name is passed in.
		mBtn.setEnable(false);

		switch (mType) {
		case ACTIVITY_TYPE_FORGOT_PWD:
			mLeftImg.setBackgroundResource(R.drawable.icon_phone);
			mLeftImg.setVisibility(View.VISIBLE);

			mRightImg.setBackgroundResource(R.drawable.btn_delete);

			mBtn.setText(getString(R.string.verify_phone));
			break;
		case ACTIVITY_TYPE_MODIFY_NICK_NAME:
			mLeftImg.setVisibility(View.GONE);

			mRightImg.setBackgroundResource(R.drawable.btn_delete);

			mBtn.setText(getString(R.string.save));

			mEditText.setText(getIntent().getStringExtra("user_name"));
			mEditText.setHint(R.string.hint_input_nick_name);
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			// Puts the cursor after the prefilled name so typing appends to it.
			mEditText.setSelection(mEditText.getEditableText().toString().length());
			// Caps typing at 20 characters, the same upper bound checkNickName applies after
			// trimming.
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			break;
		case ACTIVITY_TYPE_INPUT_NEW_PWD:
			mLeftImg.setVisibility(View.GONE);

			mRightImg.setBackgroundResource(R.drawable.img_eye_s);
			mRightImg.setVisibility(View.VISIBLE);

			mBtn.setText(getString(R.string.save));

			mEditText.setHint(R.string.hint_input_new_pwd);
			// isPwdVisible is still false here, so the field opens masked.
			mEditText.setInputType(isPwdVisible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
					: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			// Passwords are capped at 10 characters as typed. No minimum is checked before
			// sending.
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
			break;
		default:
			break;
		}

	}

	/**
	 * Returns an empty title for an unknown mode. The new-password step reuses the forgot-password
	 * title.
	 */
	private String getActionbarTitle() {
		String ret = "";
		switch (mType) {
		case ACTIVITY_TYPE_FORGOT_PWD:
			ret = getResources().getString(R.string.title_forgot_pwd);
			break;
		case ACTIVITY_TYPE_MODIFY_NICK_NAME:
			ret = getResources().getString(R.string.modify_user_name);
			break;
		case ACTIVITY_TYPE_INPUT_NEW_PWD:
			ret = getResources().getString(R.string.title_forgot_pwd);
			break;
		default:
			break;
		}
		return ret;
	}

	public void btnClick(View v) {
		switch (v.getId()) {
		// The right icon has two jobs: in new-password mode it toggles masking, and in the other
		// modes it clears the field.
		case R.id.edt_right_icon_container:
			if (mType == ACTIVITY_TYPE_INPUT_NEW_PWD) {
				// toggle password visibility
				isPwdVisible = !isPwdVisible;
				mRightImg.setSelected(isPwdVisible);

				mEditText.setInputType(isPwdVisible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
						: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// Switching the input type can move the cursor, so the cursor is put back after
				// the last character.
				mEditText.setSelection(mEditText.getEditableText().toString().length());
			} else {
				// Clearing fires the watcher, which hides this icon and disables the button.
				mEditText.setText("");
			}
			break;
		case R.id.btn:
			handleBtnClick();
			break;
		default:
			break;
		}
	}

	/**
	 * The first two modes send their request only after validation passes. New-password mode sends
	 * at once, because the button is enabled only for non-blank text.
	 */
	private void handleBtnClick() {
		switch (mType) {
		case ACTIVITY_TYPE_FORGOT_PWD:
			if (checkPhoneNum()) {
				showProgress(this, R.string.send_sms, true);

				// The trimmed number is sent with the purpose "reset". LoginEntranceActivity sends
				// "password" for its login flow.
				String phone = mEditText.getEditableText().toString().trim();
				new SendSMSRequestThread(mHandler, phone, "reset").start();
			}
			break;
		case ACTIVITY_TYPE_MODIFY_NICK_NAME:
			if (checkNickName()) {
				showProgress(this, R.string.progress_change_nick_name, false);
				String nickName = mEditText.getEditableText().toString().trim();
				new ChangeNickNameThread(mHandler, nickName).start();
			}
			break;
		case ACTIVITY_TYPE_INPUT_NEW_PWD:
			showProgress(this, R.string.progress_reset_pwd, false);
			// Unlike the phone and nickname, the password is not trimmed. The same string fills
			// both password arguments, and the mobile number comes from the extra this screen was
			// opened with.
			String pwd = mEditText.getEditableText().toString();
			new ResetPasswordThread(mHandler, getIntent().getStringExtra("mobile"), pwd, pwd).start();
			break;
		default:
			break;
		}
	}

	/**
	 * When CommonUtil rejects the trimmed number, shows a dialog whose OK only dismisses it and
	 * returns false.
	 */
	private boolean checkPhoneNum() {
		boolean ret = true;
		String phoneNum = mEditText.getEditableText().toString().trim();
		if (!CommonUtil.isValidePhoneNumber(phoneNum)) {
			ret = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.yogiyo));
			builder.setMessage(getString(R.string.invalide_phone_num));
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.create().show();
		}
		return ret;

	}

	private boolean checkNickName() {
		boolean ret = true;
		String nickName = mEditText.getEditableText().toString().trim();
		// Accepts 2 to 20 characters after trimming: "a" and " a " fail, "ab" passes.
		if (nickName.length() <= 1 || nickName.length() > 20) {
			CommonUtil.showToast(this, R.string.invalid_nick_name, Toast.LENGTH_SHORT);
			ret = false;
		}

		return ret;
	}

	/**
	 * Used only by onBackPressed in new-password mode. OK leaves the screen and Cancel stays on
	 * it.
	 */
	private void confirmBack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.yogiyo));
		builder.setMessage(getString(R.string.confirm_exit_from_new_pwd_activity));
		builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * Every exit passes through here, including those from handleMessage and confirmBack. The
	 * close animation applies only in the first two modes, and the keyboard is hidden in all of
	 * them.
	 */
	@Override
	public void finish() {
		super.finish();

		switch (mType) {
		case ACTIVITY_TYPE_FORGOT_PWD:
		case ACTIVITY_TYPE_MODIFY_NICK_NAME:
			overridePendingTransition(R.anim.activity_close_in_anim, R.anim.activity_close_out_anim);
			break;
		default:
			break;
		}

		CommonUtil.hideSoftInputWindow(this);
	}

	@Override
	public void onBackPressed() {
		// In new-password mode, Back asks for confirmation instead of closing.
		switch (mType) {
		case ACTIVITY_TYPE_INPUT_NEW_PWD:
			confirmBack();
			break;
		default:
			super.onBackPressed();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the VerifySMSActivity launch in handleMessage. When it ends with 1113,
		// this screen passes 1113 to its own caller and closes; other codes and results are
		// ignored.
		switch (requestCode) {
		case 0:
			if (resultCode == 1113) {
				setResult(1113);
				finish();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * A what of 11111 means success and 11112 means the SMS went out. Any other code is a failure
	 * whose text is in msg.obj. A non-String obj makes the cast throw; the catch only logs it,
	 * after the progress is already dismissed.
	 */
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 11111: // request succeeded
				dismissProgress();
				// In phone mode a success only dismisses the progress, because that mode acts on
				// 11112 instead.
				if (mType == ACTIVITY_TYPE_INPUT_NEW_PWD) {
					setResult(1113);
					finish();
				} else if (mType == ACTIVITY_TYPE_MODIFY_NICK_NAME) {
					// Announces the change with a broadcast before closing.
					sendBroadcast(new Intent("com.deliveryherochina.android.LOGIN_STATUS_CHANGED"));
					finish();
				}
				break;

			case 11112: // verification SMS sent
				dismissProgress();
				// The number is read again from the field, so it is whatever the field holds when
				// the reply arrives.
				String phone = mEditText.getEditableText().toString().trim();
				Intent intent = new Intent(this, VerifySMSActivity.class);
				intent.putExtra("type", VerifySMSActivity.TYPE_FOR_FIND_PWD);
				intent.putExtra("user_name", phone);
				// Request code 0 is the one onActivityResult matches on.
				startActivityForResult(intent, 0);
				break;

			default: {
				dismissProgress();

				String errorStr = (String) msg.obj;

				if (errorStr == null) {
					errorStr = getString(R.string.unknow_error);
				}

				new AlertDialog.Builder(this).setTitle(getString(R.string.yogiyo)).setMessage(errorStr).setPositiveButton(getString(R.string.btn_ok), null)
						.create().show();
			}
				break;
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}

	}

	/**
	 * Holds the activity passed in onCreate and forwards each message to its private
	 * handleMessage. The null check skips messages when no activity is set.
	 */
	static class MyHandler extends Handler {
		CommonEditActivity mActivity;

		MyHandler(CommonEditActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				mActivity.handleMessage(msg);
			}
		}
	}
}

/*
 * Takes a phone number and starts a login by SMS code. After the number passes CommonUtil's check
 * and the user accepts a dialog, a SendSMSRequestThread with purpose "password" is started with
 * mHandler. When MyHandler delivers code 11112, handleMessage opens VerifySMSActivity for login,
 * and a 1114 result from it is passed up as this screen's own result before closing. Other buttons
 * open LoginActivity for the other sign-in ways or directly on its registration tab, or clear the
 * number field. Any other reply code is shown as an error dialog.
 */
package com.bribero.android.usercenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.network.thread.SendSMSRequestThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

public class LoginEntranceActivity extends DHCBaseActivity {

	private EditText mPhoneNum;
	/**
	 * The clear button, shown only while the field holds non-blank text.
	 */
	private View mDeleteAllBtn;
	private BorderButton mBtn;
	
	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_entrance_main);
		// Created on the main thread, so replies posted to it are handled there.
		mHandler = new MyHandler(this);
		initView();
	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.login));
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

		mPhoneNum = (EditText) findViewById(R.id.telephone);
		mDeleteAllBtn = findViewById(R.id.delete_all);
		// mBtn is assigned after this listener is added. The watcher runs only on text changes,
		// and those come later.
		mPhoneNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The text is trimmed, so spaces alone count as empty: the clear button hides and
				// the send button is disabled.
				boolean show = !(mPhoneNum.getEditableText().toString().trim().equals(""));
				mDeleteAllBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			
				mBtn.setEnable(show);
			}
		});
		
		mBtn = (BorderButton) findViewById(R.id.get_dynamic_pwd);
		// Disabled until the field holds non-blank text.
		mBtn.setEnable(false);
	}

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.get_dynamic_pwd:
			if(checkPhoneNum()) {
				// Captured at click time for both the dialog message and the request. It is final
				// so the listener can use it.
				final String phone = mPhoneNum.getEditableText().toString().trim();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.yogiyo));
				builder.setMessage(getString(R.string.send_verify_sms , phone));
				builder.setPositiveButton(getString(R.string.btn_good), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress(LoginEntranceActivity.this, R.string.send_sms, true);
						// The request starts only when the user accepts the dialog. Cancel just
						// closes it.
						new SendSMSRequestThread(mHandler, phone, "password").start();
					}
				});
				builder.setNegativeButton(getString(R.string.btn_cancel), null);
				builder.create().show();
				// Tracked as soon as the dialog opens, before the user accepts or cancels.
				DHCUtil.trackEvent("click/get_dynamic_pwd", "click get dynamic password" , "");
			}
			break;
		case R.id.select_other_way_singin:
			Intent intent = new Intent(this, LoginActivity.class);
			// Passing TYPE_LOGIN_FOR_FAVORITE makes LoginActivity's complete return 1111 without
			// opening the home screen.
			intent.putExtra("login_type",  LoginActivity.TYPE_LOGIN_FOR_FAVORITE);
			startActivityForResult(intent, 1);
			DHCUtil.trackEvent("click/select_other_way_login", "click select_other_way_login" , "");
			break;
		case R.id.registe:
			Intent i = new Intent(this, LoginActivity.class).putExtra("tab_index", 1);
			// Opens LoginActivity on its registration page, and the fade-in animation replaces the
			// default transition.
			startActivityForResult(i, 2);
			overridePendingTransition(R.anim.activity_fade_in, R.anim.hold);
			break;
		case R.id.delete_all:
			// Clearing fires the watcher, which hides this button and disables the send button.
			mPhoneNum.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * When CommonUtil rejects the trimmed number, shows an error dialog and returns false. The
	 * dialog's OK only dismisses it.
	 */
	private boolean checkPhoneNum() {
		boolean ret = true;
		String phoneNum = mPhoneNum.getEditableText().toString().trim();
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
	
	@Override
	public void finish() {
		super.finish();
		
		// Hides the keyboard on every exit, including after a successful login.
		CommonUtil.hideSoftInputWindow(this);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 0, the VerifySMSActivity launch, is handled. Results from the
		// LoginActivity launches with codes 1 and 2 lead to no action here.
		if(requestCode == 0) {
			if (resultCode == 1114) {
				setResult(1114);
				finish();
			}
		}
	}

	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			// The number is read from the field again, not taken from the value captured at click
			// time.
			case 11112: // verification SMS sent
				dismissProgress();
				String phone = mPhoneNum.getEditableText().toString().trim();
				Intent intent = new Intent (this , VerifySMSActivity.class);
				intent.putExtra("type", VerifySMSActivity.TYPE_FOR_LOGIN);
				intent.putExtra("user_name", phone);
				// Request code 0 is the one onActivityResult checks.
				startActivityForResult(intent, 0);
				break;

			default:{
					dismissProgress();
					
					// A non-String obj makes the cast throw, and the catch below only logs it.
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
	 * Forwards each message to the activity's private handleMessage when an activity is set.
	 */
	static class MyHandler extends Handler {
		LoginEntranceActivity mActivity;

		MyHandler(LoginEntranceActivity activity) {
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

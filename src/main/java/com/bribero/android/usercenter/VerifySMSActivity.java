/*
 * Collects an SMS code for one of three flows chosen by the type extra: login, password reset or
 * registration. Each flow uses the user_name extra as the phone number. A 60-second countdown on
 * the resend button is driven by delayed 9999 messages through MyHandler, and the network threads
 * report to the same handler. Submit either checks the code with ComfirmSMSThread or registers
 * with AccountRegisterThread. On success the screen opens the new-password screen or broadcasts a
 * login change and finishes with 1114; Back asks for confirmation, and a 1113 result from the
 * password screen is passed up.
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
import android.widget.TextView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.network.thread.AccountRegisterThread;
import com.bribero.android.network.thread.ComfirmSMSThread;
import com.bribero.android.network.thread.SendSMSRequestThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

public class VerifySMSActivity extends DHCBaseActivity {
	public static final int TYPE_FOR_LOGIN = 0; 
	public static final int TYPE_FOR_FIND_PWD = 1; 
	public static final int TYPE_FOR_REGISTE = 2; 
	private MyHandler mHandler;
	private EditText mSmsNum;
	private TextView mSendBtn;
	private BorderButton mSubmitBtn;
	
	/**
	 * Seconds before resend is allowed again. With 60 the label counts from 60 down to 0, and the
	 * button re-enables on the tick after 0, about 61 seconds after the start.
	 */
	private static final int WAIT_SMS_TIME_OUT = 60;
	private int mCount = WAIT_SMS_TIME_OUT;
	
	private int mType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_sms_main);
		mHandler = new MyHandler(this);
		// A missing type means TYPE_FOR_LOGIN. A value outside the three constants sends no
		// request and makes submit do nothing.
		mType = getIntent().getIntExtra("type", TYPE_FOR_LOGIN);
		initView();
	}
	
	public void initActionBarView(){
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.identity_superman));
		getActionBar().setDisplayHomeAsUpEnabled(true); 
	}
	
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item){
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;

	    }
	    return super.onMenuItemSelected(featureId, item);
	}

	private void initView() {
		initActionBarView();
		
		// verify sms number ( code number)
		mSmsNum = (EditText) findViewById(R.id.dynamic_sms);
		mSmsNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				boolean isEnable = !mSmsNum.getEditableText().toString()
						.trim().equals("");
				mSubmitBtn.setEnable(isEnable);
			}
		});
		
		//  submit 
		mSubmitBtn = (BorderButton) findViewById(R.id.submit);
		// Starts disabled because the field starts empty; the watcher only reacts to later edits.
		mSubmitBtn.setEnable(false);
		
		mSendBtn = (TextView) findViewById(R.id.send_again);
		// Only starts the countdown; no SMS request is made from here.
		sendSMS();
	}
	private void sendSMS(){
		// The count is reset and the button disabled before the first tick is queued, so each call
		// starts a fresh 60-second lock.
		mCount = WAIT_SMS_TIME_OUT;
		mSendBtn.setEnabled(false);
		mSendBtn.setBackgroundResource(R.color.add_flavor_txt_diable_color);
		String sendSmsText = getString(R.string.send_again) + getString(R.string.bracket, mCount);
		mSendBtn.setText(sendSmsText);
		mHandler.sendEmptyMessageDelayed(9999, 1000);
	}

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.send_again:
			// Each flow sends its own purpose string: login sends password, registration sends
			// register, reset sends reset. The countdown restarts whatever the type.
			if(mType == TYPE_FOR_LOGIN){
				new SendSMSRequestThread(mHandler, getIntent()
					.getStringExtra("user_name"), "password").start();
			}else if(mType == TYPE_FOR_REGISTE){
				new SendSMSRequestThread(mHandler, getIntent()
					.getStringExtra("user_name"), "register").start();
			}else if(mType == TYPE_FOR_FIND_PWD){
				new SendSMSRequestThread(mHandler, getIntent()
						.getStringExtra("user_name"), "reset").start();
			}
			sendSMS();
			break;
		case R.id.submit:
			if(mType == TYPE_FOR_FIND_PWD){
				// Reset and login both check the code with the server. The handler's 11111 case
				// then decides what follows.
				String smsKey = mSmsNum.getEditableText().toString().trim();
				showProgress(this, 0, false);
				new ComfirmSMSThread(mHandler, getIntent().getStringExtra("user_name"), smsKey, "reset").start();
				DHCUtil.trackEvent("click/send_sms_code", "reset password","");
			}else if(mType == TYPE_FOR_LOGIN){
				String smsKey = mSmsNum.getEditableText().toString().trim();
				showProgress(this, 0, false);
				new ComfirmSMSThread(mHandler, getIntent().getStringExtra("user_name"), smsKey, "password").start();
				DHCUtil.trackEvent("click/send_sms_code", "get password","");
			}else if(mType == TYPE_FOR_REGISTE){
				register();
				DHCUtil.trackEvent("click/send_sms_code", "register","");
			}
			
			break;
		}
		
	}
	
	private void register(){
		showProgress(this, R.string.progress_register, false);
		String phoneNumber = getIntent().getStringExtra("user_name");
		String pwd = getIntent().getStringExtra("pwd");
		String smsCode = mSmsNum.getEditableText().toString().trim();
		// The phone number, an empty string, the trimmed code and the pwd extra twice are passed
		// in that order.
		AccountRegisterThread thread = new AccountRegisterThread(mHandler, phoneNumber,  "", smsCode,pwd,pwd);
		thread.start();
	}
	
	private void confirmBack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 标题
		builder.setTitle(getString(R.string.yogiyo));
		// 消息
		builder.setMessage(getString(R.string.confirm_exit_from_sms_activity));
		// 设置确定按钮，并给按钮设置一个点击侦听器
		builder.setPositiveButton(getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
		// 定义取消按钮
		builder.setNegativeButton(getString(R.string.btn_cancel), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes directly; only the OK button in confirmBack does.
		confirmBack();
	}

	/**
	 * Static, so it reaches the activity only through mActivity. It forwards every message to the
	 * private handleMessage.
	 */
	static class MyHandler extends Handler {

		VerifySMSActivity mActivity;

		MyHandler(VerifySMSActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				mActivity.handleMessage(msg);
			}
		}

	}

	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 9999:
				// Each tick shows the decremented value and queues the next tick until the count
				// reaches 0. After that it restores the button's text, background and enabled
				// state.
				if(mCount>0){
					String sendSmsText = getString(R.string.send_again) + getString(R.string.bracket, --mCount);
					mSendBtn.setText(sendSmsText);
					mHandler.sendEmptyMessageDelayed(9999, 1000);
				}else{
					mSendBtn.setEnabled(true);
					mSendBtn.setText(getString(R.string.send_again));
					mSendBtn.setBackgroundResource(R.drawable.border_red_no_corners_s);
					
				}
				break;
			case 11111:
				dismissProgress();
				// For reset, the code just checked is passed on with the phone number to the
				// new-password screen. Any other type broadcasts a login change and returns 1114.
				if(mType == TYPE_FOR_FIND_PWD){
					Intent i = new Intent(this, CommonEditActivity.class);
					String smsKey = mSmsNum.getEditableText().toString().trim();
					i.putExtra("mobile", getIntent().getStringExtra("user_name"));
					i.putExtra("verification_code",smsKey);
					i.putExtra("type", CommonEditActivity.ACTIVITY_TYPE_INPUT_NEW_PWD);
					startActivityForResult(i, 0);
				}else{
					Intent i = new Intent("com.deliveryherochina.android.LOGIN_STATUS_CHANGED");
					sendBroadcast(i);
					setResult(1114);
					finish();
				}
				break;
			// Only logged; it does not touch the countdown or the progress dialog.
			case 11112:
				Logger.i("SMS send success.");
				break;
			default:
				// Any other code hides the progress and shows msg.obj as the message. It falls
				// back to the unknown-error string when msg.obj is null, and a non-String obj
				// throws and is logged below.
				dismissProgress();
				String result = (String)msg.obj;
				if(result == null){
					result = getString(R.string.unknow_error);
				}
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.yogiyo))
				.setMessage(result)
				.setPositiveButton(getString(R.string.btn_ok), null).create().show();
				break;
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The keyboard is hidden after super.finish on every exit, including the back confirmation
		// and result forwarding.
		CommonUtil.hideSoftInputWindow(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Request 0 is the new-password screen. Its 1113 result is forwarded unchanged and
			// this screen closes too.
			if (resultCode == 1113) {
				setResult(1113);
				finish();
			}
			break;
		default:
			break;
		}
	}
}

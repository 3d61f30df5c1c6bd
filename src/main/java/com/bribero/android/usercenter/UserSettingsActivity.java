/*
 * Settings screen for a signed-in user, offering nick name edit, password change and logout. The
 * name label is refreshed from CommonUtil on every start, so an edit made in CommonEditActivity
 * shows on return. Logout calls the API on LogoutThread, while mHandler on the main thread
 * broadcasts the login change and clears stored login info. It then opens the home screen at index
 * 0 and finishes with result 1111.
 */
package com.bribero.android.usercenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;

public class UserSettingsActivity extends DHCBaseActivity {
	private MyHandler mHandler;
	
	private TextView mUserNameTxt;

	/**
	 * Used only by this activity's own handler, so sharing the value 0 with no other code matters.
	 */
	private static final int LOGOUT_SUCCESS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_main);
		mHandler = new MyHandler(this);
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		String nickName = CommonUtil.getNickName();
		// A null nick name keeps whatever text the label already has.
		if (nickName != null) {
			mUserNameTxt.setText(nickName);
		}
	}

	private void initView() {
		initActionBarView();
		mUserNameTxt = (TextView) findViewById(R.id.user_name);
	}
	
	public void initActionBarView(){
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.user_settings));
		getActionBar().setDisplayHomeAsUpEnabled(true); 
	}
	
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item){
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
	    }
	    // Home finishes the activity, but the event is still passed to super and super's result is
	    // returned.
	    return super.onMenuItemSelected(featureId, item);
	}

	public void btnClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.modify_user_name_container:
			i = new Intent(this, CommonEditActivity.class);
			i.putExtra("type", CommonEditActivity.ACTIVITY_TYPE_MODIFY_NICK_NAME);
			i.putExtra("user_name",
					mUserNameTxt.getText());
			startActivityForResult(i, 0);

			break;
		case R.id.modify_pwd_container:
			i = new Intent(this, ChangePwdActivity.class);
			startActivityForResult(i, 1);

			break;
		case R.id.logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 标题
			builder.setTitle(getString(R.string.yogiyo));
			// 消息
			builder.setMessage(getString(R.string.confirm_exit));
			// 设置确定按钮，并给按钮设置一个点击侦听器
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The success message is queued right after the thread starts. The
							// local logout therefore neither waits for nor depends on the server
							// reply.
							new LogoutThread().start();
							Message msg = mHandler.obtainMessage();
							msg.what = LOGOUT_SUCCESS;
							mHandler.sendMessage(msg);
						}
					});
			// 定义取消按钮
			builder.setNegativeButton(getString(android.R.string.cancel), null);
			AlertDialog dialog = builder.create();
			dialog.show();

			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	static class MyHandler extends Handler {

		UserSettingsActivity mActivity;

		MyHandler(UserSettingsActivity activity) {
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
			case LOGOUT_SUCCESS:
				// The broadcast goes out before the stored login info is cleared. The home screen
				// then opens at index 0 with its menu closed, and 1111 is set as the result before
				// finishing.
				dismissProgress();
				Intent i = new Intent("com.deliveryherochina.android.LOGIN_STATUS_CHANGED");
				sendBroadcast(i);
				Settings.setLOGIN_INFO("", "", "", "");
				// 跳转到首页
				i = new Intent(this, DHCHomeActivity.class);
				i.putExtra("enter_ui_index", 0);
	    		i.putExtra("close_menu", true);
				startActivity(i);
				setResult(1111);
				finish();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Calls the logout API off the UI thread. An ApiException is only logged and never reaches the
	 * handler.
	 */
	class LogoutThread extends Thread {
		public void run() {
			String result;
			try {
				DHChinaApp.getInstance().request.accountLogout();
				Logger.i("Logout success.");
			} catch (ApiException e) {
				result = e.getMessage();
				Logger.e("LogoutThread error : " + result);
			}
		}
	}
}

/*
 * Shows the user's profile area and settings entries. updateUI switches it between a signed-in and
 * a signed-out look, and it runs on every start and whenever the fragment is shown again. Taps
 * arrive in btnClick, which opens the edit, password, login, push list, share and feedback
 * screens, dials the hotline, toggles push registration or confirms logout. On each start a
 * background thread counts the stored push messages and posts to mPushMsgCountHandler, which
 * updates the badge. A receiver registered from onStart to onStop repeats that count on push
 * broadcasts, and logout calls the server on its own thread while mHandler clears the stored login
 * info.
 */
package com.bribero.android.usercenter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.mypage.FeedbackActivity;
import com.bribero.android.mypage.PushMessageActivity;
import com.bribero.android.mypage.ShareActivity;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

public class UserCenterFragment extends Fragment {
	private MyHandler mHandler;
	private ImageView mAvatarImg; 
	private TextView mLoginTxt;
	private TextView mNickNameTxt;
	private View mLogoutBtn;
	private TextView verInfo;
	private TextView mPushMsgCountTextView;
	/**
	 * Total stored push messages from the last background count. It stays 0 until the first count
	 * finishes, so until then the push entry shows a toast instead of opening the list.
	 */
	private int mPushMsgCount = 0;
	private int mUnreadPushMsgCount = 0;
	private ImageView mSwitch;
    /**
     * Mirror of the stored push setting. It is read in initView and flipped in btnClick, which
     * keeps the switch's selected state and Settings in step.
     */
    private boolean mSwitchOn = true;
	/**
	 * Handled by mHandler. GET_PUSH_MSG_COUNT_DONE goes to mPushMsgCountHandler instead, so the two codes
	 * never meet in one handler.
	 */
	private static final int LOGOUT_SUCCESS = 10000;
	private static final int GET_PUSH_MSG_COUNT_DONE = 0;
	private static FragmentActivity mActivity;
	/**
	 * One receiver object is reused across starts. Each onStart registers it and each onStop
	 * unregisters it, so the two calls must stay paired; unregistering a receiver that is not
	 * registered throws.
	 */
	private MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new MyHandler(this);
	}

	@Override
	public void onSaveInstanceState(Bundle mybundle) {
		super.onSaveInstanceState(mybundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PersonalCenter");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PersonalCenter");
	}

	@Override
	public void onStart() {
		super.onStart();
	
		// The views already exist here because onCreateView runs before onStart, so updateUI does
		// not take its early return.
		updateUI();
		getUnreadPushMsgCount();
		// The filter takes both push list changes and read-status changes. Either one makes
		// MyBroadcastReceiver start a fresh count.
		IntentFilter filter = new IntentFilter("com.deliveryherochina.android.PUSH_MSG_UPDATE");
		filter.addAction("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE");
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_center, null);
		// initView binds every field updateUI checks, so until this runs updateUI does nothing.
		initView(v);
		return v;
	}

	/**
	 * 初始化控件
	 * 
	 * @param v
	 */
	private void initView(View v) {
		mAvatarImg = (ImageView) v.findViewById(R.id.avatar);
		
		mLoginTxt = (TextView) v.findViewById(R.id.signin_signout);
		mNickNameTxt = (TextView) v.findViewById(R.id.nick_name);
		mNickNameTxt.setVisibility(View.VISIBLE);
		mNickNameTxt.setText(CommonUtil.getNickName());
		mLogoutBtn = v.findViewById(R.id.logout);
		verInfo = (TextView) v.findViewById(R.id.setting_verinfo);
        mPushMsgCountTextView = (TextView)v.findViewById(R.id.push_msg_count);
        
        // push enable
        mSwitch = (ImageView) v.findViewById(R.id.enable_push);
        // The stored setting is read each time the view is created, so a rebuilt view still shows
        // the current switch state.
        mSwitchOn = Settings.getCHECK_PUSH(getActivity());
        mSwitch.setSelected(mSwitchOn);
	}
	
	public void updateUI(){
		// Returns early if called before initView has bound the views. verInfo is not checked here
		// because it is bound in the same call as the others.
		if(mLoginTxt==null|| mNickNameTxt==null || mAvatarImg ==null|| mLogoutBtn==null){
			return;
		}
		if(CommonUtil.haveLogined()){
			mAvatarImg.setBackgroundResource(R.drawable.user_avatar);
			mLoginTxt.setVisibility(View.GONE);
			mNickNameTxt.setVisibility(View.VISIBLE);
			// A null nick name leaves the label's current text in place, such as the value set in
			// initView.
			if(CommonUtil.getNickName() !=null){
				mNickNameTxt.setText(CommonUtil.getNickName());
			}
			mLogoutBtn.setVisibility(View.VISIBLE);
		}else{
			mLoginTxt.setVisibility(View.VISIBLE);
			mNickNameTxt.setVisibility(View.GONE);
			mNickNameTxt.setText("");
			mAvatarImg.setBackgroundResource(R.drawable.left_drawer_icon);
			mLogoutBtn.setVisibility(View.GONE);
		}
        // With isProductVersion fixed to true the suffix is empty. If it were false, -D would be
        // appended after the formatted version text.
        boolean isProductVersion = true;
        String btaTag = isProductVersion ? "" : "-D";
    	//check update
        if(!DHCUtil.needUpdate()){
        	verInfo.setText(getString(R.string.setting_version_latest,"V" + DHChinaApp.appVersion) + btaTag);
        }else{
        	verInfo.setText(getString(R.string.setting_version_update,"V" + DHChinaApp.appVersion) + btaTag);
        }
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The tab is shown again: the login state and the version the service info names may have changed.
		if (!hidden) {
			updateUI();
		}
	}

	/**
	 * Dispatches on the clicked view's id; ids not listed here do nothing. Request codes used: 0
	 * for nick name and the push list, 1 for password, 123 for login, 1234 for feedback.
	 */
	public void btnClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.modify_user_name_container:
			// Both profile edits need a session. Signed-out users are sent to login instead.
			if(!CommonUtil.haveLogined()){
				goToLoginActivity();
			}else{
				i = new Intent(getActivity(), CommonEditActivity.class);
				i.putExtra("type", CommonEditActivity.ACTIVITY_TYPE_MODIFY_NICK_NAME);
				// Passes the label's current text, which updateUI keeps set to the stored nick
				// name while signed in.
				i.putExtra("user_name",
						mNickNameTxt.getText());
				startActivityForResult(i, 0);
				MobclickAgent.onEvent(getActivity(), "Change nickname");

			}
			break;
		case R.id.modify_pwd_container:
			if(!CommonUtil.haveLogined()){
				goToLoginActivity();
			}else{
				i = new Intent(getActivity(), ChangePwdActivity.class);
				startActivityForResult(i, 1);
				MobclickAgent.onEvent(getActivity(), "Change password");
			}
			break;
		case R.id.logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// 标题
			builder.setTitle(getString(R.string.yogiyo));
			// 消息
			builder.setMessage(getString(R.string.confirm_exit));
			// 设置确定按钮，并给按钮设置一个点击侦听器
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							new LogoutThread().start();
							// The success message is queued right after the thread starts. The
							// local logout therefore neither waits for nor depends on the server
							// reply.
							Message msg = mHandler.obtainMessage();
							msg.what = LOGOUT_SUCCESS;
							mHandler.sendMessage(msg);
						}
					});
			// 定义取消按钮
			builder.setNegativeButton(getString(R.string.btn_cancel), null);
			AlertDialog dialog = builder.create();
			dialog.show();

			break;
		case R.id.signin_signout:
			MobclickAgent.onEvent(getActivity(), "Log in and register entry");
			goToLoginActivity();
			break;
		case R.id.setting_push_msg:
			// The check uses the total count, not the unread one, so a list where every message is
			// read still opens.
			if (mPushMsgCount > 0) { // At least have one push msg
				i = new Intent(getActivity(), PushMessageActivity.class);
				startActivityForResult(i, 0);
			} else {
				CommonUtil.showToast(getActivity(), R.string.no_push_msg, Toast.LENGTH_SHORT);
			}
			DHCUtil.trackEvent("click/push_msg", "push_msg", "");
			MobclickAgent.onEvent(getActivity(), "Push message");
			break;

		case R.id.setting_callcustomercenter:
			// Dialing and both tracking calls share one try. If the dialer fails to start, the
			// tracking calls are skipped and the error is only logged.
			try{
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.servicehotline))));
				DHCUtil.trackEvent("click/contact_tel", "contact_tel", "");
				MobclickAgent.onEvent(getActivity(), "Customer service phone");
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
			
			break;
		case R.id.enable_push:
	        // The switch is flipped, redrawn and saved before push registration is touched. The
	        // stored setting therefore already matches the switch when the token call runs.
	        mSwitchOn = !mSwitchOn;
	        mSwitch.setSelected(mSwitchOn);
	        Settings.setCHECK_PUSH(getActivity(), mSwitchOn);
	        if (mSwitchOn) {
	        	DHCUtil.registerPushToken(getActivity());
	        } else {
	        	DHCUtil.unregisterPushToken(getActivity());
	        }
			break;
		case R.id.setting_share:
			MobclickAgent.onEvent(getActivity(), "More-share");
			DHCUtil.trackEvent("click/more_share", "setting_more_share", "");
            Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
			startActivity(shareIntent);
			break;
		case R.id.setting_verinfo_container:
			// Tapping the version line does nothing when no update is needed.
			if(DHCUtil.needUpdate()){
    			DHCUtil.showUpdateAlertDialog(getActivity());
    		}
			break;
		case R.id.setting_feedback:
			 MobclickAgent.onEvent(getActivity(), "Feedback");
			DHCUtil.trackEvent("click/setting_feedback", "setting_feedback", "");
			Intent intent = new Intent(getActivity(), FeedbackActivity.class);
			startActivityForResult(intent, 1234);
			break;
		}
	}
	
	/**
	 * 跳转到登录页面
	 */
	private void goToLoginActivity(){
			DHCUtil.trackEvent("click/login_signup","click menu list login/signup","");
			Intent i = new Intent(getActivity(), LoginActivity.class);
			i.putExtra("login_type", LoginActivity.TYPE_LOGIN_FOR_FAVORITE);	
			startActivityForResult(i, 123);
	}

	private void setUnreadPushMsgCount(int count) {
		mUnreadPushMsgCount = count;
		if (mPushMsgCountTextView != null) {
			// INVISIBLE rather than GONE keeps the badge's space in the layout. For example, a
			// count of 0 hides it and 3 shows "3".
			mPushMsgCountTextView.setVisibility(count == 0 ? View.INVISIBLE: View.VISIBLE);
			mPushMsgCountTextView.setText(count + "");
		}
	}

	public void getUnreadPushMsgCount() { 
		// Both database counts run off the UI thread. The result reaches the view only through
		// mPushMsgCountHandler.
		new Thread() {
			public void run() {
				mPushMsgCount = DBHelper.getInstance().getPushMessageCount();
				mUnreadPushMsgCount = DBHelper.getInstance().getUnreadPushMessageCount();
				
				mPushMsgCountHandler.sendEmptyMessage(GET_PUSH_MSG_COUNT_DONE);
			}
		}.start();
	}

	/**
	 * Created in a field initializer with no Looper argument. It binds to the looper of the thread
	 * that constructs the fragment, and setUnreadPushMsgCount runs on that thread.
	 */
	private Handler mPushMsgCountHandler = new Handler() {
		public void handleMessage (Message msg) {
			switch (msg.what) {  
			case GET_PUSH_MSG_COUNT_DONE:
				setUnreadPushMsgCount(mUnreadPushMsgCount);
				break;
			}
			
		}
	};

	/**
	 * Calls the logout API off the UI thread. An ApiException is only logged, and nothing is
	 * reported back to the fragment.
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

	

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Either of the two filtered actions triggers a recount of both totals.
			if (intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG_UPDATE") || intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE")) {
				getUnreadPushMsgCount();
			}
		}

	}

	/**
	 * Static, so it reaches the fragment only through mCaller, which is set in onCreate. It
	 * forwards every message to the private handleMessage.
	 */
	static class MyHandler extends Handler {

		UserCenterFragment mCaller;

		MyHandler(UserCenterFragment activity) {
			mCaller = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mCaller != null) {
				mCaller.handleMessage(msg);
			}
		}

	}

	private void handleMessage(Message msg) {
		// Exceptions are caught and only logged, for example a NullPointerException from
		// getActivity() returning null once the fragment is detached.
		try {
			switch (msg.what) {
			case LOGOUT_SUCCESS:
				Settings.setLOGIN_INFO("", "", "", "");
				updateUI();
				Intent i = new Intent("com.deliveryherochina.android.LOGIN_STATUS_CHANGED");
				getActivity().sendBroadcast(i);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

}

package com.bribero.android.mypage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

public class SettingFragment extends DHCBaseFragment {
    private TextView verInfo;
    private ImageView mSwitch;
    View root;
    private TextView mPushMsgCountTextView;
    private MyBroadcastReceiver mReceiver;
    private int mPushMsgCount = 0;
    private int mUnreadPushMsgCount = 0;
    private boolean mSwitchOn = true;
    private static final int GET_PUSH_MSG_COUNT_DONE = 0;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_PUSH_MSG_COUNT_DONE:
                setUnreadPushMsgCount(mUnreadPushMsgCount);
                break;
            default:
                break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE");
        filter.addAction("com.deliveryherochina.android.PUSH_MSG_UPDATE");
        mReceiver = new MyBroadcastReceiver();
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("More");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("More");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.setting, null);
        setView(root);
        getUnreadPushMsgCount();
        return root;
    }

    private void setView(View root) {
        verInfo = (TextView) root.findViewById(R.id.setting_verinfo);
        mPushMsgCountTextView = (TextView) root.findViewById(R.id.push_msg_count);

        boolean normalMode = true;
        String debugTag = normalMode ? "" : "-D";

        if (DHCUtil.needUpdate()) {
            verInfo.setText(getString(R.string.setting_version_update, "V" +
                    DHChinaApp.appVersion) + debugTag);
        } else {
            verInfo.setText(getString(R.string.setting_version_latest, "V" +
                    DHChinaApp.appVersion) + debugTag);
        }

        mSwitch = (ImageView) root.findViewById(R.id.enable_push);
        mSwitchOn = Settings.getCHECK_PUSH(getActivity());
        mSwitch.setSelected(mSwitchOn);
    }

    private void setUnreadPushMsgCount(int count) {
        mUnreadPushMsgCount = count;
        if (mPushMsgCountTextView != null) {
            mPushMsgCountTextView.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
            mPushMsgCountTextView.setText(count+"");
        }
    }

    public void getUnreadPushMsgCount() {
        new Thread() {
            @Override
            public void run() {
                mPushMsgCount = DBHelper.getInstance().getPushMessageCount();
                mUnreadPushMsgCount = DBHelper.getInstance().getUnreadPushMessageCount();
                mHandler.sendEmptyMessage(GET_PUSH_MSG_COUNT_DONE);
            }
        }.start();
    }

    public void btnClick(View v) {
        switch (v.getId()) {
        case R.id.setting_push_msg: {
            if (mPushMsgCount > 0 ) {
                Intent intent = new Intent(getActivity(), PushMessageActivity.class);
                startActivityForResult(intent, 0);
            } else {
                CommonUtil.showToast(getActivity(), R.string.no_push_msg, Toast.LENGTH_SHORT);
            }
            DHCUtil.trackEvent("click/push_msg", "push_msg", "");
            MobclickAgent.onEvent(getActivity(), "Push message");
            break;
        }
        case R.id.setting_callcustomercenter: {

            try {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:"+ getString(R.string.servicehotline)));
                startActivity(intent);
                DHCUtil.trackEvent("click/contact_tel", "contact_tel", "");
                MobclickAgent.onEvent(getActivity(), "Customer service phone");
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            break;
        }
        case R.id.enable_push: {
            mSwitchOn = !mSwitchOn;
            mSwitch.setSelected(mSwitchOn);
            Settings.setCHECK_PUSH(getActivity(), mSwitchOn);
            if (mSwitchOn) {
                DHCUtil.registerPushToken(getActivity());
            } else {
                DHCUtil.unregisterPushToken(getActivity());
            }
            break;
        }
        case R.id.setting_share: {
            MobclickAgent.onEvent(getActivity(), "More-share");
            DHCUtil.trackEvent("click/more_share", "setting_more_share", "");
            Intent intent = new Intent(getActivity(), ShareActivity.class);
            startActivity(intent);
            break;
        }
        case R.id.setting_verinfo_container: {
            if (DHCUtil.needUpdate()) {
                DHCUtil.showUpdateAlertDialog(getActivity());
            }
            break;
        }
        case R.id.setting_feedback: {
            MobclickAgent.onEvent(getActivity(), "Feedback");
            DHCUtil.trackEvent("click/setting_feedback", "setting_feedback", "");
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            startActivityForResult(intent, 1234);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG_UPDATE") ||
                    intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE")) {
                getUnreadPushMsgCount();
            }
        }
    }

}

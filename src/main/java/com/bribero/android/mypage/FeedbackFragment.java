/*
 * Fragment form of the feedback screen, hosted in DHCHomeActivity, where the user types feedback
 * and optional contact details and sends them. btnClick validates the body, shows the host's
 * progress dialog and starts FeedbackThread, whose result reaches handleMessage on the main thread
 * through MyHandler. On success it only shows a toast and stays open. Results that arrive when the
 * fragment is no longer attached to an activity are dropped. The host activity is cached in
 * mHomeAct during view creation and used for progress and action bar calls.
 */
package com.bribero.android.mypage;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

public class FeedbackFragment extends DHCBaseFragment {
    private EditText mFeedbackEdt;
    private TextView mCountTxt;
    private EditText mContactEdt;
    private Handler mHandler;
    /**
     * Host activity, set in initActionBarView. It stays null if no activity is attached at that
     * point, yet btnClick and handleMessage call through it.
     */
    DHCHomeActivity mHomeAct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not resolved against
        // the container.
        View v = inflater.inflate(R.layout.activity_feedback_kcb_main, null);

        initView(v);
        initActionBarView();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the handler exists on the main thread before any
        // send can start.
        mHandler = new MyHandler(this);
        // Lets this fragment receive options item callbacks; onOptionsItemSelected just defers to
        // the base class.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    private void initActionBarView() {
        if(getActivity() != null) {
            // The cast requires the host to be a DHCHomeActivity. Any other host throws
            // ClassCastException here.
            mHomeAct = (DHCHomeActivity)getActivity();

            mHomeAct.getActionBar().setIcon(R.drawable.icon_actionbar_home);
            mHomeAct.getActionBar().setTitle(getResources().getString(R.string.setting_feedback));
            mHomeAct.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView(View v) {
        mFeedbackEdt = (EditText) v.findViewById(R.id.edittext);
        mFeedbackEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same counter rule as the typed length over 100. For example, 37 characters shows
                // 37/100.
                int num = mFeedbackEdt.getEditableText().toString().length();
                String txt = new StringBuilder().append(num).append("/").append(100).toString();
                mCountTxt.setText(txt);
            }
        });
        mCountTxt = (TextView) v.findViewById(R.id.count);
        mContactEdt = (EditText) v.findViewById(R.id.contact);
    }

    private boolean checkFeedback() {
        boolean checked = false;
        // contact info can be empty
        String feedback = mFeedbackEdt.getEditableText().toString();
        // Only the body is required. An empty body shows a toast against the host activity and
        // blocks sending.
        if (feedback != null && feedback.length() > 0) {
            checked = true;
        } else {
            CommonUtil.showToast(getActivity(), R.string.content_empty, Toast.LENGTH_SHORT);
        }
        return checked;
    }

    public void btnClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.send:
                CommonUtil.hideSoftInputWindow(getActivity());
                if (checkFeedback()) {
                    // Progress is shown through the host activity, and handleMessage dismisses it
                    // there whatever the outcome.
                    mHomeAct.showProgress(getActivity(), R.string.progress_send_feedback, false);
                    new FeedbackThread().start();
                }
                break;
        }
    }

    public void handleMessage(Message msg) {

        // Results that arrive after the fragment has left its activity are dropped, since the
        // toast, the dialog and getString all need an attached context.
        if(getActivity() != null) {

            try {
                switch (msg.what) {
                    // On success the form stays visible with its text. Nothing is finished or
                    // cleared, and only the progress dialog is dismissed.
                    case 11111: // send feedback success
                        CommonUtil.showToast(getActivity(), R.string.feedback_send_success, Toast.LENGTH_SHORT);
                        mHomeAct.dismissProgress();
                        break;
                    // errors
                    default:
                        mHomeAct.dismissProgress();
                        // The text is the ApiException message. A null message falls back to the
                        // generic unknown-error string.
                        String text = (String) msg.obj;
                        if (text == null) {
                            text = getString(R.string.unknow_error);
                        }
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.app_name))
                                .setMessage(text)
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .create().show();
                        break;
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. mCaller is the only link used to
     * route messages back.
     */
    static class MyHandler extends Handler {
        FeedbackFragment mCaller;

        MyHandler(FeedbackFragment caller) {
            mCaller = caller;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mCaller != null)
                mCaller.handleMessage(msg);
        }
    }

    class FeedbackThread extends Thread {
        public FeedbackThread() {

        }

        public void run() {
            // One message carries either the success code or the API error code and text.
            Message msg = mHandler.obtainMessage();
            try {
                String contact = mContactEdt.getEditableText().toString().trim();
                String feedback = mFeedbackEdt.getEditableText().toString();
                DHChinaApp.getInstance().request.restaurantFeedback(contact, "", feedback,
                        CommonUtil.getAppVersion(getActivity()));
                msg.what = 11111;
                mHandler.sendMessage(msg);
            } catch (ApiException e) {
                Logger.e("FeedbackThread error : " + e.getMessage());
                if (mHandler != null) {
                    msg.obj = e.getMessage();
                    // The API error code becomes msg.what and lands in the default branch unless
                    // it equals 11111.
                    msg.what = e.getCode();
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
}

/*
 * Screen where the user types feedback and optional contact details and sends them to the server.
 * The send button checks that the feedback text is non-empty, shows a progress dialog and starts
 * FeedbackThread, which calls the request API off the UI thread and posts a Message to MyHandler.
 * MyHandler passes it to handleMessage on the main thread. On the success code that shows a toast
 * and closes the screen; on any other code it dismisses progress and shows the error text in a
 * dialog. A text watcher keeps a character counter in step with the feedback field.
 */
package com.bribero.android.mypage;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

public class FeedbackActivity extends DHCBaseActivity {
    private EditText mFeedbackEdt;
    private TextView mCountTxt;
    private EditText mContactEdt;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_main);

        // Created on the main thread, so messages posted from the worker thread are handled there.
        // It must exist before btnClick can start a FeedbackThread.
        mHandler = new MyHandler(this);

        initActionBarView();
        initView();
    }


    private void initActionBarView() {
        getActionBar().setIcon(R.drawable.icon_actionbar_home);
        getActionBar().setTitle(getResources().getString(R.string.setting_feedback));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up navigation reports RESULT_OK to the caller before closing.
            setResult(RESULT_OK);
            finish();
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void initView() {
        mFeedbackEdt = (EditText) findViewById(R.id.edittext);
        mFeedbackEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the current length over a fixed 100, so 12 characters gives
                // 12/100. It relies on mCountTxt, which initView assigns right after registering
                // this watcher and before any text change can fire it.
                int num = mFeedbackEdt.getEditableText().toString().length();
                String txt = new StringBuilder().append(num).append("/").append(100).toString();
                mCountTxt.setText(txt);
            }
        });
        mCountTxt = (TextView) findViewById(R.id.count);
        mContactEdt = (EditText) findViewById(R.id.contact);
    }

    private boolean checkFeedback() {
        boolean checked = false;
        // contact info can be empty
        String feedback = mFeedbackEdt.getEditableText().toString();
        // Only the body is required. An empty body shows a toast and returns false, so nothing is
        // sent.
        if (feedback != null && feedback.length() > 0) {
            checked = true;
        } else {
            CommonUtil.showToast(this, R.string.content_empty, Toast.LENGTH_SHORT);
        }
        return checked;
    }

    public void actionbarListener(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.title_txt:
            finish();
            break;
        }
    }
    /**
     * Hides the keyboard before validating. Only a valid body shows the progress dialog and starts
     * the worker thread, and handleMessage later dismisses that dialog on both outcomes.
     */
    public void btnClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.send:
            CommonUtil.hideSoftInputWindow(this);
            if (checkFeedback()) {
                showProgress(this, R.string.progress_send_feedback, false);
                new FeedbackThread().start();
            }
            break;
        }
    }

    public void handleMessage(Message msg) {
        try {
            // 11111 is the success code set by FeedbackThread. Every other value, including any
            // ApiException code, falls to the error branch.
            switch (msg.what) {
            case 11111: // send feedback success
                CommonUtil.showToast(this, R.string.feedback_send_success, Toast.LENGTH_SHORT);
                dismissProgress();
                finish();
                break;
            // errors
            default:
                dismissProgress();
                // The error text comes from the ApiException message. A null message falls back to
                // the generic unknown-error string.
                String text = (String) msg.obj;
                if (text == null) {
                    text = getString(R.string.unknow_error);
                }
                new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(text)
                    .setPositiveButton(getString(android.R.string.ok),null)
                    .create().show();
                break;
            }
        } catch (Exception e) {
            // Any exception while updating the UI is logged and swallowed, so the handler never
            // throws.
            Logger.e(e.getMessage());
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. The explicit mCaller link is what
     * routes messages back.
     */
    static class MyHandler extends Handler {
        FeedbackActivity mCaller;

        MyHandler(FeedbackActivity caller) {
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
            // Obtained up front so the same message carries either the success code or the error
            // code and text.
            Message msg = mHandler.obtainMessage();
            try {
                String contact = mContactEdt.getEditableText().toString().trim();
                String feedback = mFeedbackEdt.getEditableText().toString();
                // Blocking call, kept on this worker thread. The contact is trimmed but the body
                // is sent as typed, and the second argument is always an empty string.
                DHChinaApp.getInstance().request.restaurantFeedback(contact, "", feedback,
                        CommonUtil.getAppVersion(FeedbackActivity.this));
                msg.what = 11111;
                mHandler.sendMessage(msg);
            } catch (ApiException e) {
                Logger.e("FeedbackThread error : " + e.getMessage());
                if (mHandler != null) {
                    msg.obj = e.getMessage();
                    // The API error code becomes msg.what, so it lands in handleMessage's default
                    // branch unless it equals 11111.
                    msg.what = e.getCode();
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
}

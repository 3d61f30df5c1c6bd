/*
 * Shows a login form with an account field and a password field, and signs the user in. Typing in
 * either field runs updateUI, which enables the login button only when both fields hold text.
 * btnClick acts on the clicked view's id; a login click shows a progress dialog and starts
 * LoginThread, which calls accountLogin off the main thread and posts the outcome to MyHandler.
 * MyHandler passes it to handleMessage, which dismisses the dialog and then either broadcasts a
 * login-status change and finishes through LoginActivity, or shows an error alert. onCreate must
 * run before any click, because it creates the dialog and the handler.
 */
package com.bribero.android.usercenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;
import com.umeng.analytics.MobclickAgent;

public class LoginFragment extends DHCBaseFragment {

    /**
     * Created in onCreate, so it delivers messages on the looper of the thread that ran onCreate;
     * LoginThread posts its result here.
     */
    private MyHandler mHandler;

    private EditText mUserEditText;

    private EditText mPwdEditText;

    private BorderButton mLoginBtn;

    /**
     * A single progress dialog reused for every login attempt; handleMessage dismisses it on
     * success and on failure.
     */
    private ProgressDialog dialogUtil;

    private boolean isPwdVisible = false;

    private ImageView mPwdIcon;

    private ImageView mUserIcon;

    private View mDeleteAllBtn;

    /**
     * Only initView reads this, to pick the hint and icon; no code in this class assigns it, so it
     * stays 0.
     */
    private int mLoginType = 0;// 0 phone ,1 email

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogUtil = new ProgressDialog(getActivity());
        mHandler = new MyHandler(this);
        isPwdVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With a null parent, the root element's layout params from the XML are not applied.
        View root = inflater.inflate(R.layout.fragment_login_main, null);
        initView(root);
        return root;
    }

    /**
     * Whitespace counts as text, so " " in both fields enables login; with account "abc" and an
     * empty password, the delete button shows but login stays disabled.
     */
    private void updateUI() {
        boolean enableUser = !mUserEditText.getEditableText().toString()
                .equals("");
        mDeleteAllBtn.setVisibility(enableUser ? View.VISIBLE : View.INVISIBLE);
        boolean enablePwd = !mPwdEditText.getEditableText().toString()
                .equals("");
        mLoginBtn.setEnable(enableUser && enablePwd);

    }

    private void initView(View v) {
        // user name
        mUserEditText = (EditText) v.findViewById(R.id.user);
        mDeleteAllBtn = v.findViewById(R.id.delete_all);

        // Only afterTextChanged does work, so the button state is recomputed after each edit,
        // including the setText("") from delete_all.
        mUserEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateUI();
            }
        });
        // With mLoginType 0 the field hints at phone or email and shows the phone icon; any other
        // value selects the mail hint and icon.
        mUserEditText
                .setHint(mLoginType == 0 ? R.string.hint_input_phone_email
                        : R.string.hint_input_mail);
        mUserIcon = (ImageView) v.findViewById(R.id.user_icon);
        mUserIcon
                .setBackgroundResource(mLoginType == 0 ? R.drawable.icon_phone
                        : R.drawable.icon_mail);

        // pwd
        mPwdEditText = (EditText) v.findViewById(R.id.pwd);

        mPwdEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateUI();
            }
        });
        mPwdEditText.setInputType(isPwdVisible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));

        mPwdIcon = (ImageView) v.findViewById(R.id.img_eye);

        mLoginBtn = (BorderButton) v.findViewById(R.id.login);
        // Starts disabled because the watchers have not fired yet; the first edit in either field
        // lets updateUI decide.
        mLoginBtn.setEnable(false);
    }

    /**
     * Clicks on ids not listed here are ignored.
     */
    public void btnClick(View v) {
        switch (v.getId()) {
        case R.id.img_eye_container:
            isPwdVisible = !isPwdVisible;
            mPwdIcon.setSelected(isPwdVisible);
            mPwdEditText.setInputType(isPwdVisible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // Puts the cursor after the last character after the input type changes, so typing
            // continues at the end.
            mPwdEditText.setSelection(mPwdEditText.getEditableText()
                    .toString().length());
            break;

        case R.id.delete_all:
            mUserEditText.setText("");
            break;

        case R.id.select_other_way_singin:
            Intent i = new Intent(getActivity(), LoginEntranceActivity.class);
            i.putExtra("type", 0);
            // Started through the activity, not this fragment, so the result with request code 1
            // goes to the activity's onActivityResult.
            getActivity().startActivityForResult(i, 1);
            DHCUtil.trackEvent("click/select_other_way_login",
                    "click select_other_way_login", "");
            break;
        case R.id.login:
            dialogUtil.setMessage(getString(R.string.progress_login));
            dialogUtil.setIndeterminate(true);
            // Not cancelable, so the user cannot close it while LoginThread runs; only
            // handleMessage dismisses it.
            dialogUtil.setCancelable(false);
            dialogUtil.show();

            CommonUtil.hideSoftInputWindow(getActivity());

            new LoginThread().start();
            MobclickAgent.onEvent(getActivity(), "Log in ");
            break;
        case R.id.forgot_pwd:
            Intent intent = new Intent(getActivity(), CommonEditActivity.class);
            intent.putExtra("type", CommonEditActivity.ACTIVITY_TYPE_FORGOT_PWD);
            // Started through the fragment, so the result returns to this fragment with request
            // code 0.
            startActivityForResult(intent, 0);
            break;
        }
    }

    /**
     * Sends what 11111 when accountLogin returns normally; on ApiException it sends the
     * exception's code as what and its message as obj.
     */
    class LoginThread extends Thread {

        @Override
        public void run() {
            try {
                String userName = mUserEditText.getEditableText().toString();
                String pwd = mPwdEditText.getEditableText().toString();
                DHChinaApp.getInstance().request.accountLogin(userName, pwd);
                Message msg = mHandler.obtainMessage();
                msg.what = 11111;
                mHandler.sendMessage(msg);
            } catch (ApiException e) {
                Logger.e("LoginThread error : " + e.getMessage());
                Message msg = mHandler.obtainMessage();
                msg.what = e.getCode();
                msg.obj = e.getMessage();
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * handleMessage treats 11111 as success and any other what as an error. Any exception thrown
     * here, such as when the fragment has no activity, is caught and logged.
     */
    private void handleMessage(Message msg) {
        try {
            switch (msg.what) {
            case 11111:
                dialogUtil.dismiss();
                Intent intent = new Intent(
                        "com.deliveryherochina.android.LOGIN_STATUS_CHANGED");
                // Lets other receivers refresh their login state before the host is told to
                // complete; if the host is not a LoginActivity, the cast fails and the catch below
                // logs it.
                getActivity().sendBroadcast(intent);
                ((LoginActivity) getActivity()).complete();
                break;
            default:
                if (dialogUtil != null) {
                    dialogUtil.dismiss();
                }
                String msgStr = (String) msg.obj;
                // An error posted without a message, for example an ApiException with a null
                // message, falls back to the generic error text.
                if (msgStr == null) {
                    msgStr = getString(R.string.unknow_error);
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.yogiyo))
                        .setMessage(msgStr)
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .create().show();
                break;
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Forwards each message to the fragment's private handleMessage; messages are dropped when no
     * fragment is set.
     */
    static class MyHandler extends Handler {

        LoginFragment mCaller;

        MyHandler(LoginFragment activity) {
            mCaller = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mCaller != null) {
                mCaller.handleMessage(msg);
            }
        }
    };
}

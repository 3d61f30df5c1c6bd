/*
 * Runs the first steps of phone-number registration. Typing in either field runs updateUI, which
 * enables the register button only when both fields hold text. A register click checks for a
 * network and validates the input with checkUserNameAndPwd, then shows a progress dialog and
 * starts IsUserRegisterThread with the trimmed phone number. Results reach handleMessage through
 * MyHandler: what 11113 with arg1 tells whether the number is already registered, and if it is
 * not, the user confirms before SendSMSRequestThread starts. What 11112 opens VerifySMSActivity
 * with the entered credentials, and any other what shows an error alert.
 */
package com.bribero.android.usercenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.mypage.MobileWebPageActivity;
import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.thread.IsUserRegisterThread;
import com.bribero.android.network.thread.SendSMSRequestThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;
import com.umeng.analytics.MobclickAgent;

public class RegisteFragment extends DHCBaseFragment {

    public static final int SEND_SMS_SUCCESS = 0;

    /**
     * Created in onCreate and handed to both network threads, so they can post their results back
     * to handleMessage.
     */
    private MyHandler mHandler;

    private EditText mUserEditText;

    private EditText mPwdEditText;

    private BorderButton mRegisteBtn;

    /**
     * One progress dialog shared by the registration check and the SMS request; each branch of
     * handleMessage dismisses it.
     */
    private ProgressDialog dialogUtil;

    private boolean isPwdVisible = false;

    private ImageView mPwdIcon;

    private View mDeleteAllBtn;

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

        View root = inflater.inflate(R.layout.fragment_registe_main, null);
        initView(root);
        return root;
    }

    private void initView(View v) {

        mUserEditText = (EditText) v.findViewById(R.id.user);
        mDeleteAllBtn = v.findViewById(R.id.delete_all);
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

        // The password starts masked because onCreate resets isPwdVisible to false.
        mPwdEditText.setInputType(isPwdVisible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));

        mRegisteBtn = (BorderButton) v.findViewById(R.id.registe);
        // Disabled until updateUI sees text in both fields.
        mRegisteBtn.setEnable(false);
        mPwdIcon = (ImageView) v.findViewById(R.id.img_eye);
    }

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
        case R.id.registe:

            CommonUtil.hideSoftInputWindow(mUserEditText);

            // With no network, or when validation fails, no dialog or thread starts here; only
            // validation failures show an alert.
            if (CommonUtil.isNetworkAvailable(getActivity())) {
                if (checkUserNameAndPwd()) {
                    final String phoneNum = mUserEditText.getEditableText()
                            .toString().trim();
                    dialogUtil.setMessage(getString(R.string.progress_verify_user));
                    dialogUtil.setIndeterminate(true);
                    dialogUtil.setCancelable(false);
                    dialogUtil.show();
                    // The check uses the trimmed number, so surrounding spaces do not change which
                    // account is looked up.
                    new IsUserRegisterThread(mHandler, phoneNum).start();
                }
            }
            break;

        case R.id.user_agreement:
            String userAgreementUrl = RequestGateWay.INSTANCE
                    .getRegisterTerms();
            Intent i = new Intent(getActivity(), MobileWebPageActivity.class);
            i.putExtra(
                    "TITLE",
                    getString(R.string.wmcr_user_registe_agreement));
            i.putExtra("URL", userAgreementUrl);
            // Opens the terms page with the title and URL extras; the result returns to this
            // fragment with request code 0.
            startActivityForResult(i, 0);
            break;
        }
    }

    /**
     * Same rule as the login screen: whitespace counts as text, so the delete button shows and the
     * register button enables as soon as each field is non-empty.
     */
    private void updateUI() {
        boolean enableUser = !mUserEditText.getEditableText().toString()
                .equals("");
        mDeleteAllBtn.setVisibility(enableUser ? View.VISIBLE : View.INVISIBLE);

        boolean enablePwd = !mPwdEditText.getEditableText().toString()
                .equals("");
        mRegisteBtn.setEnable(enableUser && enablePwd);

    }

    /**
     * Checks in a fixed order and shows only the first failure: phone format, then password length
     * of at least 6, then no spaces. The phone is trimmed but the password is not, so "abcde"
     * fails on length, while " abcde" passes the length check and fails on its space; "abcdef"
     * with a valid phone returns true.
     */
    private boolean checkUserNameAndPwd() {
        String userName = mUserEditText.getEditableText().toString().trim();
        if (!CommonUtil.isValidePhoneNumber(userName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.yogiyo));
            builder.setMessage(getString(R.string.invalide_phone_num));
            builder.setPositiveButton(getString(R.string.btn_ok), null);
            builder.create().show();
            return false;
        } else {
            String pwd = mPwdEditText.getEditableText().toString();
            if (pwd.length() < 6) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(getString(R.string.yogiyo));
                builder.setMessage(getString(R.string.invalid_pwd_prompt_1));
                builder.setPositiveButton(getString(R.string.btn_ok), null);
                builder.create().show();
                return false;
            } else if (pwd.contains(" ")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(getString(R.string.yogiyo));
                builder.setMessage(getString(R.string.invalid_pwd_prompt_2));
                builder.setPositiveButton(getString(R.string.btn_ok), null);
                builder.create().show();
                return false;
            }
            return true;
        }
    }

    private void confirmBack() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.yogiyo));
        builder.setMessage(getString(R.string.confirm_exit_from_registe_activity));
        builder.setPositiveButton(getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);
        builder.create().show();
    }

    /**
     * Exceptions in any branch, such as a missing activity, are caught and logged instead of
     * crashing.
     */
    private void handleMessage(Message msg) {
        try {

            switch (msg.what) {
            case 11112:
                if (dialogUtil != null) {
                    dialogUtil.dismiss();
                }
                // Reads the fields when this message arrives, so edits made while the request ran
                // are what VerifySMSActivity receives.
                String userName = mUserEditText.getEditableText().toString();
                String pwd = mPwdEditText.getEditableText().toString();
                Intent intent = new Intent(getActivity(),
                        VerifySMSActivity.class);
                intent.putExtra("type", VerifySMSActivity.TYPE_FOR_REGISTE);
                intent.putExtra("user_name", userName);
                intent.putExtra("pwd", pwd);
                startActivityForResult(intent, 0);

                break;
            case 11113:
                if (dialogUtil != null) {
                    dialogUtil.dismiss();
                }
                // Only arg1 equal to 1 means registered; any other value is treated as a new
                // number.
                boolean registed = msg.arg1 == 1;
                if (!registed) {
                    MobclickAgent.onEvent(getActivity(), "Register");
                    // Declared final so the click listener can use it; the SMS goes to the number
                    // shown in the prompt, read when this message arrived.
                    final String phone = mUserEditText.getEditableText()
                            .toString().trim();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle(getString(R.string.yogiyo));
                    builder.setMessage(getString(R.string.send_verify_sms,
                            phone));
                    builder.setPositiveButton(getString(R.string.btn_good),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Reuses the shared dialog for the SMS request; it stays up
                                    // until the next message is handled.
                                    dialogUtil
                                            .setMessage(getString(R.string.send_sms));
                                    dialogUtil.setIndeterminate(true);
                                    dialogUtil.setCancelable(false);
                                    dialogUtil.show();
                                    new SendSMSRequestThread(mHandler, phone,
                                            "register").start();
                                    MobclickAgent.onEvent(getActivity(),
                                            "Register");
                                }
                            });
                    builder.setNegativeButton(getString(R.string.btn_cancel),
                            null);
                    builder.create().show();
                } else {
                    // An already registered number ends the flow with a toast and starts no SMS
                    // request.
                    CommonUtil.showToast(getActivity(),
                            R.string.user_registed, Toast.LENGTH_LONG);
                }
                break;
            default:
                if (dialogUtil != null) {
                    dialogUtil.dismiss();
                }
                // A message posted without text falls back to the generic error string.
                String msgStr = (String) msg.obj;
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

        RegisteFragment mActivity;

        MyHandler(RegisteFragment activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity != null) {
                mActivity.handleMessage(msg);
            }
        }
    };
}

/*
 * Shows the review already written for one order. onCreate fills in the restaurant name from the
 * intent, starts a CheckCommentThread for the "order_id" extra and shows a progress indicator. The
 * thread's result comes back through mHandler on the main thread. A GET_REVIEWINFO_DONE message
 * carries a ReviewInfo, which loadData spreads over the star row, the per-category scores, the
 * user's comment and the restaurant's reply, hiding each part that is empty. Any other message
 * code is treated as an error whose obj holds the text, shown in a dialog that closes the screen
 * when confirmed.
 */
package com.bribero.android.historyorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.home.Stars;
import com.bribero.android.network.data.ReviewInfo;
import com.bribero.android.network.thread.CheckCommentThread;

/**
 * HistoryOrderCheckCommentActivity 查看评价。
 */
public class HistoryOrderCheckCommentActivity extends DHCBaseActivity {
    /**
     * Success code handed to CheckCommentThread; mHandler treats any other what value as a
     * failure.
     */
    private static final int GET_REVIEWINFO_DONE = 0;// 获取评论信息

    private TextView mRestaurantNameTextView;
    private Stars mStars;
    private TextView mEvaluateInfoTextView;
    private TextView mUserComment;
    private TextView mUserCommentTime;
    private View mRestaurantFeedbackContainer;
    private TextView mRestaurantFeedback;
    private TextView mRestaurantFeedbackTime;
    String mOrderId;
    /**
     * The Handler is built on the main thread with no looper given, so results posted from the
     * background thread run where views may be changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_REVIEWINFO_DONE:
                dismissProgress();
                ReviewInfo obj = (ReviewInfo) msg.obj;
                // A null ReviewInfo only dismisses the progress and leaves the layout as inflated.
                if (obj != null) {
                    loadData(obj);
                }
                break;

            default:
                dismissProgress();
                // Failure messages carry their text in obj; a null obj falls back to the generic
                // unknown-error string.
                String errorMessage = (String) msg.obj;
                if (errorMessage == null) {
                    errorMessage = getString(R.string.unknow_error);
                }
                new AlertDialog.Builder(HistoryOrderCheckCommentActivity.this)
                        .setTitle(getString(R.string.yogiyo))
                        .setMessage(errorMessage)
                        .setPositiveButton(getString(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {
                                        // Confirming the error closes the activity, because the
                                        // screen has nothing to show without review data.
                                        finish();
                                    }
                                }).create().show();
                break;
            }
        };
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_order_check_comment);

        initActionBarView();

        mRestaurantNameTextView = (TextView) findViewById(R.id.restaurant_name);
        mRestaurantNameTextView.setText(getIntent().getStringExtra(
                "restaurant_name"));
        mRestaurantNameTextView.setVisibility(View.VISIBLE);

        // Stars wraps the head_container layout and draws the overall rating passed to setRating
        // in loadData.
        mStars = new Stars((LinearLayout) findViewById(R.id.head_container));

        mEvaluateInfoTextView = (TextView) findViewById(R.id.evaluate_info);
        mUserComment = (TextView) findViewById(R.id.user_comment);
        mUserCommentTime = (TextView) findViewById(R.id.user_comment_time);

        mRestaurantFeedbackContainer = findViewById(R.id.restaurant_feedback_container);
        mRestaurantFeedback = (TextView) findViewById(R.id.restaurant_feedback);
        mRestaurantFeedbackTime = (TextView) findViewById(R.id.restaurant_feedback_time);

        // The order_id extra is the only key used to fetch the review.
        mOrderId = getIntent().getStringExtra("order_id");
        getReviewInfo(mOrderId);
        showProgress(this, 0, true);
    }

    public void initActionBarView() {
        getActionBar().setIcon(R.drawable.icon_actionbar_home);
        getActionBar().setTitle(
                getResources().getString(R.string.check_restaurant_review));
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
        // The home button finishes the screen, and the call still goes on to super so the default
        // menu handling also runs.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * 查询订单的评论信息
     * 
     * @param orderId
     */
    private void getReviewInfo(String orderId) {
        showProgress(this, 0, true);
        new CheckCommentThread(mHandler, orderId, GET_REVIEWINFO_DONE).start();
    }

    /**
     * 根据查询到的评论情况设置评论界面的显示
     * 
     * @param reviewInfo
     */
    private void loadData(ReviewInfo reviewInfo) {
        int totalStar = reviewInfo.getTotalStar();
        mStars.setRating(totalStar);

        String evaluateInfo = "";

        // Each category is added only when its score is above zero, printed with a ".0" suffix.
        // For example, taste 4, service 0 and speed 3 give the taste text with "4.0", a space,
        // then the speed text with "3.0", and no service text.
        if (reviewInfo.getTasteStar() > 0) {
            evaluateInfo += getString(R.string.evaluate_info_taste,
                    reviewInfo.getTasteStar() + ".0")
                    + " ";
        }

        if (reviewInfo.getServiceStar() > 0) {
            evaluateInfo += getString(R.string.evaluate_info_service,
                    reviewInfo.getServiceStar() + ".0")
                    + " ";
        }

        if (reviewInfo.getSpeedStar() > 0) {
            evaluateInfo += getString(R.string.evaluate_info_speed,
                    reviewInfo.getSpeedStar() + ".0");
        }

        // When all three scores are zero or less the string stays empty and the whole line is
        // hidden rather than shown blank.
        if (!evaluateInfo.equals("")) {
            mEvaluateInfoTextView.setVisibility(View.VISIBLE);
            mEvaluateInfoTextView.setText(evaluateInfo);
        } else {
            mEvaluateInfoTextView.setVisibility(View.GONE);
        }

        String userComment = reviewInfo.getReviewContent();
        // The comment and its time are each hidden when null or empty, independently of each
        // other.
        mUserComment.setVisibility(((userComment != null && !userComment
                .equals("")) ? View.VISIBLE : View.GONE));
        mUserComment.setText(userComment);

        String userCommentTime = reviewInfo.getReviewTime();
        mUserCommentTime.setVisibility(((userCommentTime != null && !userCommentTime
                .equals("")) ? View.VISIBLE : View.GONE));
        mUserCommentTime.setText(userCommentTime);

        String restaurantFeedback = reviewInfo.getRestaurantFeedback();
        // The feedback container is hidden only when the reply text is missing. When a reply
        // exists, its time can still be hidden on its own if empty.
        if (restaurantFeedback != null && !restaurantFeedback.equals("")) {
            mRestaurantFeedback.setText(restaurantFeedback);

            String restaurantFeedbackTime = reviewInfo
                    .getRestaurantFeedbackTime();
            mRestaurantFeedbackTime
                    .setVisibility(((restaurantFeedbackTime != null && !restaurantFeedbackTime
                            .equals("")) ? View.VISIBLE : View.GONE));
            mRestaurantFeedbackTime.setText(restaurantFeedbackTime);
        } else {
            mRestaurantFeedbackContainer.setVisibility(View.GONE);
        }
    }

}

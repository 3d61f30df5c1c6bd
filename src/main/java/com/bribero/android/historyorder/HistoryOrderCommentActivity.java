/*
 * Lets the user rate a past order and submit the review. Touches on the five star views set
 * mTotalEvaluate. When a gesture ends, a SHOW_SEEKBAR_GROUP message inserts the inflated group of
 * flavor, service and speed seek bars into the container once and enables submit. Each bar's
 * progress maps to a score from 1 to 5 with a mood image and a label that follows the thumb. On
 * release, a background thread steps the bar to that score's exact progress. submitReview packs
 * the scores, comment and delivery time into a ReviewSubmitInfo sent by SubmitReviewThread. Its
 * reply returns through MyHandler to handleMessage: 11111 marks the order reviewed and finishes,
 * and other codes show an error dialog.
 */
package com.bribero.android.historyorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.network.data.ReviewSubmitInfo;
import com.bribero.android.network.thread.SubmitReviewThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.umeng.analytics.MobclickAgent;

// 评论
public class HistoryOrderCommentActivity extends DHCBaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
	/**
	 * Root layout into which the seek bar group is inserted at child index 3.
	 */
	private LinearLayout mContainer;

	private View mStar1;
	private View mStar2;
	private View mStar3;
	private View mStar4;
	private View mStar5;

	private EditText mEvaluateContentEditText;
	private EditText mDeliveryTimeEditText;
	private BorderButton mSubmitBtn;
	private TextView mRestaurantNameTxt;

	private View mSeekBarContainer;

	private SeekBar mSeekBarFlavor;
	private SeekBar mSeekBarService;
	private SeekBar mSeekBarSpeed;
	
	private View mLableFlavor;
    private ImageView mLableFlavorImg;
	private View mLableService;
	private ImageView mLableServiceImg;
	private View mLableSpeed;
	private ImageView mLableSpeedImg;

	private String mOrderId;

	/**
	 * Overall star rating chosen by touch; it stays 0 until a star is hit and is sent as a string.
	 */
	private int mTotalEvaluate = 0;

	/**
	 * Guards the one-time insertion of the seek bar group; once true, later SHOW_SEEKBAR_GROUP
	 * messages do nothing.
	 */
	private boolean mSeekBarGroupAvailable = false;
	/**
	 * Category scores from getSelectIndex, 1 to 5, or 0 while the matching bar has never moved.
	 */
	private int mFlavorEvaluate = 0;
	private int mServiceEvaluate = 0;
	private int mSpeedEvaluate = 0;

	/**
	 * Posted by onTouch; handleMessage separately treats 11111 as a successful submit and any
	 * other code as an error.
	 */
	private static final int SHOW_SEEKBAR_GROUP = 0;

	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_order_comment_main);

		mOrderId = getIntent().getStringExtra("order_id");

		// MyHandler forwards every message to this activity's handleMessage. It is created before
		// initView so the touch listeners set there always find it ready.
		mHandler = new MyHandler(this);

		initView();
	}
    
	@Override
	public void finish() {
		// Every call to finish, whether from home, success or the system back path, reports result
		// code 1000 to the caller.
		setResult(1000);
		super.finish();
	}
	
	/**
	 * Touching a bar or its mood image while the bar sits at 0 moves it to 1. That change fires
	 * onProgressChanged, so a score of 1 and its mood appear at once. Returning false lets the bar
	 * still handle the touch as a drag.
	 */
	private class SeekBarOnTouchListener implements View.OnTouchListener{

		@Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            switch(arg0.getId()){
            case R.id.seekbar_flavor:
            case R.id.label_flavor_img:
                if(mSeekBarFlavor.getProgress() == 0){
                    mSeekBarFlavor.setProgress(1);
                }
                break;
            case R.id.seekbar_service:
            case R.id.label_service_img:
                if(mSeekBarService.getProgress() == 0){
                    mSeekBarService.setProgress(1);
                }
                break;
            case R.id.seekbar_speed:
            case R.id.label_speed_img:
                if(mSeekBarSpeed.getProgress() == 0){
                    mSeekBarSpeed.setProgress(1);
                }
                break;
            }
	        return false;
        }
	    
	}

	SeekBarOnTouchListener mSeekBarOnTouchListener = new SeekBarOnTouchListener();
	private void initView() {
		initActionBarView();

		mContainer = (LinearLayout) findViewById(R.id.container);

		mRestaurantNameTxt = (TextView) findViewById(R.id.restaurant_name);
		mRestaurantNameTxt.setText(getIntent().getStringExtra(
				"restaurant_name"));

		LayoutInflater inflater = LayoutInflater.from(this);
		// The group is inflated without a parent, so it stays off screen until handleMessage adds
		// it to mContainer.
		mSeekBarContainer = inflater.inflate(
				R.layout.history_order_comment_seekbar_group, null, false);

		mSeekBarFlavor = (SeekBar) mSeekBarContainer
				.findViewById(R.id.seekbar_flavor);
		mSeekBarFlavor.setOnSeekBarChangeListener(this);
		mSeekBarFlavor.setOnTouchListener(mSeekBarOnTouchListener);

		mSeekBarService = (SeekBar) mSeekBarContainer
				.findViewById(R.id.seekbar_service);
		mSeekBarService.setOnSeekBarChangeListener(this);
		mSeekBarService.setOnTouchListener(mSeekBarOnTouchListener);

		mSeekBarSpeed = (SeekBar) mSeekBarContainer
				.findViewById(R.id.seekbar_speed);
		mSeekBarSpeed.setOnSeekBarChangeListener(this);
		mSeekBarSpeed.setOnTouchListener(mSeekBarOnTouchListener);

		mLableFlavor = mSeekBarContainer.findViewById(R.id.label_flavor);
		mLableService = mSeekBarContainer.findViewById(R.id.label_service);
		mLableSpeed = mSeekBarContainer.findViewById(R.id.label_speed);
		mLableFlavorImg = (ImageView) mSeekBarContainer.findViewById(R.id.label_flavor_img);
		mLableFlavorImg.setOnTouchListener(mSeekBarOnTouchListener);
				
		mLableServiceImg = (ImageView) mSeekBarContainer.findViewById(R.id.label_service_img);
        mLableServiceImg.setOnTouchListener(mSeekBarOnTouchListener);
        
        mLableSpeedImg = (ImageView) mSeekBarContainer.findViewById(R.id.label_speed_img);
        mLableSpeedImg.setOnTouchListener(mSeekBarOnTouchListener);

		mStar1 = findViewById(R.id.start_1);
		mStar1.setOnTouchListener(this);

		mStar2 = findViewById(R.id.start_2);
		mStar2.setOnTouchListener(this);

		mStar3 = findViewById(R.id.start_3);
		mStar3.setOnTouchListener(this);

		mStar4 = findViewById(R.id.start_4);
		mStar4.setOnTouchListener(this);

		mStar5 = findViewById(R.id.start_5);
		mStar5.setOnTouchListener(this);

		mEvaluateContentEditText = (EditText) findViewById(R.id.comment);
		mDeliveryTimeEditText = (EditText) findViewById(R.id.delivery_cost);
		mDeliveryTimeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    MobclickAgent.onEvent(HistoryOrderCommentActivity.this, "Fill in delivery time");
                }
            }
        });
		
		mSubmitBtn = (BorderButton) findViewById(R.id.submit_evaluate);
		// Submit stays disabled until the first star gesture has revealed the seek bars.
		mSubmitBtn.setEnable(false);
	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(
				getResources().getString(R.string.fill_comment_title));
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

	private void showStar() {
		// Stars up to mTotalEvaluate are lit. For example, 3 lights stars one to three and clears
		// four and five, and 0 clears all.
		mStar1.setBackgroundResource((mTotalEvaluate >= 1 ? R.drawable.star_select
						: R.drawable.star_unselect));

		mStar2.setBackgroundResource((mTotalEvaluate >= 2 ? R.drawable.star_select
						: R.drawable.star_unselect));

		mStar3.setBackgroundResource((mTotalEvaluate >= 3 ? R.drawable.star_select
						: R.drawable.star_unselect));

		mStar4.setBackgroundResource((mTotalEvaluate >= 4 ? R.drawable.star_select
						: R.drawable.star_unselect));

		mStar5.setBackgroundResource((mTotalEvaluate >= 5 ? R.drawable.star_select
						: R.drawable.star_unselect));

	}

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.submit_evaluate:
		    MobclickAgent.onEvent(this, "Submit review");
			submitReview();
			break;

		default:
			break;
		}
	}

	public void submitReview() {
		String comment = mEvaluateContentEditText.getEditableText().toString().trim();
		String time = mDeliveryTimeEditText.getEditableText().toString().trim();
		
		// Every score is sent as a decimal string, so a category bar never touched sends "0".
		ReviewSubmitInfo reviewSubmitInfo = new ReviewSubmitInfo(
				mOrderId, mTotalEvaluate + "",
				mFlavorEvaluate + "", mServiceEvaluate + "",
				mSpeedEvaluate + "", comment.trim(), time.trim());
		
		showProgress(this, R.string.submit_review, false);
		new SubmitReviewThread(mHandler, reviewSubmitInfo).start();
	}

	/**
	 * Maps progress to a score using cut points midway between 0, 25, 50, 75 and 100. For example,
	 * 12 gives 1, 13 gives 2, 63 gives 4 and 88 gives 5. Any value of 12 or less gives 1.
	 */
	private int getSelectIndex(int progress) {
		return progress > 87 ? 5 : (progress > 62 ? 4
				: (progress > 37 ? 3 : (progress > 12 ? 2 : 1)));
	}

	/**
	 * Any index outside 1 to 5, such as the 0 of an untouched category, gets the disabled mood
	 * image.
	 */
	private int getMoodResId(int moodIndex) {
		switch (moodIndex) {
		case 1:
			return R.drawable.comment_mood_1;
		case 2:
			return R.drawable.comment_mood_2;
		case 3:
			return R.drawable.comment_mood_3;
		case 4:
			return R.drawable.comment_mood_4;
		case 5:
			return R.drawable.comment_mood_5;
		default:
			return R.drawable.comment_mood_disable;
		}
	}

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
	    final float SEEKBAR_PADDING = 20; 
        // Label offset in pixels is the bar width less 20dp, scaled by progress out of 100. For
        // example, a 300px bar with 20dp equal to 40px at progress 50 gives 260 × 50 / 100 = 130.
        int paddingLeft = (int)((seekBar.getWidth() - CommonUtil.dip2px(this, SEEKBAR_PADDING)) * progress / 100);
        seekBar.setThumb(getResources().getDrawable(
				R.drawable.seekbar_thumb_on));
		// Bars are told apart by view id; each branch updates only its own score, mood image and
		// label position.
		if (seekBar.getId() == mSeekBarFlavor.getId()) {
			mFlavorEvaluate = getSelectIndex(progress);
			mLableFlavorImg.setBackgroundResource(getMoodResId(mFlavorEvaluate));

            mLableFlavor.setPadding(paddingLeft, 0, 0, 0);
				
		} else if (seekBar.getId() == mSeekBarService.getId()) {
			mServiceEvaluate = getSelectIndex(progress);
			mLableServiceImg.setBackgroundResource(getMoodResId(mServiceEvaluate));

            mLableService.setPadding(paddingLeft, 0, 0, 0);
			
		} else if (seekBar.getId() == mSeekBarSpeed.getId()) {
			mSpeedEvaluate = getSelectIndex(progress);
			mLableSpeedImg.setBackgroundResource(getMoodResId(mSpeedEvaluate));

            mLableSpeed.setPadding(paddingLeft, 0, 0, 0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing a bar starts the snap to the nearest score's exact position.
		setProgressSmooth(seekBar);
	}

	/**
	 * front is true when the bar is past the target, so it steps down; otherwise it steps up, one
	 * unit every 15 ms until it reaches the target. For example, releasing at 70 gives score 4 and
	 * target 75, reached after five steps of about 75 ms. At 40, score 3 sets target 50 and the
	 * bar steps up ten times.
	 */
	private void setProgressSmooth(final SeekBar seekBar) {
		final int sIndex = getSelectIndex(seekBar.getProgress());
		final boolean front = seekBar.getProgress() > getProgress(sIndex);
		new Thread() {
			@Override
			public void run() {
				try {
					int target = getProgress(sIndex);
					while (true) {
						int progress = seekBar.getProgress();
						if (front) {
							if (progress <= target) {
								break;
							}
							seekBar.setProgress(progress - 1);
						} else {
							if (progress >= target) {
								break;
							}
							seekBar.setProgress(progress + 1);
						}
						Thread.sleep(15);

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Inverse of getSelectIndex: 1 gives 0, 2 gives 25, 3 gives 50, 4 gives 75 and 5 gives 100.
	 * Any other index gives 0.
	 */
	private int getProgress(int index) {
		return index == 5 ? 100 : (index == 4 ? 75 : (index == 3 ? 50
				: (index == 2 ? 25 : 0)));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The touch's x in the star row, where the stars' left and right are measured.
		float x = v.getLeft() + event.getX();
		// The star checks run from 5 down to 1, so if x falls inside more than one star, the
		// lowest star wins. Because the bounds are exclusive, a touch on an edge or in a gap keeps
		// the previous rating.
		if (x > mStar5.getLeft()
				&& x < mStar5.getRight()) {
			mTotalEvaluate = 5;
		}

		if (x > mStar4.getLeft()
				&& x < mStar4.getRight()) {
			mTotalEvaluate = 4;
		}

		if (x > mStar3.getLeft()
				&& x < mStar3.getRight()) {
			mTotalEvaluate = 3;
		}

		if (x > mStar2.getLeft()
				&& x < mStar2.getRight()) {
			mTotalEvaluate = 2;
		}

		if (x > mStar1.getLeft()
				&& x < mStar1.getRight()) {
			mTotalEvaluate = 1;
		}
		// Stars are redrawn on every event, including moves, so dragging along the row updates
		// them live.
		showStar();

		// Only the end of a gesture reveals the seek bars; repeats are ignored by
		// mSeekBarGroupAvailable.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP) {
			mHandler.sendEmptyMessage(SHOW_SEEKBAR_GROUP);
		}

		// Returning true consumes the down event, so the moves and final up of the same gesture
		// keep arriving here.
		return true;
	}

	/**
	 * A static handler that keeps the activity in an explicit field and passes messages to it only
	 * while that field is set.
	 */
	static class MyHandler extends Handler {
		HistoryOrderCommentActivity mActivity;

		MyHandler(HistoryOrderCommentActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null)
				mActivity.handleMessage(msg);
		}

	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_SEEKBAR_GROUP:
			if (!mSeekBarGroupAvailable) {
				mSubmitBtn.setEnable(true);
				mSeekBarGroupAvailable = true;
				// Index 3 fixes the group's position among the container's children. The container
				// must already hold at least three children, or addView rejects the index.
				mContainer.addView(mSeekBarContainer, 3);
			}
			break;
		case 11111:
			// 评论提交成功
			int type = getIntent().getIntExtra("type", 0);
			// The order-update action is broadcast only when the intent's type extra is 1; the
			// default of 0 skips it.
			if (type == 1) {
				sendBroadcast(new Intent("com.deliveryherochina.android.USER_ORDER_UPDATE"));
			}
			CommonUtil.showToast(this, R.string.review_submit_success,
					Toast.LENGTH_SHORT);
			// The order is marked reviewed locally before finish, which also sets result code
			// 1000.
			DBHelper.getInstance().markHistoryOrderInfoReviewed(
					mOrderId, true);
			dismissProgress();
			finish();
			break;

		default:
			dismissProgress();
			String errorMessage = (String) msg.obj;
			if (errorMessage == null) {
				errorMessage = getString(R.string.unknow_error);
			}
			// Unlike the viewing screen, this dialog has no click action, so the form stays open
			// and can be submitted again.
			new AlertDialog.Builder(this).setTitle(
					getString(R.string.yogiyo)).setMessage(errorMessage)
					.setPositiveButton(getString(R.string.btn_ok), null).create()
					.show();

			break;
		}
	}

}

/*
 * Pages through a restaurant's comments ten at a time, with each request made by a background
 * thread that answers through mHandler. onCreate reads the mode and restaurant id from the
 * arguments and asks for page 1 before any view exists; the view then shows a progress bar until
 * the first answer. Each answer is appended to mCommentsList, which backs the adapter, and updates
 * the total, the host CommentActivity's tab title, the empty view and the footer. Scrolling near
 * the end calls loadMoreItems, which allows one request at a time and stops once the pages cover
 * the total.
 */
package com.bribero.android.home;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.network.data.RestaurantsComments;
import com.bribero.android.network.data.RestaurantsCommentsItem;
import com.bribero.android.network.thread.GetRestaurantCommentsListThread;
import com.bribero.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CommentFragment extends Fragment {
	/**
	 * Also sets the end test: more pages exist only while mCurrentPage * PAGE_SIZE is below the
	 * total.
	 */
	private static final int PAGE_SIZE = 10;
	private View mEmptyView;
	private ListView mListView;
	private CommentAdapter mListAdapter;
	private boolean mShowAllComment = false;
	/**
	 * Any other message code is handled as a failure whose obj is an error String.
	 */
	private static final int GET_COMMENTS_DONE = 0;
	/**
	 * Set by the first answer. It enables scroll loading and stops the progress bar from being
	 * shown again when the view is recreated.
	 */
	private boolean mGetDataDone = false;
	private ProgressBar mProgressBar;
	private String mRestaurantId;
	ArrayList<RestaurantsCommentsItem> mCommentsList = new ArrayList<RestaurantsCommentsItem>();

	/**
	 * One-based number of the last page asked for.
	 */
	private int mCurrentPage = 1;
	private int mCommentTotalCount = 0;
	/**
	 * Set only for pages after the first, so a failed first request leaves mCurrentPage at 1.
	 */
	private boolean loadingData = false;

	View mFooterView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShowAllComment = getArguments().getBoolean("show_all_comment");
		mRestaurantId = getArguments().getString("restaurant_id");
		// The adapter wraps mCommentsList itself, so appending to the list and calling
		// notifyDataSetChanged is enough to refresh the rows.
		if (mListAdapter == null) {
			mListAdapter = new CommentAdapter(getActivity(),
					R.layout.comment_fragment_item, mCommentsList);
		}
		getCommentsList(mCurrentPage, PAGE_SIZE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.comment_fragment_main, null);
		initView(root);
		return root;
	}

	private void initView(View root) {
		mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		mListView = (ListView) root.findViewById(R.id.listview);
		mListView.setFooterDividersEnabled(false);
		mFooterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.comment_fragment_footer, null);
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(mFooterView);
		mListView.setAdapter(mListAdapter);
		if (!mGetDataDone) {
			showProgress();
		}
		mEmptyView = root.findViewById(R.id.emptyView);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer. Nothing loads until the first page has
				// arrived; then it loads when fewer than 3 rows remain below the visible
				// ones. For example, 12 rows with first 6 and 4 visible gives 2, which triggers a
				// load.
				if (mGetDataDone
						&& totalItemCount
								- (firstVisibleItem + visibleItemCount) < 3) {
					loadMoreItems();
				}

			}
		});
	}

	private void showProgress() {
		mListView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void dismissProgress() {
		mListView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	private void getCommentsList(int page, int pageSize) {
		// The filter argument is 0 when all comments are shown and 1 for the content-only tab.
		new GetRestaurantCommentsListThread(mHandler, GET_COMMENTS_DONE,
				mShowAllComment ? 0 : 1, mRestaurantId, page, pageSize).start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A message that arrives after the fragment has left its activity is dropped, since
			// the code below needs the activity.
			if (getActivity() == null) {
				return;
			}
			try {
				switch (msg.what) {
				case GET_COMMENTS_DONE:
					dismissProgress();
					mGetDataDone = true;
					loadingData = false;
					RestaurantsComments obj = (RestaurantsComments) msg.obj;
					mCommentTotalCount = obj.getTotalCount();
					Logger.print("current loading count:" + obj.getItems().size());
					// In content-only mode, items whose haveContent() is false are dropped here.
					for (RestaurantsCommentsItem item : obj.getItems()) {
						if (mShowAllComment) {
							mCommentsList.add(item);
						} else {
							if (item.haveContent()) {
								mCommentsList.add(item);
							}
						}
					}
					// Tab 1 holds the all-comments page and tab 0 the content-only page, matching
					// the order in CommentActivity.
					if (mShowAllComment) {
						String title = getActivity().getString(
								R.string.all_comment,
								mCommentTotalCount);
						((CommentActivity) getActivity()).mTabs
								.setTextViewText(1, title);
					} else {
						String title = getActivity().getString(
								R.string.have_conent_comment,
								mCommentTotalCount);
						((CommentActivity) getActivity()).mTabs
								.setTextViewText(0, title);
					}
					if (mEmptyView != null) {
						mEmptyView
								.setVisibility(mCommentsList.size() == 0 ? View.VISIBLE
										: View.GONE);
					}
					mListAdapter.notifyDataSetChanged();
					// For example, with 23 comments, page 2 gives 20 and keeps the footer, while
					// page 3 gives 30 and removes it.
					if(mCurrentPage * PAGE_SIZE >= mCommentTotalCount){
						mListView.removeFooterView(mFooterView);
					}
					break;


				default:
					dismissProgress();
					// A later page that failed is asked for again on the next scroll.
					if (loadingData) {
						mCurrentPage--;
					}
					loadingData = false;
					// The failure text is read from msg.obj; a null falls back to a generic error
					// string.
					String message = (String) msg.obj;
					if (message == null) {
						message = getString(R.string.unknow_error);
					}
					AlertDialog alertDialog = new AlertDialog.Builder(
							getActivity())
							.setTitle(getString(R.string.yogiyo))
							.setMessage(message)
							.setPositiveButton(getString(R.string.btn_ok), null)
							.create();
					alertDialog.show();
					break;
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	};

	private void loadMoreItems() {
		if (loadingData) {
			return;
		}
		// For example, with a total of 10, page 1 already covers 10 and nothing more is asked for.
		if(mCurrentPage * PAGE_SIZE >= mCommentTotalCount){
			return;
		}
		loadingData = true;
		// The page advances before the request is sent, and steps back if the request fails.
		mCurrentPage++;
		getCommentsList(mCurrentPage, PAGE_SIZE);
	}

	/**
	 * Static, so it holds no reference to the fragment; each row reads everything from its item.
	 */
	static class CommentAdapter extends ArrayAdapter<RestaurantsCommentsItem> {
		private LayoutInflater mInflater;
		private int mResId;

		public CommentAdapter(Context context, int textViewResourceId,
				List<RestaurantsCommentsItem> objects) {
			super(context, textViewResourceId, objects);
			this.mInflater = LayoutInflater.from(context);
			this.mResId = textViewResourceId;
		}

		static class CommentViewHolder {
			Stars stars;
			TextView nickName;
			TextView userComment;
			TextView userCommentTime;
			View restaurantFeedbackContainer;
			TextView restaurantFeedback;
			TextView restaurantFeedbackTime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			RestaurantsCommentsItem item = getItem(position);
			if (v == null) {
				CommentViewHolder viewHolder = new CommentViewHolder();
				v = mInflater.inflate(mResId, null);
				viewHolder.stars = new Stars(v);
				viewHolder.nickName = (TextView) v.findViewById(R.id.nick_name);
				viewHolder.userComment = (TextView) v
						.findViewById(R.id.user_comment);
				viewHolder.userCommentTime = (TextView) v
						.findViewById(R.id.user_comment_time);
				viewHolder.restaurantFeedbackContainer = v
						.findViewById(R.id.restaurant_feedback_container);
				viewHolder.restaurantFeedback = (TextView) v
						.findViewById(R.id.restaurant_feedback);
				viewHolder.restaurantFeedbackTime = (TextView) v
						.findViewById(R.id.restaurant_feedback_time);
				v.setTag(viewHolder);
			}
			// Read from the tag whether the row was just inflated or recycled.
			CommentViewHolder viewHolder = (CommentViewHolder) v.getTag();
			viewHolder.stars.setRating(item.getRating());
			viewHolder.nickName.setText(item.getNickname());
			// An empty comment string hides its text view.
			viewHolder.userComment
					.setVisibility(item.getComment().equals("") ? View.GONE
							: View.VISIBLE);
			viewHolder.userComment.setText(item.getComment());
			viewHolder.userCommentTime.setText(item.getCreated_at());

			// The feedback text and time are written only when feedback is present; otherwise the
			// whole container is hidden.
			if (item.getRestaurantFeedback().equals("")) {
				viewHolder.restaurantFeedbackContainer.setVisibility(View.GONE);
			} else {
				viewHolder.restaurantFeedbackContainer
						.setVisibility(View.VISIBLE);
				viewHolder.restaurantFeedback.setText(item
						.getRestaurantFeedback());
				viewHolder.restaurantFeedbackTime.setText(item
						.getRestaurantFeedbackTime());
			}
			return v;

		}

	}

}

/*
 * Implements the left navigation drawer: five fixed entries rendered by MenuArrayAdapter, with an
 * unread push-message badge on the fourth entry. The unread count is read from DBHelper on a plain
 * worker thread. MyHandler then delivers a message on the main thread, and the fragment rebinds
 * the adapter so getView picks up the new count. A broadcast receiver registered in onCreate and
 * removed in onDestroy refreshes the drawer on login and push-message changes. Row clicks reach
 * btnClick, which reads the row position from the tag that getView set.
 */
package com.bribero.android.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Logger;
import com.umeng.analytics.MobclickAgent;

public class LeftDrawerFragment extends DHCBaseFragment {
	
	private ListView menuList;
	private MenuArrayAdapter adapter;
	private int currentSelectPosition = 0;//当前被选中的menu
	/**
	 * Written by the worker thread in getUnreadPushMsgCount and read by getView on the UI thread
	 * after the handler message arrives.
	 */
	private int mUnreadPushMsgCount = 0;
	private static final int GET_PUSH_MSG_COUNT_DONE = 0;
	
	private MyHandler mHandler;
	private MyBroadcastReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The no-argument Handler constructor binds to the current thread's looper. Creating it in
        // onCreate therefore ties it to the main thread, where handleMessage will run.
        mHandler = new MyHandler(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.deliveryherochina.android.LOGIN_STATUS_CHANGED");
		filter.addAction("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE");
		filter.addAction("com.deliveryherochina.android.PUSH_MSG_UPDATE");
		
		mReceiver = new MyBroadcastReceiver();
		// Registered through the activity here and unregistered through it in onDestroy. The two
		// calls must stay paired.
		getActivity().registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SlidingMenu");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SlidingMenu");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.left_drawer, null);
		menuList = (ListView) root.findViewById(R.id.menu_list);
		adapter = new MenuArrayAdapter(getActivity());
		// The order of these adds fixes positions 0 to 4. btnClick's tracking branches and the
		// badge check in getView both depend on that order.
		adapter.add(new MenuItem(getResources().getString(R.string.want_order), R.drawable.ic_menu_order));
		adapter.add(new MenuItem(getResources().getString(R.string.my_order), R.drawable.ic_menu_my_order));
		adapter.add(new MenuItem(getResources().getString(R.string.account_manager), R.drawable.ic_menu_account_manager));
		adapter.add(new MenuItem(getResources().getString(R.string.setting_feedback), R.drawable.ic_menu_feedback));
		adapter.add(new MenuItem(getResources().getString(R.string.more), R.drawable.ic_menu_more));
		
		menuList.setAdapter(adapter);
		updateUI();
		getUnreadPushMsgCount();
		return root;
	}
	
	public void updateUI() {
		adapter.notifyDataSetChanged();
	}
	
	public void btnClick(View v) {
		switch (v.getId()) {
			case R.id.left_drawer:
			    // The tag was set to the row position in getView. It is boxed as an Integer, so it
			    // is cast back here.
			    int position = (Integer)v.getTag();
			    if (position == 0) {
					DHCUtil.trackEvent("click/sliding_menu","click want order","");
					MobclickAgent.onEvent(getActivity(), "Menu-order");
			    } else if (position == 1) {
					DHCUtil.trackEvent("click/sliding_menu","click my order","");
					MobclickAgent.onEvent(getActivity(), "Menu-history order");
			    } else if (position == 2) {
					DHCUtil.trackEvent("click/sliding_menu","click account mananger","");
					MobclickAgent.onEvent(getActivity(), "Menu-personal center");
			    } else if (position == 3) {
					DHCUtil.trackEvent("click/sliding_menu","click feedback","");
					MobclickAgent.onEvent(getActivity(), "Menu-feedback");
			    } else if (position == 4) {
					DHCUtil.trackEvent("click/sliding_menu","click more","");
					MobclickAgent.onEvent(getActivity(), "Menu-more");
			    }

				DHCHomeActivity homeActivity = (DHCHomeActivity) getActivity();
				// The position is compared directly with the activity's current fragment id, so
				// the two must share numbering. Clicking the current entry returns before the list
				// is refreshed.
				if (homeActivity.getCurrentFragmentID() == position) {
					return;
				}else{
					currentSelectPosition = position;
				}
				adapter.notifyDataSetChanged();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {

					}
				}, 50);
				break;
			default:
				break;

		}
	}
	public void setCurrentSelectPostion(int index) {
		currentSelectPosition = index;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public void getUnreadPushMsgCount() {
		new Thread() {
			public void run() {
				// The database query runs off the main thread. Only the handler message brings the
				// result back to the UI thread.
				mUnreadPushMsgCount = DBHelper.getInstance().getUnreadPushMessageCount();
				mHandler.sendEmptyMessage(GET_PUSH_MSG_COUNT_DONE);
			}
		}.start();
	}
	
	/**
	 * This sets nothing itself. It only rebinds the rows so getView reads the already-updated
	 * mUnreadPushMsgCount.
	 */
	private void setUnreadPushMsgCount() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public class MenuArrayAdapter extends ArrayAdapter<MenuItem> {
		public MenuArrayAdapter(Context context) {
			// A resource id of 0 is fine here because getView always inflates its own layout.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.left_drawer_menu_item, null);
			}
			
			final View container = view.findViewById(R.id.left_drawer);
			// btnClick reads this tag to know which entry was tapped.
			container.setTag(position);
			ImageView icon = (ImageView) view.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView mUnreadPushMsgTxt = (TextView)view.findViewById(R.id.push_msg_count);
			// The badge is hidden first so a recycled row never keeps a badge from position 3.
			mUnreadPushMsgTxt.setVisibility(View.GONE);
			if (position == 3) { //信息
				// A count of 0 hides the badge. A count of 3, for example, shows it with the text
				// "3".
				mUnreadPushMsgTxt.setVisibility(mUnreadPushMsgCount == 0 ? View.GONE : View.VISIBLE);
				mUnreadPushMsgTxt.setText(mUnreadPushMsgCount + "");
			}
			TextView title = (TextView) view.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);
			return view;
		}
	}
	
    private class MenuItem  {
    	public String tag;
    	public int iconRes;

    	public MenuItem(String tag, int iconRes) {
    		this.tag = tag;
    		this.iconRes = iconRes;
    	}
    }
    
	class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// These are two independent checks. A login change only rebinds the rows, while either
			// push-message action also re-queries the unread count.
			if(intent.getAction().equals("com.deliveryherochina.android.LOGIN_STATUS_CHANGED")){
				updateUI();
			}
			if (intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG_UPDATE")
					|| intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE")) {
				getUnreadPushMsgCount();
			}
		}
		
	}
	
	/**
	 * Any exception raised while handling a message is logged and not rethrown.
	 */
	private void handleMessage(Message message) {
		try {
			switch (message.what) {
			case GET_PUSH_MSG_COUNT_DONE:
				setUnreadPushMsgCount();
				break;
			default:
				break;
		}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}
	
	/**
	 * A static nested class, so the fragment it forwards to is the one passed explicitly to the
	 * constructor.
	 */
	static class MyHandler extends Handler {
		LeftDrawerFragment mFragment;

		MyHandler(LeftDrawerFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mFragment != null) {
				mFragment.handleMessage(msg);
			}
		}
	}
}

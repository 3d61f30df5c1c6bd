package com.bribero.android.mypage;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.customview.SwipeDismissListViewTouchListener;
import com.bribero.android.network.data.PushMessage;
import com.bribero.android.util.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class PushMessageActivity extends DHCBaseActivity {
    private List<PushMessage> mPushMessages = new ArrayList<PushMessage>();
    private PushMessageAdapter mListAdapter;
    private ListView mListView;
    private static final int GET_PUSH_MSG_DONE = 0;
    private static final int UPDATE_MSG = 1;
    private boolean showClearBtn = false;
    PushMessageUpdateReceiver mReceiver;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_PUSH_MSG_DONE:
                if (mPushMessages != null && mPushMessages.size() > 0) {
                    mListAdapter.setPushMessages(mPushMessages);
                    mListAdapter.notifyDataSetChanged();
                    showClearBtn = true;
                    invalidateOptionsMenu();
                }
                break;
            case UPDATE_MSG: {
                mListAdapter.notifyDataSetChanged();
                sendBroadcast(new Intent("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE"));
            }
            default:
                break;
        }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_message_main);
        getPushMessageList();
        initActionBarView();
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.deliveryherochina.android.PUSH_MSG_UPDATE");
        mReceiver = new PushMessageUpdateReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    public void initActionBarView(){
        getActionBar().setIcon(R.drawable.icon_actionbar_home);
        getActionBar().setTitle(getResources().getString(R.string.push_msg));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showClearBtn) {
            menu.add(0, 0, 0, getString(R.string.clear_all)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case 0: {
                if (mPushMessages.size() != 0) {
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.yogiyo)
                    .setMessage(getString(R.string.confirm_clear_all_push_msg))
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAllPushMessage();
                            finish();
                        }
                    }).setNegativeButton(getString(android.R.string.no), null)
                    .show();
                }
            }
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }


    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new PushMessageAdapter(this, R.layout.push_message_child);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                PushMessage msg = mPushMessages.get(position);
                if (msg.isUnread()) {
                    msg.setUnread(false);
                    cancelNotification(msg);
                    DBHelper.getInstance().markUnreadPushMessage(msg, false);
                    mHandler.sendEmptyMessage(UPDATE_MSG);
                }
            }
        });
        initLongPressDelete();
    }

    private void initSwipeDelete() {
        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        mListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                for (int position : reverseSortedPositions) {
                                    if (position > mPushMessages.size()-1) return;
                                    PushMessage msg = mPushMessages.get(position);
                                    cancelNotification(msg);
                                    deleteItem(msg);
                                }
                                mListAdapter.notifyDataSetChanged();
                            }
                        });
        mListView.setOnTouchListener(touchListener);
        mListView.setOnScrollListener(touchListener.makeScrollListener());
    }

    private void initLongPressDelete() {
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                new AlertDialog.Builder(PushMessageActivity.this)
                .setTitle(R.string.yogiyo)
                .setMessage(getString(R.string.confirm_clear_single_push_msg))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PushMessage msg = (PushMessage) mListAdapter.getItem(position);
                        cancelNotification(msg);
                        deleteItem(msg);
                        mHandler.sendEmptyMessage(UPDATE_MSG);
                    }
                }).setNegativeButton(getString(android.R.string.no), null)
                .show();
                return true;
            }
        });
    }

    private void deleteItem(final PushMessage msg) {
        mPushMessages.remove(msg);
        new Thread() {
            @Override
            public void run() {
                DBHelper.getInstance().removePushMessage(msg);
            }

        }.start();

        if (mPushMessages.size() == 0) {
            handleEmptyPushMessage();
        }
    }

    private void cancelNotification(PushMessage msg) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(msg.getId());
    }

    private void getPushMessageList() {
        new Thread() {
            @Override
            public void run() {
                mPushMessages = DBHelper.getInstance().getPushMessageList();
                mHandler.sendEmptyMessage(GET_PUSH_MSG_DONE);
            }
        }.start();
    }

    private void handleEmptyPushMessage() {
        showClearBtn = false;
    }

    private void deleteAllPushMessage() {
        DBHelper.getInstance().deletePUSH_MSG_TABLE();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        sendBroadcast(new Intent("com.deliveryherochina.android.PUSH_MSG_STATUS_UPDATE"));
    }

    @Override
    public void finish() {
        setResult(1000);
        super.finish();
    }

    public class PushMessageUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG_UPDATE")) {
                PushMessage msg =(PushMessage) intent.getSerializableExtra("pushmessage");
                if (msg != null) {
                    mPushMessages.add(0, msg);
                    mListAdapter.setPushMessages(mPushMessages);
                    mListAdapter.notifyDataSetChanged();
                    showClearBtn = true;
                    invalidateOptionsMenu();
                }
            }
        }

    }

}

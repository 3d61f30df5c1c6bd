/*
 * Hosts the app's main screen: three fragments (home, my orders, user center) sit in separate
 * frames, and the foot bar switches between them with slide animations. mCurrentFragmentID records
 * the visible tab, and the action bar title, custom view and search item are set from it.
 * onCreateOptionsMenu rebuilds them whenever a setter calls invalidateOptionsMenu, and setTopMenu
 * updates them directly on a tab switch. Search text, search expand and collapse, button clicks
 * and back presses are all routed to the fragment for the current ID. onCreate must add the
 * fragments before setFragmentIndicator looks them up by container id.
 */
package com.bribero.android.home;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.customview.FootBar;
import com.bribero.android.historyorder.MyOrderFragment;
import com.bribero.android.mypage.FeedbackFragment;
import com.bribero.android.mypage.SettingFragment;
import com.bribero.android.usercenter.UserCenterFragment;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * Implements the SearchView query listener and the menu item expand listener, so typing,
 * submitting, expanding and collapsing the search item all land in this activity and are forwarded
 * by tab.
 */
public class DHCHomeActivity extends DHCBaseActivity implements SearchView.OnQueryTextListener  , MenuItem.OnActionExpandListener{
    public static final int STATUS_CLOSE = 0;
    public static final int STATUS_OPENING = 1;
    public static final int STATUS_OPENED = 2;

    protected HomeFragment mHomeFragment;

    protected MyOrderFragment mMyOrderFragment;
    protected UserCenterFragment mUserCenterFragment;
    protected FeedbackFragment mFeedbackFragment;
    protected SettingFragment mSettingFragment;
    protected FootBar footBar;

    /**
     * Filled by setFragmentIndicator; indices 0 to 2 are the home, my-order and user-center frames
     * and match the foot bar positions and mCurrentFragmentID values.
     */
    public Fragment[] mFragments = null;

    /**
     * 0 is home, 1 is my orders and 2 is the user center; onCreateOptionsMenu and btnClick also
     * handle 3 (feedback) and 4 (more/settings).
     */
    private int mCurrentFragmentID = 0;


    int mDrawerStatus = STATUS_CLOSE;

    int mLastDrawerStatus = STATUS_CLOSE;

    /**
     * Per-tab flags that decide whether the search item is shown on home and on my orders; they
     * change only through the setters, which rebuild the menu.
     */
    private boolean showHomeFragmentSearchItem = false;
    private boolean showMyOrderSearchItem = false;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onStart() {
        // Reports the activity start to the tracking helper before the base class runs its own
        // start logic.
        DHCUtil.trackActivityStart(this.getClass());
        super.onStart();
    }

    @Override
    protected void onStop() {
        DHCUtil.trackActivityEnd(this.getClass());
        super.onStop();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        intent.getIntExtra("enter_ui_index", 0);
        intent.getBooleanExtra("close_menu", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        footBar = (FootBar) findViewById(R.id.footbar_layout);
        // An existing home fragment is reused, while the order and user-center fragments are
        // always created fresh.
        if(mHomeFragment==null)
            mHomeFragment = new HomeFragment();
        mMyOrderFragment = new MyOrderFragment();
        mUserCenterFragment= new UserCenterFragment();
        // Each replace is committed asynchronously; setFragmentIndicator runs
        // executePendingTransactions so that findFragmentById can see these fragments.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mHomeFragment).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_myorder, mMyOrderFragment).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_me, mUserCenterFragment).commit();
        mCurrentFragmentID=0;
        getActionBar().setDisplayHomeAsUpEnabled(false);

        getActionBar().setHomeButtonEnabled(true);

        // Turns off the analytics agent's automatic per-activity duration tracking; the onResume
        // and onPause calls above still report sessions.
        MobclickAgent.openActivityDurationTrack(false);

        BasketManager.getInstance().getDataFromDB();
        // Hides the other two frames so only home is visible, and wires the foot bar to switch
        // tabs.
        setFragmentIndicator(0);

    }

    /**
     * Delegates to the restaurant list inside the home fragment, doing nothing if either is not
     * yet created.
     */
    public void refetchData() {
        if ((mHomeFragment != null) && (mHomeFragment.mRestaurantListFragment != null)) {
            mHomeFragment.mRestaurantListFragment.refetchData();
        }
    }


    /**
     * Runs when the menu is first created and again after every invalidateOptionsMenu. It stores
     * mSearchMenuItem, which setTopMenu and setSearchViewExpand dereference, so those must not run
     * before the menu exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchMenuItem.setTitle(R.string.search);
        // Every rebuild starts with the search view collapsed.
        mSearchMenuItem.collapseActionView();

        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        mSearchMenuItem.setOnActionExpandListener(this);
        getActionBar().setIcon(R.drawable.icon_actionbar_home);
        switch (mCurrentFragmentID) {
            /**
             * FragmentID:HOME
             */
            case 0:
                getActionBar().setDisplayShowTitleEnabled(false);
                // The custom title is shown only after setTitle has supplied text; tapping it
                // records an event and opens the address screen through the home fragment.
                if (mTitleTxt != null) {
                    getActionBar().setDisplayShowCustomEnabled(true);

                    View v = getLayoutInflater().inflate(R.layout.actionbar_customtextview, null);
                    TextView title = (TextView) v.findViewById(R.id.title_txt);
                    title.setText(mTitleTxt);
                    title.requestFocus();
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DHCUtil.trackEvent("click/go_to_address_activity", "click go_to_address_activity", "");
                            MobclickAgent.onEvent(DHCHomeActivity.this, "Address-entry");
                            if (mHomeFragment != null) {
                                mHomeFragment.gotoAddressActivity(false);
                            }
                        }
                    });

                    getActionBar().setCustomView(v, new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
                }
                searchView.setQueryHint(getString(R.string.info_search_restaurant));
                // The search item appears on home only when the home fragment has asked for it
                // through setHomeFragmentSearchItemVisible.
                mSearchMenuItem.setVisible(showHomeFragmentSearchItem);
                break;
            case 1:
                /**
                 * FragmentID:MY_ORDER
                 */
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setTitle(R.string.my_order);
                getActionBar().setDisplayShowCustomEnabled(false);
                searchView.setQueryHint(getString(R.string.input_keyword));
                mSearchMenuItem.setVisible(showMyOrderSearchItem);
                break;
            case 2:
                /**
                 * FragmentID:User Center
                 */
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setTitle(R.string.me);
                mSearchMenuItem.setVisible(false);
                getActionBar().setDisplayShowCustomEnabled(false);

                break;
            case 3:
                /**
                 * FragmentID:FEEDBACK
                 */
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setTitle(R.string.setting_feedback);
                mSearchMenuItem.setVisible(false);
                getActionBar().setDisplayShowCustomEnabled(false);
                break;
            case 4:
                /**
                 * FragmentID:More
                 */
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setTitle(R.string.more);
                mSearchMenuItem.setVisible(false);
                getActionBar().setDisplayShowCustomEnabled(false);
                break;
            default:
                // IDs outside 0 to 4 fall back to the base class menu handling.
                return super.onCreateOptionsMenu(menu);
        }

        return true;
    }

    /**
     * Rebuilds the menu only when the value actually changes, so repeated calls with the same
     * value cost nothing.
     */
    public void setHomeFragmentSearchItemVisible(boolean visible) {
        if (showHomeFragmentSearchItem != visible) {
            showHomeFragmentSearchItem = visible;
            invalidateOptionsMenu();
        }
    }

    /**
     * set top menu with index [which]
     *
     * @param which
     */
    protected void setTopMenu(int which) {
        // Repeats cases 0 to 2 of onCreateOptionsMenu against the existing search item, so a tab
        // switch updates the action bar at once without rebuilding the menu; it relies on
        // mSearchMenuItem already being set.
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        getActionBar().setIcon(R.drawable.icon_actionbar_home);
        switch (which) {
            case 0:
                /**
                 * FragmentID:HOME
                 */
                getActionBar().setDisplayShowTitleEnabled(false);
                if (mTitleTxt != null) {
                    getActionBar().setDisplayShowCustomEnabled(true);

                    View v = getLayoutInflater().inflate(R.layout.actionbar_customtextview, null);
                    TextView title = (TextView) v.findViewById(R.id.title_txt);
                    title.setText(mTitleTxt);
                    title.requestFocus();
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DHCUtil.trackEvent("click/go_to_address_activity", "click go_to_address_activity", "");
                            MobclickAgent.onEvent(DHCHomeActivity.this, "Address-entry");
                            if (mHomeFragment != null) {
                                mHomeFragment.gotoAddressActivity(false);
                            }
                        }
                    });

                    getActionBar().setCustomView(v, new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
                }
                searchView.setQueryHint(getString(R.string.info_search_restaurant));
                mSearchMenuItem.setVisible(showHomeFragmentSearchItem);
                break;
            case 1:
                /**
                 * FragmentID:MY_ORDER
                 */
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setTitle(R.string.my_order);
                getActionBar().setDisplayShowCustomEnabled(false);
                searchView.setQueryHint(getString(R.string.input_keyword));
                mSearchMenuItem.setVisible(showMyOrderSearchItem);
                break;
            case 2:
                /**
                 * FragmentID:User Center
                 */
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setTitle(R.string.me);
                mSearchMenuItem.setVisible(false);
                getActionBar().setDisplayShowCustomEnabled(false);
                break;

        }
    }

    /**
     * The foot bar is hidden while a search layout is open and shown again when search collapses.
     */
    public void setFootBarVisible(boolean show) {
        footBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setMyOrderFragmentSearchItemVisible(boolean visible) {
        if (showMyOrderSearchItem != visible) {
            showMyOrderSearchItem = visible;
            invalidateOptionsMenu();
        }
    }

    /**
     * An overload taking String: it stores the text used as the home tab's clickable custom title
     * and rebuilds the menu so the new text appears.
     */
    public void setTitle(String title) {
        mTitleTxt = title;
        invalidateOptionsMenu();
    }

    public int getCurrentFragmentID() {
        return mCurrentFragmentID;
    }

    public void setFragmentIndicator(int whichIsDefault) {
        // Fragments are looked up from their containers rather than from the fields, so the array
        // holds whatever the fragment manager currently attaches to each frame.
        mFragments = new Fragment[3];
        getSupportFragmentManager().executePendingTransactions();
        mFragments[0] = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        mFragments[1] = getSupportFragmentManager().findFragmentById(R.id.frame_myorder);
        mFragments[2] = getSupportFragmentManager().findFragmentById(R.id.frame_me);


        getSupportFragmentManager().beginTransaction().hide(mFragments[1]).hide(mFragments[2]).commit();
        footBar.setOnIndicateListener(new FootBar.OnIndicateListener() {

            @Override
            public void onIndicate(View v, int which) {
                // The direction is taken from the old ID before it is overwritten below; for
                // example, moving from 0 to 2 gives true and uses the push_left animations, and
                // moving from 2 to 0 uses push_right.
                boolean bgoRight = which > mCurrentFragmentID;
                // All three frames are hidden and then only the chosen one is shown, in a single
                // transaction, so exactly one tab is visible after each switch.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(bgoRight ? R.anim.push_left_in : R.anim.push_right_in,
                        bgoRight ? R.anim.push_left_out : R.anim.push_right_out,
                        bgoRight ? R.anim.push_left_in : R.anim.push_right_in,
                        bgoRight ? R.anim.push_left_out : R.anim.push_right_out).hide(mFragments[0]).hide(mFragments[1])
                        .hide(mFragments[2]).show(mFragments[which]).commit();
                // setTopMenu takes the new index directly, and the field is updated last so that
                // the direction check above still saw the previous tab.
                setTopMenu(which);
                mCurrentFragmentID = which;
            }
        });

    }



    /**
     * ActionBar and navigationbar
     *
     * @param v
     */
    public void btnClick(View v) {
        // Forwards a view click to the fragment of the current tab; my-order, feedback and
        // settings fragments must also be attached (isAdded) to receive it.
        switch (mCurrentFragmentID) {
            case 0:
                if (mHomeFragment != null) {
                    mHomeFragment.btnClick(v);
                }
                break;
            case 1:
                if (mMyOrderFragment != null && mMyOrderFragment.isAdded()) {
                    mMyOrderFragment.btnClick(v);
                }
                break;
            case 2:
                if (mUserCenterFragment != null) {
                    mUserCenterFragment.btnClick(v);
                }
                break;
            case 3:
                if (mFeedbackFragment != null && mFeedbackFragment.isAdded()) {
                    mFeedbackFragment.btnClick(v);
                }
                break;
            case 4:
                if (mSettingFragment != null && mSettingFragment.isAdded()) {

                    mSettingFragment.btnClick(v);
                }
                break;
        }
    }

    /**
     * State for double-back-to-exit: whether a first press is pending and when it happened in
     * milliseconds.
     */
    private boolean mIsBackKeyPressed = false;
    private long mTimestampBackKey = 0;
    private static final int MSG_TIMER_CANCEL_BACK = 1;

    @Override
    public void onBackPressed() {

        // Home and my-order fragments get the first chance at back; a true return means the
        // fragment consumed it (for example to close its own layout), and the activity stops
        // there.
        switch (mCurrentFragmentID) {
            case 0:
                if (mHomeFragment != null) {
                    if (mHomeFragment.onBackPressed()) {
                        return;
                    }
                }
                break;
            case 1:
                if (mMyOrderFragment != null) {
                    if (mMyOrderFragment.onBackPressed()) {
                        return;
                    }
                }
                break;
        }

        /**
         * 按两次back键退出
         */
        if (!mIsBackKeyPressed) {
            // First press: the time is recorded, a toast asks for confirmation and a 2000 ms timer
            // is started that clears the pending flag.
            mIsBackKeyPressed = true;

            mTimestampBackKey = Calendar.getInstance().getTimeInMillis();
            Toast.makeText(DHCHomeActivity.this, getString(R.string.confirm_exit_app), Toast.LENGTH_SHORT).show();

            startTimer();
        } else {
            // Second press while the flag is still set: the app exits only within 2000 ms of the
            // first press. For example, first press at 10,000 and second at 11,500 is within
            // 12,000, so it exits. If the timer has already cleared the flag, the press counts as
            // a new first press instead.
            mIsBackKeyPressed = false;

            if (Calendar.getInstance().getTimeInMillis() <= mTimestampBackKey + 2000) {
                // The shared database helper is closed before the activity finishes.
                DBHelper.close();
                finish();
            }
        }
    }

    private void startTimer() {
        // After 2 seconds the handler below clears the pending back press.
        mTimerHandler.sendEmptyMessageDelayed(MSG_TIMER_CANCEL_BACK, 2000);
    }

    /**
     * Created with the activity on the main thread, so its messages run on the UI thread and can
     * safely change the back-press flag.
     */
    private Handler mTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER_CANCEL_BACK:
                    mIsBackKeyPressed = false;
                    break;
            }

        }
    };

    /**
     * 是否按下了 搜索栏
     */
    private boolean isSearchViewExpand = false;

    public boolean isSearchViewExpand() {
        return isSearchViewExpand;
    }

    /**
     * 设置搜索栏状态
     *
     * @param expand
     */
    public void setSearchViewExpand(boolean expand) {
        // expandActionView and collapseActionView trigger onMenuItemActionExpand or
        // onMenuItemActionCollapse, which set this flag again and switch the fragment's search
        // layout and the foot bar.
        isSearchViewExpand = expand;

        if (!isSearchViewExpand) {
            mSearchMenuItem.collapseActionView();
        } else {
            mSearchMenuItem.expandActionView();
        }
    }

    /**
     * MenuIten
     */
    private MenuItem mSearchMenuItem;
    /**
     * title
     */
    private String mTitleTxt;


    public boolean onKeyUp(int keyCode, KeyEvent event) {
        event.getKeyCode();
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 接收activity返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the settings fragment's unread push message count after any returning
        // activity, if that fragment exists.
        if (mSettingFragment != null) {
            mSettingFragment.getUnreadPushMsgCount();
        }
        // Collapsing here runs onMenuItemActionCollapse, which hides the search layout and brings
        // back the foot bar.
        if (requestCode == 123 && resultCode == 1111) {
            if (isSearchViewExpand()) {
                setSearchViewExpand(false);
            }
        }
        // Every result is also passed to the home fragment, whatever the request code.
        if(mHomeFragment != null){
        	mHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Submit searches restaurants on home or fetches order results on my orders, then hides the
     * keyboard; returning false leaves the SearchView's default handling in place.
     */
    public boolean onQueryTextSubmit(String query) {
        if (mCurrentFragmentID == 0) {
            if (mHomeFragment != null) {
                mHomeFragment.searchLocalRestaurant(query);
            }
        } else if (mCurrentFragmentID == 1) {
            if (mMyOrderFragment != null) {
                mMyOrderFragment.getSearchResulData(query);
            }
        }
        CommonUtil.hideSoftInputWindow(this);
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        // On my orders, text is searched only on submit; clearing the field to empty clears the
        // results, but only while that fragment is visible.
        if (mCurrentFragmentID == 1) {
            if (newText.length() <= 0) {
                if (mMyOrderFragment == null || !mMyOrderFragment.isVisible()) {
                    return false;
                }
                mMyOrderFragment.clearSearchData();
            }
        }
        // On home, every change filters restaurants locally, so typing "pi" runs a search for "p"
        // and then for "pi".
        if (mCurrentFragmentID == 0) {
            if (mHomeFragment != null) {
                mHomeFragment.searchLocalRestaurant(newText);
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Opening search on home or my orders swaps in that fragment's search layout and hides the
        // foot bar; returning true lets the item expand on any tab.
        if (mCurrentFragmentID == 0) {
            if (mHomeFragment != null) {
                mHomeFragment.showSearchLayout();
                setFootBarVisible(false);
            }
            MobclickAgent.onEvent(DHCHomeActivity.this, "Search restaurant");
        } else if (mCurrentFragmentID == 1) {

            if (mMyOrderFragment != null) {
                mMyOrderFragment.showSearchLayout();
                setFootBarVisible(false);
            }
        }
        isSearchViewExpand = true;
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Only the search item restores the fragment layout and the foot bar, but the expanded
        // flag is cleared for any collapsing item.
        switch (item.getItemId()) {
            case R.id.action_search:
                if (mCurrentFragmentID == 0) {
                    if (mHomeFragment != null) {
                        mHomeFragment.hideSearchLayout();
                        setFootBarVisible(true);
                    }
                } else if (mCurrentFragmentID == 1) {
                    if (mMyOrderFragment != null) {
                        mMyOrderFragment.hideSearchLayout();
                        setFootBarVisible(true);
                    }
                }
                break;
        }
        isSearchViewExpand = false;
        return true;
    }

}

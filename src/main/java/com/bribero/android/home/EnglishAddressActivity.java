/*
 * Lets the user pick an address in one of three ways and returns it to the caller through
 * setResult. The first is a one-shot device location fix. The second is a street search on the
 * server, where the chosen hit is then created as a server location. The third is a pick from the
 * recent addresses stored in the local database. The bShowNew flag decides whether the search
 * fields with server results or the recent list is shown, and updateLayout must run after every
 * change to that flag or to the recent adapter. Network calls run in AsyncTasks behind a progress
 * dialog.
 */
package com.bribero.android.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.LocationResult;
import com.bribero.android.util.DHCLocationManager;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.DialogUtil;
import com.bribero.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class EnglishAddressActivity extends DHCBaseActivity {
	public static final int ADDRESS_FROM_SERVER = 2;
	public static final int ADDRESS_FROM_DATABASE = 1;
	private EditText mSearchStreet, mSearchStreetNo, mSearchXStreet;
	private View mAutoLocationLayout, mSearchFields;
	private Handler mHandler;
	private AddressLocationResultAdapter mListSearchAdapter;
	private AddressRecentAdapter mListRecentAdapter;
	private ListView mListView;
	private DialogUtil mDialogUtil;
	/* true: search shown, false: recent shown */
	private static boolean bShowNew = true;
	private Button mBtnNew, mBtnRecent;
	private TextView mAutoLocationView;
	private TextView mEmptyView;
	public DialogUtil dialogUtil;

	@Override
	public void finish() {
		super.finish();
		// Every finish path, including delayFinish, goes through here and gets the same exit
		// animation.
		overridePendingTransition(0, R.anim.activity_close_from_top_in);
	}

	/**
	 * Finishes at once when the keyboard is not up; otherwise it hides the keyboard first and
	 * waits 300 ms before finishing, posting on mHandler, so onCreate must already have run.
	 */
	public void delayFinish() {
		if (!CommonUtil.isSoftInputActive(mSearchStreet)) {
			finish();
		} else {
			CommonUtil.hideSoftInputWindow(mSearchStreet);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 300);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receives location callbacks from DHCLocationManager, which btnListener registers;
		// message codes 1987 and 1989 are treated identically and all other codes are ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1987:// 定位成功
				case 1989:// 定位成功
					// Progress and label are reset before the bundle check, so a callback with no
					// data still clears the locating state.
					dialogUtil.dismissProgress();
					mAutoLocationView.setText(getResources().getString(R.string.auto_location));
					Intent intent = new Intent();
					intent.addFlags(1);
					Bundle bundle = msg.getData();
					if (bundle == null || bundle.isEmpty()) {
						CommonUtil.showToast(getApplicationContext(), R.string.no_gps_msg, Toast.LENGTH_SHORT);
						return;
					}

					// Packs the fix as "latitude;longitude;address": 37.5, 127.0 and "Main St"
					// give "37.5;127.0;Main St". Unlike the list paths, this path puts a String
					// rather than a Location under "location" and adds isSearching=false, so
					// callers must handle both shapes.
					String result = new StringBuilder().append(bundle.getDouble("latitude")).append(";")
							.append(bundle.getDouble("longitude")).append(";")
							.append(bundle.getString("address")).toString();
					intent.putExtra("location", result);
					intent.putExtra("isSearching", false);
					setResult(RESULT_OK, intent);
					delayFinish();
					break;
				default:
					break;
				}
			}
		};
		// Both fields point to the same DialogUtil; the location handler uses dialogUtil while the
		// AsyncTasks use mDialogUtil.
		dialogUtil = new DialogUtil(this);
		mDialogUtil = dialogUtil;
		setContentView(R.layout.home_address_english);
		setView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		DHCUtil.trackActivityStart(getClass());
	}

	@Override
	protected void onStop() {
		DHCUtil.trackActivityEnd(getClass());
		super.onStop();
	}

	private void setView() {
		mAutoLocationView = (TextView) this.findViewById(R.id.auto_location);
		mAutoLocationLayout = this.findViewById(R.id.auto_location_layout);
		// Only swaps the pressed and normal border; returning false leaves the touch unconsumed,
		// so normal click handling still fires.
		mAutoLocationLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mAutoLocationLayout.setBackgroundResource(R.drawable.auto_location_border_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mAutoLocationLayout.setBackgroundResource(R.drawable.auto_location_border_normal);
					break;
				default:
					break;
				}
				return false;
			}
		});
		mSearchStreet = (EditText) this.findViewById(R.id.search_street);
		mSearchStreetNo = (EditText) this.findViewById(R.id.search_streetno);
		mSearchXStreet = (EditText) this.findViewById(R.id.search_xstreet);
		mEmptyView = (TextView) findViewById(R.id.emptyView);

		mBtnNew = (Button) this.findViewById(R.id.address_new_btn);
		mBtnRecent = (Button) this.findViewById(R.id.address_recent_btn);
		mListView = (ListView) this.findViewById(R.id.listview);
		mSearchFields = this.findViewById(R.id.address_search);

		// Both adapters live as long as the activity; updateLayout swaps which one the list shows
		// rather than rebuilding them.
		mListSearchAdapter = new AddressLocationResultAdapter(this, R.layout.home_address_item,
				new ArrayList<LocationResult>());
		mListRecentAdapter = new AddressRecentAdapter(this, R.layout.home_address_item, new ArrayList<Location>());

		// The recent adapter must be filled before updateLayout so the empty view reflects the
		// stored count.
		getEnteredAddressFromDB();

		updateLayout();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adp, View v, int position, long id) {
				CommonUtil.hideSoftInputWindow(mSearchStreet);
				// The position is looked up in whichever adapter is currently displayed; a search
				// hit still needs a server call, while a recent entry is returned directly.
				if (bShowNew) {
					LocationResult location = mListSearchAdapter.getItem(position);
					createLocation(location);
				} else {
					Location location = mListRecentAdapter.getItem(position);
					// 重新update recent
					DBHelper.getInstance().insertLOCATION(location);

					Intent i = new Intent();
					i.putExtra("location", location);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
		mSearchStreet.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Logger.i("searchText's actionid=" + actionId);
				// Only the keyboard's search action triggers a search; returning false lets the
				// IME apply its default handling too.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
				}
				return false;
			}
		});
		// bShowNew is static, so it keeps the tab chosen by an earlier instance in the same
		// process; the keyboard opens on start only when that was the search tab.
		if (bShowNew) {
			CommonUtil.showSoftInputWindow(mSearchStreet);
		}
	}

	private void getEnteredAddressFromDB() {
		// 直接从数据库读取，没有走网络
		List<Location> locations = DBHelper.getInstance().getLOCATIONS();
		for (Location l : locations) {
			mListRecentAdapter.add(l);
		}
	}

	private void doSearch() {
		// Only the street field is required, and whitespace-only input counts as empty; number and
		// cross street may be blank.
		if (mSearchStreet.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.address_missing, Toast.LENGTH_LONG).show();
		} else {
			CommonUtil.hideSoftInputWindow(mSearchStreet);
			searchAddress();
		}
	}

	/**
	 * Registers the chosen search hit as a location from its latitude, longitude and label. On
	 * success the returned Location is saved and returned to the caller; on failure the exception
	 * message is toasted and the screen stays open.
	 */
	private void createLocation(final LocationResult result) {
		mDialogUtil.showProgress(this);
		new AsyncTask<Void, Void, Location>() {
			String errorMessage = null;

			@Override
			protected Location doInBackground(Void... params) {
				Location location = null;
				try {
					location = RequestGateWay.INSTANCE.locationCreate(result.getLatitude(),
							result.getLongitude(), result.getLabel());
				} catch (Exception e) {
					errorMessage = e.getMessage();
				}

				return location;
			}

			protected void onPostExecute(Location location) {
				mDialogUtil.dismissProgress();

				if (location != null) {
					DBHelper.getInstance().insertLOCATION(location);

					Intent i = new Intent();
					i.putExtra("location", location);
					setResult(Activity.RESULT_OK, i);
					finish();
				} else {
					Toast.makeText(EnglishAddressActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}

				super.onPostExecute(location);
			};
		}.execute();
	}

	/**
	 * Dispatches clicks by view id. Auto location shows progress and waits for mHandler to receive
	 * the fix. The tab buttons flip bShowNew and the keyboard. Delete expects the clicked view's
	 * tag to hold the Location to remove.
	 */
	public void btnListener(View v) {
		switch (v.getId()) {
		case R.id.auto_location_layout:
			dialogUtil.showProgress(this);
			mAutoLocationView.setText(getResources().getString(R.string.locationing));
			DHCLocationManager.getInstance(getApplicationContext()).requestLocationUpdates(mHandler);
			break;
		case R.id.address_new_btn:
			bShowNew = true;
			updateLayout();
			CommonUtil.showSoftInputWindow(mSearchStreet);
			break;
		case R.id.address_recent_btn:
			bShowNew = false;
			updateLayout();
			CommonUtil.hideSoftInputWindow(mSearchStreet);
			break;
		case R.id.search_btn:
			doSearch();
			break;
		case R.id.btn_delete:
			Location item = (Location) v.getTag();
			DBHelper.getInstance().deleteLOCATION(item);
			// The item is dropped from both the database and the adapter, so the recent list needs
			// no reload.
			this.mListRecentAdapter.remove(item);

			// list updated in remove command
			updateLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * Each tab button is disabled while its own view is showing. The list is shown exactly when
	 * the empty view is not. For example, recent mode with 0 entries shows the empty view and
	 * hides the list, while search mode always shows the list, even with no results.
	 */
	private void updateLayout() {
		mBtnNew.setEnabled(!bShowNew);
		mBtnRecent.setEnabled(bShowNew);

		mSearchFields.setVisibility(bShowNew ? View.VISIBLE : View.GONE);

		mEmptyView.setVisibility(!bShowNew && mListRecentAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		mListView.setVisibility(mEmptyView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

		mListView.setAdapter(bShowNew ? mListSearchAdapter : mListRecentAdapter);
	}

	/**
	 * Sends street, number and cross street to the server. A null list means the request threw, so
	 * the exception message is toasted; an empty list instead opens a dialog naming the searched
	 * street. The adapter is cleared first, so old hits disappear in either case.
	 */
	private void searchAddress() {
		mDialogUtil.showProgress(this);

		new AsyncTask<Void, Void, List<LocationResult>>() {

			String errorMessage = null;

			@Override
			protected List<LocationResult> doInBackground(Void... params) {
				List<LocationResult> list = null;
				try {
					list = RequestGateWay.INSTANCE.locationSearch(mSearchStreet.getText().toString(),
							mSearchStreetNo.getText().toString(), mSearchXStreet.getText().toString());
				} catch (Exception e) {
					errorMessage = e.getMessage();
				}

				return list;
			}

			protected void onPostExecute(List<LocationResult> locations) {
				mDialogUtil.dismissProgress();
				mListSearchAdapter.clear();

				if (locations != null) {
					for (LocationResult l : locations) {
						mListSearchAdapter.add(l);
					}

					if (mListSearchAdapter.getCount() == 0) {
						AlertDialog.Builder dlg = new AlertDialog.Builder(EnglishAddressActivity.this);
						dlg.setTitle(R.string.yogiyo);
						dlg.setMessage(EnglishAddressActivity.this.getString(R.string.address_notfound_nochoice,
								mSearchStreet.getText().toString()));
						dlg.setPositiveButton(android.R.string.ok, null);
						dlg.show();
					}
				} else {
					Toast.makeText(EnglishAddressActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}

				super.onPostExecute(locations);
			};
		}.execute();
	}
}

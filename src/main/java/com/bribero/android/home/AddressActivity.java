/*
 * Lets the user pick an address and returns it to the calling screen as a "location" extra with
 * RESULT_OK, first saving it to the DBHelper history. It offers three sources: saved history
 * listed from DBHelper, keyword search through the AMap PoiSearch service, and the device position
 * from DHCLocationManager, which CreateLocationTask turns into a server list of nearby locations.
 * Typing flows from onQueryTextChange through dealKeyword and searchAddress into
 * addressSearchRunnable. Its asynchronous callback filters hits into mSearchResultList and posts
 * message 0 to mHandler, which swaps the visible layouts. mKeywordList is shared by the runnable
 * and the callback so that replies to superseded queries are dropped.
 */
package com.bribero.android.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.LocationList;
import com.bribero.android.util.DHCLocationManager;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.DialogUtil;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own SearchView text listener, so every edit and submit of the search field
 * reaches onQueryTextChange or onQueryTextSubmit.
 */
public class AddressActivity extends DHCBaseActivity implements
		SearchView.OnQueryTextListener {

	private LinearLayout mMainLayout;
	private TextView mAutoLocationView;
	private View mAutoLocationLayout;
	private View mHistoryAddressContainer;
	private ListView mHistoryAddressListView;
	private View mInvalidAddressLayout;
	private TextView mInvalidAddressTextView;
	private View mSearchResultLayout;
	private View mSearchProgressBar;
	private AddressRecentAdapter mListRecentAdapter;
	private ListView mSearchListView;
	private TextView mSearchResultEmptyView;

	private AddressTipAdapter mSearchAdapter;
	private List<PoiItem> mSearchResultList;

	private SearchView mSearchView;
	
	private Dialog mNoAddressDialog = null;
	/**
	 * Hands the keyword from searchAddress to addressSearchRunnable, which reads it only when it
	 * runs.
	 */
	private String mKeywordForSearch = null;
	/**
	 * Keywords whose query was sent but whose reply is not yet handled, newest at index 0; every
	 * access synchronizes on the list itself.
	 */
	private final ArrayList<String> mKeywordList = new ArrayList<String>();
	/**
	 * Last keyword dealKeyword started a search for, compared ignoring case to skip repeats;
	 * searchAddress sets it to "" when offline so the same text is tried again.
	 */
	private String mKeyword = null;
	
	public static final int ADDRESS_FROM_DATABASE = 1;

	public static final int ADDRESS_FROM_SERVER = 2;
	
	/**
	 * Used by the location branch of mHandler to close the progress dialog.
	 */
	public DialogUtil dialogUtil;

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogUtil = new DialogUtil(this);
		setContentView(R.layout.home_address);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setDisplayShowTitleEnabled(false);
		setView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AddressSearch");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AddressSearch");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.address_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search view exists only after the menu is inflated, so typing can reach dealKeyword
		// only from this point on.
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setQueryHint(getString(R.string.info_search_address));
		// Keeps the search field expanded instead of collapsed to an icon.
		mSearchView.setIconifiedByDefault(false);
		mSearchView
				.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							MobclickAgent.onEvent(AddressActivity.this, "Manual search address");
						}
					}
				});
		// Swaps the platform magnifier icon, found by resource name, for a white one; if the
		// lookup or cast throws, the error is logged and the menu is still shown.
		try {
			int searchHintIconId = mSearchView.getContext().getResources()
					.getIdentifier("android:id/search_mag_icon", null, null);
			((ImageView) mSearchView.findViewById(searchHintIconId))
					.setImageResource(R.drawable.icon_search_white);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Up navigation closes the screen without a result, then the item still goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Binds every view and listener; it must run before any search or location reply, because
	 * those handlers use the fields set here.
	 */
	private void setView() {
		mMainLayout = (LinearLayout) findViewById(R.id.address_main);
		mAutoLocationView = (TextView) findViewById(R.id.auto_location);
		mAutoLocationLayout = findViewById(R.id.auto_location_layout);
		// Only restyles the button to look pressed; returning false lets the touch go on to the
		// view's normal click handling.
		mAutoLocationLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mAutoLocationView.setTextColor(Color.WHITE);
					mAutoLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_location_pressed, 0, 0, 0);
					mAutoLocationLayout.setBackgroundResource(R.drawable.auto_location_border_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mAutoLocationView.setTextColor(Color.RED);
					mAutoLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_location, 0, 0, 0);
					mAutoLocationLayout.setBackgroundResource(R.drawable.auto_location_border_normal);
					break;
				// Restores the normal look once the finger leaves the bounds, e.g. x = -3 or x
				// greater than the width, so a drag off the button does not stay highlighted.
				case MotionEvent.ACTION_MOVE:
					if (event.getX() < 0
							|| event.getX() > mAutoLocationLayout.getWidth()
							|| event.getY() < 0
							|| event.getY() > mAutoLocationLayout.getHeight()) {
						mAutoLocationView.setTextColor(Color.RED);
						mAutoLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_location, 0, 0, 0);
						mAutoLocationLayout.setBackgroundResource(R.drawable.auto_location_border_normal);
					}
					break;
				}
				return false;
			}
		});

		mHistoryAddressContainer = findViewById(R.id.history_address);
		// The adapter starts empty and is filled from the database on the next line, before its
		// count decides the container's visibility.
		mListRecentAdapter = new AddressRecentAdapter(this,
				R.layout.home_address_item, new ArrayList<Location>());
		getEnteredAddressFromDB();
		mHistoryAddressListView = (ListView) findViewById(R.id.history_address_list);
		// The footer is added before setAdapter, which older Android versions require for list
		// footers.
		mHistoryAddressListView.addFooterView(this.getLayoutInflater().inflate(R.layout.home_address_footer, null));
		// With no saved addresses the whole history block is hidden.
		mHistoryAddressContainer
				.setVisibility(mListRecentAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		mHistoryAddressListView.setAdapter(mListRecentAdapter);

		mHistoryAddressListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adp, View v,
							int position, long id) {
						Location location = mListRecentAdapter
								.getItem(position);
						// Storing the chosen location again keeps it in the history that is shown
						// on the next visit.
						DBHelper.getInstance().insertLOCATION(location);
						Intent data = new Intent();
						data.addFlags(0);
						data.putExtra("location", location);
						setResult(RESULT_OK, data);
						finish();
					}
				});

		mInvalidAddressLayout = findViewById(R.id.home_invalid_address);
		mInvalidAddressTextView = (TextView) findViewById(R.id.service_txt);
		// The hint text is given a span that is underlined and clickable through MyURLSpan;
		// LinkMovementMethod is needed for taps on spans to be delivered.
		SpannableString msp = new SpannableString(getResources().getString(R.string.invalid_address_info_with_tel));
		msp.setSpan(new UnderlineSpan(), mInvalidAddressTextView.getText().length() - 12, mInvalidAddressTextView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new MyURLSpan("tel:4000000000"), mInvalidAddressTextView.getText().length() - 12, mInvalidAddressTextView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mInvalidAddressTextView.setText(msp);
		mInvalidAddressTextView.setMovementMethod(LinkMovementMethod.getInstance());

		mSearchResultLayout = findViewById(R.id.search_result);
		mSearchProgressBar = findViewById(R.id.progressbar);
		// The same list backs mSearchAdapter, so refilling it in the search callback and calling
		// notifyDataSetChanged updates the rows.
		mSearchResultList = new ArrayList<PoiItem>();
		mSearchListView = (ListView) findViewById(R.id.search_listview);
		mSearchResultEmptyView = (TextView) findViewById(R.id.search_result_empty);
		mSearchAdapter = new AddressTipAdapter(this,
				R.layout.home_address_item, mSearchResultList);

		// This list may hold Location rows or PoiItem rows, so the click handler branches on the
		// item's type.
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adp, View v, int position,
					long id) {
				CommonUtil.hideSoftInputWindow(AddressActivity.this);
				ListAdapter adapter = mSearchListView.getAdapter();
				// Guards against positions outside the adapter before getItem is called.
				if (adapter != null && position >= 0
						&& position < adapter.getCount()) {
					Object item = adapter.getItem(position);
					if (item != null) {
						System.out.println(item.toString());
						if (item instanceof Location) {
							Location loc = (Location) item;
							DBHelper.getInstance().insertLOCATION(loc);
							Intent intent = new Intent();
							intent.addFlags(0);
							intent.putExtra("location", loc);
							setResult(RESULT_OK, intent);
							finish();
						} else if (item instanceof PoiItem) {
							CommonUtil.hideSoftInputWindow(AddressActivity.this);
							PoiItem loc = mSearchResultList.get(position);
							double lat = loc.getLatLonPoint().getLatitude();
							double lng = loc.getLatLonPoint().getLongitude();
							showProgress(AddressActivity.this, R.string.get_location_list, false);
							new CreateLocationTask(lat, lng).execute();
						}
						DHCUtil.trackEvent("click/search_address_list_item",
								"search_address_list_item", "");
					}
				}
			}
		});
	}
	
	/**
	 * Appends each stored location, in the order DBHelper returns them, to the history adapter and
	 * returns the new count; setView calls it once, so rows are not duplicated.
	 */
	private int getEnteredAddressFromDB() {
		List<Location> locations = DBHelper.getInstance().getLOCATIONS();
		for (Location l : locations) {
			mListRecentAdapter.add(l);
		}
		return mListRecentAdapter.getCount();
	}

	/**
	 * Runs on every edit. Empty text restores the main layout; text that differs from mKeyword
	 * ignoring case, e.g. "pa" after "p", starts a search; the same text again, e.g. "Park" after
	 * "park", only re-shows the current adapter without a new query.
	 */
	private void dealKeyword(String keyword) {
		// Kept as a field because mHandler reads it to ignore results that arrive after the field
		// was cleared.
		noKeyword = keyword == null || keyword.length() <= 0;

		if (noKeyword) {
			mInvalidAddressLayout.setVisibility(View.GONE);
			mMainLayout.setVisibility(View.VISIBLE);
			mSearchListView.setVisibility(View.INVISIBLE);
			mSearchResultLayout.setVisibility(View.GONE);
			showSearchStatus(false);
		} else if (!noKeyword
				&& !keyword.equalsIgnoreCase(mKeyword)) {
			mKeyword = keyword;
			searchAddress(mKeyword);
		} else {
			if (noKeyword) {
				synchronized (mKeywordList) {
					mKeywordList.clear();
				}
			}
			if (mSearchListView != null) {
				ListAdapter adapter = noKeyword ? mListRecentAdapter : mSearchAdapter;
				mSearchListView.setAdapter(adapter);

				// Both the list and its result block are hidden when the adapter has no rows.
				boolean empty = adapter == null || adapter.getCount() <= 0;
				mSearchListView.setVisibility(empty ? View.INVISIBLE
						: View.VISIBLE);
				mSearchResultLayout.setVisibility(empty ? View.INVISIBLE
						: View.VISIBLE);
			}
			mMainLayout.setVisibility(View.VISIBLE);
			mInvalidAddressLayout.setVisibility(View.GONE);
			showSearchStatus(false);
		}
	}

	/**
	 * Offline, it only stops the spinner; online with a non-empty keyword, it stores the keyword
	 * and runs the search. onQueryTextSubmit calls it directly, so submitting resends even an
	 * unchanged keyword.
	 */
	private void searchAddress(String keyword) {
		if (!CommonUtil.isNetworkAvailable(AddressActivity.this)) {
			mKeyword = "";
			showSearchStatus(false);
		} else {
			Logger.i("keyword=" + keyword);

			if (!CommonUtil.isNull(keyword)) {
				mKeywordForSearch = keyword;
				showSearchStatus(true);
				// Called from the UI thread, runOnUiThread runs the runnable at once, before this
				// method returns.
				runOnUiThread(addressSearchRunnable);
			}
		}
	}

	/**
	 * Created without a Looper, so it is bound to the thread that builds the activity, the UI
	 * thread, and its handling may change views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				showSearchStatus(false);
				// Results are ignored if the search field was emptied while the query was in
				// flight.
				if (!noKeyword) {
					// No usable hits shows the empty notice and the invalid-address block over the
					// main layout; otherwise the search list replaces the main layout.
					if (mSearchResultList.size() == 0) {
						mSearchListView.setVisibility(View.INVISIBLE);
						mSearchResultEmptyView.setVisibility(View.VISIBLE);
						mMainLayout.setVisibility(View.VISIBLE);
						mSearchResultLayout.setVisibility(View.GONE);
						mInvalidAddressLayout.setVisibility(View.VISIBLE);
					} else {
						mSearchListView.setVisibility(View.VISIBLE);
						mSearchResultEmptyView.setVisibility(View.INVISIBLE);
						mSearchListView.setAdapter(mSearchAdapter);
						mSearchAdapter.notifyDataSetChanged();
						mMainLayout.setVisibility(View.GONE);
						mSearchResultLayout.setVisibility(View.VISIBLE);
						mInvalidAddressLayout.setVisibility(View.GONE);
					}
				}
				break;
			}
			// location results delivered by BaiduLocationManager
			case 1987:
			case 1989:
				// The progress is closed first so that it also goes away on the early return
				// below.
				dialogUtil.dismissProgress();
				Bundle bundle = msg.getData();
				String city = bundle == null ? null : bundle.getString("city");
				// A missing bundle or an empty city resets the label and shows a toast; no server
				// lookup is made.
				if (bundle == null || bundle.isEmpty()
						|| TextUtils.isEmpty(city)) {
					mAutoLocationView.setText(getResources().getString(R.string.auto_location));
					CommonUtil.showToast(getApplicationContext(), R.string.no_gps_msg, Toast.LENGTH_SHORT);
					return;
				}
				// The current city is switched to the reported one before the nearby locations are
				// fetched for the reported coordinates.
				DHChinaApp.setCurrentCity(DHChinaApp.cities.getCityByName(bundle.getString("city")));
				double lat = bundle.getDouble("latitude");
				double lng = bundle.getDouble("longitude");
				new CreateLocationTask(lat, lng).execute();
				break;
			default:
				break;
			}
		}
	};

	private Runnable addressSearchRunnable = new Runnable() {

		@Override
		public void run() {
			// Reads the latest keyword at run time rather than the one that was current when it
			// was queued.
			final String keyword = mKeywordForSearch;
			if (keyword == null || keyword.length() <= 0) {
				showSearchStatus(false);
				return;
			}

			Logger.i("search start: keyword=" + keyword);
			synchronized (mKeywordList) {
				// A keyword already pending at index above 0 is moved to the front and no new
				// query is sent. At index 0 nothing changes and a query is sent again. A new
				// keyword is put at the front, as the newest, and queried.
				int i = mKeywordList.indexOf(keyword);
				// Worked example: pending ["par", "pa"] and keyword "park" gives i = -1, so the
				// list becomes ["park", "par", "pa"] and a query is sent.
				if (i > 0) {
					// exist
					mKeywordList.remove(i);
					mKeywordList.add(0, keyword);
					return;
				} else if (i < 0) {
					// new
					mKeywordList.add(0, keyword);
				}
			}

			// Queries the keyword with an empty category within the city from Settings; only page
			// 0 of up to 30 hits is requested.
			PoiSearch.Query query = new PoiSearch.Query(keyword, "", Settings.getDEFAULT_CITY(AddressActivity.this));
			query.setPageSize(30);// one page
			query.setPageNum(0);
			PoiSearch poiSearch = new PoiSearch(AddressActivity.this, query);
			poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {

				@Override
				public void onPoiSearched(PoiResult result, int errCode) {
					// Only a zero error code with a result and its query counts as success;
					// anything else just stops the spinner.
					if (errCode == 0 && result != null
							&& result.getQuery() != null) {// 搜索POI的结果
						String keyword = result.getQuery().getQueryString();
						Logger.i("search end: keyword = " + keyword
								+ ", errCode: " + errCode);
						synchronized (mKeywordList) {
							// Worked example: pending ["park", "par", "pa"] and a reply for "par"
							// gives i = 1, removing indices 2 down to 1 and leaving ["park"]; a
							// later reply for "pa" finds i = -1 and is dropped.
							int i = mKeywordList.indexOf(keyword);
							if (i > 0) {
								// 删除该结果及其之后的全部关键字
								for (int j = mKeywordList.size() - 1; j >= i; j--) {
									mKeywordList.remove(j);
								}
							} else if (i == 0) {
								// 清除全部
								mKeywordList.clear();
							} else {
								// 该结果已经搜索完毕, 已经被删除了
								showSearchStatus(false);
								return;
							}
						}

						ArrayList<PoiItem> items = result.getPois();// 取得第一页的poiitem数据，页数从数字0开始
						
						// Old hits are cleared first so lists never mix, and only items with a
						// non-empty title and snippet are kept before message 0 is posted.
						if (items != null) {
							mSearchResultList.clear();
							for (PoiItem item : items) {
								if (item != null && item.getTitle() != null && item.getTitle().length() > 0
										&& item.getSnippet() != null && item.getSnippet().length() > 0) {
									mSearchResultList.add(item);
								}
							}
							mHandler.sendEmptyMessage(0);
						} else{
							showSearchStatus(false);
						}
					} else {
						if (mSearchResultList.size() <= 0) {
						}
						showSearchStatus(false);
					}
				}

				@Override
				public void onPoiItemDetailSearched(PoiItemDetail arg0,
						int arg1) {

				}
			});
			// Returns at once; the hits arrive later in onPoiSearched.
			poiSearch.searchPOIAsyn();// 异步搜索
		}
	};

	/**
	 * While searching, the list is made INVISIBLE rather than GONE, so it keeps its space under
	 * the progress bar.
	 */
	private void showSearchStatus(boolean searching) {
		mSearchListView.setVisibility(searching ? View.INVISIBLE
				: View.VISIBLE);
		mSearchProgressBar.setVisibility(searching ? View.VISIBLE
				: View.GONE);
	}

	private void hideHistoryAddressLayout() {
		mHistoryAddressContainer.setVisibility(View.GONE);
	}

	/**
	 * Dispatches by the clicked view's id.
	 */
	public void btnListener(View v) {

		switch (v.getId()) {
		case R.id.auto_location_layout:
			DHCUtil.trackEvent("click/gps", "gps", "");
			MobclickAgent.onEvent(this, "GPS");
			mAutoLocationView.setText(getResources().getString(R.string.locationing));
			// Location results are delivered to mHandler, whose location branch dismisses progress
			// and starts CreateLocationTask.
			DHCLocationManager.getInstance(getApplicationContext()).requestLocationUpdates(mHandler);
			break;
		case R.id.clear_history_address:
			// Asks for confirmation; OK deletes each stored location one by one, empties the
			// adapter and hides the history block; Cancel does nothing.
			new AlertDialog.Builder(this)
					.setTitle(R.string.yogiyo)
					.setMessage(R.string.confirm_clear_history_address)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									List<Location> list = DBHelper.getInstance().getLOCATIONS();
									for (Location location : list) {
										DBHelper.getInstance().deleteLOCATION(location);
									}
									mListRecentAdapter.clear();
									mListRecentAdapter.notifyDataSetChanged();
									hideHistoryAddressLayout();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								} 
							}).create().show();

			break;
		case R.id.btn_delete:
			// Expects the row's delete button to carry its Location as the view tag; the history
			// block hides when the last row is removed.
			Location item = (Location) v.getTag();
			DBHelper.getInstance().deleteLOCATION(item);
			mListRecentAdapter.remove(item);
			if (mListRecentAdapter.getCount() <= 0) {
				hideHistoryAddressLayout();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Fetches the server's locations near the given coordinates off the UI thread, then shows them
	 * in a dialog whose chosen entry becomes the result.
	 */
	private class CreateLocationTask extends
			AsyncTask<Void, Void, LocationList> {
		String errorMessage = null;
		double latitude;
		double longitude;

		public CreateLocationTask(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected LocationList doInBackground(Void... params) {
			LocationList locationList = null;
			try {
				locationList = DHChinaApp
						.getInstance()
						.request.getLocationList(this.latitude, this.longitude);

			} catch (Exception e) {
				// A failure leaves the result null and keeps the message for onPostExecute to
				// show.
				this.errorMessage = e.getMessage();
				e.printStackTrace();
			}
			return locationList;
		}

		@Override
		protected void onPostExecute(final LocationList location) {

			// Resets the label that btnListener changed while locating.
			mAutoLocationView.setText(getResources().getString(R.string.auto_location));
			dismissProgress();
			if (location != null) {
				if (location.getLocationList() != null
						&& location.getLocationList().size() > 0) {
					View v = LayoutInflater.from(AddressActivity.this).inflate(R.layout.location_list, null);
					ListView listView = (ListView) v.findViewById(R.id.listview);
					ImageButton btnClose = (ImageButton) v.findViewById(R.id.btn_close);
					// With more than 8 entries, e.g. 9, the container gets a fixed height of 365
					// dp in pixels plus 8, so the dialog scrolls instead of growing.
					if (location.getLocationList().size() > 8) {
						View container = v.findViewById(R.id.container);
						container.getLayoutParams().height = CommonUtil.dip2px(AddressActivity.this, 365) + 8;
					}
					LocationAdapter adapter = new LocationAdapter(AddressActivity.this, 0, location.getLocationList());
					listView.setAdapter(adapter);
					final AlertDialog dialog = new AlertDialog.Builder(AddressActivity.this).setView(v).create();
					dialog.show();

					btnClose.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							dialog.dismiss();
							// The picked location is saved to history and returned like the other
							// choices.
							Location l = location.getLocationList().get(position);
							DBHelper.getInstance().insertLOCATION(l);
							Intent intent = new Intent();
							intent.putExtra("location", l);
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				} else {
					// A reply with no locations means the position is outside the served area.
					CommonUtil.showToast(AddressActivity.this, R.string.out_of_area, Toast.LENGTH_LONG);
				}

			} else {
				// A null result means the request threw, and the stored exception message is
				// shown.
				Toast.makeText(AddressActivity.this,
						errorMessage,  
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(location);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		searchAddress(query);
		CommonUtil.hideSoftInputWindow(this);
		// Returning false lets the SearchView run its default submit handling as well.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every keystroke goes through dealKeyword, which decides whether a new query is needed.
		dealKeyword(newText);
		return false;
	}
	
	boolean noKeyword;
	
	/**
	 * Tapping the link opens the dialer with the number filled in; ACTION_DIAL does not place the
	 * call.
	 */
	private class MyURLSpan extends URLSpan {
		
		public MyURLSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			String url = getURL();
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			AddressActivity.this.startActivity(intent);
		}
	}
}

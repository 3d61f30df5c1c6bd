/*
 * Confirms the contents of one restaurant's basket and places the order. onCreate loads the cart
 * for the restaurant_id extra from BasketManager. initView then fills in the address display or
 * the editable phone and address fields, the delivery-time spinner, the coupon field and the
 * pay-type choice. The submit button follows updateSubmitBtn, and a click goes through btnClick, a
 * login check and canSubmit (which may build mAddressInfo from the typed fields) into submitCart.
 * submitCart's AsyncTask builds OrderDetails, optionally checks a coupon, posts the order, then on
 * the main thread routes by mPayType to the thank-you or online-pay screen. All total text is
 * drawn by mHandler's CHECK_COUPON_DONE case from mCouponInfo, and the same handler shows coupon
 * failures and the network toast for message 1984.
 */
package com.bribero.android.basket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.historyorder.HistoryOrderInfo;
import com.bribero.android.home.AddressEditorActivity;
import com.bribero.android.home.AddressInfo;
import com.bribero.android.home.AddressManagerActivity;
import com.bribero.android.home.OnlinePayActivity;
import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.CouponInfo;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.OrderDetails;
import com.bribero.android.network.data.PlacedOrder;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.usercenter.LoginActivity;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * showProgress and dismissProgress are not declared here, so they come from the DHCBaseActivity
 * chain; every submission path pairs them.
 */
public class BasketOrderActivity extends DHCBaseActivity {

	/**
	 * Message codes for mHandler. CHECK_COUPON_DONE is also sent directly from initView and
	 * showErrorDialog just to redraw the totals.
	 */
	private final static int CHECK_COUPON_DONE = 0;
	private final static int CHECK_COUPON_FAIL = 1;

	private RadioButton	mRadioEatToPay, mRadioOnlinePay;
	private View mLayoutEatToPay, mLayoutOnlinePay, mPayTypeView;

	private TextView mTotalTextView;
	private TextView mTotalDescTextView;
	private TextView mAddressTextView;
	private TextView mContactTextView;
	private ImageView mTelDeleteImageView;
	private ImageView mBackupTelDeleteImg;
	private ImageView mAddressDeleteImageView;
	private View mAddressContainer;
	private View mAddressEdtContainer;
	private EditText mTelEdt;
	private EditText mBackupTelEdt;
	private EditText mAddressEdt;
	private EditText mCouponEditText;
	private EditText mCommentEditText;
	private Button mConfirmBtn;
	/**
	 * True while a saved address is displayed by showAddress. It decides whether canSubmit
	 * validates the typed fields and whether address_layout opens the manager or the editor.
	 */
	private boolean mHaveAddress = false;
	private View mArrowView;
	private Basket mBasket;
	/**
	 * Read only by the CHECK_COUPON_DONE case. It is set by CheckCouponThread and cleared by
	 * showErrorDialog on code 20, and null means the totals show no discount.
	 */
	private CouponInfo mCouponInfo;
	/**
	 * Either the default address from DBHelper or one built by canSubmit from the typed fields.
	 * Any non-null value enables the submit button by itself.
	 */
	private AddressInfo mAddressInfo;

	private String mDeliveryFeeStr;
	private String mSubTotalStr;
	private View mLayoutContainer;
	/**
	 * Keys of mPreorderTimes in insertion order. Only index 0 is ever used, both to pick the
	 * spinner times and as the date sent.
	 */
	String[] mPreorderDates;
	LinkedHashMap<String, String[]> mPreorderTimes;

	private String mRestaurantId;
	
	/**
	 * onPostExecute routes 0 to the thank-you screen and 1 to online payment; the value is sent to
	 * the server as the string "0" or "1".
	 */
	private int mPayType = 0; //0 : 현금, 1:카드
	
	private Restaurant mRestaurant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basket_order);

		// This restaurant decides whether the pay-type row is shown and is forwarded to
		// OnlinePayActivity, while the cart itself is looked up by restaurant_id.
		mRestaurant = (Restaurant) getIntent().getSerializableExtra("restaurant");
				
		mRestaurantId = getIntent().getStringExtra("restaurant_id");
		mBasket = BasketManager.getInstance().getCart(mRestaurantId);

		// An empty cart finishes at once and skips all view setup, so none of the views or
		// preorder fields are initialized in that case.
		if (mBasket.getItems().size() <= 0) {
			finish();
		} else {

			Logger.print("basket" + mBasket);

			// Copies the date keys into an array; because the map is a LinkedHashMap, index 0 is
			// the first date inserted.
			mPreorderTimes = mBasket.getPreorderTimes();
			if (mPreorderTimes != null) {
				Set<String> set = mPreorderTimes.keySet();
				if (set != null && set.size() > 0) {
					mPreorderDates = new String[set.size()];
					set.toArray(mPreorderDates);
				}
			}
			if (mPreorderDates == null) {
				// Without preorder times the spinner offers only "deliver now", or nothing when closed.
				mPreorderDates = new String[] { "" };
				mPreorderTimes = new LinkedHashMap<String, String[]>();
				mPreorderTimes.put("", new String[0]);
			}

			// May be null, in which case showAddress hides the saved-address block and shows the
			// editable fields.
			mAddressInfo = DBHelper.getInstance().getDefaultAddressInfo();
			mPayTypeView = findViewById(R.id.layout_PayType);
			// Shown only when isOnlinepay equals "1". While hidden, no pay-type click is possible
			// and mPayType stays 0.
			mPayTypeView.setVisibility(mRestaurant.getIsOnlinepay().equals("1")?View.VISIBLE:View.GONE);

			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ConfirmPage");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ConfirmPage");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (mBasket != null) {
			savedInstanceState.putSerializable("basket", mBasket);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

		// The action-bar home button only closes this screen; the call still falls through to
		// super.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void initView() {
		initActionBarView();
		mLayoutContainer = findViewById(R.id.address_layout);
		mAddressContainer = findViewById(R.id.address_container);
		mAddressTextView = (TextView) findViewById(R.id.address);
		mContactTextView = (TextView) findViewById(R.id.contact);

		mAddressEdtContainer = findViewById(R.id.address_edt_container);
		mTelDeleteImageView = (ImageView) findViewById(R.id.delete_all_telephone);
		mBackupTelDeleteImg = (ImageView)findViewById(R.id.delete_all_telephone_2);
		mAddressDeleteImageView = (ImageView) findViewById(R.id.delete_all_address);
		mTelEdt = (EditText) findViewById(R.id.edt_telephone);
		mAddressEdt = (EditText) findViewById(R.id.edt_address);
		
		mLayoutEatToPay = findViewById(R.id.layout_EatToPay);
		mLayoutOnlinePay = findViewById(R.id.layout_OnlinePay);
		mRadioEatToPay = (RadioButton) findViewById(R.id.radio_EatToPay);
		mRadioOnlinePay = (RadioButton) findViewById(R.id.radio_OnlinePay);
		

		// The telephone and address watchers both toggle their clear icon and re-evaluate the
		// submit button, because those two fields gate it.
		mTelEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The icon test trims, so whitespace alone hides the icon, while updateSubmitBtn
				// counts untrimmed length.
				mTelDeleteImageView.setVisibility(mTelEdt.getEditableText().toString().trim().equals("") ? View.INVISIBLE : View.VISIBLE);
				updateSubmitBtn();
			}
		});
		
		mBackupTelEdt = (EditText)findViewById(R.id.edt_telephone_2);
		// The backup phone is optional, so its watcher only toggles the clear icon and leaves the
		// submit button alone.
		mBackupTelEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mBackupTelDeleteImg.setVisibility(mBackupTelEdt.getEditableText().toString().trim().equals("") ? View.INVISIBLE : View.VISIBLE);
			}
		});
		mAddressEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mAddressDeleteImageView.setVisibility(mAddressEdt.getEditableText().toString().trim().equals("") ? View.INVISIBLE : View.VISIBLE);
				updateSubmitBtn();
			}
		});
		mArrowView = findViewById(R.id.arrow_address);
		mPayTypeView = findViewById(R.id.layout_PayType);
		// Must run after mArrowView and the containers are found, since showAddress writes to all
		// of them.
		showAddress(mAddressInfo);

		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		if (mBasket.getRestaurant().isOpen()) {
			// When the restaurant is open, index 0 is the "deliver now" entry and the preorder
			// times move up by one. For example, 3 times give an array of 4. This relies on
			// mPreorderDates holding at least one date, which onCreate supplies even when the
			// preorder map has no keys. When closed, the raw times are used, so index 0 is itself a time.
			mTimeArray = new String[mPreorderTimes.get(mPreorderDates[0]).length + 1];
			mTimeArray[0] = getString(R.string.order_complete_delivery_rightnow);
			for (int i = 0; i < mPreorderTimes.get(mPreorderDates[0]).length; i++) {
				// The formatted preorder_arg text, not the raw time, is what ends up in
				// mTimeArray, so submitCart later sends this formatted string as the preorder
				// time.
				mTimeArray[i + 1] = getString(R.string.preorder_arg, (mPreorderTimes.get(mPreorderDates[0])[i]));
			}
		} else {
			// mTimeArray is the map's own array here, holding raw times with no "deliver now"
			// entry.
			mTimeArray = mPreorderTimes.get(mPreorderDates[0]);

		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTimeArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				// The index into mTimeArray that submitCart reads on its background thread.
				mPreorderPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		mCouponEditText = (EditText) findViewById(R.id.input_coupon);
		// Hidden for restaurants without coupons; submitCart also checks isCoupon, so text left in
		// a hidden field is never sent.
		findViewById(R.id.coupon_container).setVisibility(mBasket.getRestaurant().isCoupon() ? View.VISIBLE : View.GONE);

		mCommentEditText = (EditText) findViewById(R.id.input_comment);

		mConfirmBtn = (Button) findViewById(R.id.basket_btn);
		mTotalTextView = (TextView) findViewById(R.id.total);
		mTotalDescTextView = (TextView) findViewById(R.id.total_desc);
		// The subtotal and fee strings are built once here and then joined by the handler on each
		// redraw.
		mSubTotalStr = getString(R.string.subtotal, CommonUtil.formatMoney(this, mBasket.getItemsPrice()));
		mDeliveryFeeStr = "+" + getString(R.string.bakset_delivery_fee, CommonUtil.formatMoney(this, mBasket.getCalculatedDeliveryFee()));
		// With mCouponInfo still null, this draws the initial totals without a discount.
		mHandler.sendEmptyMessage(CHECK_COUPON_DONE);
		updatePayTypeUI();
		updateSubmitBtn();
	}
	
	/**
	 * Installs four click listeners, two on the rows and two on the radios. Each one sets both
	 * drawables itself, so the two buttons stay exclusive and mPayType matches the selected one.
	 */
	private void updatePayTypeUI() {
		mLayoutEatToPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRadioEatToPay.setButtonDrawable(R.drawable.radiobtn_selected);
				mRadioOnlinePay.setButtonDrawable(R.drawable.radiobtn_unselected);
				mPayType = 0;
			}
		});
		mLayoutOnlinePay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRadioEatToPay.setButtonDrawable(R.drawable.radiobtn_unselected);
				mRadioOnlinePay.setButtonDrawable(R.drawable.radiobtn_selected);
				mPayType = 1;
			}
		});
		mRadioEatToPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRadioEatToPay.setButtonDrawable(R.drawable.radiobtn_selected);
				mRadioOnlinePay.setButtonDrawable(R.drawable.radiobtn_unselected);
				mPayType = 0;
			}
		});
		mRadioOnlinePay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRadioEatToPay.setButtonDrawable(R.drawable.radiobtn_unselected);
				mRadioOnlinePay.setButtonDrawable(R.drawable.radiobtn_selected);
				mPayType = 1;
			}
		});
	}

	/**
	 * Enabled when a saved address exists or both address and phone have any text. For example,
	 * address "A" with an empty phone is disabled; a phone of " " enables it, and canSubmit then
	 * rejects it after trimming.
	 */
	private void updateSubmitBtn() {
		if (!(mAddressInfo != null || (mAddressEdt.getEditableText().length() > 0 && mTelEdt.getEditableText()
				.length() > 0))) {
			mConfirmBtn.setEnabled(false);
			mConfirmBtn.setBackgroundResource(R.drawable.btn_grey_n);
		} else {
			mConfirmBtn.setEnabled(true);
			mConfirmBtn.setBackgroundResource(R.drawable.btn_green_s);
		}
	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.confirm_order));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Joins the contact line from name, phone and optional backup. For example, "Li", "123", "456"
	 * gives "Li 123/456"; with no name and no backup it is just "123".
	 */
	private void showAddress(AddressInfo info) {
		if (info != null) {
			mAddressContainer.setVisibility(View.VISIBLE);
			mAddressEdtContainer.setVisibility(View.GONE);
			mAddressTextView.setText(info.getAddress());

			String contact = info.getUserName();
			if (contact != null && contact.length() > 0) {
				contact = contact + " ";
			} else {
				contact = "";
			}
			contact += (info.getPhone() + (TextUtils.isEmpty(info.getBackupPhone())?"":("/"+info.getBackupPhone())));
			mContactTextView.setVisibility(View.VISIBLE);
			mContactTextView.setText(contact);

			mHaveAddress = true;

			mArrowView.setVisibility(View.VISIBLE);
			// The address row reacts to clicks only while a saved address is shown.
			mLayoutContainer.setClickable(true);
		} else {
			mArrowView.setVisibility(View.GONE);
			mAddressContainer.setVisibility(View.GONE);
			mAddressEdtContainer.setVisibility(View.VISIBLE);
			mHaveAddress = false;
			mLayoutContainer.setClickable(false);
		}
	}

	public void btnClick(View v) {
		// Dispatches on the clicked view's id.
		switch (v.getId()) {
		case R.id.delete_all_telephone:
			mTelEdt.setText("");
			break;
		case R.id.delete_all_address:
			mAddressEdt.setText("");
			break;
		case R.id.basket_btn:

			// The login check comes before field validation, so a logged-out user sees the dialog
			// even with empty fields.
			if (!CommonUtil.haveLogined()) {
				showLoginDialog();
				break;
			}

			if (canSubmit()) {
				// After canSubmit succeeds with no saved address, mAddressInfo holds the typed
				// address. It is stored in the database unless an equal record exists, and this
				// happens before the order is sent.
				if (!mHaveAddress && mAddressInfo != null && !DBHelper.getInstance().haveAddressInfo(mAddressInfo)) {
					DBHelper.getInstance().insertADDRESS_INFO_TABLE(mAddressInfo);
				}

				MobclickAgent.onEvent(this, "Submit");
				submitCart();
			}

			break;

		case R.id.address_layout:
			// Request 1000 comes back through onActivityResult, which reloads the default address.
			Intent intent = new Intent(this, mHaveAddress ? AddressManagerActivity.class : AddressEditorActivity.class);
			if (mAddressInfo != null) {
				intent.putExtra("address_info", mAddressInfo);
			}

			startActivityForResult(intent, 1000);
			break;
		}
	}

	private void showLoginDialog() {
		new AlertDialog.Builder(BasketOrderActivity.this).setMessage(R.string.login_prompt)
				.setPositiveButton(R.string.signin_signout, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BasketOrderActivity.this, LoginActivity.class);
						intent.putExtra("login_type", LoginActivity.TYPE_LOGIN_FOR_FAVORITE);
						// onActivityResult acts only on request 1000, so returning from login
						// leaves this screen unchanged and the user taps submit again.
						startActivityForResult(intent, 123);
					}
				}).setNegativeButton(R.string.btn_cancel, null).create().show();
	}

	/**
	 * With no saved address shown, each successful call builds mAddressInfo from the trimmed fields.
	 */
	public boolean canSubmit() {
		// The checks run in order: an empty trimmed phone or address gives invalid_address, and
		// then a bad phone format gives invalid_number. With a saved address shown, nothing is
		// checked and the result is true.
		if (!mHaveAddress) {
			if (mTelEdt.getEditableText().toString().trim().length() <= 0
					|| mAddressEdt.getEditableText().toString().trim().length() <= 0) {
				CommonUtil.showToast(this, R.string.invalid_address, Toast.LENGTH_SHORT);
				return false;
			} else if (!CommonUtil.isValidePhoneNumber(mTelEdt.getText().toString().trim())) {
				CommonUtil.showToast(this, R.string.invalid_number, Toast.LENGTH_LONG);
				return false;
			}

			// build an address from the typed-in fields
			String phone = mTelEdt.getEditableText().toString().trim();
			String backupPhone = mBackupTelEdt.getEditableText().toString().trim();
			String address = mAddressEdt.getEditableText().toString().trim();
			mAddressInfo = new AddressInfo(true, "", phone, backupPhone, address);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				// The default address is reloaded from the database; the returned Intent's data is
				// not read.
				mAddressInfo = DBHelper.getInstance().getDefaultAddressInfo();
				showAddress(mAddressInfo);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	int mPreorderPosition = 0;
	/**
	 * The spinner entries, indexed by mPreorderPosition.
	 */
	String[] mTimeArray;
	private boolean mPreorderSelected = false;

	private void submitCart() {
		CommonUtil.hideSoftInputWindow(this);
		// The progress dialog is not cancelable and is dismissed in onPostExecute on every
		// outcome.
		showProgress(this, R.string.submit_order, false);
		new AsyncTask<Void, Void, PlacedOrder>() {

			// Written in doInBackground and read in onPostExecute. If orderSubmit returns null
			// without throwing, errorCode stays 0 and message stays null.
			String message = null;
			int errorCode;
			OrderDetails details = null;

			@Override
			protected PlacedOrder doInBackground(Void... params) {
				try {
					// The saved search location goes into OrderDetails and is passed again to
					// orderSubmit via getLocation.
					Location location = Settings.getSEARCH_LOCATION(BasketOrderActivity.this);
					
					details = new OrderDetails(location, mAddressInfo.getAddress(), mAddressInfo.getUserName(), 
							mAddressInfo.getPhone(), mAddressInfo.getBackupPhone(),
							null, 
							null);

					details.setPayType(String.valueOf(mPayType));
					// set preorder
					String preOrderStr = null;
					// Spinner position 0 is sent as a non-preorder only while open, where it is "deliver
					// now"; when closed it is the first time. The date sent is always the first map key.
					if (mPreorderPosition <= 0 && (mBasket.getRestaurant().isOpen() || mTimeArray.length == 0)) {
						// For example, an open restaurant with position 0 sends no preorder, and a
						// closed one with times at position 0 sends mTimeArray[0].
						details.setPreOrder(false);
					} else {
						details.setPreOrder(true);

						details.setPreOrderDate(mPreorderDates[0]);
						details.setPreOrderTime(mTimeArray[mPreorderPosition]);
						
						preOrderStr = mTimeArray[mPreorderPosition];
					}
					// The chosen time text is put before the trimmed note. For example, time T and
					// note "no onion" give "T no onion"; with no preorder, only the note is sent.
					details.setComment((preOrderStr == null ? "" : (preOrderStr + " "))
							+ mCommentEditText.getText().toString().trim());

					// A user name containing "@" is sent as email, any other as phone, and a null
					// user sends both as null.
					if (mBasket.getRestaurant().isCoupon() && mCouponEditText.getText().toString().trim().length() != 0) {
						try {
							String email = null;
							String phone = null;
							String user = CommonUtil.getUserName();
							if (user != null) {
								if (user.contains("@")) {
									email = user;
								} else {
									phone = user;
								}
							}
							CouponInfo couponInfo = DHChinaApp.getInstance().request.couponCheck(phone, email,
									mCouponEditText.getText().toString().trim());
							// A null result leaves the order without a coupon and raises no error.
							if (couponInfo != null) {
								details.setCoupon(couponInfo);
							}
						} catch (ApiException apiException) {
							// -1002 passes through unchanged, so onPostExecute shows the network
							// toast. Any other coupon failure becomes code 20 with the same
							// message, which showErrorDialog shows as a toast instead of the
							// alert.
							if (apiException.getCode() == -1002) {
								throw apiException;
							}
							throw new ApiException(20, apiException.getMessage());
						}
					}

					// The placed order becomes the task result; an ApiException from any step
					// above lands in the catch, which makes the result null.
					return RequestGateWay.INSTANCE.orderSubmit(mBasket, details.getLocation(),
							details);

				} catch (ApiException e) {
					Logger.e(e.getMessage());
					message = e.getMessage();
					errorCode = e.getCode();
				}

				return null;
			}

			@Override
			protected void onPostExecute(PlacedOrder result) {
				dismissProgress();
				if (result != null) {
					
					// Both branches start the next screen and finish this one. Each goto method
					// reads mBasket, serializing it and starting the next screen, before the two
					// lines below clear and save it.
					if(mPayType ==0) {
						gotoThankYouActivity(details, result);
					}
					else
					if(mPayType==1) {
						gotoOnlinePayActivity(details, result);
					}
					mBasket.clearItems();
					BasketManager.getInstance().saveDataToDB();
					
				} else {

					// -1002 is routed through mHandler as message 1984, which shows the
					// setting_network toast.
					if (errorCode == -1002) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1984;
						mHandler.sendMessage(msg);
					} else {
						// 20 means promotion code could not be combined
						showErrorDialog(errorCode, message);
					}
				}
			}
		}.execute();
	}

	/**
	 * Writes a history row to the database, builds the matching HistoryOrderInfo and broadcasts
	 * the order-update action. It then starts the completion screen, returns result 1111 and
	 * finishes.
	 */
	private void gotoThankYouActivity(OrderDetails details, PlacedOrder result) {
		BigDecimal prize = mBasket.getTotalPrice();
		if(details.getCoupon()!=null)
			prize.subtract(details.getCoupon().getDiscount());
		
		Date date = new Date();

		// One timestamp string serves as both the date column and the argument of the completed
		// message.
		String dateStr = DHCUtil.formatDateTime(this, date);

		DBHelper.getInstance().insertHISTORY_ODER_TABLE(result.getOrderId(),
														result.getOrderNumber(),
														CommonUtil.serialize(mBasket),
														CommonUtil.serialize(details.getCoupon()),
														details.getDeliveryAddress(), 
														details.getPhone(),
														details.getEmail(),
														getString(R.string.order_msg_completed, dateStr), 
														dateStr,
														details.getPreOrderTime());

		HistoryOrderInfo historyInfo = new HistoryOrderInfo(
				result.getOrderId(),
				result.getOrderNumber(), 
				CommonUtil.serialize(mBasket), 
				CommonUtil.serialize(details.getCoupon()), 
				details.getDeliveryAddress(), 
				details.getPhone(), 
				details.getBackupPhone(), 
				details.getEmail(), 
				getString(R.string.order_msg_completed, dateStr), 
				dateStr, 
				details.getPreOrderTime(),
				null, 
				false, 
				details.getComment());
		
		//진짜 결재방법코드넣기
		historyInfo.setOrderType(details.getPayType());//카드결재 혹은 식사와 결재
		historyInfo.setPayStatus("");//결재상태 없음
		
		Intent i = new Intent(BasketOrderActivity.this, BasketOrderCompleteActivity.class);
		i.putExtra("order_info", historyInfo);
		i.putExtra("USER_NAME", details.getUsername());
		i.putExtra("NOTE", details.getComment());
		i.putExtra("ORDERNUMBER", result.getOrderNumber());
		i.putExtra("BASKET", mBasket);
		i.putExtra("COUPON", details.getCoupon());
		i.putExtra("ADDRESS", details.getDeliveryAddress());
		i.putExtra("PHONE", details.getPhone());
		i.putExtra("EMAIL", details.getEmail());
		i.putExtra("ORDERID", result.getOrderId());
		
		// The broadcast is sent before the next screen starts, so receivers of this action can act
		// on the new history row.
		Intent intent = new Intent("com.deliveryherochina.android.USER_ORDER_UPDATE");
		sendBroadcast(intent);

		startActivityForResult(i, 1000);

		setResult(1111);
		finish();
	}
	
	/**
	 * The same as gotoThankYouActivity except for the target activity and the extra restaurant
	 * passed along. It writes the history row with the completed message before any payment
	 * happens.
	 */
	private void gotoOnlinePayActivity(OrderDetails details, PlacedOrder result) {
		BigDecimal prize = mBasket.getTotalPrice();
		if(details.getCoupon()!=null)
			prize.subtract(details.getCoupon().getDiscount());
		Date date = new Date();

		String dateStr = DHCUtil.formatDateTime(this, date);

		DBHelper.getInstance().insertHISTORY_ODER_TABLE(result.getOrderId(),
														result.getOrderNumber(),
														CommonUtil.serialize(mBasket),
														CommonUtil.serialize(details.getCoupon()),
														details.getDeliveryAddress(), 
														details.getPhone(),
														details.getEmail(),
														getString(R.string.order_msg_completed, dateStr), 
														dateStr,
														details.getPreOrderTime());

		HistoryOrderInfo historyInfo = new HistoryOrderInfo(
				result.getOrderId(),
				result.getOrderNumber(), 
				CommonUtil.serialize(mBasket), 
				CommonUtil.serialize(details.getCoupon()), 
				details.getDeliveryAddress(), 
				details.getPhone(), 
				details.getBackupPhone(), 
				details.getEmail(), 
				getString(R.string.order_msg_completed, dateStr), 
				dateStr, 
				details.getPreOrderTime(),
				null, 
				false, 
				details.getComment());
		
		//진짜 결재방법코드넣기
		historyInfo.setOrderType(details.getPayType());//카드결재 혹은 식사와 결재
		historyInfo.setPayStatus("");//결재상태 없음
		
		// 직접온라인 결제장소로 이동
		Intent i = new Intent(BasketOrderActivity.this, OnlinePayActivity.class);
		i.putExtra("restaurant", mRestaurant);
		i.putExtra("order_info", historyInfo);
		i.putExtra("USER_NAME", details.getUsername());
		i.putExtra("NOTE", details.getComment());
		i.putExtra("ORDERNUMBER", result.getOrderNumber());
		i.putExtra("BASKET", mBasket);
		i.putExtra("COUPON", details.getCoupon());
		i.putExtra("ADDRESS", details.getDeliveryAddress());
		i.putExtra("PHONE", details.getPhone());
		i.putExtra("EMAIL", details.getEmail());
		i.putExtra("ORDERID", result.getOrderId());
		
		
		Intent intent = new Intent("com.deliveryherochina.android.USER_ORDER_UPDATE");
		sendBroadcast(intent);

		startActivityForResult(i, 1000);

		setResult(1111);
		finish();
	}


	/**
	 * Code 20 shows a toast, clears mCouponInfo and redraws the totals without a discount. Any
	 * other code opens an alert whose positive button returns result 1112 and finishes, while
	 * cancel only dismisses it.
	 */
	private void showErrorDialog(int errorCode, String errorMsg) {
		// 20 means promotion code could not be combined
		if (errorCode == 20) {
			CommonUtil.showToast(this, errorMsg, Toast.LENGTH_LONG);
			mCouponInfo = null;
			mHandler.sendEmptyMessage(CHECK_COUPON_DONE);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.yogiyo));
			builder.setMessage(errorMsg);
			builder.setPositiveButton(getString(R.string.check_nearby_other_restaurant), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(1112);
					finish();
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), null);
			builder.show();
		}
	}

	/**
	 * Checks the coupon text off the main thread using the address phone and posts the outcome to
	 * mHandler. Success sets mCouponInfo and posts DONE, -1002 posts 1984, and any other error
	 * posts FAIL with the message under "msg".
	 */
	class CheckCouponThread extends Thread {
		@Override
		public void run() {

			Message msg = mHandler.obtainMessage();
			try {
				mCouponInfo = DHChinaApp.getInstance().request
						.couponCheck(mAddressInfo.getPhone(), null, mCouponEditText.getText().toString().trim());
				msg.what = CHECK_COUPON_DONE;
				mHandler.sendMessage(msg);
			} catch (ApiException e1) {
				Logger.e("Error code:" + e1.getCode() + " message:" + e1.getMessage());
				if (e1.getCode() == -1002) {
					msg.what = 1984;
				} else {
					msg.what = CHECK_COUPON_FAIL;
					Bundle b = new Bundle();
					b.putCharSequence("msg", e1.getMessage());
					msg.setData(b);
				}
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created during construction on the main thread, so its messages run on the UI thread and may
	 * touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case CHECK_COUPON_DONE:

					dismissProgress();

					if (mCouponInfo != null) {
						// Subtracts the discount from the basket total. For example, a total of 50
						// with a discount of 20 shows 30, and the description ends in "-20".
						BigDecimal total = mBasket.getTotalPrice().subtract(mCouponInfo.getDiscount());
						mTotalTextView.setText(getString(R.string.total, CommonUtil.formatMoney(BasketOrderActivity.this, ((total.signum() == -1) ? BigDecimal.ZERO : total))));
						// When the discount exceeds the total, for example 60 against 50, the
						// total shows 0 and the listed discount is capped at 50.
						String coupon = getString(R.string.coupon_with_arg, CommonUtil.formatMoney(BasketOrderActivity.this, (total.signum() == -1 ? mBasket.getTotalPrice() : mCouponInfo.getDiscount())));
						mTotalDescTextView.setText(mSubTotalStr + mDeliveryFeeStr + "-" + coupon);
					} else {
						mTotalDescTextView.setText(mSubTotalStr + mDeliveryFeeStr);
						BigDecimal total = mBasket.getTotalPrice();
						mTotalTextView.setText(getString(R.string.total, CommonUtil.formatMoney(BasketOrderActivity.this, ((total.signum() == -1) ? BigDecimal.ZERO : total))));
					}

					break;
				case CHECK_COUPON_FAIL:
					dismissProgress();
					Bundle b = msg.getData();
					CommonUtil.showToast(BasketOrderActivity.this, b.getString("msg"), Toast.LENGTH_LONG);
					break;
				case 1984:
					dismissProgress();
					CommonUtil.showToast(BasketOrderActivity.this, R.string.setting_network, Toast.LENGTH_SHORT);
					break;
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}

		}
	};
}

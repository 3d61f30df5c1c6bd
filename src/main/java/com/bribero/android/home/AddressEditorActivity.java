/*
 * A form for one phone number and one address. It opens with an optional AddressInfo under
 * "address_info" and an "edit_mode" flag. Text watchers on both fields enable the save control
 * only when both are non-blank, and they show or hide each field's clear icon. save checks the
 * phone and writes a new default entry through DBHelper. When editing, it also removes the old
 * entry, then returns the saved AddressInfo as the result. Username and backup phone are always
 * stored as empty strings.
 */
package com.bribero.android.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;

public class AddressEditorActivity extends DHCBaseActivity {

	private AddressInfo mAddressInfo;
	private EditText mTelEditText;
	private EditText mAddressEditText;
	private TextView mSaveTextView;
	private View mSaveView;
	private View mTelContainer;

	private ImageView mTelDeleteImageView;
	private ImageView mAddressDeleteImageView;

	private boolean mEditMode = false;
	private EditText mBackupTelEdt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "isSelected" extra overrides the flag the serialized object carried, so the
		// selection state passes through to the entry that save builds.
		mAddressInfo = (AddressInfo) getIntent().getSerializableExtra("address_info");
		if (mAddressInfo != null)
			mAddressInfo.setSelected(getIntent().getBooleanExtra("isSelected", false));
		mEditMode = getIntent().getBooleanExtra("edit_mode", false);
		setContentView(R.layout.address_editor);
		// Must follow setContentView, since initView looks up every view by id.
		initView();
	}

	private void initView() {
		initActionBarView();

		mTelContainer = findViewById(R.id.tel_container);
		mTelEditText = (EditText) findViewById(R.id.telephone);
		mTelEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkSaveBtnStatus();
				// Whitespace-only text counts as blank. INVISIBLE keeps the icon's space, so the
				// field does not shift when it appears.
				mTelDeleteImageView.setVisibility(mTelEditText.getEditableText().toString().trim().equals("") ? View.INVISIBLE : View.VISIBLE);
				// Clears the red error background that save sets on an invalid number as soon as
				// the phone is edited.
				mTelContainer.setBackgroundResource(R.drawable.edittext_bg_white);
			}

		});

		mAddressEditText = (EditText) findViewById(R.id.address);

		mAddressEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkSaveBtnStatus();
				mAddressDeleteImageView.setVisibility(mAddressEditText.getEditableText().toString().trim().equals("") ? View.INVISIBLE : View.VISIBLE);
			}

		});

		mTelDeleteImageView = (ImageView) findViewById(R.id.delete_all_telephone);
		mAddressDeleteImageView = (ImageView) findViewById(R.id.delete_all_address);
		mSaveView = findViewById(R.id.save);
		mSaveTextView = (TextView) findViewById(R.id.save_txt);
		// Starts disabled. The watchers re-evaluate it on every edit, including the setText calls
		// at the end of initView.
		mSaveView.setEnabled(false);
		// Only swaps the pressed and released look. Returning false leaves the event unconsumed,
		// so normal click handling still follows.
		mSaveView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSaveTextView.setTextColor(Color.WHITE);
					mSaveView.setBackgroundResource(R.drawable.add_flavor_border_pressed_1);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					mSaveTextView.setTextColor(Color.WHITE);
					mSaveView.setBackgroundResource(R.drawable.add_flavor_border_pressed);
					break;

				default:
					break;
				}
				return false;
			}
		});
		// These setText calls fire the watchers, which use the delete icons and save views. The
		// calls therefore have to stay after those lookups.
		if (mAddressInfo != null) {
			mTelEditText.setText(mAddressInfo.getPhone());
			mAddressEditText.setText(mAddressInfo.getAddress());
		}
	}

	private void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		// mEditMode is read from the intent before initView runs, so the title matches the mode.
		getActionBar().setTitle(getResources().getString(mEditMode ? R.string.address_edit : R.string.add_address));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			save();
			break;
		case R.id.delete_all_telephone:
			mTelEditText.setText("");
			break;
		case R.id.delete_all_address:
			mAddressEditText.setText("");
			break;
		}
	}

	private void checkSaveBtnStatus() {
		// Both fields must have at least one non-space character for save to be enabled.
		boolean isNoPhone = (mTelEditText.getText().toString().trim().length() == 0);
		boolean isNoAddress = (mAddressEditText.getText().toString().trim().length() == 0);
		if (isNoPhone || isNoAddress) {
			mSaveView.setEnabled(false);
			mSaveTextView.setTextColor(getResources().getColor(R.color.add_flavor_txt_diable_color));
			mSaveView.setBackgroundResource(R.drawable.add_flavor_border_disable);
		} else {
			mSaveView.setEnabled(true);
			mSaveTextView.setTextColor(Color.WHITE);
			mSaveView.setBackgroundResource(R.drawable.add_flavor_border_pressed);
		}
	}

	private void save() {
		// The phone format is only checked here. On failure the field takes focus and turns red,
		// and nothing is written.
		if (!CommonUtil.isValidePhoneNumber(mTelEditText.getText().toString().trim())) {
			CommonUtil.showToast(this, R.string.invalid_number, Toast.LENGTH_LONG);
            mTelEditText.requestFocus();
			mTelContainer.setBackgroundResource(R.drawable.edittext_bg_n_red);
			return;
		}
		String tele = mTelEditText.getEditableText().toString().trim();
		String address = mAddressEditText.getEditableText().toString().trim();
		// The entry is always built as default, with an empty username and an empty backup phone.
		AddressInfo addressInfo = new AddressInfo(true, "", tele,"", address);
		if (mAddressInfo != null)
			addressInfo.setSelected(mAddressInfo.isSelected());

		// With no matching stored entry, the stored default flag is cleared before inserting, so
		// the new entry takes over as default. In edit mode the old entry is removed only after
		// the insert. If a match exists, that entry is made default instead.
		if (!DBHelper.getInstance().haveAddressInfo(addressInfo)) {
			DBHelper.getInstance().clearDefaultAddressInfo();
			DBHelper.getInstance().insertADDRESS_INFO_TABLE(addressInfo);
			if (mEditMode) {
				DBHelper.getInstance().removeAddressInfo(mAddressInfo);
			}
		} else {
			DBHelper.getInstance().changeAddressInfoToDefault(addressInfo);
		}
		CommonUtil.showToast(this, R.string.save_success, Toast.LENGTH_SHORT);
		Intent intent = new Intent();
		// Returns the newly built object rather than mAddressInfo, so the caller receives the
		// trimmed values.
		intent.putExtra("address_info", addressInfo);
		setResult(Activity.RESULT_OK, intent);
		CommonUtil.hideSoftInputWindow(this);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

}

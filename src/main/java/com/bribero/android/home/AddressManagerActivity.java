/*
 * Lists saved addresses and lets the user pick one as default, or in edit mode add, edit and
 * delete entries through a dialog. Loading reads DBHelper.getAddressInfoList on a background
 * thread. The result goes to mHandler on the main thread, which marks the entry equal to the
 * message's AddressInfo as selected. The chosen entry is kept in mSelectAddressInfo. finish
 * returns it as "address_info", whether the screen closes by a pick, the home button or back.
 */
package com.bribero.android.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.DialogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AddressManagerActivity extends DHCBaseActivity {

	private ListView mListView;
	private View mFooterView;
	private AddressAdapter mListAdapter;
	/**
	 * Replaced as a whole by each background load. The menu, the row clicks and removeAddressInfo
	 * read it on the main thread.
	 */
	private List<AddressInfo> mListData = new ArrayList<AddressInfo>();
	private boolean mEditMode = false;

	private AddressInfo mSelectAddressInfo;
	private DialogUtil dialogUtil;

	/**
	 * Created while the activity is constructed, so messages are handled on the main thread. what
	 * 0 means a load finished and obj is the entry to mark.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AddressInfo obj = (AddressInfo) msg.obj;
				if (obj != null) {
					// Matching uses AddressInfo.equals, so an object freshly built by save finds
					// its stored counterpart. The list's own object becomes the selection.
					for (AddressInfo address : mListData) {
						if (address.equals(obj)) {
							address.setSelected(obj.isSelected());
							if (obj.isSelected())
								mSelectAddressInfo = address;
						}
					}
				}
				// The adapter only gets the new list here, after the load. The menu is rebuilt
				// because its item exists only when the list is non-empty.
				mListAdapter.setData(mListData);
				mListAdapter.notifyDataSetChanged();
				dialogUtil.dismissProgress();
				invalidateOptionsMenu();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_manager);
		// The caller's current choice, flagged selected so the first load can mark the matching
		// row.
		mSelectAddressInfo = (AddressInfo) getIntent().getSerializableExtra("address_info");
		if (mSelectAddressInfo != null)
			mSelectAddressInfo.setSelected(true);
		dialogUtil = new DialogUtil(this);
		initView();
		loadAddressData(mSelectAddressInfo);
	}

	private void loadAddressData(final AddressInfo obj) {
		dialogUtil.showProgress(this);
		new Thread() {
			public void run() {
				// Assigned on the worker thread. The adapter keeps the previous list until the
				// handler calls setData.
				mListData = DBHelper.getInstance().getAddressInfoList();
				Message msg = mHandler.obtainMessage();
				msg.obj = obj;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void initView() {
		initActionBarView();
		mListView = (ListView) findViewById(R.id.listview);
		mListAdapter = new AddressAdapter(this, R.layout.address_manager_child);
		mFooterView = LayoutInflater.from(this).inflate(R.layout.address_manager_footer, null);

		// The footer is not selectable, so item clicks come only from address rows.
		mListView.addFooterView(mFooterView, null, false);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				AddressInfo obj = (AddressInfo) mListAdapter.getItem(pos);
				if (mEditMode) {
					showDialog(obj, null, null);
					MobclickAgent.onEvent(AddressManagerActivity.this,"Edit address");
				} else {
					// In pick mode a tap makes this entry the stored default and closes the
					// screen, returning it through finish.
					mSelectAddressInfo = obj;
					mSelectAddressInfo.setSelected(true);
					DBHelper.getInstance().changeAddressInfoToDefault(mSelectAddressInfo);
					finish();
				}
			}
		});
	}

	private void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.address_manager));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The edit item appears only when addresses exist. invalidateOptionsMenu after loads,
		// toggles and deletes re-runs this check.
		if (mListData != null && mListData.size() > 0) {
			getMenuInflater().inflate(R.menu.address_manager_menu, menu);
			MenuItem item = menu.findItem(R.id.action_item);
			item.setTitle(getResources().getString(mEditMode ? R.string.complete : R.string.edit));
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_item:
			// Flips edit mode. The adapter redraws its rows, and the menu title switches between
			// edit and complete.
			mEditMode = !mEditMode;
			if (mEditMode)
				MobclickAgent.onEvent(AddressManagerActivity.this,"Edit address entry");
			else
				MobclickAgent.onEvent(AddressManagerActivity.this,"Edit address done");
			mListAdapter.setEditMode(mEditMode);
			invalidateOptionsMenu();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.remove:
			// AddressAdapter tags each remove view with its row's AddressInfo.
			final AddressInfo obj = (AddressInfo) v.getTag();
			new AlertDialog.Builder(this).setTitle(R.string.yogiyo).setMessage(R.string.confirm_delete_item)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deleting the current selection clears it, so finish then returns a
							// null extra.
							if (obj.equals(mSelectAddressInfo))
								mSelectAddressInfo = null;
							removeAddressInfo(obj);
							invalidateOptionsMenu();
							MobclickAgent.onEvent(AddressManagerActivity.this, "Delete address");
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
			break;
		case R.id.add_address:
			showDialog(null, null, null);
			MobclickAgent.onEvent(AddressManagerActivity.this,"Create address");
			break;
		}
	}

	/**
	 * tel and address reopen the dialog with text the user typed. They win over obj's values, so
	 * an edit that failed its check keeps what the user typed.
	 */
	private void showDialog(AddressInfo obj, String tel, String address) {
		View v = LayoutInflater.from(this).inflate(R.layout.add_address, null);
		final EditText telEdt = (EditText) v.findViewById(R.id.tel);
		final EditText backupTelEdt = (EditText) v.findViewById(R.id.backup_tel);
		final EditText addressEdit = (EditText) v.findViewById(R.id.address);
		// Needed when obj is null, as when a new entry failed its check and the dialog reopens.
		if (tel != null)
			telEdt.setText(tel);
		if (address != null)
			addressEdit.setText(address);
		if (obj != null) {
			telEdt.setText(tel != null ? tel : obj.getPhone());
			backupTelEdt.setText(obj.getBackupPhone());
			addressEdit.setText(address != null ? address : obj.getAddress());
		}
		
		new AlertDialog.Builder(this).setView(v).setPositiveButton(R.string.alert_dialog_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// obj is captured so save knows which entry an edit replaces.
					AddressManagerActivity.this.save(obj, telEdt, backupTelEdt, addressEdit);
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create().show();
	}

	private void save(AddressInfo obj, EditText mTelEditText, EditText mBackupTelEditText, EditText mAddressEditText) {
		// On an invalid phone or a blank address, a toast is shown and the dialog reopens with the
		// untrimmed text. Nothing is written.
		if (!CommonUtil.isValidePhoneNumber(mTelEditText.getText().toString().trim())) {
			CommonUtil.showToast(this, R.string.invalid_number, Toast.LENGTH_LONG);
			showDialog(obj, mTelEditText.getEditableText().toString(),mAddressEditText.getEditableText().toString() );
			return;
		}
		if (mAddressEditText.getText().toString().trim().length() <= 0) {
			CommonUtil.showToast(this, R.string.address_empty, Toast.LENGTH_LONG);
			showDialog(obj, mTelEditText.getEditableText().toString(),mAddressEditText.getEditableText().toString() );
			return;
		}
		String tele = mTelEditText.getEditableText().toString().trim();
		String backup_tele = mBackupTelEditText.getEditableText().toString().trim();
		String address = mAddressEditText.getEditableText().toString().trim();
		// Always built as a default entry with an empty username. The backup phone comes from its
		// field.
		AddressInfo addressInfo = new AddressInfo(true, "", tele, backup_tele, address);
		if (obj != null)
			addressInfo.setSelected(obj.isSelected());

		// Same flow as the editor screen: clear the default and insert when no match exists, then
		// remove the old entry when editing. Otherwise the existing match becomes default.
		if (!DBHelper.getInstance().haveAddressInfo(addressInfo)) {
			DBHelper.getInstance().clearDefaultAddressInfo();
			DBHelper.getInstance().insertADDRESS_INFO_TABLE(addressInfo);
			if (mEditMode && obj != null) {
				DBHelper.getInstance().removeAddressInfo(obj);
			}
		} else {
			DBHelper.getInstance().changeAddressInfoToDefault(addressInfo);
		}
		CommonUtil.showToast(this, R.string.save_success, Toast.LENGTH_SHORT);
		// The reload marks the saved entry as selected once the handler runs. The
		// notifyDataSetChanged right after it redraws the current data before that load completes.
		loadAddressData(addressInfo);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the entry from the database and from the list by equals. If any remain, the first
	 * becomes default in memory and in the database. Example: deleting A from [A, B] leaves [B],
	 * and B becomes default.
	 */
	public void removeAddressInfo(AddressInfo obj) {
		DBHelper.getInstance().removeAddressInfo(obj);
		mListData.remove(obj);
		if (mListData.size() > 0) {
			AddressInfo addressInfo = mListData.get(0);
			addressInfo.setDefault();
			DBHelper.getInstance().changeAddressInfoToDefault(addressInfo);
			addressInfo.setDefault();
		}
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void finish() {
		// Always RESULT_OK. The extra is null when nothing is selected.
		Intent intent = new Intent();
		intent.putExtra("address_info", mSelectAddressInfo);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			// For request 1000 the returned address is reloaded and marked selected. For 1001 the
			// current selection is marked again.
			if (requestCode == 1000) {
				AddressInfo obj = (AddressInfo) data.getSerializableExtra("address_info");
				loadAddressData(obj);
				mListAdapter.notifyDataSetChanged();
			} else if (requestCode == 1001) {
				loadAddressData(mSelectAddressInfo);
				mListAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}

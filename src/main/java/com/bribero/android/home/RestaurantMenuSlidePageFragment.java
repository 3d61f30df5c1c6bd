/*
 * Shows one category of a serialized RestaurantMenu as a page with a title, an optional category
 * description and a list of items, and can open a hot-dish dialog on resume. create() stores the
 * menu and index in the arguments, and onCreate() reads them. onCreateView() builds the header and
 * the RestaurantMenuListAdapter, and it must run before onResume() so the dialog's add-to-cart
 * button has an adapter to hand the item to. mHandler turns a Message into an error alert.
 */
package com.bribero.android.home;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.util.Logger;

public class RestaurantMenuSlidePageFragment extends Fragment {

	/**
	 * Loads only the picture in the hot-dish dialog.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private RestaurantMenuListAdapter mListAdapter;
	ListView mListView;
	private RestaurantMenu mMenu;
	private int mPosition;
	private TextView mTitleTxt;
	private TextView mTitleDescTxt;
	
	/**
	 * The bundle keys must match the ones read in onCreate; position selects the category shown.
	 */
	public static RestaurantMenuSlidePageFragment create(int position , RestaurantMenu menu) {
		RestaurantMenuSlidePageFragment fragment = new RestaurantMenuSlidePageFragment(); 
		Bundle bundle = new Bundle();		
		bundle.putSerializable("EXTRA_MENU", menu);
		bundle.putInt("position", position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only works for fragments made by create(); without arguments getArguments() is null.
		mPosition = getArguments().getInt("position");
		mMenu = (RestaurantMenu)getArguments().getSerializable("EXTRA_MENU");
		
	}
	
	
	 @Override
	 public void onResume() {
		super.onResume();
		// Requires the host to be a RestaurantMenuActivity; it decides whether the dialog opens on
		// this resume.
		boolean needsHotDishDialog =((RestaurantMenuActivity) getActivity()).jumpToHotDishMenu();
		if (needsHotDishDialog) showHotDishDialog();
		
	}
	
	private void showHotDishDialog() {
		// With no hot-dish item on the activity, no dialog is built.
		final RestaurantMenuItem item = ((RestaurantMenuActivity) getActivity()).mHotDishRestaurantMenuItem;
		if (item == null) return;
		// The layout depends on whether a logo URL is present, and the image lookup below runs
		// only in that case.
		View dialogView = LayoutInflater.from(getActivity()).inflate(!TextUtils.isEmpty(item.getLogoUrl()) ? R.layout.hot_food_dialog_with_pic : R.layout.hot_food_dialog_without_pic,
				null);
		// set title
		TextView name = (TextView) dialogView.findViewById(R.id.name);
		name.setText(item.getName());
		
		// set desc
		TextView desc = (TextView) dialogView.findViewById(R.id.desc);
		// Only a null description is hidden; an empty one still makes the view visible.
		if (item.getDescription() != null) {
			desc.setText(item.getDescription());
			desc.setVisibility(View.VISIBLE);
		} else desc.setVisibility(View.GONE);
		
		// set price
		TextView price = (TextView) dialogView.findViewById(R.id.price);
		price.setText(DHCUtil.formatRMB(getActivity(), item.getPrice()));
		
		if (!TextUtils.isEmpty(item.getLogoUrl())) {
			ImageView img = (ImageView) dialogView.findViewById(R.id.img);
			imageDownloader.download(item.getLogoUrl(), img);
		}
		
		// The content is set as the custom title. Since the dialog cannot be cancelled, it closes
		// only through a button, and the negative button just dismisses it.
		new AlertDialog.Builder(getActivity())
		.setCustomTitle(dialogView)
		.setPositiveButton(R.string.btn_add_cart,
		  new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   // Hands the chosen item to the list adapter built in onCreateView.
			   mListAdapter.clickHotDish(item);
		   }
		  })
		.setNegativeButton(R.string.btn_look, null)
		.setCancelable(false)
		.create()
		.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.fragment_restaurant_menu, null);
		
		// mPosition must index an existing category, or get() throws.
		boolean showTopImg = mMenu.getCategories().get(mPosition).isTopCategory();
		
		mTitleTxt = (TextView) v.findViewById(R.id.title);
		mTitleTxt.setText(mMenu.getCategories().get(mPosition).getName());
		
		mTitleDescTxt = (TextView) v.findViewById(R.id.title_description);
		String desc = mMenu.getCategories().get(mPosition).getDescription();
		// A description that is whitespace only, such as " ", counts as empty and hides the view.
		if (desc != null && !TextUtils.isEmpty(desc.trim())) {
			mTitleDescTxt.setText(desc);
			mTitleDescTxt.setVisibility(View.VISIBLE);
		} else {
			mTitleDescTxt.setVisibility(View.GONE);
		}
		// Categories that are not top categories drop the title's compound drawable.
		if (!showTopImg) {
			mTitleTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		
		mListView = (ListView) v.findViewById(R.id.listview);
		
		// Reuses one adapter across view rebuilds, so its state survives with the fragment.
		if (mListAdapter == null) {
			mListAdapter = new RestaurantMenuListAdapter(getActivity(), R.layout.fragment_restaurant_menu_item, mMenu.getCategories()
					.get(mPosition).getItems(),mMenu.getRestaurant().getId());
		}
		
		// transparent footer below the list items
		View dummyFooter = inflater.inflate(R.layout.restaurantmenu_detail_item_footer, null);
		// Makes the footer transparent while keeping its height; the footer layout must have a
		// background.
		dummyFooter.getBackground().setAlpha(0);
		mListView.addFooterView(dummyFooter);
		
		
		mListView.setAdapter(mListAdapter);
		
		return v;

	}
	/**
	 * Lets the rows be redrawn, for example after basket changes; it does nothing before
	 * onCreateView.
	 */
	public void notifyDataSetChanged(){
		if (mListAdapter != null){
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	 /**
	  * Shows msg.obj as the alert text. obj must be a String or null, and null falls back to
	  * R.string.unknow_error. Any exception, such as a non-String obj or a failure to get
	  * resources, is logged instead of thrown.
	  */
	 private Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg){
	        	try {
	        		int what = msg.what;
	        		String errorMessage = (String)msg.obj;
	        		if (errorMessage == null) {
	        			errorMessage = getString(R.string.unknow_error);
	        		}
	        		new AlertDialog.Builder(getActivity())
	        		.setTitle(getString(R.string.yogiyo))
	        		.setMessage(errorMessage)
	        		.setPositiveButton(getString(R.string.btn_ok), null)
	        		.create()
	        		.show();
	        		
	        	} catch(Exception e) {
	        		Logger.e(e.getMessage());
	        	}
	        }
	    };
	
}

/*
 * Shows one category of a serialized RestaurantMenu as a titled list with a row adapter, and can
 * open a hot-dish dialog when the host activity asks for one. create() puts the menu and category
 * index into the arguments, and onCreate() reads them back. onCreateView() then builds the title,
 * the list and the adapter. onResume() runs after that, so when it opens the dialog the adapter
 * already exists, and the dialog's add-to-cart button passes the item to that adapter.
 */
package com.bribero.android.home;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class RestaurantMenuRecommendedFragment extends Fragment {

	/**
	 * Used only to load the logo inside the hot-dish dialog.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private RestaurantRecommendedMenuListAdapter mListAdapter;
	ListView mListView;
	private RestaurantMenu mMenu;
	private int mPosition;
	private TextView mTitleTxt;

	/**
	 * The keys "EXTRA_MENU" and "position" must match the ones onCreate reads; position is an
	 * index into the menu's categories.
	 */
	public static RestaurantMenuRecommendedFragment create(int position , RestaurantMenu menu) {
		RestaurantMenuRecommendedFragment fragment = new RestaurantMenuRecommendedFragment(); 
		Bundle bundle = new Bundle();		
		bundle.putSerializable("EXTRA_MENU", menu);
		bundle.putInt("position", position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the fragment to be built through create(), because otherwise getArguments() has
		// no bundle to read.
		mPosition = getArguments().getInt("position");
		mMenu = (RestaurantMenu)getArguments().getSerializable("EXTRA_MENU");
		
	}
	
	
	 @Override
	 public void onResume() {
		super.onResume();
		// The host must be a RestaurantMenuActivity, or this cast throws.
		boolean needsHotDishDialog =((RestaurantMenuActivity) getActivity()).jumpToHotDishMenu();
		if (needsHotDishDialog) showHotDishDialog();
		
	}
	
	private void showHotDishDialog() {
		// The item comes from the activity's field, and a null item means no dialog is shown.
		final RestaurantMenuItem item = ((RestaurantMenuActivity) getActivity()).mHotDishRestaurantMenuItem;
		if (item == null) return;
		// A non-empty logo URL picks the layout with a picture, and only that case later looks up
		// R.id.img.
		View dialogView = LayoutInflater.from(getActivity()).inflate(!TextUtils.isEmpty(item.getLogoUrl()) ? R.layout.hot_food_dialog_with_pic : R.layout.hot_food_dialog_without_pic,
				null);
		// set title
		TextView name = (TextView) dialogView.findViewById(R.id.name);
		name.setText(item.getName());
		
		// set desc
		TextView desc = (TextView) dialogView.findViewById(R.id.desc);
		// Only null hides the description, so an empty string still leaves the view visible.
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
		
		// The inflated view is used as the custom title and holds all the content. Because the
		// dialog cannot be cancelled, the user must press a button, and the negative button with a
		// null listener only dismisses it.
		new AlertDialog.Builder(getActivity())
		.setCustomTitle(dialogView)
		.setPositiveButton(R.string.btn_add_cart,
		  new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   // mListAdapter was set in onCreateView, which runs before onResume opens this
			   // dialog.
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
		
		// mPosition must be a valid category index, or get() throws IndexOutOfBoundsException.
		boolean showTopImg = mMenu.getCategories().get(mPosition).isTopCategory();
		
		mTitleTxt = (TextView) v.findViewById(R.id.title);
		mTitleTxt.setText(mMenu.getCategories().get(mPosition).getName());
		if (!showTopImg) {
			mTitleTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		
		mListView = (ListView) v.findViewById(R.id.listview);
		
		// The adapter is kept when the view is rebuilt, so its items and hot-dish state live on
		// with the fragment.
		if (mListAdapter == null) {
			mListAdapter = new RestaurantRecommendedMenuListAdapter(getActivity(), R.layout.fragment_restaurant_recommended_menu_item, mMenu.getCategories()
					.get(mPosition).getItems(),mMenu.getRestaurant().getId());
		}
		
		// transparent footer below the list items
		View dummyFooter = inflater.inflate(R.layout.restaurantmenu_detail_item_footer, null);
		// Setting the alpha to 0 makes the footer invisible while it still takes up space; the
		// footer layout must define a background, because it is dereferenced here.
		dummyFooter.getBackground().setAlpha(0);
		mListView.addFooterView(dummyFooter);
		
		
		mListView.setAdapter(mListAdapter);
		
		return v;

	}
	/**
	 * Refreshes the rows, for example their basket quantities; it does nothing until onCreateView
	 * has created the adapter.
	 */
	public void notifyDataSetChanged(){
		if (mListAdapter != null){
			mListAdapter.notifyDataSetChanged();
		}
	}
	
}

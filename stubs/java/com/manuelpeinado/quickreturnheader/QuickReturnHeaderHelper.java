// Stand-in for the QuickReturnHeader library's com.manuelpeinado.quickreturnheader.QuickReturnHeaderHelper:
// inflates the content layout and the header layout into one FrameLayout (header on top) and
// returns it. There is no quick-return animation: the header always stays shown ("snapped").
// If the content holds a ListView with id android.R.id.list, its scrolling reports onScrollTop.
package com.manuelpeinado.quickreturnheader;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class QuickReturnHeaderHelper {

	public interface OnSnappedChangeListener {
		void onSnappedChange(boolean snapped);

		void onScrollTop(boolean top);
	}

	private final Context context;
	private final int contentResId;
	private final int headerResId;
	/**
	 * onSnappedChange is never called in this stub, since the header never hides; the library
	 * calls it whenever the header snaps in or out.
	 */
	private OnSnappedChangeListener onSnappedChangeListener;
	private boolean top = true;

	public QuickReturnHeaderHelper(Context context, int contentResId, int headerResId) {
		this.context = context;
		this.contentResId = contentResId;
		this.headerResId = headerResId;
	}

	public View createView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		FrameLayout root = new FrameLayout(context);
		View content = inflater.inflate(contentResId, root, false);
		root.addView(content);
		View header = inflater.inflate(headerResId, root, false);
		((FrameLayout.LayoutParams) header.getLayoutParams()).gravity = Gravity.TOP;
		root.addView(header);

		View list = content.findViewById(android.R.id.list);
		if (list instanceof AbsListView) {
			((AbsListView) list).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					boolean atTop = firstVisibleItem == 0;
					if (atTop != top) {
						top = atTop;
						if (onSnappedChangeListener != null) {
							onSnappedChangeListener.onScrollTop(top);
						}
					}
				}
			});
		}
		return root;
	}

	public void setOnSnappedChangeListener(OnSnappedChangeListener listener) {
		onSnappedChangeListener = listener;
	}
}

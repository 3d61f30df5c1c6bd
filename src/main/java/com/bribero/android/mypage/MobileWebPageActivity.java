/*
 * Loads the URL from the intent into a WebView and titles the action bar from the intent. A plain
 * WebViewClient keeps link navigation inside this WebView. The action bar's up arrow closes the
 * activity.
 */
package com.bribero.android.mypage;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;

/**
 * Shows one web page (extra "URL") under the title given in extra "TITLE". Links open in the same
 * WebView.
 */
public class MobileWebPageActivity extends DHCBaseActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobilewebpage);

		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getIntent().getStringExtra("TITLE"));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("URL"));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up finishes this activity instead of opening a parent, so the user returns to
			// whatever screen launched it. The event still goes on to super.
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

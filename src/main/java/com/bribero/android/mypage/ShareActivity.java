/*
 * Has no interface of its own: onCreate hands off to ShareManager.share and finishes at once.
 */
package com.bribero.android.mypage;

import android.os.Bundle;

import com.bribero.android.DHCBaseActivity;

/**
 * "Share the app": opens the system share chooser with the app's share text and closes itself,
 * so back from the chooser returns to the screen that started it.
 */
public class ShareActivity extends DHCBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ShareManager(this).share();
		finish();
	}
}

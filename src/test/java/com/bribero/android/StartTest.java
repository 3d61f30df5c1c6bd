/*
 * Launches the home activity at the first area and checks that its list shows "Dumpling House" and
 * that either the action bar has a title or a search location ID is stored.
 */
package com.bribero.android;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void launcherListsTheRestaurantsOfThePickedArea() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		ListView list = (ListView) home.findViewById(R.id.listview);
		assertTrue(AppTestSupport.visibleTexts(list).contains("Dumpling House"));
		assertTrue(home.getActionBar().getTitle() != null || Settings.getSEARCH_LOCATIONID(home) != null);
	}
}

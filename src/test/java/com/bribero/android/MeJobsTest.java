/*
 * Drives the "me" tab and the screens it opens under Robolectric, and checks each user action
 * against several places: the shared SERVER record, the local DBHelper store, Settings, posted
 * notifications, started intents, dialogs and toasts. Most tests begin with launchMe and then read
 * rows through me, which looks inside whatever fragment sits in frame_me. Dialog buttons are
 * pressed through click, so the handler's posted work has run before anything is asserted.
 * Background results are always awaited with waitFor rather than assumed done. Tests that change
 * server or static app state put it back in a finally block.
 */
package com.bribero.android;

import static com.bribero.android.AppTestSupport.SERVER;
import static com.bribero.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribero.android.basket.BasketOrderCompleteActivity;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.mypage.FeedbackActivity;
import com.bribero.android.mypage.PushMessageActivity;
import com.bribero.android.mypage.ShareActivity;
import com.bribero.android.network.data.PushMessage;
import com.bribero.android.server.StubServer;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The "me" tab: push on/off, push messages, feedback, hotline, share, update, and exit. */
@RunWith(AppTestRunner.class)
public class MeJobsTest {

	/** The launcher at the first area, switched to the "me" tab. */
	private static DHCHomeActivity launchMe() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		home.findViewById(R.id.footbar_wode).performClick();
		// The tab switch completes asynchronously, and me reads frame_me's fragment view, so this
		// blocks until getCurrentFragmentID reports 2 before any caller looks up a row.
		waitFor(() -> home.getCurrentFragmentID() == 2);
		return home;
	}

	private static View me(DHCHomeActivity home, int id) {
		// Throws NullPointerException when frame_me holds no fragment or the fragment has no view
		// yet, so the tab must already be showing.
		return home.getSupportFragmentManager().findFragmentById(R.id.frame_me).getView().findViewById(id);
	}

	private static String text(int id, Object... args) {
		// Resolves a string resource with format arguments, so expected texts follow the app's
		// current resources; for example text(R.string.setting_version_latest, "V1.0") yields that
		// string with the version filled in.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs whatever the button's handler posted, such as the dismissal
		// and follow-up UI, so assertions made right after see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushSwitchRegistersAndUnregistersThePushId() {
		// A unique ID per run keeps this test's entry apart from others in SERVER.pushIds, which
		// every test shares.
		String pushId = "push-" + System.nanoTime();
		DHCHomeActivity home = launchMe();
		View sw = me(home, R.id.enable_push);
		assertTrue(sw.isSelected());
		// Delivering the push user ID is what leads to registration; waiting for the server map
		// confirms it before the switch is toggled.
		AppTestSupport.push("PUSH_USER_ID", "user_id", pushId);
		waitFor(() -> SERVER.pushIds().containsKey(pushId));
		// Turning the switch off clears CHECK_PUSH at once, but removes the ID on the server only
		// asynchronously; the second click restores both, again with the server side awaited.
		sw.performClick();
		assertFalse(sw.isSelected());
		assertFalse(Settings.getCHECK_PUSH(home));
		waitFor(() -> !SERVER.pushIds().containsKey(pushId));
		sw.performClick();
		waitFor(() -> SERVER.pushIds().containsKey(pushId));
		assertTrue(Settings.getCHECK_PUSH(home));
	}

	@Test
	public void pushMessagesAreCountedReadDeletedAndCleared() throws InterruptedException {
		// A fresh app state lets the badge and notification counts reflect only the two messages
		// pushed here.
		AppTestSupport.newProcess();
		ActivityController<DHCHomeActivity> homeCtl = Robolectric.buildActivity(DHCHomeActivity.class).setup();
		DHCHomeActivity home = homeCtl.get();
		AppTestSupport.setLocation(AppTestSupport.LAT, AppTestSupport.LNG);
		waitFor(() -> AppTestSupport.locationDialogList() != null);
		home.findViewById(R.id.footbar_wode).performClick();
		TextView badge = (TextView) me(home, R.id.push_msg_count);
		AppTestSupport.push("PUSH_MSG", "message", "Older news");
		// The short sleep gives the two messages distinct receive times, so the newest-first order
		// asserted on the message list is well defined.
		Thread.sleep(5);
		AppTestSupport.push("PUSH_MSG", "message", "Your order is on its way");
		// Each push raises the badge by one and also posts one notification, so both read 2.
		waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(nm).size());

		me(home, R.id.setting_push_msg).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PushMessageActivity.class.getName(), intent.getComponent().getClassName());
		// The home is paused and stopped as if covered by the message screen; it is restarted
		// later so the badge refresh on return can be checked.
		homeCtl.pause().stop();
		PushMessageActivity screen = Robolectric.buildActivity(PushMessageActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Item 0 is the later message, so the list is ordered newest first.
		assertEquals("Your order is on its way", ((PushMessage) list.getAdapter().getItem(0)).getMessage());

		// Opening a message marks it read and cancels its notification: unread count goes from 2
		// to 1, and one notification remains.
		shadowOf(list).performItemClick(0);
		waitFor(() -> DBHelper.getInstance().getUnreadPushMessageCount() == 1);
		assertEquals(1, shadowOf(nm).size());
		// Long-pressing position 1, the older message, asks for deletion; confirming removes it
		// from both the database and the adapter.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> DBHelper.getInstance().getPushMessageCount() == 1 && list.getAdapter().getCount() == 1);

		// Menu item 0 clears every message after confirmation; the store drops to 0 and the screen
		// finishes.
		screen.onMenuItemSelected(0, new RoboMenuItem(0));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, DBHelper.getInstance().getPushMessageCount());
		assertTrue(screen.isFinishing());

		// On resume the badge turns INVISIBLE, because no messages are left. The row then shows a
		// no_push_msg toast instead of starting the message screen.
		homeCtl.restart().resume();
		waitFor(() -> badge.getVisibility() == View.INVISIBLE);
		me(home, R.id.setting_push_msg).performClick();
		assertEquals(text(R.string.no_push_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void feedbackIsStoredOnTheServerAndEmptyFeedbackIsRefused() {
		DHCHomeActivity home = launchMe();
		me(home, R.id.setting_feedback).performClick();
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The feedback list is shared across tests, so its size before sending gives the index
		// this test's entry will take.
		int before = SERVER.feedback().size();
		// An empty body is refused with a toast, and nothing reaches the server.
		screen.findViewById(R.id.send).performClick();
		assertEquals(text(R.string.content_empty), ShadowToast.getTextOfLatestToast());

		String body = "More vegetarian dishes " + System.nanoTime();
		((EditText) screen.findViewById(R.id.edittext)).setText(body);
		((EditText) screen.findViewById(R.id.contact)).setText(" me@example.com ");
		// The counter shows the typed length over a 100-character limit; a 40-character body, for
		// example, reads "40/100".
		assertEquals(body.length() + "/100", ((TextView) screen.findViewById(R.id.count)).getText().toString());
		// The screen finishes only after the server accepts. The stored record carries the body,
		// the contact text trimmed of its surrounding spaces as username, and the app version.
		screen.findViewById(R.id.send).performClick();
		waitFor(screen::isFinishing);
		assertEquals(text(R.string.feedback_send_success), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, SERVER.feedback().size());
		StubServer.Feedback f = SERVER.feedback().get(before);
		assertEquals(body, f.body);
		assertEquals("me@example.com", f.username);
		assertEquals(DHChinaApp.appVersion, f.version);
	}

	@Test
	public void hotlineDialsTheServiceNumber() {
		DHCHomeActivity home = launchMe();
		me(home, R.id.setting_callcustomercenter).performClick();
		Intent dial = shadowOf(home).getNextStartedActivity();
		// The hotline opens the dialer with the service number rather than placing a call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + text(R.string.servicehotline), dial.getDataString());
	}

	private static void assertShareIntent(Intent chooser) {
		// Sharing goes through a system chooser that wraps an ACTION_SEND intent carrying
		// share_body as its text; both share entry points are checked with this.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareFromTheMeTabHandsASendIntentToTheSystem() {
		DHCHomeActivity home = launchMe();
		me(home, R.id.setting_share).performClick();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// ShareActivity starts the chooser as soon as it is created and finishes itself.
		assertShareIntent(shadowOf(share).getNextStartedActivity());
		assertTrue(share.isFinishing());
	}

	@Test
	public void shareButtonOnTheOrderCompleteScreen() {
		AppTestSupport.newProcess();
		BasketOrderCompleteActivity done = Robolectric.buildActivity(BasketOrderCompleteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BasketOrderCompleteActivity.class)).setup().get();
		// The order-complete screen opens a dialog on first use; pressing its negative button
		// leaves FIRST_ORDER_COMPLETE false.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Settings.getFIRST_ORDER_COMPLETE(done));
		done.findViewById(R.id.share_container).performClick();
		assertShareIntent(shadowOf(done).getNextStartedActivity());
	}

	@Test
	public void versionRowShowsLatestAndTappingItOffersNothing() {
		DHCHomeActivity home = launchMe();
		// The version row's text depends on serviceInfo from the server, so it is read only once
		// that has arrived.
		waitFor(() -> DHChinaApp.serviceInfo != null);
		TextView ver = (TextView) me(home, R.id.setting_verinfo);
		assertEquals(text(R.string.setting_version_latest, "V1.0"), ver.getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		me(home, R.id.setting_verinfo_container).performClick();
		// Server and app are both at V1.0, so tapping the row opens no dialog: the latest dialog
		// is still the very same object.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
	}

	@Test
	public void newerVersionOnTheServerOffersTheUpdateAndUpgradeDownloadsAndInstallsIt() throws Exception {
		// The server offers 1.1 before a fresh launch, so the home shows the upgrade dialog on
		// start. The finally block restores the server and clears recentVersion for later tests.
		SERVER.setAvailableVersion("1.1");
		try {
			AppTestSupport.newProcess();
			AppTestSupport.setLocation(AppTestSupport.LAT, AppTestSupport.LNG);
			DHCHomeActivity first = Robolectric.buildActivity(DHCHomeActivity.class).setup().get();
			waitFor(() -> isUpdateDialog(ShadowAlertDialog.getLatestAlertDialog()));
			// Dismissing the startup dialog means the offer checked below must come from tapping
			// the row.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			first.findViewById(R.id.footbar_wode).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// With a newer version on the server, the row shows the update text built from the
			// current V1.0.
			assertEquals(text(R.string.setting_version_update, "V1.0"),
					((TextView) me(first, R.id.setting_verinfo)).getText().toString());
			me(first, R.id.setting_verinfo_container).performClick();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(offer.isShowing() && isUpdateDialog(offer));
			click(offer, DialogInterface.BUTTON_POSITIVE); // Upgrade: download, then install
			Intent[] install = new Intent[1];
			// The install intent is started from the application context. The array keeps the
			// polled intent out of the lambda, because getNextStartedActivity removes it from the
			// queue.
			waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			// The intent's file URI path is read back, and it must hold the package body the
			// server serves for 1.1.
			assertEquals("app 1.1", new String(Files.readAllBytes(Paths.get(install[0].getData().getPath())), StandardCharsets.UTF_8));
		} finally {
			SERVER.setAvailableVersion(null);
			DHChinaApp.recentVersion = null;
		}
	}

	private static boolean isUpdateDialog(AlertDialog d) {
		// A dialog counts as the update offer only while it is showing and its message equals
		// upgrade_available.
		return d != null && d.isShowing()
				&& text(R.string.upgrade_available).equals(shadowOf(d).getMessage().toString());
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsAndClosesTheDatabase() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		home.onBackPressed();
		// The first back press only warns with a toast.
		assertEquals(text(R.string.confirm_exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		// Reflection reads DBHelper's static INSTANCE; a null value shows the exit path closed the
		// database and dropped the shared helper.
		java.lang.reflect.Field db = DBHelper.class.getDeclaredField("INSTANCE");
		db.setAccessible(true);
		assertNull(db.get(null));
	}

	@Test
	public void backAgainAfterTwoSecondsOnlyWarnsAgain() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		home.onBackPressed();
		// Advancing the main looper by two seconds lets the exit window lapse, so the next back
		// press shows one more toast instead of finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		int toasts = ShadowToast.shownToastCount();
		home.onBackPressed();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(home.isFinishing());
	}
}

/*
 * Builds screens and fragments directly, each with the intent extras or host state its code reads,
 * and checks what they do. Activities are built with Robolectric; fragments are added to the
 * home's frame_me container through add. The set helper writes DHCHomeActivity's private fields by
 * reflection, so the home treats an added fragment as the current one. Outcomes are read from
 * started intents, toasts, the login state and SERVER's feedback list.
 */
package com.bribero.android;

import static com.bribero.android.AppTestSupport.SERVER;
import static com.bribero.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.home.LeftDrawerFragment;
import com.bribero.android.mypage.FeedbackActivity;
import com.bribero.android.mypage.FeedbackFragment;
import com.bribero.android.mypage.IntroStepsActivity;
import com.bribero.android.mypage.SettingFragment;
import com.bribero.android.usercenter.ChangePwdActivity;
import com.bribero.android.usercenter.CommonEditActivity;
import com.bribero.android.usercenter.UserSettingsActivity;
import com.bribero.android.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The screens nothing starts, started as their code expects. */
@RunWith(AppTestRunner.class)
public class MeScreensJobsTest {

	@Test
	public void introStepsClosesOnATapOnlyInFullscreen() {
		AppTestSupport.newProcess();
		// One intent is reused. Without EXTRA_FULLSCREEN the title is intro and a tap does
		// nothing; after the extra is set to true, a tap finishes the screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroStepsActivity.class);
		IntroStepsActivity plain = Robolectric.buildActivity(IntroStepsActivity.class, intent).setup().get();
		assertEquals(plain.getString(R.string.intro), plain.getActionBar().getTitle());
		plain.findViewById(R.id.splashimg).performClick();
		assertFalse(plain.isFinishing());
		intent.putExtra(IntroStepsActivity.EXTRA_FULLSCREEN, true);
		IntroStepsActivity full = Robolectric.buildActivity(IntroStepsActivity.class, intent).setup().get();
		full.findViewById(R.id.splashimg).performClick();
		assertTrue(full.isFinishing());
	}

	@Test
	public void userSettingsRoutesNicknameAndPasswordAndLogsOut() throws Exception {
		AppTestSupport.newProcess();
		// Logging in through the app's request object before the screen is built makes haveLogined
		// true, so the screen shows the account's nickname as SERVER holds it.
		DHChinaApp.getInstance().request.accountLogin("13800000000", "123456");
		assertTrue(CommonUtil.haveLogined());
		UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserSettingsActivity.class)).setup().get();
		String nick = SERVER.user("13800000000").nickName;
		assertEquals(nick, ((TextView) screen.findViewById(R.id.user_name)).getText().toString());

		screen.findViewById(R.id.modify_user_name_container).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(CommonEditActivity.class.getName(), edit.getComponent().getClassName());
		// Nickname editing goes to CommonEditActivity with type 1 and the current nickname passed
		// as user_name.
		assertEquals(1, edit.getIntExtra("type", 0));
		assertEquals(nick, edit.getStringExtra("user_name"));
		screen.findViewById(R.id.modify_pwd_container).performClick();
		assertEquals(ChangePwdActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the logout the confirm button posted before the login state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CommonUtil.haveLogined());
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(DHCHomeActivity.class.getName(), home.getComponent().getClassName());
		// Logout returns home with close_menu set, sets result code 1111 and finishes.
		assertTrue(home.getBooleanExtra("close_menu", false));
		assertEquals(1111, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// The field is always looked up on DHCHomeActivity's own declared fields, whatever target
		// is passed; setAccessible lets private fields be written, and a wrong name throws
		// NoSuchFieldException.
		Field f = DHCHomeActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static View add(DHCHomeActivity home, Fragment fragment) {
		home.getSupportFragmentManager().beginTransaction().add(R.id.frame_me, fragment).commit();
		// commit alone is asynchronous; executing pending transactions here makes the fragment's
		// view exist when it is returned.
		home.getSupportFragmentManager().executePendingTransactions();
		return fragment.getView();
	}

	@Test
	public void fragmentsHostedInTheHomeScreenCountMessagesAndSendFeedback() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		// A single pushed message gives every badge below an expected count of 1.
		AppTestSupport.push("PUSH_MSG", "message", "Hello");

		LeftDrawerFragment drawer = new LeftDrawerFragment();
		ListView menu = (ListView) add(home, drawer).findViewById(R.id.menu_list);
		// The drawer menu has five rows. getView(3, ...) builds a fresh row 3 on each poll, so its
		// push_msg_count reflects the current unread count.
		assertEquals(5, menu.getAdapter().getCount());
		waitFor(() -> "1".equals(((TextView) menu.getAdapter().getView(3, null, menu)
				.findViewById(R.id.push_msg_count)).getText().toString()));

		SettingFragment setting = new SettingFragment();
		// After adding, the home is pointed at this fragment through mSettingFragment and
		// mCurrentFragmentID 4, as if it were the shown settings fragment.
		View settingView = add(home, setting);
		set(home, "mSettingFragment", setting);
		set(home, "mCurrentFragmentID", 4);
		TextView badge = (TextView) settingView.findViewById(R.id.push_msg_count);
		waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		settingView.findViewById(R.id.setting_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		FeedbackFragment feedback = new FeedbackFragment();
		View form = add(home, feedback);
		set(home, "mFeedbackFragment", feedback);
		set(home, "mCurrentFragmentID", 3);
		// The hosted feedback form refuses an empty body just as the standalone screen does.
		form.findViewById(R.id.send).performClick();
		assertEquals(home.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		String body = "Hosted feedback " + System.nanoTime();
		((EditText) form.findViewById(R.id.edittext)).setText(body);
		form.findViewById(R.id.send).performClick();
		waitFor(() -> home.getString(R.string.feedback_send_success).equals(ShadowToast.getTextOfLatestToast()));
		// The newest entry in SERVER.feedback is the body sent here.
		assertEquals(body, SERVER.feedback().get(SERVER.feedback().size() - 1).body);
	}
}

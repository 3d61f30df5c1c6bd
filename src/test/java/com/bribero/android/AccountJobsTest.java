/*
 * Drives the account screens end to end under Robolectric against the shared stub server. Tests
 * type into views, click, and follow each started intent with next(), which builds the target
 * activity from that intent. Results of finished child activities are handed back with
 * receiveResult, innermost first, because nothing delivers them automatically here. Waiting uses
 * waitFor, which idles the main looper while worker threads talk to SERVER. click() records the
 * latest dialog in before, and waitAlert() then waits for a newer one, so that order must hold.
 */
package com.bribero.android;

import static com.bribero.android.AppTestSupport.SERVER;
import static com.bribero.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.mypage.MobileWebPageActivity;
import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.usercenter.ChangePwdActivity;
import com.bribero.android.usercenter.CommonEditActivity;
import com.bribero.android.usercenter.LoginActivity;
import com.bribero.android.usercenter.LoginEntranceActivity;
import com.bribero.android.usercenter.VerifySMSActivity;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 10: log in, SMS login, register, reset and change the password, change the nickname, log out. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

	/**
	 * Set by launchMeTab. backToHome, meView and me need it, so a test must launch the Me tab
	 * before using them.
	 */
	private ActivityController<DHCHomeActivity> home;
	/**
	 * The intent taken by the last next() call. Tests copy it before a later next() overwrites it
	 * when they must feed a result back to that screen.
	 */
	private Intent started;
	/**
	 * Static because the static helpers click() and waitAlert() share it.
	 */
	private static AlertDialog before;

	@Test
	public void logInWithPasswordShowsNicknameAndLogoutOnMeTab() {
		LoginActivity login = openLoginFromMeTab();
		Fragment page = page(login, 0);
		type(page.getView(), R.id.user, "13800000000");
		// The login button stays disabled until both fields are filled.
		assertFalse(page.getView().findViewById(R.id.login).isEnabled());
		type(page.getView(), R.id.pwd, "123456");
		click(page.getView(), R.id.login);
		waitFor(login::isFinishing);
		// Asserts the result code the login screen finishes with after a password login.
		assertEquals(1111, shadowOf(login).getResultCode());
		// Cycles home through pause, stop, restart and resume, as when returning from the login
		// screen, before the Me tab is read.
		backToHome();
		assertEquals("Tester", me(R.id.nick_name, TextView.class).getText().toString());
		assertTrue(me(R.id.logout, View.class).isShown());
		assertFalse(me(R.id.signin_signout, View.class).isShown());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View page = page(login, 0).getView();
		type(page, R.id.user, "13800000000");
		type(page, R.id.pwd, "wrong1");
		click(page, R.id.login);
		// The message from the server's response is shown verbatim in the alert.
		assertEquals("Wrong phone number or password", alertMessage());
		assertFalse(CommonUtil.haveLogined());
	}

	@Test
	public void logInAfterTheScreenIsRecreated() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		// recreate() destroys and rebuilds the activity. page() finds the restored page fragment
		// again by its tag.
		controller.recreate();
		LoginActivity login = controller.get();
		View page = page(login, 0).getView();
		type(page, R.id.user, "13800000000");
		type(page, R.id.pwd, "123456");
		click(page, R.id.login);
		waitFor(login::isFinishing);
		assertEquals(1111, shadowOf(login).getResultCode());
	}

	@Test
	public void logInWithAnSmsCode() {
		String phone = "13900000011";
		LoginActivity login = openLoginFromMeTab();
		click(page(login, 0).getView(), R.id.select_other_way_singin);
		LoginEntranceActivity entrance = next(login, LoginEntranceActivity.class);
		// Saved because the next call to next() replaces started, and this intent is needed to
		// return the entrance's result to login.
		Intent entranceIntent = started;
		click(entrance.getWindow().getDecorView(), R.id.select_other_way_singin);
		// getNextStartedActivity consumes the intent, so the following next() call sees the
		// VerifySMSActivity start, not this one.
		assertEquals(LoginActivity.TYPE_LOGIN_FOR_FAVORITE, shadowOf(entrance).getNextStartedActivity().getIntExtra("login_type", -1));
		type(entrance.getWindow().getDecorView(), R.id.telephone, phone);
		click(entrance.getWindow().getDecorView(), R.id.get_dynamic_pwd);
		// Confirms the dialog that appears before the SMS code is requested.
		positive(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> shadowOf(entrance).peekNextStartedActivity() != null);
		VerifySMSActivity verify = next(entrance, VerifySMSActivity.class);
		// Reads the code the stub server recorded for this phone.
		type(verify.getWindow().getDecorView(), R.id.dynamic_sms, SERVER.lastSmsCode(phone));
		click(verify.getWindow().getDecorView(), R.id.submit);
		waitFor(verify::isFinishing);
		// Each finished child's result is passed to its parent by hand, innermost first; each
		// parent then finishes in turn.
		shadowOf(entrance).receiveResult(started, shadowOf(verify).getResultCode(), null);
		assertTrue(entrance.isFinishing());
		shadowOf(login).receiveResult(entranceIntent, shadowOf(entrance).getResultCode(), null);
		assertTrue(login.isFinishing());
		backToHome();
		assertEquals(phone, CommonUtil.getUserName());
		assertTrue(me(R.id.logout, View.class).isShown());
	}

	@Test
	public void smsLoginRefusesAnInvalidPhoneAndAWrongCode() {
		LoginEntranceActivity entrance = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
		View root = entrance.getWindow().getDecorView();
		type(root, R.id.telephone, "12345");
		click(root, R.id.get_dynamic_pwd);
		assertEquals(entrance.getString(R.string.invalide_phone_num), alertMessage());
		// No outbox entry for "12345" proves the invalid number never reached the server.
		assertTrue(SERVER.outbox().stream().noneMatch(s -> s.phone.equals("12345")));

		// Verification is opened directly for a phone that was never sent a code, so "000000" must
		// be rejected by the server.
		Intent intent = new Intent(entrance, VerifySMSActivity.class).putExtra("type", 0).putExtra("user_name", "13900000012");
		VerifySMSActivity verify = Robolectric.buildActivity(VerifySMSActivity.class, intent).setup().get();
		type(verify.getWindow().getDecorView(), R.id.dynamic_sms, "000000");
		click(verify.getWindow().getDecorView(), R.id.submit);
		assertEquals("The verification code is wrong or has expired", alertMessage());
		assertFalse(verify.isFinishing());
	}

	@Test
	public void registerBySmsFromTheLoginEntrance() {
		String phone = "13900000021";
		LoginEntranceActivity entrance = Robolectric.buildActivity(LoginEntranceActivity.class).setup().get();
		click(entrance.getWindow().getDecorView(), R.id.registe);
		LoginActivity login = next(entrance, LoginActivity.class);
		View page = page(login, 1).getView();
		// The entrance's register button opens the login screen on pager page 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) login.findViewById(R.id.pager)).getCurrentItem());

		click(page, R.id.user_agreement);
		MobileWebPageActivity terms = next(login, MobileWebPageActivity.class);
		// started here is the web page's intent, which carries the terms URL.
		assertEquals(RequestGateWay.INSTANCE.getRegisterTerms(), started.getStringExtra("URL"));
		assertEquals(login.getString(R.string.wmcr_user_registe_agreement), terms.getActionBar().getTitle());

		type(page, R.id.user, phone);
		type(page, R.id.pwd, "secret7");
		click(page, R.id.registe);
		// The confirmation may appear only after background work; waitAlert skips progress dialogs
		// and any dialog shown before the click.
		AlertDialog confirm = waitAlert();
		positive(confirm);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		VerifySMSActivity verify = next(login, VerifySMSActivity.class);
		type(verify.getWindow().getDecorView(), R.id.dynamic_sms, SERVER.lastSmsCode(phone));
		click(verify.getWindow().getDecorView(), R.id.submit);
		waitFor(verify::isFinishing);
		shadowOf(login).receiveResult(started, shadowOf(verify).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals("secret7", SERVER.user(phone).password);
		assertEquals(phone, CommonUtil.getUserName());
	}

	@Test
	public void registerRefusesShortOrSpacedPasswordsAndARegisteredPhone() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Switches to the register tab by clicking it, then idles so the pager settles on page 1.
		tab(login, 1).performClick();
		idle();
		View page = page(login, 1).getView();
		type(page, R.id.user, "13900000022");
		// "12345" is too short and "abc 1234" contains a space. Each gets its own prompt, and
		// neither sends an SMS.
		type(page, R.id.pwd, "12345");
		click(page, R.id.registe);
		assertEquals(login.getString(R.string.invalid_pwd_prompt_1), alertMessage());
		type(page, R.id.pwd, "abc 1234");
		click(page, R.id.registe);
		assertEquals(login.getString(R.string.invalid_pwd_prompt_2), alertMessage());
		assertTrue(SERVER.outbox().stream().noneMatch(s -> s.phone.equals("13900000022")));

		type(page, R.id.user, "13800000000");
		type(page, R.id.pwd, "123456");
		click(page, R.id.registe);
		// An already registered phone is reported by a toast, not an alert, so the test waits on
		// the toast text.
		waitFor(() -> login.getString(R.string.user_registed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void resetAForgottenPasswordThenLogInWithIt() {
		String phone = "13900000031";
		registered(phone, "oldpass1");
		// registered() leaves the app logged in, so the stored login info is emptied to make the
		// Me tab offer sign-in.
		Settings.setLOGIN_INFO("", "", "", "");
		LoginActivity login = openLoginFromMeTab();
		View page = page(login, 0).getView();
		click(page, R.id.forgot_pwd);
		CommonEditActivity askPhone = next(login, CommonEditActivity.class);
		type(askPhone.getWindow().getDecorView(), R.id.edittext, phone);
		click(askPhone.getWindow().getDecorView(), R.id.btn);
		waitFor(() -> shadowOf(askPhone).peekNextStartedActivity() != null);
		VerifySMSActivity verify = next(askPhone, VerifySMSActivity.class);
		Intent verifyIntent = started;
		type(verify.getWindow().getDecorView(), R.id.dynamic_sms, SERVER.lastSmsCode(phone));
		click(verify.getWindow().getDecorView(), R.id.submit);
		waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
		CommonEditActivity newPwd = next(verify, CommonEditActivity.class);
		type(newPwd.getWindow().getDecorView(), R.id.edittext, "newpass2");
		click(newPwd.getWindow().getDecorView(), R.id.btn);
		waitFor(newPwd::isFinishing);
		// Results flow back from the new-password screen to verify, then to askPhone, finishing
		// each screen in turn.
		shadowOf(verify).receiveResult(started, shadowOf(newPwd).getResultCode(), null);
		assertTrue(verify.isFinishing());
		shadowOf(askPhone).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), null);
		assertTrue(askPhone.isFinishing());
		assertEquals("newpass2", SERVER.user(phone).password);

		// The login page fetched earlier still belongs to the open login screen, so the new
		// password is typed there.
		type(page, R.id.user, phone);
		type(page, R.id.pwd, "newpass2");
		click(page, R.id.login);
		waitFor(login::isFinishing);
		assertEquals(phone, CommonUtil.getUserName());
	}

	@Test
	public void resetForAnUnregisteredPhoneShowsTheServersMessage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonEditActivity.class).putExtra("type", 0);
		CommonEditActivity edit = Robolectric.buildActivity(CommonEditActivity.class, intent).setup().get();
		type(edit.getWindow().getDecorView(), R.id.edittext, "13900000032");
		click(edit.getWindow().getDecorView(), R.id.btn);
		assertEquals("This phone number is not registered", alertMessage());
		// No started activity means the SMS verification step was never reached.
		assertTrue(shadowOf(edit).peekNextStartedActivity() == null);
	}

	@Test
	public void changeTheNicknameOnTheMeTab() {
		String phone = "13900000041";
		registered(phone, "secret41");
		launchMeTab();
		click(meView(), R.id.modify_user_name_container);
		CommonEditActivity edit = next(home.get(), CommonEditActivity.class);
		View root = edit.getWindow().getDecorView();
		// The editor starts with the phone as its text.
		assertEquals(phone, ((EditText) root.findViewById(R.id.edittext)).getText().toString());
		// A one-character nickname is rejected locally with a toast, and the screen stays open.
		type(root, R.id.edittext, "a");
		click(root, R.id.btn);
		assertEquals(edit.getString(R.string.invalid_nick_name), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		type(root, R.id.edittext, " Noodle Fan ");
		click(root, R.id.btn);
		waitFor(edit::isFinishing);
		// The surrounding spaces of " Noodle Fan " are trimmed before the name is saved.
		assertEquals("Noodle Fan", SERVER.user(phone).nickName);
		backToHome();
		assertEquals("Noodle Fan", me(R.id.nick_name, TextView.class).getText().toString());
	}

	@Test
	public void changeThePassword() {
		String phone = "13900000051";
		registered(phone, "secret51");
		launchMeTab();
		click(meView(), R.id.modify_pwd_container);
		ChangePwdActivity change = next(home.get(), ChangePwdActivity.class);
		View root = change.getWindow().getDecorView();
		type(root, R.id.pwd, "wrong51");
		type(root, R.id.pwd1, "better51");
		click(root, R.id.save);
		AlertDialog wrong = waitAlert();
		assertEquals("The old password is wrong", shadowOf(wrong).getMessage().toString());
		// The rejected change leaves the server's stored password unchanged.
		assertEquals("secret51", SERVER.user(phone).password);
		type(root, R.id.pwd, "secret51");
		click(root, R.id.save);
		waitFor(change::isFinishing);
		assertEquals(change.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		assertEquals("better51", SERVER.user(phone).password);
	}

	@Test
	public void logOutShowsSignInAndTheOrdersLoginPrompt() {
		registered("13900000061", "secret61");
		launchMeTab();
		assertTrue(me(R.id.logout, View.class).isShown());
		click(meView(), R.id.logout);
		// Confirms the logout dialog, which clears the login state.
		positive(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(CommonUtil.haveLogined());
		assertTrue(me(R.id.signin_signout, View.class).isShown());
		assertFalse(me(R.id.logout, View.class).isShown());
		// Opens the orders tab, which must show its login prompt once logged out.
		home.get().findViewById(R.id.footbar_dingdan).performClick();
		idle();
		View orders = home.get().getSupportFragmentManager().findFragmentById(R.id.frame_myorder).getView();
		assertTrue(orders.findViewById(R.id.login_prompt).isShown());
	}

	/** Issue 3: a guest token, a login and a restaurant list go through the gateway to the server and back. */
	@Test
	public void gatewayTalksToTheServer() throws Exception {
		RequestGateWay gw = DHChinaApp.getInstance().request;
		// Empty credentials fetch a guest token instead of a user login.
		gw.accountLogin("", "");
		assertTrue(Settings.getGUEST_TOKEN().length() > 0);
		gw.accountLogin("13800000000", "123456");
		assertEquals("Tester", CommonUtil.getNickName());
		List<String> names = new ArrayList<String>();
		for (Restaurant r : gw.restaurantList("101", null, "", 1, 20).getData()) {
			names.add(r.getName());
		}
		// The names are the failure message. The list for area "101" must include "Dumpling House"
		// and must not include "Pizza Corner".
		assertTrue(names.toString(), names.contains("Dumpling House") && !names.contains("Pizza Corner"));
	}

	// ------------------------------------------------------------------ helpers

	/** Registers a user through the gateway, which leaves the app logged in as that user. */
	private static void registered(String phone, String pwd) {
		// Checked exceptions are wrapped so callers need no throws clause.
		try {
			RequestGateWay.INSTANCE.smsRequest(phone, "register");
			RequestGateWay.INSTANCE.accountRegister(phone, "", SERVER.lastSmsCode(phone), pwd, pwd);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void launchMeTab() {
		// Clears leftover singletons before home is built, so no earlier test's location, basket
		// or city state leaks in.
		AppTestSupport.newProcess();
		home = Robolectric.buildActivity(DHCHomeActivity.class).setup();
		AppTestSupport.setLocation(AppTestSupport.LAT, AppTestSupport.LNG);
		waitFor(() -> AppTestSupport.locationDialogList() != null);
		// Picks the first service area in the location dialog.
		shadowOf(AppTestSupport.locationDialogList()).performItemClick(0);
		ListView list = (ListView) home.get().findViewById(R.id.listview);
		// Waits until the restaurant list has rows and is shown before switching to the Me tab.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.isShown());
		home.get().findViewById(R.id.footbar_wode).performClick();
		idle();
	}

	private LoginActivity openLoginFromMeTab() {
		launchMeTab();
		click(meView(), R.id.signin_signout);
		return next(home.get(), LoginActivity.class);
	}

	private void backToHome() {
		// A full stop and restart cycle, so the activity's resume path runs again.
		home.pause().stop().restart().resume();
		idle();
	}

	private View meView() {
		return home.get().getSupportFragmentManager().findFragmentById(R.id.frame_me).getView();
	}

	private <T extends View> T me(int id, Class<T> cls) {
		return cls.cast(meView().findViewById(id));
	}

	private static Fragment page(LoginActivity login, int position) {
		// "android:switcher:<pagerId>:<position>" is the tag FragmentPagerAdapter gives its pages.
		// The result is null if that page has not been created yet.
		return login.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private static View tab(LoginActivity login, int position) {
		// Relies on mTabs holding one ViewGroup whose children are the tab views, in order.
		return ((android.view.ViewGroup) ((android.view.ViewGroup) login.mTabs).getChildAt(0)).getChildAt(position);
	}

	private <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue. If nothing was started, the
		// null intent fails on getComponent().
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// The activity is built from the started intent, so its extras reach the new screen.
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static void click(View root, int id) {
		View v = root.findViewById(id);
		// Asserting enabled catches a click a user could not make, such as the login button before
		// both fields are filled.
		assertTrue("enabled", v.isEnabled());
		// Recorded before the click, so waitAlert ignores dialogs that were already there.
		before = ShadowAlertDialog.getLatestAlertDialog();
		v.performClick();
		idle();
	}

	private static void positive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for a shown alert (not a progress dialog) newer than the one shown before the last click. */
	private static AlertDialog waitAlert() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so it is excluded explicitly; the dialog must
			// also still be showing.
			return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String alertMessage() {
		return shadowOf(waitAlert()).getMessage().toString();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including handler messages posted by worker
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

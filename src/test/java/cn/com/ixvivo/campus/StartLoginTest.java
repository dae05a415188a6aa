/*
 * Tests the app's start, login, password recovery, main tab screen and logout against a stub
 * CampusServer under Robolectric. Every test begins from the server that TestServer.reset()
 * returns. Tests also read and change that server's accounts, tokens and SMS codes directly. After
 * each click or broadcast that reaches the server or a background task, TestServer.settle waits
 * for that work and returns the intent the screen started next, which tells a test where the app
 * went. The app's state is read back through BaseApplication, SharedPreferencesUtil, DbManager and
 * JpushUtil, and background work is ended after each test so that it cannot run into the next one.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.db.entity.Officer;
import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.ForgetPasswordActivity;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.ui.activity.LoginActivity;
import cn.com.ixvivo.campus.ui.activity.WelcomeActivity;
import cn.com.ixvivo.campus.util.JpushUtil;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live program's start, log in, forgot password, main tab screen and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest
{
	/**
	 * The stub for the current test. Tests call reset, setTokenExpiresIn and smsCode on it.
	 */
	private CampusServer server;

	@Before
	public void setUp() throws Exception
	{
		// A fresh stub per test keeps issued tokens and a reset password from leaking into later
		// tests.
		server = TestServer.reset();
	}

	@After
	public void tearDown()
	{
		TestServer.endBackgroundWork();
	}

	/** No token -> login; a stored token -> checked, user fetched, main tab screen; an unknown one -> login. */
	@Test
	public void startOpensLoginOrMainScreenByTheStoredToken() throws Exception
	{
		// Nothing is stored yet, so the welcome screen must route to login.
		assertEquals(LoginActivity.class.getName(), launch());

		// finish() closes the main screen that login opened, so only what was stored carries over
		// into the restart.
		TestServer.login("teacher1", "teacher123").finish();
		String token = app().getmAccessToken().getAccess_token();
		// With the stored name blanked, the name checked after the restart can only come from the
		// user fetched at start.
		SharedPreferencesUtil.putName("");
		restart();
		assertEquals(FragmentTabActivity.class.getName(), launch());
		assertEquals("王老师", app().name);
		assertEquals(token, app().getmAccessToken().getAccess_token());

		// Resetting the stub forgets every issued token, so the stored one becomes unknown and
		// start must fall back to login.
		server.reset();
		restart();
		assertEquals(LoginActivity.class.getName(), launch());
	}

	/** A token that expires within the hour is refreshed at start; the new one is stored and serves the next start. */
	@Test
	public void startRefreshesATokenThatExpiresWithinAnHour() throws Exception
	{
		TestServer.login("parent1", "parent123").finish();
		String old = app().getmAccessToken().getAccess_token();
		// 3599 seconds is one second under the hour, so start has to refresh.
		server.setTokenExpiresIn(old, 3599);
		restart();
		assertEquals(FragmentTabActivity.class.getName(), launch());
		// The stored value is the token's JSON; building an AccessToken from it reads back the
		// token string.
		String fresh = new AccessToken(SharedPreferencesUtil.getAccessToken()).getAccess_token();
		assertFalse(fresh.equals(old));
		assertEquals(fresh, app().getmAccessToken().getAccess_token());
		assertEquals("李妈妈", app().name);
		// The second start keeps the same refreshed token, which shows that it was stored and not
		// refreshed again.
		restart();
		assertEquals(FragmentTabActivity.class.getName(), launch());
		assertEquals(fresh, app().getmAccessToken().getAccess_token());
	}

	/** A teacher logs in: token, profile, classes and push tags stored; the main tab screen has four tabs. */
	@Test
	public void loginStoresTheUserAndOpensTheMainScreen() throws Exception
	{
		// TestServer.login returns the screen left showing after the attempt: the main tab screen
		// on success, the login screen otherwise.
		Activity tab = TestServer.login("teacher1", "teacher123");
		assertTrue(tab instanceof FragmentTabActivity);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app().getmAccessToken().isSessionValidate());
		// The in-memory token and the stored preference hold the same JSON.
		assertEquals(app().getmAccessToken().getJson(), SharedPreferencesUtil.getAccessToken());
		assertEquals("1", BaseApplication.getCampus().getUserId());
		assertEquals("teacher", BaseApplication.getCampus().getRole());
		assertEquals(2, BaseApplication.getCampus().getClasszones().size());
		assertEquals("王老师", SharedPreferencesUtil.getName());
		assertEquals(7, app().orgID);
		// The push tags carry the school and organisation ids; the second one matches the orgID of
		// 7 checked above.
		assertTrue(JpushUtil.getJPushTagSet().contains("productschool_1"));
		assertTrue(JpushUtil.getJPushTagSet().contains("productorg_id_7"));
		// A teacher gets four pages, one of them the discovery tab shown below.
		assertEquals(4, pager(tab).getAdapter().getCount());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.fragment_tab_discovery_layout).getVisibility());
	}

	/** An empty field shows the alert, a wrong password the error, a user with no class is refused. */
	@Test
	public void loginRefusesEmptyFieldsWrongPasswordAndUsersWithoutClass() throws Exception
	{
		// An empty password is refused before any request, with an alert dialog rather than a
		// toast.
		Activity login = TestServer.login("teacher1", "");
		assertTrue(login instanceof LoginActivity);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("帐号或密码不能为空，请输入后再登录！", shadowOf(alert).getMessage().toString());

		login = TestServer.login("teacher1", "wrong-password");
		assertTrue(login instanceof LoginActivity);
		// A wrong password leaves the login screen open, and the empty preference below shows that
		// no token was kept.
		assertFalse(login.isFinishing());
		assertEquals("登录验证错误,请确认用户名或密码是否正确...", ShadowToast.getTextOfLatestToast());
		assertEquals("", SharedPreferencesUtil.getAccessToken());

		// This stub account issues a token but has no class, so the app must drop the token, as
		// the null check shows.
		login = TestServer.login("noclass", "noclass123");
		assertTrue(login instanceof LoginActivity);
		assertEquals("该用户没有班级信息不能登录.", ShadowToast.getTextOfLatestToast());
		assertNull(app().getmAccessToken().getAccess_token());
		// With no token kept, the next start still routes to login.
		assertEquals(LoginActivity.class.getName(), launch());
	}

	/** An officer gets the OA contact list stored as officers, the organisation, and no discover tab. */
	@Test
	public void officerLoginStoresTheOfficersAndHasNoDiscoverTab() throws Exception
	{
		Activity tab = TestServer.login("officer1", "officer123");
		assertTrue(tab instanceof FragmentTabActivity);
		// With null, getOfficers returns every stored officer; with an argument it returns a
		// subset, whose first entry is checked here.
		assertEquals(2, BaseApplication.getDbManager().getOfficers(null).size());
		Officer other = BaseApplication.getDbManager().getOfficers("6").get(0);
		assertEquals("钱干事", other.getName());
		assertEquals("干事", other.getJobs());
		assertEquals("区教育局", app().orgName);
		assertEquals(7, app().orgID);

		// An officer has three pages and no discovery tab, so the settings tab is page 2 here,
		// against 3 for a teacher below.
		assertEquals(3, pager(tab).getAdapter().getCount());
		assertEquals(View.GONE, tab.findViewById(R.id.fragment_tab_discovery_layout).getVisibility());
		tab.findViewById(R.id.fragment_tab_setting_layout).performClick();
		assertEquals(2, pager(tab).getCurrentItem());
		assertTrue(tab.findViewById(R.id.desktop_img_settings).isSelected());
	}

	/** Phone -> SMS code -> the phone's accounts -> choose -> new password; it works and the old one fails. */
	@Test
	public void forgotPasswordResetsThePasswordOfTheChosenAccount() throws Exception
	{
		ForgetPasswordActivity forget = openForgetPassword();
		requestCode(forget, "13800000001");
		assertEquals("短信验证码已下发，请注意查收！", ShadowToast.getTextOfLatestToast());
		((EditText) forget.findViewById(R.id.code)).setText(server.smsCode("13800000001"));
		forget.findViewById(R.id.next).performClick();
		// settle waits for the code check so that the account list is filled before it is read.
		TestServer.settle(forget);

		assertEquals(View.VISIBLE, forget.findViewById(R.id.choose_accountLayout).getVisibility());
		ListView accounts = (ListView) forget.findViewById(R.id.accountlist);
		assertEquals(1, accounts.getAdapter().getCount());
		// getView with no recycled view builds a fresh row, used both to read its texts and to
		// click it.
		View row = accounts.getAdapter().getView(0, null, accounts);
		assertEquals("teacher1", ((TextView) row.findViewById(R.id.account)).getText().toString());
		assertEquals("王老师", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// Choosing the row and pressing next only moves to the reset step; no server call is made,
		// so no settle is needed.
		accounts.performItemClick(row, 0, 0);
		forget.findViewById(R.id.next).performClick();
		assertEquals(View.VISIBLE, forget.findViewById(R.id.resetpwLayout).getVisibility());
		assertEquals("teacher1", ((TextView) forget.findViewById(R.id.account)).getText().toString());

		((EditText) forget.findViewById(R.id.new_password)).setText("fresh456");
		((EditText) forget.findViewById(R.id.new_password2)).setText("fresh456");
		forget.findViewById(R.id.next).performClick();
		TestServer.settle(forget);
		assertEquals("您的密码已重置,请用新密码登录.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// After the reset the old password leaves the login screen showing, while the new one
		// opens the main screen.
		assertTrue(TestServer.login("teacher1", "teacher123") instanceof LoginActivity);
		assertTrue(TestServer.login("teacher1", "fresh456") instanceof FragmentTabActivity);
	}

	/** An unknown phone gets the tip and no code; a wrong code is refused and the account list stays hidden. */
	@Test
	public void forgotPasswordRefusesUnknownPhoneAndWrongCode() throws Exception
	{
		ForgetPasswordActivity forget = openForgetPassword();
		// The stub does not know this number, so the tip is shown and no code is recorded for it.
		requestCode(forget, "13900000000");
		assertEquals(View.VISIBLE, forget.findViewById(R.id.tishi).getVisibility());
		assertNull(server.smsCode("13900000000"));

		requestCode(forget, "13800000002");
		String code = server.smsCode("13800000002");
		((EditText) forget.findViewById(R.id.code)).setText(code.equals("000000") ? "111111" : "000000");
		forget.findViewById(R.id.next).performClick();
		TestServer.settle(forget);
		assertEquals("验证失败！", ShadowToast.getTextOfLatestToast());
		// A failed check keeps the send-code step shown and the account step hidden.
		assertEquals(View.VISIBLE, forget.findViewById(R.id.sendcodeLayout).getVisibility());
		assertEquals(View.GONE, forget.findViewById(R.id.choose_accountLayout).getVisibility());
	}

	/** The tabs switch by tap and swipe, the badge follows REFRESH_UI, back twice leaves. */
	@Test
	public void mainTabScreenSwitchesTabsCountsUnreadAndLeavesOnBackTwice() throws Exception
	{
		Activity tab = TestServer.login("teacher1", "teacher123");
		// settle lets the unread counts load before the badge baseline is read.
		TestServer.settle(tab);
		ViewPager pager = pager(tab);
		tab.findViewById(R.id.desktop_img_friends).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tab.findViewById(R.id.desktop_tv_friends).isSelected());
		tab.findViewById(R.id.fragment_tab_setting_layout).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tab.findViewById(R.id.desktop_img_settings).isSelected());
		// setCurrentItem stands in for a swipe; the tab selection must follow the page change.
		pager.setCurrentItem(2);
		assertTrue(tab.findViewById(R.id.desktop_img_find_people).isSelected());
		assertFalse(tab.findViewById(R.id.desktop_img_settings).isSelected());

		TextView badge = (TextView) tab.findViewById(R.id.desktop_weixin_count);
		// The baseline is whatever the stub data already leaves unread.
		int before = Integer.parseInt(badge.getText().toString());
		// Unread keys are prefixed with the user id, 1 for teacher1, and 2 + 3 should raise the
		// badge by 5.
		SharedPreferencesUtil.putInt("1NOTICE_UNREAD", 2);
		SharedPreferencesUtil.putInt("1HOMEWORK_UNREAD", 3);
		tab.sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
		TestServer.settle(tab);
		assertEquals(String.valueOf(before + 5), badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// The first back press only warns and keeps the screen open.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(tab.isFinishing());
		// The second press must end the process with status 0 and finish the activity.
		assertEquals(0, backExitStatus(tab));
		assertTrue(tab.isFinishing());
	}

	/** Attendance counts for a parent only, a badge over 99 reads "99+", nothing unread hides it. */
	@Test
	public void unreadBadgeRules() throws Exception
	{
		Activity tab = TestServer.login("parent1", "parent123");
		TestServer.settle(tab);
		TextView badge = (TextView) tab.findViewById(R.id.desktop_weixin_count);
		int before = Integer.parseInt(badge.getText().toString());
		// The parent's id is 2; adding 4 attendance items raises the parent's badge by 4.
		SharedPreferencesUtil.putInt("2ATTENCE_UNREAD", SharedPreferencesUtil.getInt("2ATTENCE_UNREAD") + 4);
		refresh(tab);
		assertEquals(String.valueOf(before + 4), badge.getText().toString());
		// 100 unread in the message center pushes the total past 99, which the badge shows as
		// "99+".
		SharedPreferencesUtil.putInt("2MESSAGE_CENTER_UNREAD", 100);
		refresh(tab);
		assertEquals("99+", badge.getText().toString());

		tab = TestServer.login("teacher1", "teacher123");
		TestServer.settle(tab);
		badge = (TextView) tab.findViewById(R.id.desktop_weixin_count);
		before = Integer.parseInt(badge.getText().toString());
		// The same 4 attendance items for a teacher leave the badge unchanged.
		SharedPreferencesUtil.putInt("1ATTENCE_UNREAD", 4);
		refresh(tab);
		assertEquals(String.valueOf(before), badge.getText().toString());
		// Marking every row read in the three tables and zeroing the message-center count brings
		// the total to 0, which must hide the badge.
		DbManager.getSQLiteDatabase().execSQL("update platform_web set read = 1");
		DbManager.getSQLiteDatabase().execSQL("update oa_web set read = 1");
		DbManager.getSQLiteDatabase().execSQL("update sms set read = 1");
		SharedPreferencesUtil.putInt("1MESSAGE_CENTER_UNREAD", 0);
		refresh(tab);
		assertEquals("0", badge.getText().toString());
		assertEquals(View.GONE, badge.getVisibility());
	}

	/** Settings tab -> log out -> confirm: token and user data cleared, push stopped, login screen with the last account. */
	@Test
	public void logoutClearsTheUserAndStopsPush() throws Exception
	{
		// The screens are built by hand here so that the main screen is held in a controller and
		// can be destroyed later.
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) first.findViewById(R.id.login_user_edit)).setText("teacher1");
		((EditText) first.findViewById(R.id.login_passwd_edit)).setText("teacher123");
		first.findViewById(R.id.login_btn).performClick();
		// settle returns the intent that login started, which builds the main tab screen.
		ActivityController<FragmentTabActivity> screen = Robolectric.buildActivity(FragmentTabActivity.class, TestServer.settle(first)).setup();
		Activity tab = screen.get();
		tab.findViewById(R.id.fragment_tab_setting_layout).performClick();
		tab.findViewById(R.id.setting_group_logout_btn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("您确定退出当前账号吗？", ((TextView) confirm.findViewById(R.id.alert_message)).getText().toString());
		// Cancelling closes the dialog and keeps the user logged in.
		confirm.findViewById(R.id.btn_cancel).performClick();
		assertFalse(confirm.isShowing());
		assertEquals("1", app().userid);

		tab.findViewById(R.id.setting_group_logout_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(tab.isFinishing());
		// The intent that logout started is kept and built later to check the login screen it
		// opens.
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(app().getmAccessToken().getAccess_token());
		assertEquals("", SharedPreferencesUtil.getAccessToken());
		assertEquals("", SharedPreferencesUtil.getUserid());
		assertEquals("", SharedPreferencesUtil.getName());
		assertEquals("", BaseApplication.getCampus().getRole());
		assertEquals(0, BaseApplication.getCampus().getClasszones().size());
		assertEquals(null, JpushUtil.getJPushTagSet());
		assertTrue(JPushInterface.isPushStopped(tab));

		// The main screen is destroyed before the login screen is built, as finishing it would do
		// on a device.
		screen.destroy();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// The login screen that logout opens is filled in with the last account.
		assertEquals("teacher1", ((EditText) login.findViewById(R.id.login_user_edit)).getText().toString());
		restart();
		assertEquals(LoginActivity.class.getName(), launch());

		// Logging in again after logout must restart push and show the badge again.
		tab = TestServer.login("parent1", "parent123");
		assertEquals("2", BaseApplication.getCampus().getUserId());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.desktop_weixin_count).getVisibility());
		assertFalse(JPushInterface.isPushStopped(tab));
	}

	private static BaseApplication app()
	{
		return BaseApplication.getInstance();
	}

	/** The process starts again: the Application is created anew from what was stored. */
	private static void restart()
	{
		// Only onCreate runs again on the same Application object, so start-up reads what was
		// stored, but any field that onCreate does not set stays in memory.
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Starts the launcher and returns the class name of the screen it opens. */
	private static String launch() throws InterruptedException
	{
		// The welcome screen decides the route once its work settles, and it must finish itself
		// afterwards.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = TestServer.settle(welcome);
		assertTrue(welcome.isFinishing());
		return next.getComponent().getClassName();
	}

	private static ViewPager pager(Activity tab)
	{
		return (ViewPager) tab.findViewById(R.id.desktop_view_pager);
	}

	private static void refresh(Activity tab) throws InterruptedException
	{
		// The broadcast makes the main screen recount unread items; settle lets that recount
		// finish before the badge is read.
		tab.sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
		TestServer.settle(tab);
	}

	private static ForgetPasswordActivity openForgetPassword() throws InterruptedException
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		// The click only starts an intent, which is captured from the shadow and built into the
		// real screen.
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(ForgetPasswordActivity.class, next).setup().get();
	}

	private static void requestCode(ForgetPasswordActivity forget, String phone) throws InterruptedException
	{
		((EditText) forget.findViewById(R.id.cellphone)).setText(phone);
		// settle lets the code request reach the stub before the test reads its result.
		forget.findViewById(R.id.get_code).performClick();
		TestServer.settle(forget);
	}

	/** Presses back a second time; the app's System.exit is caught and its status returned. */
	private static int backExitStatus(Activity tab)
	{
		// A local exception carries the exit status out of checkExit, which may only throw a
		// SecurityException.
		class Exit extends SecurityException
		{
			final int status;

			Exit(int status)
			{
				this.status = status;
			}
		}
		SecurityManager old = System.getSecurityManager();
		// Both checkPermission overrides allow everything, so only the exit is blocked.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkPermission(Permission perm, Object context)
			{
			}

			@Override
			public void checkExit(int status)
			{
				// Throwing here stops the JVM from exiting and unwinds out of onKeyDown.
				throw new Exit(status);
			}
		});
		try
		{
			tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		catch (Exit e)
		{
			return e.status;
		}
		finally
		{
			// The previous security manager comes back whether or not the exit happened.
			System.setSecurityManager(old);
		}
		// Reaching this point means the second press never asked to exit.
		fail("back twice did not leave");
		// Never reached after fail; it only satisfies the compiler's need for a return value.
		return -1;
	}
}

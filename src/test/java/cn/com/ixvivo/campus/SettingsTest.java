/*
 * Robolectric tests of the settings tab and the screens it opens, each against a freshly reset
 * stub server. They cover the profile and role badges, the avatar picked through the album screen,
 * password changes and their checks, message settings and notification alerts, the version check's
 * notice and About, feedback, and recharge with VIP state. settingsTab logs in, settles the main
 * screen and turns to the settings tab, and open clicks a row and builds the captured activity.
 * mainScreenAgain restarts the main screen with its background tasks held until its first layout.
 * Assertions read toasts, view visibility and text, shared preferences and recorded notifications.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.AboutMe;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;
import cn.com.ixvivo.campus.ui.activity.ChangePassword;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.ui.activity.MessageSettingActivity;
import cn.com.ixvivo.campus.ui.activity.PersonalInfo;
import cn.com.ixvivo.campus.ui.activity.Recharge;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;

import com.umeng.fb.FeedbackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tab and the screens it opens: profile, avatar, password, message settings,
 * about and version check, feedback, recharge and VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * The stub reset for each test; tests set the app version and VIP state on it before the main
	 * screen reads them.
	 */
	private CampusServer server;

	@Before
	public void setUp() throws Exception
	{
		// Each test starts from the server's seeded users and passwords, so a password changed in
		// one test does not carry into the next.
		server = TestServer.reset();
	}

	@After
	public void tearDown()
	{
		// Ends background work so that a task still running cannot reach the next test's server.
		TestServer.endBackgroundWork();
	}

	/** Logs in, lets the main screen's start tasks finish and turns to the settings tab. */
	private static Activity settingsTab(String user, String password) throws Exception
	{
		Activity tab = TestServer.login(user, password);
		// A refused login returns some other activity, which the password tests check; here the
		// login must succeed.
		assertTrue(tab instanceof FragmentTabActivity);
		TestServer.settle(tab);
		// The click happens after settling, so the tab shows data the server has already returned.
		tab.findViewById(R.id.fragment_tab_setting_layout).performClick();
		return tab;
	}

	/** Clicks a row and starts the screen it asks for. */
	private static <T extends Activity> T open(Activity from, int row, Class<T> screen)
	{
		// Unlike the other test class, this open does not settle the new screen; callers settle it
		// when it loads from the server.
		from.findViewById(row).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id)
	{
		// Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Starts the main screen again as a notification does (no login: the app keeps the user it has) and turns to
	 * the settings tab. Its start tasks are held until its tabs are up, as on a phone, where the network answers after
	 * the first layout.
	 */
	private static Activity mainScreenAgain() throws Exception
	{
		final List<Runnable> held = new ArrayList<Runnable>();
		// While the executor is overridden, every AsyncTask started during setup is queued in held
		// instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity tab = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
		// Idling runs the first layout, so the tabs exist before any queued task returns.
		ShadowLooper.idleMainLooper();
		// Passing null restores the normal executor; the held tasks then run on the thread pool,
		// and settle waits for them.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		TestServer.settle(tab);
		tab.findViewById(R.id.fragment_tab_setting_layout).performClick();
		return tab;
	}

	/** The version check's latest notice that is showing, or null. */
	private static AlertDialog updateNotice()
	{
		AlertDialog notice = null;
		// Walks every dialog shown in the test and keeps the last notice that is still showing. A
		// dismissed notice is skipped, and String.valueOf turns a missing title into "null" rather
		// than throwing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && "软件版本更新".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				notice = (AlertDialog) d;
		return notice;
	}

	/** The tab shows what the server says of the user, and each row opens its screen. */
	@Test
	public void settingsTabShowsTheUserAndOpensEachRow() throws Exception
	{
		Activity tab = settingsTab("parent1", "parent123");
		// The family user: the name comes from the server, the family badge shows alone, and
		// neither the VIP label nor the new-version badge is shown.
		assertEquals("李妈妈", text(tab, R.id.settings_myinfo_name));
		assertEquals("parent1", text(tab, R.id.settings_myinfo_username));
		assertTrue(shown(tab, R.id.settings_myinfo_role_family));
		assertFalse(shown(tab, R.id.settings_myinfo_role_teacher));
		assertFalse(shown(tab, R.id.settings_myinfo_role_student));
		assertFalse(shown(tab, R.id.vip_label));
		assertFalse(shown(tab, R.id.setting_app_new));

		// open already asserts which screen each row starts, so assertNotNull only confirms that
		// the screen was built.
		assertNotNull(open(tab, R.id.settting_user_info_layout, PersonalInfo.class));
		assertNotNull(open(tab, R.id.setting_group_change_password_layout, ChangePassword.class));
		assertNotNull(open(tab, R.id.setting_group_message_layout, MessageSettingActivity.class));
		assertNotNull(open(tab, R.id.setting_group_about_me_layout, AboutMe.class));
		assertNotNull(open(tab, R.id.setting_group_feedback_layout, FeedbackActivity.class));
		assertNotNull(open(tab, R.id.recharge_rl, Recharge.class));
	}

	/** The role badges follow the server's roles; only the family role gets the recharge row. */
	@Test
	public void rolesPickTheBadgeAndOnlyFamilyMayRecharge() throws Exception
	{
		// Each settingsTab call logs in again and returns a new main screen for that user.
		Activity teacher = settingsTab("teacher1", "teacher123");
		assertTrue(shown(teacher, R.id.settings_myinfo_role_teacher));
		assertFalse(shown(teacher, R.id.settings_myinfo_role_family));
		assertFalse(shown(teacher, R.id.recharge_rl));

		Activity student = settingsTab("student1", "student123");
		assertTrue(shown(student, R.id.settings_myinfo_role_student));
		assertFalse(shown(student, R.id.settings_myinfo_role_teacher));
		assertFalse(shown(student, R.id.recharge_rl));

		Activity officer = settingsTab("officer1", "officer123");
		assertFalse(shown(officer, R.id.settings_myinfo_role_teacher));
		assertFalse(shown(officer, R.id.recharge_rl));
	}

	/** A picture picked from the phone's images becomes the avatar on the server and on the settings tab. */
	@Test
	public void avatarPickedFromThePhoneIsUploadedAndShown() throws Exception
	{
		Activity tab = settingsTab("teacher1", "teacher123");
		PersonalInfo info = open(tab, R.id.settting_user_info_layout, PersonalInfo.class);
		assertEquals("王老师", text(info, R.id.settings_myinfo_name));
		assertEquals("teacher1", text(info, R.id.settings_myinfo_username));

		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The MediaStore row gets a DATA path from Robolectric; a real PNG is then written there
		// so the album has an image to load.
		Uri image = info.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Cursor c = info.getContentResolver().query(image, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File picture = new File(c.getString(0));
		c.close();
		picture.getParentFile().mkdirs();
		// A 48 by 32 picture; its width is checked again on the tab's avatar after the upload.
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", picture);

		((ViewGroup) info.findViewById(R.id.settings_myinfo_avatar_large).getParent()).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		// The picker is asked for one image at most.
		assertEquals(1, pick.getIntExtra(AlbumActivity.MAX_NUM, 0));
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, pick).setup().get();
		TestServer.settle(album);
		GridView grid = (GridView) album.findViewById(R.id.gv_media_in_folder);
		assertEquals(2, grid.getAdapter().getCount());
		// The test selects the item at position 1 of the two in the grid, then finishes the album.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		album.findViewById(R.id.btn_media_finish).performClick();
		assertTrue(album.isFinishing());
		// The album's result is handed back to the profile screen by hand, because the two
		// activities were built separately.
		shadowOf(info).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		TestServer.settle(info);

		assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
		String url = BaseApplication.getInstance().avatar;
		// The stored avatar URL points to the server's photo files with a medium-size segment, and
		// the same value is saved in preferences.
		assertTrue(url, url.startsWith(TestServer.url() + "/files/photos/") && url.contains("/medium/"));
		assertEquals(url, SharedPreferencesUtil.getAvatar());
		TestServer.settle(tab);
		ImageView avatar = (ImageView) tab.findViewById(R.id.settings_myinfo_avatar);
		// Once the tab settles it shows a bitmap 48 pixels wide, the uploaded picture.
		assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
		assertEquals(48, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	private static void changePassword(ChangePassword screen, String old, String changed, String confirm) throws Exception
	{
		((EditText) screen.findViewById(R.id.old_password_edit)).setText(old);
		((EditText) screen.findViewById(R.id.new_password_edit)).setText(changed);
		((EditText) screen.findViewById(R.id.confirm_passwd_edit)).setText(confirm);
		screen.findViewById(R.id.change_password_btn).performClick();
		// Settling after the click makes the latest toast the server's answer when the input
		// passed the screen's own checks.
		TestServer.settle(screen);
	}

	/** A correct change is made on the server; afterwards only the new password logs in. */
	@Test
	public void changedPasswordIsTheOnlyOneThatLogsIn() throws Exception
	{
		ChangePassword screen = open(settingsTab("parent1", "parent123"), R.id.setting_group_change_password_layout,
				ChangePassword.class);
		changePassword(screen, "parent123", "newpass88", "newpass88");
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// A successful change also finishes the screen.
		assertTrue(screen.isFinishing());

		// After the change the old password is refused and only the new one logs in.
		assertFalse(TestServer.login("parent1", "parent123") instanceof FragmentTabActivity);
		assertTrue(TestServer.login("parent1", "newpass88") instanceof FragmentTabActivity);
	}

	/** The screen's own checks and a wrong old password refused by the server each show their message. */
	@Test
	public void badPasswordInputIsRefusedAndShown() throws Exception
	{
		ChangePassword screen = open(settingsTab("parent1", "parent123"), R.id.setting_group_change_password_layout,
				ChangePassword.class);
		// The screen checks in this order: old password empty, new password empty, length and
		// characters (5 characters fail the 6 to 32 rule), confirmation mismatch. Only then does
		// the server refuse a wrong old password.
		changePassword(screen, "", "newpass88", "newpass88");
		assertEquals("当前密码不能为空", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "parent123", "", "");
		assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "parent123", "abc12", "abc12");
		assertEquals("密码必须是6-32位的字母、数字组合", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "parent123", "newpass88", "newpass89");
		assertEquals("确认密码必须与新密码一致", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "wrong123", "newpass88", "newpass88");
		assertEquals("密码修改失败，当前密码不匹配", ShadowToast.getTextOfLatestToast());
		// No failure closes the screen or changes the password on the server.
		assertFalse(screen.isFinishing());
		assertTrue(TestServer.login("parent1", "parent123") instanceof FragmentTabActivity);
	}

	private static int notificationDefaults()
	{
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts one message notification through NotificationHelper. The defaults it picks come
		// from the stored voice and vibrate choices, and get(0) reads the first one recorded.
		NotificationHelper.showMessageNotification(context, nm, "王老师", "明天春游", null);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		return n.defaults;
	}

	/** The voice and vibrate choices are kept and decide how a message notification alerts. */
	@Test
	public void messageSettingsAreKeptAndUsedByNotifications() throws Exception
	{
		Activity tab = settingsTab("parent1", "parent123");
		tab.findViewById(R.id.setting_group_message_layout).performClick();
		ActivityController<MessageSettingActivity> controller = Robolectric.buildActivity(MessageSettingActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup();
		((CheckBox) controller.get().findViewById(R.id.checkBox1)).setChecked(false);
		((CheckBox) controller.get().findViewById(R.id.checkBox2)).setChecked(true);
		// Pausing, stopping and destroying the screen lets it save the boxes before preferences
		// are read. The checks show that checkBox1 is voice and checkBox2 is vibrate.
		controller.pause().stop().destroy();
		assertFalse(SharedPreferencesUtil.getVoice());
		assertTrue(SharedPreferencesUtil.getVibrate());
		// With voice off and vibrate on, the notification only vibrates.
		assertEquals(Notification.DEFAULT_VIBRATE, notificationDefaults());

		MessageSettingActivity again = open(tab, R.id.setting_group_message_layout, MessageSettingActivity.class);
		// A new settings screen reads the saved choices back into its boxes.
		assertFalse(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox2)).isChecked());
	}

	/** A newer version on the server: the update notice with its notes, About's update row, the download. */
	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception
	{
		File apk = new File(BaseApplication.fileRootPath, "renrentong1.1.apk");
		// The old file is deleted first so that the file read at the end is this test's download;
		// its name follows the offered version.
		apk.delete();
		apk.getParentFile().mkdirs();
		// The newer version and its notes are set before login, because the main screen checks the
		// version when it starts.
		server.setAppVersion("1.1", "新增班级相册");
		Activity tab = settingsTab("teacher1", "teacher123");
		AlertDialog notice = updateNotice();
		assertEquals("新增班级相册", shadowOf(notice).getMessage().toString());
		// the settings tab shows the badge when it resumes, as when the user comes back to the main screen
		TestServer.main.pause().resume();
		TestServer.settle(tab);
		assertTrue(shown(tab, R.id.setting_app_new));

		AboutMe about = open(tab, R.id.setting_group_about_me_layout, AboutMe.class);
		// About shows the update row with the same notes as the notice.
		assertTrue(shown(about, R.id.about_me_update));
		assertEquals("新增班级相册", text(about, R.id.update_info));

		// The notice's positive button starts the download; settling lets the package reach the
		// file.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.settle(tab);
		assertEquals("stand-in package campus-1.1.apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
	}

	/** A new major or minor number must be taken (no "later", no way back from About); a new third number, or an older version, may wait. */
	@Test
	public void onlyAPatchVersionMayWait() throws Exception
	{
		server.setAppVersion("1.1", "");
		Activity tab = settingsTab("teacher1", "teacher123");
		// For 1.1 the notice hides its "later" button, and About hides its back button.
		assertFalse(updateNotice().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		assertFalse(shown(open(tab, R.id.setting_group_about_me_layout, AboutMe.class), R.id.about_me_back_btn));

		server.setAppVersion("1.0.1", "");
		tab = settingsTab("teacher1", "teacher123");
		// For 1.0.1 the notice offers "later" and About keeps its back button.
		assertEquals("以后再说", updateNotice().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertTrue(shown(open(tab, R.id.setting_group_about_me_layout, AboutMe.class), R.id.about_me_back_btn));

		server.setAppVersion("0.9", "");
		tab = settingsTab("teacher1", "teacher123");
		// An older version still raises a notice, but it may wait as well.
		assertEquals("以后再说", updateNotice().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertTrue(shown(open(tab, R.id.setting_group_about_me_layout, AboutMe.class), R.id.about_me_back_btn));
	}

	/** The same version as installed: no notice, About says it is the latest, and its back button closes it. */
	@Test
	public void sameVersionIsTheLatest() throws Exception
	{
		Activity tab = settingsTab("teacher1", "teacher123");
		// No notice and no badge; About states that the app is the latest and hides its update
		// row.
		assertNull(updateNotice());
		assertFalse(shown(tab, R.id.setting_app_new));
		AboutMe about = open(tab, R.id.setting_group_about_me_layout, AboutMe.class);
		assertFalse(shown(about, R.id.about_me_update));
		assertEquals("人人通已是最新版本", text(about, R.id.update_info));
		about.findViewById(R.id.about_me_back_btn).performClick();
		assertTrue(about.isFinishing());
	}

	/** The feedback row opens the feedback screen, which keeps what the user sent. */
	@Test
	public void feedbackIsKept() throws Exception
	{
		FeedbackActivity feedback = open(settingsTab("parent1", "parent123"), R.id.setting_group_feedback_layout,
				FeedbackActivity.class);
		// The form is the first child of the content view: its child 0 is the text box and its
		// child 1 sends the text.
		ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("希望增加成绩查询");
		form.getChildAt(1).performClick();
		// After the send, getSentFeedback holds the text the user typed.
		assertTrue(FeedbackActivity.getSentFeedback().contains("希望增加成绩查询"));
	}

	/** Billing refuses a card and leaves online pay unpaid; VIP only when the server says so, with its end date. */
	@Test
	public void rechargeIsRefusedAndVipComesOnlyFromTheServer() throws Exception
	{
		Activity tab = settingsTab("parent1", "parent123");
		Recharge recharge = open(tab, R.id.recharge_rl, Recharge.class);
		recharge.findViewById(R.id.recharge_btn).performClick();
		// An empty card number is refused by the screen with a toast, before any request.
		assertEquals("请输入充值卡号", ShadowToast.getTextOfLatestToast());
		((EditText) recharge.findViewById(R.id.recharge_edt)).setText("8888000011112222");
		recharge.findViewById(R.id.recharge_btn).performClick();
		// A filled card number goes to the server, which refuses it.
		TestServer.settle(recharge);
		assertEquals("充值卡无效", ShadowToast.getTextOfLatestToast());
		recharge.findViewById(R.id.alipay_recharge_btn).performClick();
		TestServer.settle(recharge);
		assertEquals("暂不支持在线支付", ShadowToast.getTextOfLatestToast());
		// Neither refused payment made the user a VIP.
		assertFalse(BaseApplication.getInstance().viper);

		// Without VIP state on the server, the main screen started again shows no VIP label.
		assertFalse(shown(mainScreenAgain(), R.id.vip_label));

		// The 30L literal keeps the product in long: 30 * 24 * 3600 * 1000 = 2,592,000,000, which
		// is larger than the int maximum of 2,147,483,647.
		long end = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		server.setVip(2, end);
		Activity vip = mainScreenAgain();
		assertTrue(shown(vip, R.id.vip_label));
		assertTrue(shown(vip, R.id.vip_date));
		// The end date is shown as yyyy-MM-dd in the default time zone, in parentheses.
		assertEquals("(" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(end)) + ")", text(vip, R.id.vip_date));
	}
}

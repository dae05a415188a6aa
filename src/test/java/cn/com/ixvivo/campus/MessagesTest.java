/*
 * Drives the campus app's message tab under Robolectric against a stub server, logging in as
 * parent, teacher or officer accounts and checking the channel rows, the notice and homework
 * lists, composing, deleting, homework feedback and letters. The helpers share the static list of
 * opened screen controllers: tab() destroys them before each new login, open() appends every
 * screen it starts, and settle() waits for the AsyncTask pool to go quiet before handing the
 * activity to TestServer.settle. Each test follows a user's order of steps: log in, click a row,
 * open the activity from the intent it started, settle, then read the bound rows through the
 * adapter.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.CampusAPI;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.jpush.JPushReceiver;
import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.ActiveActivity;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;
import cn.com.ixvivo.campus.ui.activity.AlbumImageViewPagerActivity;
import cn.com.ixvivo.campus.ui.activity.Attendances;
import cn.com.ixvivo.campus.ui.activity.ClasszoneSelectClassActivity;
import cn.com.ixvivo.campus.ui.activity.HomeworkFeedbackActivity;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.ui.activity.LetterListActivity;
import cn.com.ixvivo.campus.ui.activity.MainTopRightDialog;
import cn.com.ixvivo.campus.ui.activity.PublicOAMainActivity;
import cn.com.ixvivo.campus.ui.activity.PublicPlatformMainActivity;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;
import cn.com.ixvivo.campus.ui.activity.SendMessageActivity;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message tab and its channels: unread rows, notice and homework lists, delete, homework
 * feedback, sending homework or a notice, letters.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
	/**
	 * Comes fresh from TestServer.reset for every test; the tests read the pushes it received and
	 * its base URL for uploaded files from it.
	 */
	private CampusServer server;
	/** The screens opened from the tab, closed when another user logs in. */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/**
	 * Runs before every test so each starts from the stub's seeded data.
	 */
	@Before
	public void setUp() throws Exception
	{
		server = TestServer.reset();
		// The list is static, so without this controllers from the previous test would still be
		// destroyed by the first tab() call here.
		screens.clear();
	}

	@After
	public void tearDown()
	{
		// Runs after every test so background work started by one test cannot finish inside the
		// next.
		TestServer.endBackgroundWork();
	}

	// ---- helpers ----

	/** Waits until the background tasks the screens started are done, then lets the screen take their results. */
	private static Intent settle(Activity activity) throws Exception
	{
		// Results of AsyncTasks reach the screen through the main looper, and those callbacks may
		// start further tasks, so the loop alternates idling the looper with checking the pool.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stops after three passes in a row with no active thread and an empty queue; any busy
		// pass resets the run to zero, so busy, busy, quiet, quiet, quiet ends after pass five.
		// The cap of 1000 passes bounds the wait at about ten seconds of sleeps.
		for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++)
		{
			ShadowLooper.idleMainLooper();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
		// Only after the pool is quiet does TestServer.settle handle the activity; its returned
		// intent is passed back to the caller.
		return TestServer.settle(activity);
	}

	/** A finger pulls the list down from its top, or up from its end, far enough to refresh. */
	private static void drag(PullToRefreshListView pull, boolean up)
	{
		ListView lv = pull.getRefreshableView();
		// Pull-up selects the last data row, skipping footers (for example 22 rows and one footer
		// gives position 21), and pull-down selects row 0, so the list is at the edge the gesture
		// needs.
		lv.setSelection(up ? lv.getCount() - 1 - lv.getFooterViewsCount() : 0);
		// Measures and lays the list out at its current size so the new selection takes effect
		// before any touch event is read.
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		long t = SystemClock.uptimeMillis();
		// The finger starts at the centre; each of the ten moves adds 40 pixels, so the drag
		// covers 400 pixels, downward for a pull-down and upward for a pull-up.
		float x = pull.getWidth() / 2, y = pull.getHeight() / 2, step = up ? -40 : 40;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
		// The finger lifts at the last move's position one millisecond later; the assertion below
		// fails the test at once if the gesture did not start a refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x, y + step * 10, 0));
		assertTrue(pull.isRefreshing());
	}

	/**
	 * Logs in as the given account and returns its main screen after settling the login's
	 * background loads.
	 */
	private static Activity tab(String user, String password) throws Exception
	{
		// Screens of the previous user go through pause, stop and destroy in lifecycle order so
		// they stop reacting to broadcasts and results meant for the new user.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		screens.clear();
		Activity tab = TestServer.login(user, password);
		settle(tab);
		return tab;
	}

	private static String text(Activity a, int id)
	{
		// Throws if the id is missing or its view is not a TextView, which fails the test instead
		// of hiding a wrong id.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id)
	{
		// isShown is true only when the view and all its ancestors are visible, so a row hidden
		// through its parent layout also counts as not shown.
		return a.findViewById(id).isShown();
	}

	/** The screen the activity started last, started and settled; fails if it started another. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception
	{
		// Taking the next started intent removes it from the shadow's queue, so each intent is
		// opened once and a later open() sees only newer ones.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume with the exact intent the app built, so the screen
		// reads the extras the app passed.
		ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
		// Recorded so the next login destroys this screen.
		screens.add(controller);
		settle(controller.get());
		return controller.get();
	}

	/** Opens the notice (or homework) list from the message tab. */
	private static ReaderAppDetailDefaultActivity list(Activity tab, int row) throws Exception
	{
		// The clicked row is expected to start the detail list; open() fails otherwise.
		tab.findViewById(row).performClick();
		return open(tab, ReaderAppDetailDefaultActivity.class);
	}

	private static PullToRefreshListView pull(Activity list, int id)
	{
		return (PullToRefreshListView) list.findViewById(id);
	}

	/** The list's rows as the adapter binds them (header views left out). */
	private static List<View> rows(Activity screen, int id)
	{
		// The adapter's count includes header and footer views, so the loop runs from the first
		// data position to the last one before the footers; one header, three items and one footer
		// give positions 1 to 3.
		ListView lv = pull(screen, id).getRefreshableView();
		List<View> rows = new ArrayList<View>();
		int headers = lv.getHeaderViewsCount();
		for (int i = headers; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			rows.add(lv.getAdapter().getView(i, null, lv));
		return rows;
	}

	private static List<View> rows(ReaderAppDetailDefaultActivity list)
	{
		return rows(list, R.id.renrentong_reader_app_item_detail_listview);
	}

	private static void confirm()
	{
		// Presses the positive button of the newest dialog; it throws if no dialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A picture in the device's media store, where the album picker's query finds it. */
	private static String pictureInGallery(Context context, String name) throws Exception
	{
		// Only name and type are given; the store assigns the DATA path, which is read back so the
		// file written below sits where the row points.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		c.close();
		// The folders along that path may not exist yet, and a real 40 by 30 PNG is written so the
		// app can decode the picture it is handed.
		new File(path).getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(path));
		return path;
	}

	/** The teacher's compose button, then homework or notice in the popup. */
	private static SendMessageActivity composer(Activity tab, boolean homework) throws Exception
	{
		// Only teachers see this button, as messageTabRowsFollowTheRole shows.
		tab.findViewById(R.id.renrentong_right_btn).performClick();
		MainTopRightDialog popup = open(tab, MainTopRightDialog.class);
		// The popup's buttons are the first child of its content view; child 0 picks homework and
		// child 1 the notice.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(homework ? 0 : 1).performClick();
		assertTrue(popup.isFinishing());
		// The popup itself starts the composer and finishes, so the composer's intent is taken
		// from the popup, not from the tab.
		return open(popup, SendMessageActivity.class);
	}

	private static void receiveResult(Activity caller, Activity callee)
	{
		// The callee's own starting intent is used as the request so the shadow can match it to
		// the caller's earlier start for a result; call this only after the callee has set its
		// result.
		Intent request = callee.getIntent();
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	// ---- jobs ----

	/** One row per channel with its unread count and latest item; each row opens its screen. */
	@Test
	public void messageTabShowsChannelsAndOpensThem() throws Exception
	{
		Activity tab = tab("parent1", "parent123");
		// Parent1's counts and latest texts come from the stub's seeded data, read by the login's
		// unread sync.
		assertEquals("1", text(tab, R.id.renrentong_message_notice_count));
		assertEquals("春游通知", text(tab, R.id.renrentong_message_notice_text));
		assertEquals("1", text(tab, R.id.renrentong_message_homework_count));
		assertEquals("语文作业", text(tab, R.id.renrentong_message_homework_text));
		assertEquals("1", text(tab, R.id.renrentong_message_letter_count));
		assertEquals("小明最近进步很大。", text(tab, R.id.renrentong_message_letter_text));
		assertEquals("2", text(tab, R.id.renrentong_message_attendance_count));
		assertEquals("4", text(tab, R.id.renrentong_message_platform_count));
		assertEquals("教育局发布新学期安排", text(tab, R.id.renrentong_message_platform_text));
		assertEquals("我的暑假生活", text(tab, R.id.renrentong_message_active_text));
		assertTrue(shown(tab, R.id.headerview_4_renrentong_attendance_layout));
		assertFalse(shown(tab, R.id.headerview_4_renrentong_oa_layout));
		// The compose button is for teachers only, so a parent never sees it.
		assertFalse(shown(tab, R.id.renrentong_right_btn));
		assertEquals("实验小学", text(tab, R.id.renrentong_school_name));

		tab.findViewById(R.id.headerview_4_renrentong_homework_layout).performClick();
		// The started intents are only checked, not opened, so none of these screens joins the
		// screen list.
		Intent homework = shadowOf(tab).getNextStartedActivity();
		assertEquals(ReaderAppDetailDefaultActivity.class.getName(), homework.getComponent().getClassName());
		// The readerappcode extra alone tells the shared list screen which channel to load;
		// homework and notice differ only here.
		assertEquals("*#ReaderApp_1", homework.getStringExtra("readerappcode"));
		tab.findViewById(R.id.headerview_4_renrentong_notice_layout).performClick();
		assertEquals("*#ReaderApp_2", shadowOf(tab).getNextStartedActivity().getStringExtra("readerappcode"));
		// Each pair maps a tab row to the screen its click must start.
		Object[][] rows = { { R.id.headerview_4_renrentong_attendance_layout, Attendances.class },
				{ R.id.headerview_4_renrentong_letter_layout, LetterListActivity.class },
				{ R.id.headerview_4_renrentong_news_layout, PublicPlatformMainActivity.class },
				{ R.id.headerview_4_renrentong_active_layout, ActiveActivity.class } };
		for (Object[] row : rows)
		{
			tab.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		}

		// a letter stored by a push sync shows on the next REFRESH_UI
		Letter letter = new Letter();
		// belong 2 files the letter under the same owner key "2" that the other tests use for
		// parent1.
		letter.setId(4999);
		letter.setMessage("明天见");
		letter.setCreateTime(System.currentTimeMillis());
		letter.setUpdateTime(System.currentTimeMillis());
		letter.setBelong(2);
		BaseApplication.getDbManager().saveLetter(letter);
		// The tab re-reads the stored letters on this broadcast; settle lets that reload finish
		// before the text is read.
		tab.sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
		settle(tab);
		assertEquals("明天见", text(tab, R.id.renrentong_message_letter_text));
	}

	/** The rows that depend on the role: compose for teachers, attendance for families, OA for officers. */
	@Test
	public void messageTabRowsFollowTheRole() throws Exception
	{
		Activity teacher = tab("teacher1", "teacher123");
		assertTrue(shown(teacher, R.id.renrentong_right_btn));
		assertFalse(shown(teacher, R.id.headerview_4_renrentong_attendance_layout));
		assertFalse(shown(teacher, R.id.headerview_4_renrentong_oa_layout));

		// Logging in again destroys the teacher's opened screens, but the teacher's tab activity
		// stays around unused.
		Activity officer = tab("officer1", "officer123");
		assertFalse(shown(officer, R.id.renrentong_right_btn));
		assertFalse(shown(officer, R.id.headerview_4_renrentong_attendance_layout));
		assertTrue(shown(officer, R.id.headerview_4_renrentong_oa_layout));
		officer.findViewById(R.id.headerview_4_renrentong_oa_layout).performClick();
		assertEquals(PublicOAMainActivity.class.getName(), shadowOf(officer).getNextStartedActivity().getComponent().getClassName());
	}

	/** The main tab's unread sync stores the newest notice, homework and letters, keeps the counts and sums the badge. */
	@Test
	public void unreadSyncStoresNewItemsAndCounts() throws Exception
	{
		Activity tab = tab("parent1", "parent123");
		// Key "2" is parent1's owner key, as in the preference keys below that carry the same
		// prefix.
		MultimediaMsg notice = BaseApplication.getDbManager().getLastMultimediaMsg("2", MultimediaMsg.MsgType.NOTICE.getValue());
		assertEquals("2001", notice.id);
		assertEquals("王老师", notice.linkman_name);
		assertEquals("一年级1班", notice.className);
		assertEquals(1, SharedPreferencesUtil.getInt("2NOTICE_UNREAD"));
		assertEquals(1, SharedPreferencesUtil.getInt("2MESSAGE_CENTER_UNREAD"));
		assertEquals(2, SharedPreferencesUtil.getInt("2ATTENCE_UNREAD"));
		assertEquals(1, BaseApplication.getDbManager().getLetterFromDB(2).size());
		// notice 1 + homework 1 + letter 1 + attendance 2 + platform news 4
		assertEquals("9", text(tab, R.id.desktop_weixin_count));

		// opening the notice list reads them; a later sync asks only for what is newer than the stored notice
		list(tab, R.id.headerview_4_renrentong_notice_layout);
		// Opening the notice list clears its unread count at once, without a settle.
		assertEquals(0, SharedPreferencesUtil.getInt("2NOTICE_UNREAD"));
		Activity again = tab("parent1", "parent123");
		// The second sync finds nothing newer than the stored notice, so the count view hides and
		// the badge falls from 9 to 8.
		assertFalse(shown(again, R.id.renrentong_message_notice_count));
		assertEquals("8", text(again, R.id.desktop_weixin_count));
	}

	/** The teacher sends homework with a picture to two classes; the parents of a class receive it. */
	@Test
	public void teacherSendsHomeworkParentsReceiveIt() throws Exception
	{
		Activity tab = tab("teacher1", "teacher123");
		SendMessageActivity send = composer(tab, true);
		// The composer opens in homework mode with the teacher's default class already chosen and
		// the parent-feedback option shown.
		assertEquals("作业", text(send, R.id.homework_title));
		assertEquals("一年级1班", text(send, R.id.classlist));
		assertTrue(shown(send, R.id.select_parentfeedback));

		send.findViewById(R.id.select_class).performClick();
		ClasszoneSelectClassActivity select = open(send, ClasszoneSelectClassActivity.class);
		ListView classes = (ListView) select.findViewById(R.id.school_class_listview);
		// Clicking position 1 adds the second class; the button counts 2 because the first class
		// was already selected.
		shadowOf(classes).performItemClick(1);
		assertEquals("确定(2)", text(select, R.id.school_class_select_button));
		select.findViewById(R.id.school_class_select_button).performClick();
		receiveResult(send, select);
		assertEquals("一年级1班,一年级2班", text(send, R.id.classlist));

		// The picture must exist before the album opens, since the album reads the store when it
		// is created.
		String picture = pictureInGallery(send, "homework.png");
		GridView grid = (GridView) send.findViewById(R.id.homework_send_image_content_gv);
		// Grid position 0 is the add tile while no picture is chosen; clicking it opens the album.
		shadowOf(grid).performItemClick(0);
		AlbumActivity album = open(send, AlbumActivity.class);
		assertEquals(9, album.getIntent().getIntExtra(AlbumActivity.MAX_NUM, 0));
		GridView photos = (GridView) album.findViewById(R.id.gv_media_in_folder);
		// Position 0 of the album is the camera tile, so the picture sits at position 1.
		assertEquals(2, photos.getAdapter().getCount()); // the camera tile and the picture
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		assertEquals("完成(1/9)", text(album, R.id.btn_media_finish));
		album.findViewById(R.id.btn_media_finish).performClick();
		receiveResult(send, album);
		// The grid now holds the picture at 0 followed by the add tile, hence two entries.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(picture, grid.getAdapter().getItem(0));

		((EditText) send.findViewById(R.id.homework_sendmessage)).setText("背诵古诗一首");
		send.findViewById(R.id.homework_send_btn).performClick();
		// Sending uploads the picture and posts once per class in the background; settle waits for
		// all of it.
		settle(send);
		assertTrue(send.isFinishing());
		assertEquals(2, server.pushes().size());
		List<MultimediaMsg> sent = BaseApplication.getDbManager().getAllMultimediaMsg("1", MultimediaMsg.MsgType.HOMEWORK.getValue());
		assertEquals(2, sent.size()); // one per class
		// The stored photo JSON points at the stub's base URL, which shows the picture was
		// uploaded to the server before sending.
		assertTrue(new JSONArray(sent.get(0).content_photo).getJSONObject(0).getString("full").startsWith(server.baseUrl()));

		// the teacher's own list shows it with the class and the picture
		ReaderAppDetailDefaultActivity own = list(tab, R.id.headerview_4_renrentong_homework_layout);
		// Row 0 is the newest entry, the homework just sent.
		View first = rows(own).get(0);
		assertEquals("背诵古诗一首", text(first, R.id.renrentong_reader_app_item_detail_content_text));
		assertEquals("王老师", text(first, R.id.renrentong_reader_app_item_detail_sender));

		// a parent of class 101 receives it: row, list, picture
		Activity parent = tab("parent1", "parent123");
		// The sync counts the seeded homework and the new one, two in all.
		assertEquals("2", text(parent, R.id.renrentong_message_homework_count)); // it and the seeded homework
		assertTrue(text(parent, R.id.renrentong_message_homework_text).endsWith(" 作业练习"));
		ReaderAppDetailDefaultActivity received = list(parent, R.id.headerview_4_renrentong_homework_layout);
		List<View> rows = rows(received);
		assertEquals(2, rows.size());
		View row = rows.get(0);
		assertEquals("王老师", text(row, R.id.renrentong_reader_app_item_detail_sender));
		// The row's text is compared trimmed because the list may pad the bound content.
		assertEquals("背诵古诗一首", text(row, R.id.renrentong_reader_app_item_detail_content_text).trim());
		// Parents get the feedback button on homework; teachers get a different label, as the
		// feedback tests show.
		assertEquals("反馈完成", text(row, R.id.feedback));
		GridView pictures = (GridView) row.findViewById(R.id.renrentong_reader_app_item_detail_content_image_gv);
		assertEquals(1, pictures.getAdapter().getCount());
		// Clicking the row's picture starts the image viewer, with the full URLs passed in a
		// string list extra.
		shadowOf(pictures).performItemClick(0);
		Intent viewer = shadowOf(received).getNextStartedActivity();
		assertEquals(ImageViewPager.class.getName(), viewer.getComponent().getClassName());
		ArrayList<String> urls = viewer.getStringArrayListExtra("com.nostra13.example.universalimageloader.IMAGES");
		assertTrue(urls.get(0).startsWith(server.baseUrl() + "/files/photos/"));
	}

	/** The composer's checks – a notice has no feedback box, nothing to send and no class are refused, a picture alone is sent with a dated text, the preview drops a picture. */
	@Test
	public void composerChecksBeforeSending() throws Exception
	{
		Activity tab = tab("teacher1", "teacher123");
		SendMessageActivity send = composer(tab, false);
		assertEquals("通知", text(send, R.id.homework_title));
		// The notice mode hides the parent-feedback option.
		assertFalse(shown(send, R.id.select_parentfeedback));

		// With no text and no picture the send is refused with a toast and nothing is posted.
		send.findViewById(R.id.homework_send_btn).performClick();
		assertEquals("请输入作业信息或者您可以拍下作业信息的照片", ShadowToast.getTextOfLatestToast());

		send.findViewById(R.id.select_class).performClick();
		ClasszoneSelectClassActivity select = open(send, ClasszoneSelectClassActivity.class);
		// Position 0 is the class already chosen, so this click clears it and the button counts 0.
		shadowOf((ListView) select.findViewById(R.id.school_class_listview)).performItemClick(0);
		assertEquals("确定(0)", text(select, R.id.school_class_select_button));
		select.findViewById(R.id.school_class_select_button).performClick();
		receiveResult(send, select);
		((EditText) send.findViewById(R.id.homework_sendmessage)).setText("放假通知");
		send.findViewById(R.id.homework_send_btn).performClick();
		// Text is present but no class is chosen, so the send is refused and no push reaches the
		// server.
		assertEquals("请先选择班级", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.pushes().size());

		send.findViewById(R.id.select_class).performClick();
		select = open(send, ClasszoneSelectClassActivity.class);
		// Only the second class is selected this time.
		shadowOf((ListView) select.findViewById(R.id.school_class_listview)).performItemClick(1);
		select.findViewById(R.id.school_class_select_button).performClick();
		receiveResult(send, select);
		((EditText) send.findViewById(R.id.homework_sendmessage)).setText("");

		// two pictures picked, one dropped again in the preview
		String a = pictureInGallery(send, "a.png");
		String b = pictureInGallery(send, "b.png");
		GridView grid = (GridView) send.findViewById(R.id.homework_send_image_content_gv);
		shadowOf(grid).performItemClick(0);
		AlbumActivity album = open(send, AlbumActivity.class);
		GridView photos = (GridView) album.findViewById(R.id.gv_media_in_folder);
		// Positions 1 and 2 are the two pictures; position 0 is the camera tile.
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		photos.getAdapter().getView(2, null, photos).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		album.findViewById(R.id.btn_media_finish).performClick();
		receiveResult(send, album);
		// Two pictures plus the add tile make three entries.
		assertEquals(3, grid.getAdapter().getCount());
		// Clicking grid item 1, the second picture, opens the preview on it, hence the indicator
		// reads 2/2.
		shadowOf(grid).performItemClick(1);
		AlbumImageViewPagerActivity preview = open(send, AlbumImageViewPagerActivity.class);
		assertEquals("2/2", text(preview, R.id.tv_indicator_info));
		// Unticking the current picture leaves one of two chosen, which the finish button shows.
		preview.findViewById(R.id.chk_album_preview_photos_select).performClick();
		assertEquals("确定(1/2)", text(preview, R.id.btn_media_preview_finish));
		preview.findViewById(R.id.btn_media_preview_finish).performClick();
		receiveResult(send, preview);
		// The preview's result drops the second picture, leaving the first one and the add tile.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(a, grid.getAdapter().getItem(0));

		send.findViewById(R.id.homework_send_btn).performClick();
		settle(send);
		assertTrue(send.isFinishing());
		// The only push goes to the one class chosen, addressed to receiver value
		// productclasszone_102.
		assertEquals(1, server.pushes().size());
		assertEquals("productclasszone_102", server.pushes().get(0).get("receiverValue").getAsString());
		MultimediaMsg sent = BaseApplication.getDbManager().getLastMultimediaMsg("1", MultimediaMsg.MsgType.NOTICE.getValue());
		// The empty text was replaced by one ending in the fixed notice wording, so a picture
		// alone can still be sent.
		assertTrue(sent.content_text.endsWith(" 学校通知"));
		assertEquals("一年级2班", sent.className);
		assertEquals(1, new JSONArray(sent.content_photo).length());
	}

	/** The teacher deletes an own notice; it is gone from the list, the database and the server. */
	@Test
	public void teacherDeletesOwnNotice() throws Exception
	{
		Activity tab = tab("teacher1", "teacher123");
		ReaderAppDetailDefaultActivity list = list(tab, R.id.headerview_4_renrentong_notice_layout);
		List<View> rows = rows(list);
		// The teacher's notice list starts with two notices, the newer being the teacher's own.
		assertEquals(2, rows.size());
		View delete = rows.get(0).findViewById(R.id.delete);
		// The delete button shows only on notices the viewer wrote; a parent sees it gone below.
		assertTrue(delete.getVisibility() == View.VISIBLE);
		assertEquals("家长会", text(rows.get(0), R.id.renrentong_reader_app_item_detail_title));
		delete.performClick();
		// Deleting asks first; the positive button confirms and the request runs in the background
		// until settled.
		confirm();
		settle(list);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals("春游通知", text(rows.get(0), R.id.renrentong_reader_app_item_detail_title));
		// The local copy is removed as well as the row, leaving one stored notice.
		assertEquals(1, BaseApplication.getDbManager().getAllMultimediaMsg("1", MultimediaMsg.MsgType.NOTICE.getValue()).size());

		// a full reload from the server does not bring it back
		drag(pull(list, R.id.renrentong_reader_app_item_detail_listview), false);
		// A pull-down reloads from the server; the count staying at one shows the server deleted
		// it too.
		settle(list);
		assertEquals(1, rows(list).size());

		// a parent sees no delete button on the teacher's notice
		ReaderAppDetailDefaultActivity parentList = list(tab("parent1", "parent123"), R.id.headerview_4_renrentong_notice_layout);
		assertEquals(View.GONE, rows(parentList).get(0).findViewById(R.id.delete).getVisibility());
	}

	/** A parent marks homework done; the teacher's feedback screen then counts it. */
	@Test
	public void parentMarksHomeworkDoneTeacherSeesFeedback() throws Exception
	{
		// Parent1's newest homework still waits for feedback, so its button offers it.
		ReaderAppDetailDefaultActivity list = list(tab("parent1", "parent123"), R.id.headerview_4_renrentong_homework_layout);
		View feedback = rows(list).get(0).findViewById(R.id.feedback);
		assertEquals("反馈完成", ((TextView) feedback).getText().toString());
		feedback.performClick();
		// Confirming sends the feedback in the background; settle waits for the reply and the
		// toast.
		confirm();
		settle(list);
		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
		assertEquals("已反馈完成", text(rows(list).get(0), R.id.feedback));
		// The stored homework records the feedback as 1, so the state holds after the list is
		// rebuilt.
		assertEquals(1, BaseApplication.getDbManager().getLastMultimediaMsg("2", MultimediaMsg.MsgType.HOMEWORK.getValue()).family_feedback);

		ReaderAppDetailDefaultActivity own = list(tab("teacher1", "teacher123"), R.id.headerview_4_renrentong_homework_layout);
		View see = rows(own).get(0).findViewById(R.id.feedback);
		// The teacher who wrote the homework gets the see-feedback button instead.
		assertEquals("查看反馈", ((TextView) see).getText().toString());
		see.performClick();
		HomeworkFeedbackActivity screen = open(own, HomeworkFeedbackActivity.class);
		assertEquals("一年级1班", text(screen, R.id.classname));
		// Both parents of the class are counted as done: parent1 just now and parent2 already in
		// the seeded data, as feedbackButtonRules shows.
		assertEquals("已完成2/2", text(screen, R.id.textView1));
		GridView people = (GridView) screen.findViewById(R.id.gridView1);
		assertEquals(2, people.getAdapter().getCount());
	}

	/** Who gets which feedback button: a parent who already did it, a notice. */
	@Test
	public void feedbackButtonRules() throws Exception
	{
		ReaderAppDetailDefaultActivity done = list(tab("parent2", "parent123"), R.id.headerview_4_renrentong_homework_layout);
		View button = rows(done).get(0).findViewById(R.id.feedback);
		assertEquals("已反馈完成", ((TextView) button).getText().toString());
		// A parent who already gave feedback gets the done label with no click handler, so it
		// cannot be sent twice.
		assertFalse(button.hasOnClickListeners());

		Activity tab = tab("parent1", "parent123");
		ReaderAppDetailDefaultActivity notices = list(tab, R.id.headerview_4_renrentong_notice_layout);
		// Notices take no feedback, so the button is gone on their rows.
		assertEquals(View.GONE, rows(notices).get(0).findViewById(R.id.feedback).getVisibility());
	}

	/** A letter written on the server by the user whose token is given. */
	private static void letter(String token, int to, String text) throws Exception
	{
		// Posts straight to the server's conversations API with the given token, so a letter
		// exists server-side without any screen being used.
		CampusParameters params = new CampusParameters();
		params.add("access_token", token);
		params.add("person_id", to);
		params.add("text", text);
		HttpManager.openUrl(CampusAPI.API_SERVER + "/conversations", "POST", params, null);
	}

	/** Letters from the message tab, with authors and smileys; a letter push refreshes the open list and its notification opens it. */
	@Test
	public void lettersListedWithSmileysAndFromNotification() throws Exception
	{
		tab("teacher1", "teacher123");
		// The teacher's token is kept so that letters can be written as the teacher after the
		// parent logs in.
		String teacher = BaseApplication.getInstance().getmAccessToken().getAccess_token();
		letter(teacher, 2, "周末愉快:qq1:");

		Activity tab = tab("parent1", "parent123");
		// Two unread letters: the seeded one and the letter just written.
		assertEquals("2", text(tab, R.id.renrentong_message_letter_count));
		tab.findViewById(R.id.headerview_4_renrentong_letter_layout).performClick();
		LetterListActivity letters = open(tab, LetterListActivity.class);
		// Opening the letter list clears the message center's unread count.
		assertEquals(0, SharedPreferencesUtil.getInt("2MESSAGE_CENTER_UNREAD"));
		assertEquals("消息中心", text(letters, R.id.title));
		List<View> rows = rows(letters, R.id.oa_list_news);
		assertEquals(3, rows.size());
		View newest = rows.get(0);
		assertEquals("王老师", text(newest, R.id.letter_author));
		CharSequence message = ((TextView) newest.findViewById(R.id.letter_msg)).getText();
		assertEquals("周末愉快:qq1:", message.toString());
		// The text keeps the smiley code as written, while one ImageSpan draws a picture over it.
		assertEquals(1, ((Spanned) message).getSpans(0, message.length(), ImageSpan.class).length);
		assertEquals("谢谢王老师！", text(rows.get(1), R.id.letter_msg));
		assertEquals("李妈妈", text(rows.get(1), R.id.letter_author));

		// a letter push while the list is open: fetched and listed; its notification opens the list
		letter(teacher, 2, "收到了吗");
		// The bundle carries the title, message and extra JSON that the receiver reads from a
		// JPush message.
		Bundle push = new Bundle();
		push.putString(JPushInterface.EXTRA_TITLE, "1");
		push.putString(JPushInterface.EXTRA_MESSAGE, "收到了吗");
		push.putString(JPushInterface.EXTRA_EXTRA, "{\"jpush_message_content_type\":0}");
		// The receiver is called directly with the open list as its context, as the push library
		// would deliver it.
		new JPushReceiver().onReceive(letters, new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtras(push));
		settle(letters);
		// The pushed letter is fetched and becomes the newest row of the open list.
		assertEquals("收到了吗", text(rows(letters, R.id.oa_list_news).get(0), R.id.letter_msg));
		NotificationManager nm = (NotificationManager) letters.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		// The notification's tap intent is the saved intent of its pending intent; it must open
		// the letter list.
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(LetterListActivity.class.getName(), tap.getComponent().getClassName());
		// Built outside open(), so this screen is not in the screen list and no later login
		// destroys it.
		LetterListActivity fromNotification = Robolectric.buildActivity(LetterListActivity.class, tap).setup().get();
		settle(fromNotification);
		// The screen opened from the notification lists all four letters, including the pushed
		// one.
		assertEquals(4, rows(fromNotification, R.id.oa_list_news).size());
	}

	/** More than 20 new notices count as 20; the list loads 20 and pages on by timeline on pull-up until none are left. */
	@Test
	public void noticeCountCappedAndListPagesOnPullUp() throws Exception
	{
		tab("teacher1", "teacher123");
		// Any failed or refused create stops the test, since the counts below assume all 21
		// notices exist.
		RequestListener ignore = new RequestListener()
		{
			public void onComplete(String response)
			{
			}

			public void onError(CampusException e)
			{
				throw new AssertionError(e);
			}

			public void onIOException(IOException e)
			{
				throw new AssertionError(e);
			}
		};
		for (int i = 1; i <= 21; i++)
		{
			new ClasszonesAPI().createNotice(ignore, "101", "notice", "内容" + i, "", "通知" + i, new ArrayList<String>());
			// The short pause gives each notice its own creation time, so paging by timeline has a
			// strict order.
			Thread.sleep(2);
		}

		Activity tab = tab("parent1", "parent123");
		// Twenty-one new notices are shown as 20, the cap on the count.
		assertEquals("20", text(tab, R.id.renrentong_message_notice_count));
		assertEquals("通知21", text(tab, R.id.renrentong_message_notice_text));
		ReaderAppDetailDefaultActivity list = list(tab, R.id.headerview_4_renrentong_notice_layout);
		// The first page holds 20 rows, the newest notices.
		assertEquals(20, rows(list).size());
		PullToRefreshListView pull = pull(list, R.id.renrentong_reader_app_item_detail_listview);
		drag(pull, true);
		settle(list);
		List<View> rows = rows(list);
		// A pull-up loads the older notices by timeline, bringing the list to 22, with the seeded
		// notice as the oldest at the end.
		assertEquals(22, rows.size());
		assertEquals("春游通知", text(rows.get(21), R.id.renrentong_reader_app_item_detail_title));

		drag(pull, true);
		settle(list);
		// Another pull-up finds nothing older, shows the no-more toast and leaves the rows as they
		// were.
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(22, rows(list).size());
	}
}

/*
 * Robolectric tests that drive the campus app from a logged-in main screen against a stub server
 * that is reset before each test. They check the message tab's unread rows and badge, the
 * attendance, news and OA mail screens, push delivery with its notifications, and connectivity
 * broadcasts. The helpers click a tab row, take the intent Robolectric captured and build that
 * activity. They also read a row's count or the one notification shown, and count REFRESH_UI
 * broadcasts before and after a push to learn how many refreshes it caused. A test must set tab
 * through TestServer.login before using any helper that reads it.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.db.entity.OANews;
import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.Attendances;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.ui.activity.PublicOAMainActivity;
import cn.com.ixvivo.campus.ui.activity.PublicPlatformMainActivity;
import cn.com.ixvivo.campus.ui.activity.PublicPlatformWebviewActivity;
import cn.com.ixvivo.campus.util.NetworkHelper;
import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attendance, platform news and the web view, OA mail, push messages and their notifications, network changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class PushAndNewsTest
{
	/**
	 * The stub returned by reset; tests put mail, news, card swipes and VIP state on it before the
	 * app fetches them.
	 */
	private CampusServer server;
	/**
	 * The main screen returned by login. open, backToTab, rowCount, badge and push all read it, so
	 * it stays null until a test logs in.
	 */
	private Activity tab;

	@Before
	public void setUp() throws Exception
	{
		// A fresh server for every test, so the seeded counts asserted below (2 swipes, 2 mails, 4
		// articles) hold in each test.
		server = TestServer.reset();
	}

	@After
	public void tearDown()
	{
		// Ends work still running in the background so that it cannot touch the next test's server
		// or database.
		TestServer.endBackgroundWork();
	}

	private static DbManager db()
	{
		return BaseApplication.getDbManager();
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static String texts(View v)
	{
		// The assertions in this class treat the result as the texts of the view tree joined with
		// "|", each followed by "|".
		return TestServer.texts(v);
	}

	private static String texts(Activity a, int id)
	{
		return texts(a.findViewById(id));
	}

	/** The rows of a list backed by its adapter's items (no pull-to-refresh header or footer), laid out. */
	private static List<View> rows(ListView lv)
	{
		// Makes the list create child views for its adapter items, so getChildAt returns real rows
		// even when the screen is not laid out.
		shadowOf(lv).populateItems();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++)
		{
			// Child indexes start at the first visible position. A position is kept only if it
			// lies past the header views and before the footer views. Example: 1 header, 3 items
			// and 1 footer give getCount 5, and only positions 1 to 3 are returned.
			int position = lv.getFirstVisiblePosition() + i;
			if (position >= lv.getHeaderViewsCount() && position < lv.getCount() - lv.getFooterViewsCount())
				rows.add(lv.getChildAt(i));
		}
		// back to the screen's own layout
		lv.requestLayout();
		// Runs the layout requested above before returning, so later clicks and reads see the
		// screen as the activity laid it out.
		ShadowLooper.idleMainLooper();
		return rows;
	}

	private static ListView list(Activity a, int id)
	{
		// The id names the pull-to-refresh wrapper; getRefreshableView returns the inner ListView
		// that owns the adapter, the selection and the item clicks.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Pulls a list down by touch, as a user does for more. */
	private static void pullDown(Activity a, int id) throws Exception
	{
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// The drag starts 50 pixels from the top in the middle of the list. Ten moves of 60
		// pixels, 20 ms apart, end at y = 650, and the finger lifts at 300 ms.
		float x = ptr.getWidth() / 2f, y = 50;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y += 60, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
		// Settles the screen so that the page fetched by the pull is in the adapter before the
		// caller reads it.
		TestServer.settle(a);
	}

	/** Opens a row of the message tab; returns the screen it starts, set up and settled. */
	private <T extends Activity> T open(int row, Class<T> screen) throws Exception
	{
		// The click only records the intent. The assertion checks the row's target, then setup
		// runs create, start and resume on the screen that intent names.
		tab.findViewById(row).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, next).setup().get();
		TestServer.settle(a);
		return a;
	}

	/** Back on the tab screen after another screen (pause, resume) */
	private void backToTab() throws Exception
	{
		// A pause and resume through the instrumentation run the tab's onResume as after a return
		// from another screen. The tests check that read counts are cleared at this point.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(tab);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(tab);
		TestServer.settle(tab);
	}

	/** The unread count a message tab row shows ("" when hidden). */
	private String rowCount(int countId)
	{
		TextView count = (TextView) tab.findViewById(countId);
		// A hidden count reads as "", so a cleared row compares equal to the empty string.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	private String badge()
	{
		// The total unread badge, read by the same rule. Callers parse it as an int, so it must be
		// visible whenever they parse it.
		TextView count = (TextView) tab.findViewById(R.id.desktop_weixin_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/**
	 * Delivers a custom message as JPush does: the broadcast that jpush.JPushReceiver is declared for; returns the
	 * number of REFRESH_UI broadcasts that followed (the receiver's and those of the syncs it started).
	 */
	private int push(String from, int contentType, String message) throws Exception
	{
		// The count of REFRESH_UI broadcasts is taken first. The difference after settling is what
		// the push caused: the receiver's own refresh plus one for each sync it started, so an
		// attendance push with three new records returns 4.
		int before = refreshes();
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// The category carries the app's package, as in a JPush delivery. The title extra carries
		// the sender, which the receiver compares with the user to drop the user's own messages.
		push.addCategory(app().getPackageName());
		push.putExtra(JPushInterface.EXTRA_TITLE, from);
		push.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		push.putExtra(JPushInterface.EXTRA_CONTENT_TYPE, "");
		// The message kind travels only in the JSON extra as jpush_message_content_type, with the
		// current send time and a uid of "p" plus the kind. The content type extra stays empty.
		push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"jpush_message_content_type\":" + contentType
				+ ",\"jpush_message_send_time\":" + System.currentTimeMillis() + ",\"jpush_message_uid\":\"p" + contentType + "\"}");
		app().sendBroadcast(push);
		// Settling the tab lets the receiver and the syncs it started finish before the broadcasts
		// are counted again.
		TestServer.settle(tab);
		return refreshes() - before;
	}

	private static ShadowNotificationManager notifications()
	{
		// The shadow records every notification posted to the system manager; the helpers below
		// read it.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The one notification shown: "title|text|screen its tap opens". */
	private static String notification()
	{
		// Exactly one notification must be showing. The family test calls this after several
		// pushes, so each new notification replaces the one before it.
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		// The tap target is the component of the intent saved in the PendingIntent, as a short
		// name such as ".ui.activity.Attendances".
		return shadowOf(n).getContentTitle() + "|" + shadowOf(n).getContentText() + "|"
				+ shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
	}

	private static int refreshes()
	{
		int n = 0;
		// Counts every REFRESH_UI broadcast the application has sent since the test began, so
		// callers use only differences.
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (JPushConfig.REFRESH_UI.equals(i.getAction()))
				n++;
		return n;
	}

	private static String fetch(String url) throws Exception
	{
		// Reads the whole page as UTF-8. The finally block closes the stream even when reading
		// throws; readAllBytes needs Java 9 or later.
		InputStream in = new URL(url).openStream();
		try
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	/** The child's card from the server, the swipes listed by day with in and out, the family's unread count. */
	@Test
	public void attendanceOfTheChild() throws Exception
	{
		tab = TestServer.login("parent1", "parent123");
		TestServer.settle(tab);
		// The family starts with two unread swipes. The badge is read before the screen is opened
		// so that the drop can be checked later.
		assertEquals("2", rowCount(R.id.renrentong_message_attendance_count));
		String before = badge();

		Attendances screen = open(R.id.headerview_4_renrentong_attendance_layout, Attendances.class);
		assertEquals("李小明的电子学生证", ((TextView) screen.findViewById(R.id.attendances_user_name)).getText().toString());
		// The swipes are stored under the family's key "2", which every family test uses.
		List<Attendance> stored = db().getAllAttendance("2");
		assertEquals(2, stored.size());
		// A LinkedHashSet keeps each record day once; the list shows one row per day, so the row
		// count must equal the number of distinct days.
		Set<String> days = new LinkedHashSet<String>();
		for (Attendance a : stored)
			days.add(a.record_date);
		List<View> rows = rows((ListView) screen.findViewById(R.id.attendance_listview));
		assertEquals(days.size(), rows.size());
		StringBuilder listed = new StringBuilder();
		for (View row : rows)
			listed.append(texts(row));
		// Each day row must list a leave time as HH:MM before an enter time, with each entry
		// closing its text with "|".
		assertTrue(listed.toString(), listed.toString().matches(".*\\d\\d:\\d\\d 左右 离校\\|.*\\d\\d:\\d\\d 左右 进校\\|"));

		backToTab();
		assertEquals("", rowCount(R.id.renrentong_message_attendance_count));
		// Returning to the tab clears the attendance row and takes its two unread swipes off the
		// total badge.
		assertEquals(Integer.parseInt(before) - 2, Integer.parseInt(badge()));

		// the child is kept: the next time the card shows at once
		screen.finish();
		// A second screen, built from a bare intent and not settled, already shows the stored
		// child's name and card number at creation.
		Attendances again = Robolectric.buildActivity(Attendances.class, new Intent(app(), Attendances.class)).setup().get();
		assertEquals("李小明的电子学生证", ((TextView) again.findViewById(R.id.attendances_user_name)).getText().toString());
		assertEquals("卡号:C1001", ((TextView) again.findViewById(R.id.attendances_card_number)).getText().toString());
	}

	/** The news groups stored at start and counted, listed as one article or head and subs, the next page, an article in the web view. */
	@Test
	public void platformNews() throws Exception
	{
		// publishNews returns the new article ids in order; ids.get(0) is the head of this
		// five-article group.
		List<Integer> ids = server.publishNews("区教育局", "运动会报名开始", "运动会赛程", "运动会须知", "志愿者招募", "观赛须知");
		server.publishNews("实验小学", "开放日邀请");
		tab = TestServer.login("teacher1", "teacher123");
		TestServer.settle(tab);
		// page 1 of three groups: 5 + 1 + 3 articles
		assertEquals("9", rowCount(R.id.renrentong_message_platform_count));
		// The database's unread count agrees with the tab row before the news screen opens.
		assertEquals(9, db().getPlatforUnread(1));

		PublicPlatformMainActivity news = open(R.id.headerview_4_renrentong_news_layout, PublicPlatformMainActivity.class);
		// Opening the news screen marks every article read in the database before the user
		// scrolls.
		assertEquals(0, db().getPlatforUnread(1));
		ListView lv = list(news, R.id.lstNews);
		// Scrolling to the top makes rows() start at the first group.
		lv.setSelection(0);
		List<View> rows = rows(lv);
		assertEquals(3, rows.size());
		assertTrue(texts(rows.get(0)), texts(rows.get(0)).endsWith("|教育局发布新学期安排|校园安全提示|课后服务通知|"));
		// a row shows a group's first four articles
		assertTrue(texts(rows.get(1)), texts(rows.get(1)).endsWith("|运动会报名开始|运动会赛程|运动会须知|志愿者招募|"));
		// A group of one article shows its title twice and ends with the read-full link.
		assertTrue(texts(rows.get(2)), texts(rows.get(2)).matches(".*\\|开放日邀请\\|.*\\|开放日邀请\\|阅读全文\\|"));

		// pulling down fetches the next page: the oldest group
		pullDown(news, R.id.lstNews);
		lv.setSelection(0);
		rows = rows(lv);
		// The older page adds one group, so four rows follow. The rows read below are the ones
		// before this reload.
		assertEquals(4, rows.size());
		assertTrue(texts(rows.get(0)), texts(rows.get(0)).matches(".*\\|我校获评书香校园\\|.*\\|喜报。\\|阅读全文\\|"));

		backToTab();
		assertEquals("", rowCount(R.id.renrentong_message_platform_count));

		// the head article opens in the web view on the page the server serves
		rows.get(2).findViewById(R.id.public_news_title).performClick();
		Intent next = shadowOf(news).getNextStartedActivity();
		PublicPlatformWebviewActivity page = Robolectric.buildActivity(PublicPlatformWebviewActivity.class, next).setup().get();
		// The web view loads the server's page for the article id under /renrent/news/, and fetch
		// checks that the page carries the article's title.
		String url = TestServer.url() + "/renrent/news/" + ids.get(0) + ".html";
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.public_num_webView)).getLastLoadedUrl());
		assertEquals("运动会报名开始", ((TextView) page.findViewById(R.id.public_num_webview_title)).getText().toString());
		assertTrue(fetch(url).contains("运动会报名开始"));
	}

	/** The officer's mail stored at start and counted, listed, the next page and its end, a mail in the web view. */
	@Test
	public void oaMail() throws Exception
	{
		// Nineteen new mails plus the one seeded for the officer give the 20 unread checked below.
		for (int i = 1; i <= 19; i++)
			server.sendMail("办公室", "周报" + i);
		tab = TestServer.login("officer1", "officer123");
		TestServer.settle(tab);
		assertEquals("20", rowCount(R.id.renrentong_message_oa_count));

		PublicOAMainActivity oa = open(R.id.headerview_4_renrentong_oa_layout, PublicOAMainActivity.class);
		ListView lv = list(oa, R.id.oa_list_news);
		// The adapter wraps the pull-to-refresh header and footer, hence minus 2 to count only the
		// mails.
		assertEquals(20, lv.getAdapter().getCount() - 2);
		// Opening the OA screen clears the unread count in the database.
		assertEquals(0, db().getOAUnread(5));

		pullDown(oa, R.id.oa_list_news);
		assertEquals(21, lv.getAdapter().getCount() - 2);
		// The older mail fetched by the pull goes to the top: position 1, right after the header.
		OANews first = (OANews) lv.getAdapter().getItem(1);
		assertEquals("关于召开月度例会的通知", first.getTitle());
		pullDown(oa, R.id.oa_list_news);
		// A second pull finds nothing older. A toast tells the user, and the store keeps 21 mails.
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(21, db().getOAFromDB(5).size());

		backToTab();
		assertEquals("", rowCount(R.id.renrentong_message_oa_count));

		lv.setSelection(0);
		View row = rows(lv).get(0);
		assertTrue(texts(row), texts(row).startsWith("关于召开月度例会的通知|办公室|"));
		// The item click uses position 1, because the header holds position 0.
		lv.performItemClick(row, 1, 0);
		PublicPlatformWebviewActivity page = Robolectric.buildActivity(PublicPlatformWebviewActivity.class, shadowOf(oa).getNextStartedActivity()).setup().get();
		// A mail opens under /oa/mail/ by its server id, and the fetch confirms the page carries
		// the mail's body.
		String url = TestServer.url() + "/oa/mail/8001.html";
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.public_num_webView)).getLastLoadedUrl());
		assertTrue(fetch(url).contains("周三下午两点召开例会。"));
	}

	/** A family's pushes of each kind: stored as the receiver does, REFRESH_UI, one notification and the screen its tap opens. */
	@Test
	public void pushesToAFamily() throws Exception
	{
		tab = TestServer.login("parent1", "parent123");
		TestServer.settle(tab);

		// Kind 1 from sender "1": one refresh, one new message stored under the family's key, and
		// a notification that opens the reader detail screen.
		assertEquals(1, push("1", 1, "语文作业"));
		assertEquals(1, db().countNewSms("2", 1));
		assertEquals("作业练习|您有新的作业练习|.ui.activity.ReaderAppDetailDefaultActivity", notification());
		Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
		// The tap intent names the reader app by the message kind; for kind 1 this is
		// "*#ReaderApp_1".
		assertEquals("*#ReaderApp_1", tap.getStringExtra("readerappcode"));
		// With voice and vibrate both on, the notification carries both defaults.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notifications().getAllNotifications().get(0).defaults);

		// With voice turned off in the application, the next notification only vibrates.
		BaseApplication.getInstance().setVoice(false);
		assertEquals(1, push("1", 2, "春游通知"));
		assertEquals(1, db().countNewSms("2", 2));
		assertEquals("学校通知|您有新的学校通知|.ui.activity.ReaderAppDetailDefaultActivity", notification());
		assertEquals(Notification.DEFAULT_VIBRATE, notifications().getAllNotifications().get(0).defaults);

		// a letter: the letters are fetched again (the conversation's two messages)
		assertEquals(2, push("1", 0, "小明最近进步很大。"));
		assertEquals("王老师|站内信:小明最近进步很大。|.ui.activity.LetterListActivity", notification());
		// The letter push fetches the conversation again, so the store holds both of its messages
		// and the push counts two refreshes.
		assertEquals(2, db().getLetterFromDB(2).size());

		// other kinds: the family school one is only told; a class zone one is stored and told to nobody
		assertEquals(1, push("0", 7, "家长会下周召开"));
		assertEquals("家长学校|家长会下周召开|.ui.activity.FragmentTabActivity", notification());
		// The badge is read before the class zone push; that push stores its text and raises the
		// badge by one without a new notification.
		String badge = badge();
		assertEquals(1, push("1", 4, "{\"text\":\"王老师评论了你\"}"));
		// The notification is still the family school one, which shows that the class zone push
		// posted none.
		assertEquals("家长学校|家长会下周召开|.ui.activity.FragmentTabActivity", notification());
		assertEquals("王老师评论了你", db().getLastMultimediaMsg("2", 4).content_text);
		assertEquals(Integer.parseInt(badge) + 1, Integer.parseInt(badge()));

		// a family has no OA row; an OA push to it fetches no mail: its body is kept as a message
		assertEquals(View.GONE, tab.findViewById(R.id.headerview_4_renrentong_oa_layout).getVisibility());
		assertEquals(1, push("0", 3, "{\"text\":\"公文\"}"));
		// The OA push leaves the mail store empty and keeps the JSON's text as a message of kind
		// 3.
		assertEquals(0, db().getOAFromDB(2).size());
		assertEquals("公文", db().getLastMultimediaMsg("2", 3).content_text);

		// its own message is dropped
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Sender "2" is the family's own key. The push causes no refresh, stores nothing (the
		// count stays 1) and shows no notification.
		assertEquals(0, push("2", 2, "自己发的通知"));
		assertEquals(1, db().countNewSms("2", 2));
		assertEquals(0, notifications().size());
	}

	/** An attendance push syncs the new swipe; its notification opens the attendance, which clears it. */
	@Test
	public void attendancePush() throws Exception
	{
		tab = TestServer.login("parent1", "parent123");
		TestServer.settle(tab);
		// The new swipe is put on the server before the push, so that the sync triggered by the
		// push finds it.
		server.swipeCard(3, 1);
		// the receiver's refresh and one per record synced (none stored before: all three)
		assertEquals(4, push("0", 8, "李小明已进校"));
		List<Attendance> stored = db().getAllAttendance("2");
		assertEquals(3, stored.size());
		assertEquals(1, stored.get(0).record_type);
		assertEquals("电子考勤|您有新的电子考勤|.ui.activity.Attendances", notification());

		Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
		// The screen is built from the tap's own intent. Opening it cancels the attendance
		// notification, so none is left.
		Attendances screen = Robolectric.buildActivity(Attendances.class, tap).setup().get();
		TestServer.settle(screen);
		assertEquals(0, notifications().size());
		assertTrue(texts(screen, R.id.attendance_listview), texts(screen, R.id.attendance_listview).contains("左右 进校"));
	}

	/** An officer's OA and news pushes fetch the new mail and articles, counted unread. */
	@Test
	public void pushesToAnOfficer() throws Exception
	{
		tab = TestServer.login("officer1", "officer123");
		TestServer.settle(tab);
		// The seeded officer has 2 unread mails and 4 unread articles, and has no attendance row.
		assertEquals("2", rowCount(R.id.renrentong_message_oa_count));
		assertEquals("4", rowCount(R.id.renrentong_message_platform_count));
		assertEquals(View.GONE, tab.findViewById(R.id.headerview_4_renrentong_attendance_layout).getVisibility());

		server.sendMail("办公室", "关于期末考试安排");
		// The mail goes on the server first. The push then counts the receiver's refresh and the
		// mail sync's, and the row rises from 2 to 3.
		assertEquals(2, push("0", 3, "关于期末考试安排"));
		assertEquals("行政OA|行政OA:关于期末考试安排|.ui.activity.PublicOAMainActivity", notification());
		assertEquals("3", rowCount(R.id.renrentong_message_oa_count));
		assertEquals("关于期末考试安排", db().getOaNewsLast(5).getTitle());

		server.publishNews("区教育局", "寒假安排");
		// A news push works the same way: the row goes from 4 to 5 and shows the newest title as
		// its text.
		assertEquals(2, push("0", 6, "寒假安排"));
		assertEquals("新闻资讯|新闻资讯:寒假安排|.ui.activity.PublicPlatformMainActivity", notification());
		assertEquals("5", rowCount(R.id.renrentong_message_platform_count));
		assertEquals("寒假安排", ((TextView) tab.findViewById(R.id.renrentong_message_platform_text)).getText().toString());
	}

	/** Each connectivity change is kept in NetworkHelper; with no network the user is told. */
	@Test
	public void networkChanges() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		int refreshes = refreshes();
		// Wifi is connected and mobile has no info. One connectivity broadcast makes NetworkHelper
		// record the network as available, of type wifi, with no toast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to the registered receiver before
		// NetworkHelper is read.
		ShadowLooper.idleMainLooper();
		assertTrue(NetworkHelper.isNetworkAvailable());
		assertEquals(ConnectivityManager.TYPE_WIFI, NetworkHelper.getNetworkType());
		assertNull(ShadowToast.getLatestToast());

		// With wifi disconnected, the next broadcast makes the network unavailable and shows the
		// no-network toast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(NetworkHelper.isNetworkAvailable());
		assertEquals(app().getString(R.string.fmt_iap_err), ShadowToast.getTextOfLatestToast());
		// Each of the two connectivity broadcasts sent one REFRESH_UI.
		assertEquals(refreshes + 2, refreshes());
	}

}

/*
 * Robolectric tests that drive the activity screens end to end against TestServer, checking both
 * the views and what DbManager has stored. Each test logs in through activities(), which opens the
 * discover tab and then the activity list; posts() opens one activity's posts screen from that
 * list. After each click that starts network work, TestServer.settle lets that work finish before
 * anything is asserted. The helpers share the tab and postsScreen fields, so activities() must run
 * before the badge or lifecycle checks that read them. Some tests first act as another user
 * straight through ActiveAPI, with a token from AccountAPI.validateAccount, and only then open the
 * screens.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.ActivePost;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.ActiveAPI;
import cn.com.ixvivo.campus.ui.activity.ActiveActivity;
import cn.com.ixvivo.campus.ui.activity.ActiveContentActivity;
import cn.com.ixvivo.campus.ui.activity.ActiveContentMessageActivity;
import cn.com.ixvivo.campus.ui.activity.ActiveContentSenderActivity;
import cn.com.ixvivo.campus.ui.activity.ActiveDetailActivity;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.ui.adapter.ImageAdapter;

import static cn.com.ixvivo.campus.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activities: the list and its sync, an activity's posts with likes and comments, posting to
 * an activity, detail and summary, notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class ActivitiesTest
{
	/**
	 * The main tab activity from the latest login; the badge test reads its discover badge and
	 * drives it through pause and resume.
	 */
	private Activity tab;
	/**
	 * Controller of the posts screen that posts() opened last, kept so a test can destroy that
	 * screen and check what happens on teardown.
	 */
	private ActivityController<ActiveContentActivity> postsScreen;

	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so each one starts from the data reset() sets up; the fixed
		// counts asserted below depend on it.
		TestServer.reset();
	}

	@After
	public void tearDown()
	{
		// As an @After method this also runs when a test fails, so background work is ended after
		// every test.
		TestServer.endBackgroundWork();
	}

	/** Logs in, opens the discover tab and its activities button; returns the activity list. */
	private ActiveActivity activities(String user, String password) throws Exception
	{
		// settle lets the start-up sync finish; the first test relies on it for the three stored
		// activities and the lit badge.
		tab = TestServer.login(user, password);
		TestServer.settle(tab);
		tab.findViewById(R.id.fragment_tab_discovery_layout).performClick();
		tab.findViewById(R.id.goto_active).performClick();
		// Robolectric only records the intent a click starts, so each next screen is built here
		// from getNextStartedActivity and set up by hand.
		ActiveActivity list = Robolectric.buildActivity(ActiveActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		TestServer.settle(list);
		return list;
	}

	/** Taps the activity's row in the list; returns its posts screen. */
	private ActiveContentActivity posts(ActiveActivity list, int activityId) throws Exception
	{
		// Finds the row whose adapter item id equals activityId; if none matches, no click happens
		// and nothing is started.
		ListView lv = listView(list, R.id.active_pullToRefreshListview);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemIdAtPosition(i) == activityId)
				lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, activityId);
		// The controller is kept in postsScreen as well as used here, so a later destroy() acts on
		// this screen.
		postsScreen = Robolectric.buildActivity(ActiveContentActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		ActiveContentActivity posts = postsScreen.get();
		TestServer.settle(posts);
		return posts;
	}

	/** Opens the posts screen's notifications; returns their list. */
	private static ListView messages(ActiveContentActivity posts) throws Exception
	{
		// The notifications button starts a screen that is built from the started intent, then
		// settled so its list is filled.
		posts.findViewById(R.id.active_post_message_btn).performClick();
		ActiveContentMessageActivity messages = Robolectric.buildActivity(ActiveContentMessageActivity.class,
				shadowOf(posts).getNextStartedActivity()).setup().get();
		TestServer.settle(messages);
		return (ListView) messages.findViewById(R.id.active_post_message_listview);
	}

	private static ListView listView(Activity a, int id)
	{
		// The pull-to-refresh widget wraps a plain ListView; the helpers count and click through
		// that inner list, which holds the header and footer views.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The list's rows (the children backed by the adapter's items), in order. */
	private static List<View> rows(ListView lv)
	{
		// Only the visible children are walked; the tall screen in @Config lets all rows of these
		// short lists be laid out at once.
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++)
		{
			int position = lv.getFirstVisiblePosition() + i;
			// Keeps only adapter rows. For example, with one header, one footer and getCount 4,
			// positions 1 and 2 are kept.
			if (position >= lv.getHeaderViewsCount() && position < lv.getCount() - lv.getFooterViewsCount())
				rows.add(lv.getChildAt(i));
		}
		return rows;
	}

	private static View row(ListView lv, String text)
	{
		// Returns the first row whose joined texts contain the given text, or null, which the
		// tests use to assert that a post is gone.
		for (View row : rows(lv))
			if (texts(row).contains(text))
				return row;
		return null;
	}

	private static void confirm() throws Exception
	{
		// Presses the positive button of the dialog shown last, so it must follow right after the
		// click that opened the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own class, not inherited fields; the
		// two-argument overload names the declaring class instead.
		return field(o.getClass(), o, name);
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception
	{
		// setAccessible lets the test read private fields such as the comment popup and the
		// progress dialog.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Pulls the posts list down (reload) or up (next page) as a drag would, through the screen's own listener. */
	@SuppressWarnings("unchecked")
	private static void pull(ActiveContentActivity posts, boolean up) throws Exception
	{
		PullToRefreshListView ptr = (PullToRefreshListView) posts.findViewById(R.id.active_posts_pullToRefreshListview);
		// The private listener is read from PullToRefreshBase, the class that declares it, and
		// called directly instead of faking a drag gesture.
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) field(PullToRefreshBase.class, ptr, "mOnRefreshListener2");
		// Pulling up asks for the next page; pulling down reloads from the first page.
		if (up)
			l.onPullUpToRefresh(ptr);
		else
			l.onPullDownToRefresh(ptr);
		TestServer.settle(posts);
	}

	private static int count(ListView lv)
	{
		// Unlike rows(), this counts every adapter item, visible or not, minus header and footer
		// views.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static DbManager db()
	{
		return BaseApplication.getDbManager();
	}

	private static ActivePost stored(int activityId, String text)
	{
		// Returns the first stored post of that activity with exactly this text, or null when none
		// is stored.
		for (ActivePost p : db().getActivePosts(activityId))
			if (p.text.equals(text))
				return p;
		return null;
	}

	/** The sync at start stores the activities and lights the discover badge; the list shows them; opening the new content puts the badge out. */
	@Test
	public void activitiesAreSyncedListedAndBadgeGoesOffOnceRead() throws Exception
	{
		ActiveActivity list = activities("teacher1", "teacher123");
		// The sync has stored three activities, and activity 5001 is still flagged as having new
		// content.
		assertEquals(3, db().getActive().size());
		assertTrue(db().getActive(5001).is_new_content);
		View badge = tab.findViewById(R.id.desktop_diconver_new);
		assertEquals(View.VISIBLE, badge.getVisibility());

		ListView lv = listView(list, R.id.active_pullToRefreshListview);
		List<View> rows = rows(lv);
		assertEquals(3, rows.size());
		String open = texts(rows.get(0));
		assertTrue(open, open.startsWith("我的暑假生活|"));
		// The first row's date span is checked only by its pattern, not by exact dates.
		assertTrue(open, open.matches(".*\\d+年\\d+月\\d+日-\\d+年\\d+月\\d+日\\|班级\\|2人已抢先一步,赶紧去瞧瞧!\\|"));
		assertEquals("班级图书角|永久有效|班级|活动开始啦,快来抢沙发!|", texts(rows.get(1)));
		assertTrue(texts(rows.get(2)), texts(rows.get(2)).matches("读书节\\|.*-.*\\|个人\\|已结束\\|"));

		// Opening the posts screen of 5001 clears its new-content flag and leaves no unread posts.
		ActiveContentActivity posts = posts(list, 5001);
		assertFalse(db().getActive(5001).is_new_content);
		assertEquals(0, db().getUnreadActivePostCount());
		posts.finish();
		// The badge is read again only after the tab has been paused and resumed.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(tab);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(tab);
		assertEquals(View.GONE, badge.getVisibility());
	}

	/** Header from the stored activity, the three tabs, like and unlike, comment and delete it, delete one's own post. */
	@Test
	public void postsTabsLikesCommentsAndDelete() throws Exception
	{
		ActiveActivity list = activities("parent1", "parent123");
		ActiveContentActivity posts = posts(list, 5001);
		assertTrue(texts(posts.findViewById(android.R.id.content)), texts(posts.findViewById(android.R.id.content)).contains("我的暑假生活|"));
		ListView lv = listView(posts, R.id.active_posts_pullToRefreshListview);
		assertEquals(2, rows(lv).size());
		assertTrue(texts(rows(lv).get(0)).startsWith("李妈妈|"));
		// parent1's own post, the first row, shows a delete button; the other member's post does
		// not.
		assertEquals(View.VISIBLE, rows(lv).get(0).findViewById(R.id.active_post_delete).getVisibility());
		assertEquals(View.GONE, rows(lv).get(1).findViewById(R.id.active_post_delete).getVisibility());

		// Each filter tab reloads the list, so every tab click is followed by settle before the
		// rows are counted.
		posts.findViewById(R.id.active_posts_recommend_tv).performClick();
		TestServer.settle(posts);
		assertEquals(1, rows(lv).size());
		assertNotNull(row(lv, "我去了海边。"));
		posts.findViewById(R.id.active_posts_classzone_tv).performClick();
		// The class zone tab first asks for a class in a dialog; item 0 is picked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestServer.settle(posts);
		assertEquals(2, rows(lv).size());
		posts.findViewById(R.id.active_posts_all_tv).performClick();
		TestServer.settle(posts);
		assertEquals(2, rows(lv).size());
		assertEquals(0, db().getClassActivePosts(5001, 1).size()); // class 1 is not class 101

		// A like makes the count show 1 and lists the liker's name; a second click undoes it, the
		// label goes back to its plain text and the stored like string drops the name.
		row(lv, "我去了海边。").findViewById(R.id.active_post_like_clickarea).performClick();
		TestServer.settle(posts);
		View sea = row(lv, "我去了海边。");
		assertEquals("1", ((TextView) sea.findViewById(R.id.active_post_like_clickarea)).getText().toString());
		assertEquals("李妈妈", ((TextView) sea.findViewById(R.id.active_post_likes_name)).getText().toString());
		assertTrue(stored(5001, "我去了海边。").like_str.contains("李妈妈"));
		sea.findViewById(R.id.active_post_like_clickarea).performClick();
		TestServer.settle(posts);
		assertEquals("赞", ((TextView) row(lv, "我去了海边。").findViewById(R.id.active_post_like_clickarea)).getText().toString());
		assertFalse(stored(5001, "我去了海边。").like_str.contains("李妈妈"));

		row(lv, "我去了海边。").findViewById(R.id.active_post_comment_clickarea).performClick();
		// The comment input lives in a popup window that the screen keeps in a private field, so
		// its content view is reached by reflection.
		View input = ((PopupWindow) field(posts, "mInputCommentWindow")).getContentView();
		((EditText) input.findViewById(R.id.classzone_post_comment_input_content)).setText("真漂亮");
		input.findViewById(R.id.classzone_post_comment_send).performClick();
		TestServer.settle(posts);
		// Rows are looked up again after each settle, because the list may rebuild its row views.
		sea = row(lv, "我去了海边。");
		assertTrue(texts(sea), texts(sea).contains("李妈妈:真漂亮|"));
		assertTrue(stored(5001, "我去了海边。").comment_str.contains("真漂亮"));
		ViewGroup comments = (ViewGroup) sea.findViewById(R.id.active_post_comment_list_ll);
		// A long click on the first comment asks for confirmation; confirm() accepts it and the
		// comment leaves both the row and the stored post.
		comments.getChildAt(0).performLongClick();
		confirm();
		TestServer.settle(posts);
		assertFalse(texts(row(lv, "我去了海边。")).contains("真漂亮"));
		assertFalse(stored(5001, "我去了海边。").comment_str.contains("真漂亮"));

		// Deleting one's own post needs the same confirm step, and then shows a toast.
		row(lv, "全家一起去爬山。").findViewById(R.id.active_post_delete).performClick();
		confirm();
		TestServer.settle(posts);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(row(lv, "全家一起去爬山。"));
		assertNull(stored(5001, "全家一起去爬山。"));

		// A fresh posts screen replaces postsScreen, so destroy() below acts on this screen, not
		// the earlier one.
		posts = posts(list, 5001);
		posts.showDialog(2); // the progress dialog that a like shows
		postsScreen.destroy();
		// Destroying the screen must leave the progress dialog it held not showing.
		assertFalse(((Dialog) field(posts, "progressDialog")).isShowing());
	}

	private static String picture(String name) throws Exception
	{
		// A real 4 by 4 PNG is written to a temp file, deleted at exit, so the upload in the
		// posting test has a readable picture.
		File f = File.createTempFile("pic" + name, ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
		// Returned as a file URI, the same form as the picture paths the album would hand back.
		return "file://" + f.getAbsolutePath();
	}

	/** Opens the sender from the posts screen's join button; returns it with the intent that started it. */
	private ActiveContentSenderActivity sender(ActiveContentActivity posts) throws Exception
	{
		posts.findViewById(R.id.active_content_header_join).performClick();
		Intent intent = shadowOf(posts).getNextStartedActivity();
		// Confirms that the join button started the sender and not some other screen.
		assertEquals(ActiveContentSenderActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActiveContentSenderActivity.class, intent).setup().get();
	}

	private static Intent pick(ActiveContentSenderActivity sender, String... pictures) throws Exception
	{
		GridView grid = (GridView) sender.findViewById(R.id.active_content_image);
		// The add tile is the last grid item, so its position is count minus one; with no pictures
		// yet that is 0.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(add), add, add);
		Intent album = shadowOf(sender).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		// The album's answer is fed back as an OK result carrying the picked paths under
		// selected_pic.
		shadowOf(sender).receiveResult(album, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("selected_pic", new ArrayList<String>(Arrays.asList(pictures))));
		// The album intent is returned so callers can read how many pictures it was allowed to
		// pick.
		return album;
	}

	/** Paging: ten posts a page; pulling up adds the next page, an empty one says so; pulling down reloads page one. */
	@Test
	public void postsArePagedByTen() throws Exception
	{
		ActiveActivity list = activities("parent1", "parent123");
		// Nine posts are added through the API under the token the login set; with the two stored
		// posts that makes eleven.
		for (int i = 1; i <= 9; i++)
			new ActiveAPI().createActiveContent(5001, "作品" + i, "心情随笔", null, false, IGNORE);
		ActiveContentActivity posts = posts(list, 5001);
		ListView lv = listView(posts, R.id.active_posts_pullToRefreshListview);
		// The first page holds ten posts, so the oldest post, the seaside one, is not stored yet.
		assertEquals(10, count(lv));
		assertNull(stored(5001, "我去了海边。"));
		// Pulling up fetches the second page: one post, making eleven, and now the oldest one is
		// stored.
		pull(posts, true);
		assertEquals(11, count(lv));
		assertNotNull(stored(5001, "我去了海边。"));
		// A third page is empty; the screen shows a toast and keeps its eleven rows.
		pull(posts, true);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(11, count(lv));
		// Pulling down reloads page one alone, so the count falls back to ten.
		pull(posts, false);
		assertEquals(10, count(lv));
	}

	/** A post longer than ten lines is folded; its button unfolds and folds it again. */
	@Test
	public void longPostFoldsAtTenLines() throws Exception
	{
		ActiveActivity list = activities("parent1", "parent123");
		// Twelve lines separated by line breaks, two more than the ten-line limit.
		new ActiveAPI().createActiveContent(5001, "第1行<br/>第2行<br/>第3行<br/>第4行<br/>第5行<br/>第6行<br/>第7行<br/>第8行<br/>第9行<br/>第10行<br/>第11行<br/>第12行",
				"心情随笔", null, false, IGNORE);
		ActiveContentActivity posts = posts(list, 5001);
		View row = rows(listView(posts, R.id.active_posts_pullToRefreshListview)).get(0);
		TextView more = (TextView) row.findViewById(R.id.active_post_more_info_tv);
		TextView text = (TextView) row.findViewById(R.id.active_post_content_text);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("显示更多", more.getText().toString());
		// Folded means at most ten lines; unfolding lifts the limit to Integer.MAX_VALUE and a
		// second click restores ten.
		assertEquals(10, text.getMaxLines());
		more.performClick();
		assertEquals("收起", more.getText().toString());
		assertEquals(Integer.MAX_VALUE, text.getMaxLines());
		more.performClick();
		assertEquals("显示更多", more.getText().toString());
		assertEquals(10, text.getMaxLines());
	}

	/** A type, a text and two pictures are uploaded and posted; the post shows in the activity and its picture opens the viewer. */
	@Test
	public void postWithPicturesShowsInActivity() throws Exception
	{
		ActiveContentActivity posts = posts(activities("parent1", "parent123"), 5001);
		ActiveContentSenderActivity sender = sender(posts);
		sender.findViewById(R.id.select_type).performClick();
		// Item 3 of the type dialog sets the label shown in the sender.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("家长学校", ((TextView) sender.findViewById(R.id.active_content_log)).getText().toString());
		((EditText) sender.findViewById(R.id.active_content_text)).setText("我们去了博物馆。");
		pick(sender, picture("a"), picture("b"));
		sender.findViewById(R.id.active_content_send).performClick();
		TestServer.settle(sender);
		// After a successful upload and post, the sender finishes with RESULT_OK.
		assertTrue(sender.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());

		// The result is not delivered by itself, so it is handed back to the posts screen with the
		// sender's own starting intent.
		shadowOf(posts).receiveResult(sender.getIntent(), Activity.RESULT_OK, shadowOf(sender).getResultIntent());
		TestServer.settle(posts);
		ListView lv = listView(posts, R.id.active_posts_pullToRefreshListview);
		View mine = rows(lv).get(0);
		assertTrue(texts(mine), texts(mine).contains("我们去了博物馆。"));
		GridView grid = (GridView) mine.findViewById(R.id.active_post_content_image_gv);
		assertEquals(2, grid.getAdapter().getCount());
		// Tapping the second picture opens the viewer with both image paths and start position 1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent viewer = shadowOf(posts).getNextStartedActivity();
		assertEquals(ImageViewPager.class.getName(), viewer.getComponent().getClassName());
		assertEquals(2, viewer.getStringArrayListExtra(ImageViewPager.IMAGES).size());
		assertEquals(1, viewer.getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", -1));
	}

	/** Up to nine pictures; the add tile asks the album only for the pictures still free and goes once nine are picked. */
	@Test
	public void senderTakesAtMostNinePictures() throws Exception
	{
		ActiveContentSenderActivity sender = sender(posts(activities("parent1", "parent123"), 5001));
		// The first pick may take up to nine pictures; seven are picked.
		assertEquals(9, pick(sender, "file:///1.png", "file:///2.png", "file:///3.png", "file:///4.png", "file:///5.png", "file:///6.png", "file:///7.png").getIntExtra("maxnum", 0));
		// The second pick may take only the two that are left, nine minus seven.
		assertEquals(2, pick(sender, "file:///8.png", "file:///9.png").getIntExtra("maxnum", 0));
		GridView grid = (GridView) sender.findViewById(R.id.active_content_image);
		assertEquals(9, grid.getAdapter().getCount());
		// With nine pictures the grid shows nine items and the add tile is gone from the adapter's
		// data.
		assertFalse(((ImageAdapter) grid.getAdapter()).getData().contains(ActiveContentSenderActivity.ADD_PIC_URL));
	}

	/** No text, an ended activity, the server's "error" reply and a picture that cannot be sent are refused, and the screen says so. */
	@Test
	public void postingIsRefusedWithoutTextForEndedActivityAndOnFailure() throws Exception
	{
		ActiveActivity list = activities("parent1", "parent123");
		ActiveContentActivity ended = posts(list, 5002);
		// Activity 5002 has ended, so its bottom bar is hidden and the join button only shows a
		// toast without starting the sender.
		assertEquals(View.GONE, ended.findViewById(R.id.active_posts_bottom).getVisibility());
		ended.findViewById(R.id.active_content_header_join).performClick();
		assertEquals("活动已经结束", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ended).getNextStartedActivity());

		// a sender opened before the activity ended
		ActiveContentSenderActivity late = Robolectric.buildActivity(ActiveContentSenderActivity.class,
				new Intent(ended, ActiveContentSenderActivity.class).putExtra("activity_id", 5002)).setup().get();
		// Sending with no text is refused before any request, with its own toast.
		late.findViewById(R.id.active_content_send).performClick();
		assertEquals("请输入活动作品内容", ShadowToast.getTextOfLatestToast());
		((EditText) late.findViewById(R.id.active_content_text)).setText("好书推荐");
		late.findViewById(R.id.active_content_send).performClick();
		TestServer.settle(late);
		// With text, the send fails and the screen shows the failure toast; the sender stays open
		// and nothing is stored.
		assertEquals("活动作品发布失败，请检查网络", ShadowToast.getTextOfLatestToast());
		assertFalse(late.isFinishing());
		assertNull(stored(5002, "好书推荐"));

		ActiveContentActivity posts = posts(list, 5001);
		ActiveContentSenderActivity sender = sender(posts);
		((EditText) sender.findViewById(R.id.active_content_text)).setText("看不到的图");
		// A picture path with no file behind it makes the upload fail before the post is sent.
		pick(sender, "file:///missing/picture.png");
		sender.findViewById(R.id.active_content_send).performClick();
		TestServer.settle(sender);
		assertEquals("图片上传失败，请检查网络", ShadowToast.getTextOfLatestToast());
		assertFalse(sender.isFinishing());
		// A reload confirms that the list still holds only the two original posts.
		pull(posts, false);
		assertEquals(2, count(listView(posts, R.id.active_posts_pullToRefreshListview)));
	}

	/** A summary written by the author reaches the others with the sync; they get no editor. */
	@Test
	public void summaryReachesOthersWithoutEditor() throws Exception
	{
		// The teacher's token is set directly so the summary can be written through the API before
		// the parent logs in.
		BaseApplication.getInstance().setAccessTokenFromJson(AccountAPI.validateAccount("teacher1", "teacher123"));
		new ActiveAPI().createActiveSummary(5001, "大家的暑假都很精彩。", IGNORE);
		ActiveContentActivity posts = posts(activities("parent1", "parent123"), 5001);
		posts.findViewById(R.id.active_content_header_summary_info_iv).performClick();
		ActiveDetailActivity detail = Robolectric.buildActivity(ActiveDetailActivity.class, shadowOf(posts).getNextStartedActivity()).setup().get();
		assertEquals("大家的暑假都很精彩。", ((TextView) detail.findViewById(R.id.active_detail_summary)).getText().toString());
		// The parent sees the summary text but neither the editor nor its submit button.
		assertEquals(View.GONE, detail.findViewById(R.id.active_summary).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.active_summary_submit).getVisibility());
	}

	/** The detail shows scope, participants, privacy and description; the author's summary is sent, stored and shown. */
	@Test
	public void authorSubmitsSummary() throws Exception
	{
		ActiveContentActivity posts = posts(activities("teacher1", "teacher123"), 5001);
		posts.findViewById(R.id.active_content_header_summary_info_iv).performClick();
		ActiveDetailActivity detail = Robolectric.buildActivity(ActiveDetailActivity.class, shadowOf(posts).getNextStartedActivity()).setup().get();
		String shown = texts(detail.findViewById(android.R.id.content));
		// The detail screen joins its texts, so scope, participants, privacy and description are
		// checked as one run of text.
		assertTrue(shown, shown.contains("[活动范围] 班级|[参加对象] 同学 家长|[活动隐私] 公开(全网用户可查看)|分享你的暑假故事和照片。|"));
		EditText summary = (EditText) detail.findViewById(R.id.active_summary);
		assertEquals(View.VISIBLE, summary.getVisibility());
		summary.setText("大家的暑假都很精彩。");
		detail.findViewById(R.id.active_summary_submit).performClick();
		TestServer.settle(detail);
		assertEquals("大家的暑假都很精彩。", ((TextView) detail.findViewById(R.id.active_detail_summary)).getText().toString());
		// Once the summary is sent, the editor is hidden and the summary is stored on activity
		// 5001.
		assertEquals(View.GONE, summary.getVisibility());
		assertEquals("大家的暑假都很精彩。", db().getActive(5001).summary);
	}

	/** Another member's like and comment on my post are listed (comment text, like icon, post preview) and marked read. */
	@Test
	public void notificationsOfLikesAndCommentsAreListedAndRead() throws Exception
	{
		BaseApplication.getInstance().setAccessTokenFromJson(AccountAPI.validateAccount("teacher1", "teacher123"));
		// As the teacher, like and comment on post 5102 so that parent1 gets two notifications.
		new ActiveAPI().likeActivePost(5102, IGNORE);
		new ActiveAPI().createActivePostComment(5102, "爬得真高", IGNORE);

		ListView lv = messages(posts(activities("parent1", "parent123"), 5001));
		assertEquals(2, lv.getChildCount());
		View comment = lv.getChildAt(0), like = lv.getChildAt(1);
		// The comment notification comes first, shows the comment text and hides the like icon;
		// the like shows the icon.
		assertTrue(texts(comment), texts(comment).matches("王老师\\|爬得真高\\|.*\\|全家一起去爬山。\\|"));
		assertEquals(View.GONE, comment.findViewById(R.id.active_post_like_icon).getVisibility());
		assertTrue(texts(like), texts(like).matches("王老师\\|.*\\|全家一起去爬山。\\|"));
		assertEquals(View.VISIBLE, like.findViewById(R.id.active_post_like_icon).getVisibility());
		assertEquals(2, db().getActiveNotifications(5001).size());
		// Both notifications are stored for 5001 and none is left unread after the list was
		// opened.
		assertEquals(0, db().getAllActiveUnreadNotificationsCount());
	}

	/** Posts to an activity through the API as the user whose token is set; returns the new post's id. */
	private static int create(int activityId, String text)
	{
		// A one-element array lets the anonymous listener hand the id back to this method.
		final int[] id = new int[1];
		new ActiveAPI().createActiveContent(activityId, text, "心情随笔", null, false, new RequestListener()
		{
			public void onComplete(String response)
			{
				// The new post's id is read from the id field of the JSON reply.
				id[0] = JsonParser.parseString(response).getAsJsonObject().get("id").getAsInt();
			}

			public void onIOException(IOException e)
			{
				// A network or server failure becomes an AssertionError, so the test fails on it.
				throw new AssertionError(e);
			}

			public void onError(CampusException e)
			{
				throw new AssertionError(e);
			}
		});
		// id[0] is read right after the call, so it holds the id only if the listener has run by
		// then; otherwise 0 is returned.
		return id[0];
	}

	/** Each activity's notifications are fetched from its own newest one, not from another activity's newer ones. */
	@Test
	public void notificationsAreFetchedPerActivity() throws Exception
	{
		BaseApplication.getInstance().setAccessTokenFromJson(AccountAPI.validateAccount("teacher1", "teacher123"));
		// As the teacher, one post goes into 5001 and one into 5003, so the parent's likes go to
		// the teacher.
		int summer = create(5001, "老师的暑假。"), books = create(5003, "捐了两本书。");
		BaseApplication.getInstance().setAccessTokenFromJson(AccountAPI.validateAccount("parent1", "parent123"));
		new ActiveAPI().likeActivePost(summer, IGNORE);
		// The short pause makes the like on the 5003 post strictly newer than the one on the 5001
		// post.
		Thread.sleep(5);
		new ActiveAPI().likeActivePost(books, IGNORE);

		ActiveActivity list = activities("teacher1", "teacher123");
		// Opening 5003 first stores its newer notification; 5001 must still get its older one, so
		// each list has exactly one.
		assertEquals(1, messages(posts(list, 5003)).getCount());
		assertEquals(1, messages(posts(list, 5001)).getCount());
	}

	/**
	 * Listener for calls whose reply the test does not need: success is ignored and any failure
	 * fails the test.
	 */
	private static final RequestListener IGNORE = new RequestListener()
	{
		public void onComplete(String response)
		{
		}

		public void onIOException(IOException e)
		{
			throw new AssertionError(e);
		}

		public void onError(CampusException e)
		{
			throw new AssertionError(e);
		}
	};
}

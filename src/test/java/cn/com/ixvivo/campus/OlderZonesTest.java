/*
 * Exercises the older class-zone, school-zone, studio and personal-album screens, plus two
 * background sync jobs, against server state reset before each test. login() repeats what the
 * login screen does through AccountAPI: it stores the token, then the classes and profile from
 * getUserInfo's reply. Listener keeps a reply and turns any error into a RuntimeException, so a
 * failed call fails the test. Screens are read through the adapter wrapped by each list's header
 * adapter (adapterOf). texts() joins post bodies, stored as JSON with a "text" field, into one
 * comparable string. After each click or returned result, TestServer.settle runs pending work
 * before state is checked.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.com.ixvivo.campus.classzones.ClasszonePosts;
import cn.com.ixvivo.campus.db.entity.AbleType;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePost;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePostSender;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePosts;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePostsAdapter;
import cn.com.ixvivo.campus.service.thread.GetClasszoneTask;
import cn.com.ixvivo.campus.service.thread.SynVipInfoThread;
import cn.com.ixvivo.campus.studio.Studios;
import cn.com.ixvivo.campus.studio.StudiosAdapter;
import cn.com.ixvivo.campus.ui.DeleteOrEdit;
import cn.com.ixvivo.campus.ui.adapter.ClasszonePostsAdapter;
import cn.com.ixvivo.campus.user.MyAlbum;
import cn.com.ixvivo.campus.user.MyAlbumSender;
import cn.com.ixvivo.campus.user.MyAlbumType;
import cn.com.ixvivo.campus.user.MyAlbums;
import cn.com.ixvivo.campus.user.MyAlbumsDetails;
import cn.com.ixvivo.campus.widget.MyEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older zone and album screens against the campus server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderZonesTest
{
	@Before
	public void setUp() throws Exception
	{
		TestServer.reset();
	}

	@After
	public void tearDown()
	{
		TestServer.endBackgroundWork();
	}

	/** Signs in as the login screen does: token, then the user's info, classes and school. */
	private static void login(final String username, String password) throws Exception
	{
		final BaseApplication app = BaseApplication.getInstance();
		app.setAccessTokenFromJson(AccountAPI.validateAccount(username, password));
		AccountAPI.getUserInfo(new Listener()
		{
			@Override
			public void onComplete(String response)
			{
				try
				{
					// Classes are stored before the profile. The reply must carry "classzones", or
					// getString throws and the RuntimeException fails the test; other missing
					// fields fall back to empty strings or false.
					JSONObject user = new JSONObject(response);
					app.setClasszones(user.getString("classzones"));
					app.setUserInfo(user.optString("id"), username, user.optString("name"), user.optString("email"),
							user.optString("guid"), user.optString("avatar"), user.optBoolean("viper"),
							user.optString("school", ""), user.optBoolean("is_classzone_gm"));
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}

	private static class Listener implements RequestListener
	{
		/**
		 * Only the last reply is kept. Errors never return normally, so a call that fails stops
		 * the test at once.
		 */
		String response;

		@Override
		public void onComplete(String response)
		{
			this.response = response;
		}

		@Override
		public void onError(CampusException e)
		{
			throw new RuntimeException(e);
		}

		@Override
		public void onIOException(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Object adapterOf(Activity activity, int listId)
	{
		ListView list = (ListView) activity.findViewById(listId);
		// These lists carry header views, so getAdapter gives a HeaderViewListAdapter, and the
		// screen's own adapter is the one it wraps.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String texts(List<?> posts) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (Object post : posts)
		{
			// Anything not a ClasszonePost is cast to SchoolzonePost. Posts with a null message
			// add nothing, and each text is followed by '|', so an empty list gives an empty
			// string.
			String message = post instanceof ClasszonePost ? ((ClasszonePost) post).message : ((SchoolzonePost) post).message;
			if (message != null)
				sb.append(new JSONObject(message).optString("text")).append('|');
		}
		return sb.toString();
	}

	/** All classes' posts, then one class; synced in full once; pages of 10 from the database. */
	@Test
	public void allClassZoneListsEveryClassThenOneAndPagesByTen() throws Exception
	{
		login("teacher1", "teacher123");
		ClasszonesAPI api = new ClasszonesAPI();
		// Ten public posts, 第1条 to 第10条, go to class 101 with no photos before the screen opens.
		for (int i = 1; i <= 10; i++)
			api.createPost(new Listener(), "101", "第" + i + "条", Arrays.asList(AbleType.Public.getName()), new ArrayList<String>());

		ClasszonePosts screen = Robolectric.buildActivity(ClasszonePosts.class).setup().get();
		TestServer.settle(screen);
		ClasszonePostsAdapter adapter = (ClasszonePostsAdapter) adapterOf(screen, R.id.classzone_posts_listview);
		// slot 0 is the banner row; page 0 holds the 10 newest posts of both classes
		assertEquals(11, adapter.data.size());
		assertTrue(texts(adapter.data).contains("第10条"));
		assertFalse(BaseApplication.getCampus().isSynPosts());
		// 13 stored: the ten new posts plus three others the server already held for the two
		// classes. The window of 20 covers them all.
		assertEquals(13, BaseApplication.getDbManager().getClasszonePosts(BaseApplication.getCampus().getClasszones(), 0, 20).size());

		ListView list = (ListView) screen.findViewById(R.id.classzone_posts_listview);
		// Reports first item 0, 13 visible of 14, so the end of the list is shown. Going idle then
		// asks for the next page.
		screen.onScroll(list, 0, 13, 14);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// the next page loads two seconds after the scroll stops
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		TestServer.settle(screen);
		// 11 + 3 = 14: the second page brings the remaining three stored posts, among them the
		// second class's post.
		assertEquals(14, adapter.data.size());
		assertTrue(texts(adapter.data).contains("二班的手工作品展。"));

		screen.findViewById(R.id.classzone_post_class_selector).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 selects the second class. Its list then holds the banner slot plus that class's
		// one post.
		shadowOf(dialog).clickOnItem(2);
		TestServer.settle(screen);
		adapter = (ClasszonePostsAdapter) adapterOf(screen, R.id.classzone_posts_listview);
		assertEquals("一年级2班", ((TextView) screen.findViewById(R.id.classzone_post_classname)).getText().toString());
		assertEquals(2, adapter.data.size());
		assertEquals("二班的手工作品展。|", texts(adapter.data));
	}

	/** School posts synced and listed; a text post sent and shown; liked; deleted. */
	@Test
	public void schoolZoneSyncsPostsLikesAndDeletes() throws Exception
	{
		login("teacher1", "teacher123");
		SchoolzonePosts screen = Robolectric.buildActivity(SchoolzonePosts.class).setup().get();
		TestServer.settle(screen);
		SchoolzonePostsAdapter adapter = (SchoolzonePostsAdapter) adapterOf(screen, R.id.schoolzone_posts_listview);
		assertEquals("学校运动会下周一开幕。|", texts(adapter.data));

		screen.findViewById(R.id.schoolzone_post_photo_btn).performClick();
		// The photo button starts the sender for a result, and that intent is reused both to build
		// the sender and to hand its result back.
		Intent start = shadowOf(screen).getNextStartedActivityForResult().intent;
		SchoolzonePostSender sender = Robolectric.buildActivity(SchoolzonePostSender.class, start).setup().get();
		((MyEditText) sender.findViewById(R.id.schoolzone_post_send_text_content)).setText("家长会周五召开");
		sender.findViewById(R.id.schoolzone_post_send).performClick();
		TestServer.settle(sender);
		assertTrue(sender.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());
		shadowOf(screen).receiveResult(start, Activity.RESULT_OK, shadowOf(sender).getResultIntent());
		TestServer.settle(screen);
		// After the result is handed back, the new post heads the list above the synced one.
		assertEquals("家长会周五召开|学校运动会下周一开幕。|", texts(adapter.data));
		String id = adapter.data.get(0).id;

		ListView list = (ListView) screen.findViewById(R.id.schoolzone_posts_listview);
		// Child 1 is the row of the first post, adapter.data.get(0), under the list's header row.
		View row = list.getChildAt(1);
		row.findViewById(R.id.schoolzone_post_container_like_li).performClick();
		TestServer.settle(screen);
		// The like is stored on the post in the database and shown by name on the row.
		assertTrue(BaseApplication.getDbManager().getSchoolzonePost(id).likes.contains("王老师"));
		assertEquals("王老师", ((TextView) list.getChildAt(1).findViewById(R.id.schoolzone_post_likes_name)).getText().toString());

		list.getChildAt(1).findViewById(R.id.schoolzone_post_delete).performClick();
		// Deleting asks first. The positive button removes the post from both the database and the
		// adapter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.settle(screen);
		assertNull(BaseApplication.getDbManager().getSchoolzonePost(id));
		assertEquals("学校运动会下周一开幕。|", texts(adapter.data));
	}

	/** The studio lists the school posts it syncs. */
	@Test
	public void studioListsTheSchoolPostsItSyncs() throws Exception
	{
		login("teacher1", "teacher123");
		Studios screen = Robolectric.buildActivity(Studios.class).setup().get();
		TestServer.settle(screen);
		StudiosAdapter adapter = (StudiosAdapter) adapterOf(screen, R.id.studios_listview);
		assertEquals(1, adapter.data.size());
		assertEquals("学校运动会下周一开幕。", new JSONObject(adapter.data.get(0).message).optString("text"));
		ListView list = (ListView) screen.findViewById(R.id.studios_listview);
		// Child 1 again is the first post's row under the header.
		assertEquals("学校运动会下周一开幕。", ((TextView) list.getChildAt(1).findViewById(R.id.studios_content_text)).getText().toString());
	}

	/** A person's articles synced, listed and opened; one written with a category; one deleted after confirmation. */
	@Test
	public void myAlbumsSyncWriteOpenAndDelete() throws Exception
	{
		login("student1", "student123");
		// The controller is kept so the screen can be paused and resumed later, which reloads the
		// list.
		ActivityController<MyAlbums> controller = Robolectric.buildActivity(MyAlbums.class).setup();
		MyAlbums screen = controller.get();
		TestServer.settle(screen);
		assertEquals("第一次学骑车", BaseApplication.getDbManager().getMyAlbumById("9001").title);
		ListView list = (ListView) screen.findViewById(R.id.my_album_listview);
		// Rows are tagged with the article id, so the synced article 9001 is found by its tag.
		View article = list.findViewWithTag("9001");
		assertEquals("第一次学骑车", ((TextView) article.findViewById(R.id.my_album_item_title)).getText().toString());
		article.performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyAlbumsDetails.class.getName(), detail.getComponent().getClassName());
		MyAlbumsDetails details = Robolectric.buildActivity(MyAlbumsDetails.class, detail).setup().get();
		assertEquals("今天我学会了骑自行车。", ((TextView) details.findViewById(R.id.my_studio_content_text)).getText().toString());

		screen.findViewById(R.id.my_album_photo_ib).performClick();
		MyAlbumSender sender = Robolectric.buildActivity(MyAlbumSender.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((MyEditText) sender.findViewById(R.id.my_album_send_title)).setText("运动会");
		((MyEditText) sender.findViewById(R.id.my_album_send_text_content)).setText("我跑了第一名");
		sender.findViewById(R.id.my_album_type_ll).performClick();
		Intent typeIntent = shadowOf(sender).getNextStartedActivityForResult().intent;
		MyAlbumType type = Robolectric.buildActivity(MyAlbumType.class, typeIntent).setup().get();
		TestServer.settle(type);
		ListView types = (ListView) type.findViewById(R.id.my_album_type_listview);
		assertEquals(2, types.getAdapter().getCount());
		// Clicking the first type returns "学习", handed back to the sender by hand.
		types.performItemClick(types.getChildAt(0), 0, 0);
		shadowOf(sender).receiveResult(typeIntent, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
		assertEquals("学习", ((TextView) sender.findViewById(R.id.my_album_type_text)).getText().toString());
		sender.findViewById(R.id.my_album_send).performClick();
		TestServer.settle(sender);
		assertTrue(sender.isFinishing());

		List<MyAlbum> albums = BaseApplication.getDbManager().getMyAlbums(3);
		// Two articles for user 3: the one just written, first, and 9001.
		assertEquals(2, albums.size());
		MyAlbum written = albums.get(0);
		assertEquals("运动会", written.title);
		assertEquals("学习", written.category);

		// Pause and resume reload the list, so the new article's row exists for the long click.
		controller.pause().resume();
		TestServer.settle(screen);
		list.findViewWithTag(written.id).performLongClick();
		Intent menu = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(DeleteOrEdit.class.getName(), menu.getComponent().getClassName());
		// RESULT_OK from the DeleteOrEdit menu, with no data, leads to a delete confirmation whose
		// positive button removes the article.
		shadowOf(screen).receiveResult(menu, Activity.RESULT_OK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.settle(screen);
		assertNull(BaseApplication.getDbManager().getMyAlbumById(written.id));
		assertEquals(1, BaseApplication.getDbManager().getMyAlbums(3).size());
	}

	/** The school's classes stored; a VIP set on the server marks the user and broadcasts the end time. */
	@Test
	public void classAndVipSyncTasks() throws Exception
	{
		login("teacher1", "teacher123");
		new GetClasszoneTask().execute();
		// GetClasszoneTask runs off the main thread. The half-second sleep and idling the main
		// looper give it time to store the school's two classes.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		List<Classzone> classes = BaseApplication.getDbManager().getClasszone(BaseApplication.getCampus().getSchool().schId);
		assertEquals(2, classes.size());

		final List<Intent> received = new ArrayList<Intent>();
		Context context = RuntimeEnvironment.getApplication();
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				received.add(intent);
			}
		}, new IntentFilter("check_vip_end_time"));
		// run() is called directly, so the sync happens on this thread, and idling the looper
		// delivers any broadcast. Without a VIP on the server, nothing is broadcast.
		new SynVipInfoThread(context).run();
		ShadowLooper.idleMainLooper();
		assertFalse(BaseApplication.getInstance().viper);
		assertEquals(0, received.size());

		long end = System.currentTimeMillis() + 86400000L;
		// The end time is one day ahead (86400000 ms). setVip(1, end) applies to a freshly reset
		// server, so login is repeated to get a token it knows.
		TestServer.reset().setVip(1, end);
		login("teacher1", "teacher123");
		new SynVipInfoThread(context).run();
		ShadowLooper.idleMainLooper();
		assertTrue(BaseApplication.getInstance().viper);
		assertEquals(1, received.size());
		// The broadcast carries the exact end time under "vip_end_time".
		assertEquals(end, received.get(0).getLongExtra("vip_end_time", 0));
	}
}

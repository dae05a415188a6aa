/*
 * Robolectric tests that drive the Discover tab as a user would: log in through TestServer, tap
 * the tab, click views, send touch drags and pass activity results between screens by hand. Each
 * step that can start server or background work is followed by TestServer.settle before asserting,
 * and every test ends with endBackgroundWork. row() checks the feed on screen and DbManager checks
 * it in storage. createPost and upload write to the server as another device would, so the tab
 * shows their posts only after a pull down.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
import cn.com.ixvivo.campus.http.api.PostsAPI;
import cn.com.ixvivo.campus.ui.activity.ActiveContentActivity;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;
import cn.com.ixvivo.campus.ui.activity.AlbumImageViewPagerActivity;
import cn.com.ixvivo.campus.ui.activity.ClasszonePostSender;
import cn.com.ixvivo.campus.ui.activity.ClasszoneSelectAbleTypeActivity;
import cn.com.ixvivo.campus.ui.activity.ClasszoneSelectClassActivity;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Discover tab: the class zone feed, posting with pictures, likes, comments, deleting,
 * full-screen pictures and copying a post's text.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest
{
	/**
	 * Set by open(), together with ptr, list and db. Every helper that reads these fields needs
	 * open() to have run first.
	 */
	private Activity tabs;
	private PullToRefreshListView ptr;
	private ListView list;
	private DbManager db;
	/**
	 * Static because Robolectric creates the Gallery provider itself, and Gallery reads the list
	 * from here. pictures(n) clears and refills it, so only the files of the latest call are
	 * listed.
	 */
	private static List<String> gallery = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		TestServer.reset();
	}

	@After
	public void tearDown()
	{
		// Runs after every test, including failed ones, so work that a test started does not carry
		// over into the next.
		TestServer.endBackgroundWork();
	}

	// The feed of the first class, stored and listed; pull down reloads, pull up pages, an empty page says so
	@Test
	public void feedListsStoredPostsAndPages() throws Exception
	{
		open("teacher1", "teacher123");
		// For teacher1 the feed opens on the first class and lists its two seeded posts.
		assertEquals("一年级1班", text(tabs, R.id.classzone_post_classname));
		View cleaning = row("今天班级大扫除，同学们都很认真！");
		assertEquals("王老师", text(cleaning, R.id.classzone_post_name));
		assertEquals("李妈妈,李小明", text(cleaning, R.id.classzone_post_likes_name));
		assertEquals("2", text(cleaning, R.id.classzone_post_like_tv));
		assertEquals("1", text(cleaning, R.id.classzone_post_comment_tv));
		assertEquals(Arrays.asList("李妈妈:辛苦老师了"), comments(cleaning));
		// teacher1 wrote the cleaning post, so its delete control shows. The rope post has another
		// author, so its control is hidden. It has no likes or comments, so its comment box is
		// gone while the comment button stays visible.
		assertEquals(View.VISIBLE, cleaning.findViewById(R.id.classzone_post_delete).getVisibility());
		View rope = row("孩子今天学会了跳绳。");
		assertEquals("李妈妈", text(rope, R.id.classzone_post_name));
		assertEquals(View.GONE, rope.findViewById(R.id.classzone_post_delete).getVisibility());
		assertEquals(View.GONE, rope.findViewById(R.id.classzone_post_comment_ll).getVisibility());
		assertTrue(rope.findViewById(R.id.classzone_post_comment_tv).isShown());
		// Storage keeps the newest first: 3002 before 3001.
		assertEquals(Arrays.asList("3002", "3001"), ids(db.getAllClasszonePosts("101")));

		// 21 new posts plus the two seeded make 23. A reload shows one page of 20 and stores the
		// same 20. A pull up adds the remaining 3, for 23. Another pull up finds nothing and shows
		// the no-more toast without changing the count.
		for (int i = 1; i <= 21; i++)
			createPost("101", "新动态" + i, null);
		pull(true);
		assertEquals(20, posts());
		assertEquals(20, db.getAllClasszonePosts("101").size());
		pull(false);
		assertEquals(23, posts());
		pull(false);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(23, posts());
	}

	// The class picker switches class; the header row pages the newest activities, each opening its activity
	@Test
	public void classPickerAndActivityHeader() throws Exception
	{
		open("teacher1", "teacher123");
		// The picker lists both classes. Picking item 1 switches the header and the feed to the
		// second class, whose only post is 3003.
		tabs.findViewById(R.id.classzone_post_class_selector).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("一年级1班", "一年级2班"), Arrays.asList(shadowOf(picker).getItems()));
		shadowOf(picker).clickOnItem(1);
		TestServer.settle(tabs);
		assertEquals("一年级2班", text(tabs, R.id.classzone_post_classname));
		assertEquals(1, posts());
		assertNotNull(row("二班的手工作品展。"));
		assertEquals(Arrays.asList("3003"), ids(db.getAllClasszonePosts("102")));

		pull(true);
		ViewPager banner = (ViewPager) tabs.findViewById(R.id.view_pager);
		// The banner pages through the newest stored activities. The tapped page maps to an id by
		// its current item modulo the list size: item 5 over 4 ids opens the id at index 1.
		List<Integer> newest = db.getActiveLast4URL().IDList;
		tap(banner);
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ActiveContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newest.get(banner.getCurrentItem() % newest.size()).intValue(), open.getIntExtra("activity_id", 0));

		// with no activity stored, the banner shows the default picture (the drawable the code names by number)
		DbManager.getSQLiteDatabase().delete("active", null, null);
		pull(true);
		// The pager is looked up again because the reload rebuilt its pages.
		ImageView picture = (ImageView) ((ViewPager) tabs.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.imageView1);
		assertEquals(96, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertEquals(72, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
	}

	// Text past ten lines folds behind "显示更多" and unfolds to "收起"
	@Test
	public void longTextFolds() throws Exception
	{
		open("parent1", "parent123");
		// For parent1 the class selector is hidden, unlike for teacher1, who has two classes.
		assertEquals(View.GONE, tabs.findViewById(R.id.classzone_post_class_selector).getVisibility());
		StringBuilder lines = new StringBuilder("长文");
		// A heading plus 11 lines makes 12 lines, over the ten-line limit. So the toggle shows,
		// and each click switches maxLines between 10 and Integer.MAX_VALUE. The one-line rope
		// post never gets the toggle.
		for (int i = 1; i <= 11; i++)
			lines.append("\n第").append(i).append("行");
		createPost("101", lines.toString(), null);
		pull(true);
		View post = row("长文");
		TextView more = (TextView) post.findViewById(R.id.with_info_tv);
		TextView content = (TextView) post.findViewById(R.id.classzone_post_content_text);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("显示更多", more.getText().toString());
		assertEquals(10, content.getMaxLines());
		more.performClick();
		assertEquals("收起", more.getText().toString());
		assertEquals(Integer.MAX_VALUE, content.getMaxLines());
		more.performClick();
		assertEquals("显示更多", more.getText().toString());
		assertEquals(10, content.getMaxLines());
		assertEquals(View.GONE, row("孩子今天学会了跳绳。").findViewById(R.id.with_info_tv).getVisibility());
	}

	// Text, pictures from the album (checked and previewed), two classes, family only -> photos, post, feed
	@Test
	public void postWithPicturesClassesAndVisibility() throws Exception
	{
		open("teacher1", "teacher123");
		List<String> files = pictures(3);
		ClasszonePostSender sender = openSender();
		assertEquals("一年级1班", text(sender, R.id.classzone_post_send_classzone_text));
		assertEquals("公开", text(sender, R.id.classzone_post_send_abletype_text));

		AlbumActivity album = openAlbum(sender, 9);
		GridView thumbs = (GridView) album.findViewById(R.id.gv_media_in_folder);
		// The album grid has one cell more than the three pictures, so cells 1 to 3 are the files.
		assertEquals(4, thumbs.getAdapter().getCount());
		// Checking cells 1 and 2 uses two of the nine places. Clicking cell 3 opens the preview on
		// the third picture (3/3) with all three paths, and checking it there raises the count to
		// 3/9.
		thumbs.getChildAt(1).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		thumbs.getChildAt(2).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		assertEquals("完成(2/9)", text(album, R.id.btn_media_finish));
		thumbs.performItemClick(thumbs.getChildAt(3), 3, 3);
		Intent previewIntent = shadowOf(album).getNextStartedActivityForResult().intent;
		assertEquals(files, previewIntent.getStringArrayListExtra(AlbumImageViewPagerActivity.IMAGES));
		AlbumImageViewPagerActivity preview = Robolectric.buildActivity(AlbumImageViewPagerActivity.class, previewIntent).setup().get();
		assertEquals("3/3", text(preview, R.id.tv_indicator_info));
		preview.findViewById(R.id.chk_album_preview_photos_select).performClick();
		assertEquals("确定(3/9)", text(preview, R.id.btn_media_preview_finish));
		preview.findViewById(R.id.btn_media_preview_finish).performClick();
		// These activities are built separately, so each result is passed back explicitly: from
		// preview to album, then from album to sender.
		shadowOf(album).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		returnTo(sender, album);
		// Three pictures plus the add tile give 4 cells.
		assertEquals(4, ((GridView) sender.findViewById(R.id.classzone_post_send_image_content_gv)).getAdapter().getCount());

		sender.findViewById(R.id.classzone_post_send_classzone_ll).performClick();
		Intent classIntent = shadowOf(sender).getNextStartedActivityForResult().intent;
		ClasszoneSelectClassActivity classes = Robolectric.buildActivity(ClasszoneSelectClassActivity.class, classIntent).setup().get();
		// Row 1 adds the second class to the preselected first, so two classes are counted.
		clickRow((ListView) classes.findViewById(R.id.school_class_listview), 1);
		assertEquals("确定(2)", text(classes, R.id.school_class_select_button));
		classes.findViewById(R.id.school_class_select_button).performClick();
		returnTo(sender, classes);
		assertEquals("一年级1班,一年级2班", text(sender, R.id.classzone_post_send_classzone_text));

		sender.findViewById(R.id.classzone_post_send_abletype_ll).performClick();
		Intent typeIntent = shadowOf(sender).getNextStartedActivityForResult().intent;
		ClasszoneSelectAbleTypeActivity types = Robolectric.buildActivity(ClasszoneSelectAbleTypeActivity.class, typeIntent).setup().get();
		// Row 3 is the visibility shown as 家长. It is stored with public set to false.
		clickRow((ListView) types.findViewById(R.id.classzone_post_able_type_listview), 3);
		types.findViewById(R.id.classzone_post_able_type_select_button).performClick();
		returnTo(sender, types);
		assertEquals("家长", text(sender, R.id.classzone_post_send_abletype_text));

		((EditText) sender.findViewById(R.id.classzone_post_send_text_content)).setText("春游照片");
		sender.findViewById(R.id.classzone_post_send).performClick();
		TestServer.settle(sender);
		assertTrue(sender.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());
		// Fetching by the returned id yields the copy filed under class 102. The feed of 101 also
		// lists the text at its top.
		ClasszonePost stored = db.getClasszonePost(shadowOf(sender).getResultIntent().getStringExtra("id"));
		assertEquals("102", stored.classId);
		assertEquals(3, new JSONArray(stored.photos).length());
		assertFalse(new JSONObject(stored.message).getBoolean("public"));
		assertTrue(db.getAllClasszonePosts("101").get(0).message.contains("春游照片"));

		returnTo(tabs, sender);
		View post = row("春游照片");
		// Back on the tab, after a settle, the new post shows its three pictures.
		assertEquals(3, ((GridView) post.findViewById(R.id.classzone_post_content_image_gv)).getAdapter().getCount());
	}

	// Leaving with unsent content asks first; nothing to send is refused; pictures alone are sent as "分享照片";
	// the album offers only the free places of nine; a picture that cannot be uploaded stops the post
	@Test
	public void senderRules() throws Exception
	{
		open("teacher1", "teacher123");
		ClasszonePostSender sender = openSender();
		sender.findViewById(R.id.classzone_post_send).performClick();
		// With neither text nor pictures, sending is refused with a toast, and the screen stays
		// open.
		assertEquals("请输入您这一刻的想法或上传想分享的图片", ShadowToast.getTextOfLatestToast());
		((EditText) sender.findViewById(R.id.classzone_post_send_text_content)).setText("草稿");
		// Back with typed text asks for confirmation: cancel keeps the screen and OK finishes it.
		// Back on an empty sender finishes at once.
		sender.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("您有未发送的班级动态 ，确定退出吗？",
				((TextView) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.alert_message)).getText().toString());
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_cancel).performClick();
		assertFalse(sender.isFinishing());
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(sender.isFinishing());
		ClasszonePostSender empty = openSender();
		empty.back(null);
		assertTrue(empty.isFinishing());

		List<String> files = pictures(9);
		sender = openSender();
		// Seven pictures already added leave two of nine places free. So the album opens with max
		// 2, and a third check is refused with a toast.
		addPictures(sender, files.subList(0, 7));
		AlbumActivity album = openAlbum(sender, 2);
		GridView thumbs = (GridView) album.findViewById(R.id.gv_media_in_folder);
		for (int i = 1; i <= 3; i++)
			thumbs.getChildAt(i).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		assertEquals("你最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
		// Unchecking cell 1 leaves one selected. In the preview the current picture toggles 2/2,
		// then 1/2, then 2/2 again. After paging to index 3, one more check hits the limit and the
		// count stays 2/2.
		thumbs.getChildAt(1).findViewById(R.id.ll_chk_media_select_wrap).performClick();
		thumbs.performItemClick(thumbs.getChildAt(3), 3, 3);
		Intent previewIntent = shadowOf(album).getNextStartedActivityForResult().intent;
		AlbumImageViewPagerActivity preview = Robolectric.buildActivity(AlbumImageViewPagerActivity.class, previewIntent).setup().get();
		View choose = preview.findViewById(R.id.ll_album_preview_photos_select_wrap);
		choose.performClick();
		assertEquals("确定(2/2)", text(preview, R.id.btn_media_preview_finish));
		choose.performClick();
		assertEquals("确定(1/2)", text(preview, R.id.btn_media_preview_finish));
		choose.performClick();
		// The toast is cleared so the assertion below sees only the toast of the next click.
		ShadowToast.reset();
		((ViewPager) preview.findViewById(R.id.vPager_album_image)).setCurrentItem(3, false);
		choose.performClick();
		assertEquals("你最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("确定(2/2)", text(preview, R.id.btn_media_preview_finish));
		preview.findViewById(R.id.btn_media_preview_finish).performClick();
		shadowOf(album).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		returnTo(sender, album);
		GridView grid = (GridView) sender.findViewById(R.id.classzone_post_send_image_content_gv);
		// 7 plus 2 fill all nine places, so the last cell holds a picture and no add tile remains.
		assertEquals(9, grid.getAdapter().getCount());
		assertFalse(ClasszonePostSender.ADD_PIC_URL.equals(grid.getAdapter().getItem(8)));

		ClasszonePostSender broken = openSender();
		// A path with no file behind it makes the upload fail. The sender shows the failure toast,
		// does not post and stays open.
		addPictures(broken, Arrays.asList(new File(files.get(0)).getParent() + "/missing.png"));
		broken.findViewById(R.id.classzone_post_send).performClick();
		TestServer.settle(broken);
		assertEquals("图片上传失败，请检查网络", ShadowToast.getTextOfLatestToast());
		assertFalse(broken.isFinishing());

		ClasszonePostSender photosOnly = openSender();
		addPictures(photosOnly, files.subList(0, 1));
		// With one picture and no text, the stored message gets 分享照片 as its text.
		photosOnly.findViewById(R.id.classzone_post_send).performClick();
		TestServer.settle(photosOnly);
		ClasszonePost stored = db.getClasszonePost(shadowOf(photosOnly).getResultIntent().getStringExtra("id"));
		assertEquals("分享照片", new JSONObject(stored.message).getString("text"));
		assertEquals(1, new JSONArray(stored.photos).length());
	}

	// Like and unlike, comment and delete one's own comment; the row and the database follow
	@Test
	public void likeCommentAndDeleteComment() throws Exception
	{
		open("parent1", "parent123");
		// The first like puts parent1's name under the post, opens the comment box and stores a
		// like whose author id is 2.
		like("孩子今天学会了跳绳。");
		View rope = row("孩子今天学会了跳绳。");
		assertEquals("1", text(rope, R.id.classzone_post_like_tv));
		assertEquals("李妈妈", text(rope, R.id.classzone_post_likes_name));
		assertEquals(View.VISIBLE, rope.findViewById(R.id.classzone_post_comment_ll).getVisibility());
		JSONArray likes = new JSONArray(db.getClasszonePost("3002").likes);
		assertEquals(2, likes.getJSONObject(0).getJSONObject("like").getJSONObject("author").getInt("id"));
		// A second like removes the like: the counter goes back to the 赞 label and the stored
		// likes are empty.
		like("孩子今天学会了跳绳。");
		rope = row("孩子今天学会了跳绳。");
		assertEquals("赞", text(rope, R.id.classzone_post_like_tv));
		assertEquals(View.GONE, rope.findViewById(R.id.classzone_post_comment_ll).getVisibility());
		assertEquals(0, new JSONArray(db.getClasszonePost("3002").likes).length());

		// Commenting goes through a popup. After sending, the popup closes and the new comment
		// follows the existing one, raising the count to 2 both on screen and in storage.
		row("今天班级大扫除，同学们都很认真！").findViewById(R.id.classzone_post_comment_tv).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.classzone_post_comment_input_content)).setText("好棒");
		popup.getContentView().findViewById(R.id.classzone_post_comment_send).performClick();
		TestServer.settle(tabs);
		assertFalse(popup.isShowing());
		View cleaning = row("今天班级大扫除，同学们都很认真！");
		assertEquals(Arrays.asList("李妈妈:辛苦老师了", "李妈妈:好棒"), comments(cleaning));
		assertEquals("2", text(cleaning, R.id.classzone_post_comment_tv));
		assertEquals(2, new JSONArray(db.getClasszonePost("3001").comments).length());

		((LinearLayout) cleaning.findViewById(R.id.classzone_post_comment_list_ll)).getChildAt(1).performClick();
		confirm("删除评论");
		assertEquals(Arrays.asList("李妈妈:辛苦老师了"), comments(row("今天班级大扫除，同学们都很认真！")));
		assertEquals(1, new JSONArray(db.getClasszonePost("3001").comments).length());
		pull(true);
		assertEquals(Arrays.asList("李妈妈:辛苦老师了"), comments(row("今天班级大扫除，同学们都很认真！")));
	}

	// Deleting one's own post removes the row and the stored copy, and it stays gone after a reload;
	// a post the server no longer has is reported as not deleted and stays
	@Test
	public void deleteOwnPost() throws Exception
	{
		open("teacher1", "teacher123");
		// After confirming, the row and the stored copy are gone and one post remains. A reload
		// does not bring the post back.
		row("今天班级大扫除，同学们都很认真！").findViewById(R.id.classzone_post_delete).performClick();
		confirm("删除动态");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(row("今天班级大扫除，同学们都很认真！"));
		assertNull(db.getClasszonePost("3001"));
		assertEquals(1, posts());
		pull(true);
		assertNull(row("今天班级大扫除，同学们都很认真！"));
		assertEquals(Arrays.asList("3002"), ids(db.getAllClasszonePosts("101")));

		String id = createPost("101", "稍后删除", null);
		pull(true);
		// Deleting on the server first, through the API, makes the later delete from the row fail.
		// The toast says 删除失败, and both the row and the stored copy stay.
		new PostsAPI().deletePost(quiet(), id);
		row("稍后删除").findViewById(R.id.classzone_post_delete).performClick();
		confirm("删除动态");
		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		assertNotNull(row("稍后删除"));
		assertNotNull(db.getClasszonePost(id));
	}

	// A post's pictures open full screen from their full URLs on the stub; a tap closes them; a long press
	// copies the post's text
	@Test
	public void fullScreenPicturesAndCopy() throws Exception
	{
		open("teacher1", "teacher123");
		// Two uploaded photos are attached to a new post. Clicking the second picture starts
		// ImageViewPager with both full URLs and position 1.
		List<String> photoIds = new ArrayList<String>();
		for (String file : pictures(2))
			photoIds.add(upload(file));
		createPost("101", "运动会照片", photoIds);
		pull(true);
		View post = row("运动会照片");
		GridView grid = (GridView) post.findViewById(R.id.classzone_post_content_image_gv);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent full = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ImageViewPager.class.getName(), full.getComponent().getClassName());
		ArrayList<String> urls = full.getStringArrayListExtra(ImageViewPager.IMAGES);
		assertEquals(2, urls.size());
		assertTrue(urls.get(1), urls.get(1).startsWith(TestServer.url() + "/files/photos/" + photoIds.get(1) + "/full/"));
		assertEquals(1, full.getIntExtra(ImageViewPager.IMAGE_POSITION, 0));
		ImageViewPager viewer = Robolectric.buildActivity(ImageViewPager.class, full).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_viewpager);
		assertEquals(1, pager.getCurrentItem());
		// After settling, the picture shown is 61 px wide, the width pictures() writes. A tap on
		// it finishes the viewer.
		TestServer.settle(viewer);
		ImageView shown = ((ImageViewPager.ImagePagerAdapter) pager.getAdapter()).getItemView(1);
		assertEquals(61, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		shown.performClick();
		assertTrue(viewer.isFinishing());

		TextView content = (TextView) row("运动会照片").findViewById(R.id.classzone_post_content_text);
		// A long press on the post text opens a copy popup. Its button closes the popup and puts
		// exactly the post text on the clipboard.
		content.performLongClick();
		PopupWindow copy = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(copy.isShowing());
		copy.getContentView().findViewById(R.id.btnCopy).performClick();
		assertFalse(copy.isShowing());
		ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("运动会照片", clipboard.getText().toString());
	}

	// ---- helpers ----

	private void open(String user, String password) throws Exception
	{
		// Tapping the discovery tab and settling loads the feed before the list views are looked
		// up.
		tabs = TestServer.login(user, password);
		tabs.findViewById(R.id.fragment_tab_discovery_layout).performClick();
		TestServer.settle(tabs);
		ptr = (PullToRefreshListView) tabs.findViewById(R.id.classzone_posts_pulldownview);
		list = ptr.getRefreshableView();
		db = BaseApplication.getDbManager();
	}

	private ClasszonePostSender openSender() throws Exception
	{
		// The camera button starts the sender with the current class, 101. The sender is built
		// apart from tabs, so its result comes back only through returnTo.
		tabs.findViewById(R.id.classzone_post_photo_btn).performClick();
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals("101", intent.getStringExtra("classId"));
		return Robolectric.buildActivity(ClasszonePostSender.class, intent).setup().get();
	}

	/** Taps the add tile of the sender's grid and opens the album it starts, over the pictures of pictures(n). */
	private AlbumActivity openAlbum(ClasszonePostSender sender, int max) throws Exception
	{
		GridView grid = (GridView) sender.findViewById(R.id.classzone_post_send_image_content_gv);
		// The add tile is the last cell. getChildAt counts only views on screen, so the index is
		// offset by the first visible position.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(add - grid.getFirstVisiblePosition()), add, add);
		Intent intent = shadowOf(sender).getNextStartedActivityForResult().intent;
		assertEquals(max, intent.getIntExtra(AlbumActivity.MAX_NUM, 0));
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		TestServer.settle(album);
		return album;
	}

	private void addPictures(ClasszonePostSender sender, List<String> files) throws Exception
	{
		// The max is 9 minus the grid count plus 1, because the count includes the add tile: an
		// empty sender (1 cell) gives 9, and seven pictures (8 cells) give 2. Nothing is selected
		// in the album; a result listing the files goes straight to the sender.
		AlbumActivity album = openAlbum(sender, 9 - ((GridView) sender.findViewById(R.id.classzone_post_send_image_content_gv)).getAdapter().getCount() + 1);
		Intent picked = new Intent();
		picked.putStringArrayListExtra(AlbumActivity.SELECTED_PIC, new ArrayList<String>(files));
		shadowOf(sender).receiveResult(album.getIntent(), Activity.RESULT_OK, picked);
	}

	/** Writes n pictures (61x41 px) for the media store to list (newest first) when the album opens. */
	private List<String> pictures(int n) throws IOException
	{
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
		dir.mkdirs();
		gallery.clear();
		for (int i = 0; i < n; i++)
		{
			File f = new File(dir, "p" + i + ".png");
			ImageIO.write(new BufferedImage(61, 41, BufferedImage.TYPE_INT_RGB), "png", f);
			gallery.add(f.getAbsolutePath());
		}
		// Registering under MediaStore.AUTHORITY sends the album's media queries to Gallery. It is
		// registered again on each call.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		return new ArrayList<String>(gallery);
	}

	/** The media store of the device, holding the pictures of pictures(n). */
	public static class Gallery extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Every query returns one column of paths, in the order of the gallery list, whatever
			// projection, selection or sort order is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : gallery)
				cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private void returnTo(Activity caller, Activity finished) throws Exception
	{
		// The finished screen must already be finishing. Its result code and intent are delivered
		// to the caller against the intent that started it, and then the caller is settled.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		TestServer.settle(caller);
	}

	private void clickRow(ListView rows, int position)
	{
		rows.performItemClick(rows.getChildAt(position), position, position);
	}

	private void like(String post) throws Exception
	{
		row(post).findViewById(R.id.classzone_post_like_tv).performClick();
		TestServer.settle(tabs);
	}

	private void confirm(String title) throws Exception
	{
		// The title is checked before the positive button is pressed, so a different dialog fails
		// the test instead of being confirmed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.settle(tabs);
	}

	/** A drag on the list: down from the top reloads, up at the end (after scrolling there) loads the next page. */
	private void pull(boolean down) throws Exception
	{
		// The list is first scrolled to the matching end, in up to 200 steps of 300 px, because a
		// pull starts only at the top or bottom edge.
		for (int i = 0; i < 200 && (down ? list.canScrollVertically(-1) : list.canScrollVertically(1)); i++)
			list.scrollListBy(down ? -300 : 300);
		long t = SystemClock.uptimeMillis();
		// The drag starts 50 px inside that edge and moves 10 steps of 60 px, 600 px in all, over
		// 300 ms, before the release and the settle.
		float x = ptr.getWidth() / 2f, y = down ? 50 : ptr.getHeight() - 50;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
		{
			y += down ? 60 : -60;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
		TestServer.settle(tabs);
	}

	/** A tap without movement, as the banner takes it. */
	private void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The number of posts the list holds (without its header row). */
	private int posts()
	{
		// Beneath the list's own headers, the wrapped adapter still counts one row that is not a
		// post. So one is subtracted: a count of 21 means 20 posts.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() - 1;
	}

	/** Scrolls the feed until the row of the post whose text starts with the given text is on screen; null if none. */
	private View row(String start) throws Exception
	{
		// The search starts from the top so that the first match in list order wins. It then
		// scrolls 150 px at a time and checks every child on screen, giving up at the end of the
		// list or after 200 steps.
		for (int i = 0; i < 200 && list.canScrollVertically(-1); i++)
			list.scrollListBy(-300);
		for (int i = 0; i < 200; i++)
		{
			for (int k = 0; k < list.getChildCount(); k++)
			{
				TextView content = (TextView) list.getChildAt(k).findViewById(R.id.classzone_post_content_text);
				if (content != null && content.getText().toString().startsWith(start))
					return list.getChildAt(k);
			}
			if (!list.canScrollVertically(1))
				return null;
			list.scrollListBy(150);
		}
		return null;
	}

	private List<String> comments(View row)
	{
		List<String> texts = new ArrayList<String>();
		ViewGroup box = (ViewGroup) row.findViewById(R.id.classzone_post_comment_list_ll);
		// A hidden comment box yields an empty list even if it still holds children.
		for (int i = 0; box.getVisibility() == View.VISIBLE && i < box.getChildCount(); i++)
			texts.add(((TextView) box.getChildAt(i)).getText().toString());
		return texts;
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<String> ids(List<ClasszonePost> posts)
	{
		List<String> ids = new ArrayList<String>();
		for (ClasszonePost p : posts)
			ids.add(p.id);
		return ids;
	}

	// Posts and uploads as the logged-in user through the app's own API classes (another member's device).

	private String createPost(String classId, String text, List<String> photoIds) throws Exception
	{
		final String[] id = new String[1];
		new ClasszonesAPI().createPost(new Listener() {
			@Override
			public void onComplete(String response)
			{
				// The id is the digits after the first "id": in the reply, matched across lines
				// because of (?s). A reply without that field is kept whole, since replaceAll
				// leaves it unchanged.
				id[0] = response.replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
			}
		}, new String[] { classId }, text, Arrays.asList("public"), photoIds);
		// The listener must have run before createPost returns; otherwise id[0] is still null here
		// and the test fails.
		assertNotNull(id[0]);
		return id[0];
	}

	private String upload(String file)
	{
		final String[] id = new String[1];
		new PhotosAPI().uploadPhoto(new Listener() {
			@Override
			public void onComplete(String response)
			{
				id[0] = response.replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
			}
		}, file, BaseApplication.getCampus().getPhoneAlbum(), "说说");
		assertNotNull(id[0]);
		return id[0];
	}

	/**
	 * For calls whose reply is not needed: the reply is ignored, but errors still fail the test.
	 */
	private RequestListener quiet()
	{
		return new Listener() {
			@Override
			public void onComplete(String response)
			{
			}
		};
	}

	private abstract static class Listener implements RequestListener
	{
		/**
		 * Errors become AssertionError, so a failed request stops the test from inside the
		 * callback.
		 */
		@Override
		public void onIOException(IOException e)
		{
			throw new AssertionError(e);
		}

		@Override
		public void onError(CampusException e)
		{
			throw new AssertionError(e);
		}
	}
}

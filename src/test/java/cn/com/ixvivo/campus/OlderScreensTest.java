/*
 * Covers the older splash, login, settings, picture-picking and chat-group rename screens under
 * Robolectric, with TestServer resetting server state before each test and ending background work
 * after it. Tests build a screen, fill fields, click through views and dialogs, and hand results
 * back by hand. Navigation is checked through the class name of the next started activity, which
 * screen() reads from the intent TestServer.settle returns after running pending work. signIn gets
 * a token without the login screen, for tests that only need an account. MediaScanner is
 * registered under the media store authority for the picture test, recording scanned paths and
 * listing them back to the album screens.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cn.com.ixvivo.campus.chat.ChatContentPictureActivity;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.CampusAPI;
import cn.com.ixvivo.campus.message.Homework;
import cn.com.ixvivo.campus.settings.Settings;
import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.AlbumFolderActivity;
import cn.com.ixvivo.campus.ui.Exit;
import cn.com.ixvivo.campus.ui.ImageCrop;
import cn.com.ixvivo.campus.ui.Login;
import cn.com.ixvivo.campus.ui.SettingsActivity;
import cn.com.ixvivo.campus.ui.SimpleImageView;
import cn.com.ixvivo.campus.ui.Welcome;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.activity.GroupUpdateNameActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older start, login, settings, picture and chat-group screens.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest
{
	/**
	 * Kept so a test can change server state, as the token-expiry branch does with
	 * setTokenExpiresIn.
	 */
	private CampusServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.reset();
	}

	@After
	public void tearDown()
	{
		TestServer.endBackgroundWork();
	}

	private static String screen(Intent intent)
	{
		// Null stays null, so an assertion can tell that no screen started apart from the wrong
		// screen starting.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static void signIn(String user, String password) throws Exception
	{
		// validateAccount's JSON reply goes straight into the application's token. No user info or
		// classes are loaded here.
		BaseApplication.getInstance().setAccessTokenFromJson(AccountAPI.validateAccount(user, password));
	}

	private static Intent loginWith(String user, String password) throws Exception
	{
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_edit)).setText(user);
		((EditText) login.findViewById(R.id.login_passwd_edit)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Returns what settle gives after the click: the next started activity, or null when login
		// stayed on screen.
		return TestServer.settle(login);
	}

	/** The older login stores the user, logs in to chat and saves its contacts; the older splash then opens the main tabs. */
	@Test
	public void olderLoginAndSplashOpenMainTabs() throws Exception
	{
		// Contact 2 is added before login so the contacts saved during login can be checked below.
		EMChatManager.addContact("2");
		assertEquals(FragmentTabActivity.class.getName(), screen(loginWith("teacher1", "teacher123")));
		Campus campus = BaseApplication.getCampus();
		assertEquals("1", campus.getUserId());
		assertEquals("teacher", campus.getRole());
		assertEquals(2, campus.getClasszones().size());
		assertEquals("1", EMChatManager.getInstance().getCurrentUser());
		// Opens the chat database file read-only to see exactly what the login stored.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("easemob.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT username, header FROM contacts ORDER BY username", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(0) + "/" + c.getString(1));
		c.close();
		db.close();
		// Contact 2 is stored with header "#" beside an item_groups row with an empty header. The
		// ORDER BY fixes the order of the list string.
		assertEquals("[2/#, item_groups/]", rows.toString());

		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// With a token now stored, the splash goes straight to the main tabs.
		assertEquals(FragmentTabActivity.class.getName(), screen(TestServer.settle(welcome)));
	}

	/** A wrong password stays on login; the splash sends a missing or unknown token to login and refreshes one near its end. */
	@Test
	public void olderLoginAndSplashBranches() throws Exception
	{
		// settle gives null because nothing started. The login_error toast and the missing token
		// show the failure path.
		assertNull(loginWith("teacher1", "wrong"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		assertFalse(BaseApplication.getCampus().isAccessTokenExist());
		assertEquals(Login.class.getName(), screen(TestServer.settle(Robolectric.buildActivity(Welcome.class).setup().get())));

		// A token the server does not know also sends the splash to login.
		BaseApplication.getInstance().setAccessTokenFromJson("{\"access_token\":\"unknown\"}");
		assertEquals(Login.class.getName(), screen(TestServer.settle(Robolectric.buildActivity(Welcome.class).setup().get())));

		signIn("parent1", "parent123");
		String old = BaseApplication.getCampus().getAccessToken().getToken();
		// With 60 seconds left on the token, the splash refreshes it. The new token differs from
		// the old one and is written to shared preferences, and the user id becomes parent1's "2".
		server.setTokenExpiresIn(old, 60);
		assertEquals(FragmentTabActivity.class.getName(), screen(TestServer.settle(Robolectric.buildActivity(Welcome.class).setup().get())));
		String now = BaseApplication.getCampus().getAccessToken().getToken();
		assertFalse(old.equals(now));
		assertEquals(now, new AccessToken(SharedPreferencesUtil.getAccessToken()).getToken());
		assertEquals("2", BaseApplication.getCampus().getUserId());
	}

	/** The older settings keep voice in the state notifications read; logout asks first, then clears the user and opens login. */
	@Test
	public void olderSettingsVoiceAndLogout() throws Exception
	{
		signIn("teacher1", "teacher123");
		// Voice is turned on first, so clicking the first preference item can be seen turning it
		// off.
		BaseApplication.getInstance().setVoice(true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.setting_group_message_layout).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.class.getName(), screen(next));
		Settings prefs = Robolectric.buildActivity(Settings.class, next).setup().get();
		TestServer.settle(prefs);
		// The first item is voice. Clicking it clears both the in-memory flag and the stored
		// preference, while vibrate stays on.
		shadowOf(prefs.getListView()).performItemClick(0);
		assertFalse(BaseApplication.getInstance().isVoice);
		assertFalse(SharedPreferencesUtil.getVoice());
		assertTrue(BaseApplication.getInstance().isVibrate);

		settings.findViewById(R.id.setting_group_logout_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The no button leaves the token and the screen as they were. The second attempt confirms
		// with yes, which clears the token and user id, starts login and finishes.
		dialog.findViewById(R.id.menu_exit_btn_no).performClick();
		assertTrue(BaseApplication.getCampus().isAccessTokenExist());
		assertFalse(settings.isFinishing());
		settings.findViewById(R.id.setting_group_logout_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_exit_btn_yes).performClick();
		assertFalse(BaseApplication.getCampus().isAccessTokenExist());
		assertEquals("", BaseApplication.getCampus().getUserId());
		assertEquals(Login.class.getName(), screen(shadowOf(settings).getNextStartedActivity()));
		assertTrue(settings.isFinishing());

		// The standalone Exit screen, clicked through its button text, finishes with RESULT_OK.
		Exit exit = Robolectric.buildActivity(Exit.class).setup().get();
		buttonWithText(exit.getWindow().getDecorView(), "退出").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());
		assertTrue(exit.isFinishing());
	}

	private static Button buttonWithText(View v, String text)
	{
		// Depth-first search from v, taking children in order. It returns the first Button whose
		// text matches exactly, or null when none does.
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				Button b = buttonWithText(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	/** A picture taken through the older picker comes back cropped to the screen that asked; one picked in the album comes back under "selectedPic". */
	@Test
	public void olderPictureFlowReturnsPictureToCaller() throws Exception
	{
		signIn("teacher1", "teacher123");
		// Registers MediaScanner as the media store and mounts external storage, so the camera
		// path has somewhere to write and scan.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Homework homework = Robolectric.buildActivity(Homework.class).setup().get();
		GridView grid = (GridView) homework.findViewById(R.id.homework_send_image_content_gv);

		homework.findViewById(R.id.homework_photo_btn).performClick();
		Intent chooser = shadowOf(homework).getNextStartedActivity();
		assertEquals(ChatContentPictureActivity.class.getName(), screen(chooser));
		// Each picked screen is built from the intent the caller started, clicked, and its result
		// handed back by hand, since Robolectric does not pass results between activities by
		// itself.
		ChatContentPictureActivity source = Robolectric.buildActivity(ChatContentPictureActivity.class, chooser).setup().get();
		buttonWithText(source.getWindow().getDecorView(), "拍照").performClick();
		shadowOf(homework).receiveResult(chooser, shadowOf(source).getResultCode(), shadowOf(source).getResultIntent());
		Intent camera = shadowOf(homework).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's output Uri names the file to fill, and a 60x40 PNG is written there as if
		// the camera had taken it.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(homework).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(homework).getNextStartedActivity();
		assertEquals(ImageCrop.class.getName(), screen(crop));
		// ImageCrop sets its result during setup, so the result intent is read straight after
		// building it.
		ImageCrop cropper = Robolectric.buildActivity(ImageCrop.class, crop).setup().get();
		String cropped = shadowOf(cropper).getResultIntent().getStringExtra("path");
		shadowOf(homework).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("file://" + cropped, grid.getAdapter().getItem(0));
		assertEquals(40, ImageIO.read(new File(cropped)).getWidth());

		homework.findViewById(R.id.homework_photo_btn).performClick();
		chooser = shadowOf(homework).getNextStartedActivity();
		source = Robolectric.buildActivity(ChatContentPictureActivity.class, chooser).setup().get();
		buttonWithText(source.getWindow().getDecorView(), "从相册选择").performClick();
		shadowOf(homework).receiveResult(chooser, shadowOf(source).getResultCode(), shadowOf(source).getResultIntent());
		Intent folders = shadowOf(homework).getNextStartedActivity();
		assertEquals(AlbumFolderActivity.class.getName(), screen(folders));
		AlbumFolderActivity folderScreen = Robolectric.buildActivity(AlbumFolderActivity.class, folders).setup().get();
		GridView folderGrid = (GridView) folderScreen.findViewById(R.id.activity_album_folder_media_gv);
		// Exactly one folder shows, built from the paths MediaScanner has recorded.
		assertEquals(1, folderGrid.getAdapter().getCount());
		shadowOf(folderGrid).performItemClick(0);
		Intent album = shadowOf(folderScreen).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), screen(album));
		// The album is started with a limit of 8 pictures under MAX_NUM.
		assertEquals(8, album.getIntExtra(AlbumActivity.MAX_NUM, 0));
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(photo.getPath());
		shadowOf(folderScreen).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra(AlbumActivity.SELECTED_PIC, picked));
		// The folder screen finishes as soon as the album answers and passes the selection on. The
		// homework grid then holds the cropped shot and the album pick, in that order.
		assertTrue(folderScreen.isFinishing());
		shadowOf(homework).receiveResult(folders, shadowOf(folderScreen).getResultCode(), shadowOf(folderScreen).getResultIntent());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("file://" + photo.getPath(), grid.getAdapter().getItem(1));
	}

	/** Android's media store: the camera's file:// output is scanned into it (the Uri kept), a query lists what was scanned. */
	public static class MediaScanner extends ContentProvider
	{
		/**
		 * Paths in the order they were scanned. Only call() adds to the list and only query()
		 * reads it; it lives as long as the provider instance.
		 */
		private final List<String> files = new ArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// Whatever the method name, arg is taken as a file path and recorded, and the reply
			// carries that file's Uri under EXTRA_STREAM.
			files.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// One DATA column with a row per recorded path, whatever Uri, projection, selection or
			// order was asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String file : files)
				cursor.addRow(new Object[] { file });
			return cursor;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		/**
		 * Writes change nothing: insert answers null, and delete and update report 0 rows.
		 */
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/** A picture on the stub's file server is shown, zoomable, by the single-picture viewer. */
	@Test
	public void olderPictureViewerLoadsFromFileServer() throws Exception
	{
		signIn("teacher1", "teacher123");
		// Writes a real 40x30 PNG and uploads it through the app's own HTTP layer. The returned id
		// is what the viewer takes as imageUrl.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "class.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		CampusParameters params = new CampusParameters();
		params.add("access_token", BaseApplication.getCampus().getAccessToken().getToken());
		params.add("pic", png.getPath());
		String fid = new JSONObject(HttpManager.openUrl(CampusAPI.API_SERVER + "/photos", "POST", params, png.getPath())).getString("id");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleImageView.class).putExtra("imageUrl", fid);
		SimpleImageView viewer = Robolectric.buildActivity(SimpleImageView.class, intent).setup().get();
		TestServer.settle(viewer);
		ImageView image = (ImageView) viewer.findViewById(R.id.simple_image);
		// A bitmap 40 wide ties the shown image to the uploaded one. The cache file named by the
		// id shows the download was also kept locally.
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(BaseApplication.imageCache(), fid).exists());
	}

	/** The chat-group rename screen shows the group's name and changes it through the chat SDK; an empty name is refused. */
	@Test
	public void chatGroupRename() throws Exception
	{
		// The group exists in the SDK before the screen opens, so the screen can read its name by
		// groupId.
		EMGroupManager.addGroup("g1", "一年级1班家长群");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupUpdateNameActivity.class).putExtra("groupId", "g1");
		GroupUpdateNameActivity rename = Robolectric.buildActivity(GroupUpdateNameActivity.class, intent).setup().get();
		EditText input = (EditText) rename.findViewById(R.id.update_group_name_input_et);
		assertEquals("一年级1班家长群", input.getText().toString());

		// An empty name brings the toast and keeps the screen open. A new name is written through
		// the SDK before the screen finishes with RESULT_OK.
		input.setText("");
		rename.findViewById(R.id.update_group_name_commit_btn).performClick();
		assertEquals("请输入群昵称！", ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());

		input.setText("一年级1班家委会");
		rename.findViewById(R.id.update_group_name_commit_btn).performClick();
		assertEquals("一年级1班家委会", EMGroupManager.getInstance().getGroup("g1").getGroupName());
		assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
		assertTrue(rename.isFinishing());
	}
}

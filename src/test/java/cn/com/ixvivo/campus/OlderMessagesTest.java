/*
 * Drives four older message screens end to end under Robolectric. Each screen starts with the
 * intent extras it reads, and results are checked against the CampusServer that TestServer.reset()
 * returns before every test. Each test logs in, acts through clicks, dialogs and activity results
 * handed back by hand, then waits with until() so main-looper and background work can finish
 * before asserting. Outcomes are read from three places: the screen's views, the local DbManager,
 * and the server, through its recorded pushes (filtered by clientPushes) or plain HTTP GETs via
 * get(). tearDown ends background work so none of it reaches the next test.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.com.ixvivo.campus.chat.Chat;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.message.Homework;
import cn.com.ixvivo.campus.message.ReaderAppActivity;
import cn.com.ixvivo.campus.oa.OaActivity;
import cn.com.ixvivo.campus.service.thread.GetClassNoticesTask;
import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older message screens: chat with a contact, the older homework composer, the reader-app list and
 * the OA web page, each started with the extras its code reads, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderMessagesTest
{
	/**
	 * Replaced in setUp before every test, so pushes recorded by one test are never seen by
	 * another.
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

	/** Runs the main looper and background work until the condition holds (10 s at most). */
	private static void until(Activity activity, Callable<Boolean> condition) throws Exception
	{
		// The condition is checked before each settle, so a condition that already holds costs no
		// settling. After ten settles the final assertTrue fails the test instead of looping on.
		for (int i = 0; i < 10 && !condition.call(); i++)
		{
			TestServer.settle(activity);
		}
		assertTrue(condition.call());
	}

	private static List<JsonObject> clientPushes(CampusServer server)
	{
		List<JsonObject> list = new ArrayList<JsonObject>();
		// Keeps only pushes whose "source" is "client", in the server's order, so a test can index
		// them as the sequence the app sent. Every push is expected to carry a "source" field.
		for (JsonObject push : server.pushes())
		{
			if (push.get("source").getAsString().equals("client"))
			{
				list.add(push);
			}
		}
		return list;
	}

	private static String get(String url) throws IOException
	{
		// The whole body is read as UTF-8 text. Try-with-resources closes the stream even when
		// reading fails, and any connection or HTTP error surfaces as IOException and fails the
		// test.
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static File picture() throws IOException
	{
		// Writes eight fixed bytes to pic.png in the application cache dir, replacing any earlier
		// file, so the send path has a real file to upload.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		}
		return file;
	}

	/** The picture chooser (ChatContentPictureActivity) answers "album", the album answers one picture. */
	private static void pickPicture(Activity screen, File file)
	{
		// Order matters: the first started activity is the chooser, and answering it with
		// RESULT_FIRST_USER makes the screen start the album, which is then the next started
		// activity.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_FIRST_USER, null);
		Intent album = shadowOf(screen).getNextStartedActivity();
		ArrayList<String> selected = new ArrayList<String>();
		selected.add(file.getPath());
		// The path goes back as a one-element list under "selectedPic", the key the calling
		// screens read.
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedPic", selected));
	}

	/** A failed message is resent from its mark; text with a smiley and a picture go out; a short voice take is refused. */
	@Test
	public void chatResendsAFailedMessageAndSendsTextSmileyAndPicture() throws Exception
	{
		TestServer.login("teacher1", "teacher123");
		final DbManager db = BaseApplication.getDbManager();
		// Seeds one outgoing text to linkman 2, stored under user "1" and dated 600000 ms (ten
		// minutes) ago. It is then marked Fail, so the chat opens with the resend mark on its only
		// row.
		Sms failed = new Sms();
		failed.linkman = "2";
		failed.linkman_name = "李妈妈";
		failed.type = Sms.Type.SEND.getValue();
		failed.time = System.currentTimeMillis() - 600000;
		failed.content = "早上好";
		failed.read = true;
		failed.belong = "1";
		failed.uid = "failed-1";
		failed.content_type = Sms.ContentType.Sms.getValue();
		db.newSms(failed);
		db.updateSmsSendState("failed-1", Sms.SendState.Fail.getValue());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("linkman", 2)
				.putExtra("linkman_name", "李妈妈");
		// setup() runs create, start and resume, so the list is filled from the database before
		// the settle.
		final Chat chat = Robolectric.buildActivity(Chat.class, intent).setup().get();
		TestServer.settle(chat);
		assertEquals("李妈妈", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
		final ListView list = (ListView) chat.findViewById(R.id.chat_message_listview);
		assertEquals(1, list.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row, so the visibility read
		// reflects the current data rather than a recycled view.
		View mark = list.getAdapter().getView(0, null, list).findViewById(R.id.chatting_send_fail_button);
		assertEquals(View.VISIBLE, mark.getVisibility());
		mark.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog resends the message. The database row flips to Success only after
		// the server answers, hence the wait and the fresh row read afterwards.
		until(chat, () -> db.findSms("1", "2", 0).get(0).send_state == Sms.SendState.Success.getValue());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.chatting_send_fail_button).getVisibility());

		chat.findViewById(R.id.btn_face).performClick();
		GridView faces = (GridView) chat.findViewById(R.id.face_grid);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Clicking the first face puts its code in the box before the typed text is appended,
		// giving ":qq0:你好".
		faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
		EditText box = (EditText) chat.findViewById(R.id.chat_send_message);
		box.append("你好");
		chat.findViewById(R.id.chat_btn_send).performClick();
		until(chat, () -> list.getAdapter().getCount() == 2
				&& db.findSms("1", "2", 0).get(1).send_state == Sms.SendState.Success.getValue());
		TextView text = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.chatting_message);
		// The text keeps the face code as plain characters while exactly one ImageSpan draws it,
		// so what is stored and sent is the code, not an image.
		assertEquals(":qq0:你好", text.getText().toString());
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		String token = BaseApplication.getInstance().getmAccessToken().getAccess_token();
		// The same string must also appear in the server's conversation list, fetched with the
		// current access token.
		assertTrue(get(TestServer.url() + "/api/conversations?access_token=" + token).contains(":qq0:你好"));

		chat.btnCamera(null);
		pickPicture(chat, picture());
		// By now three client pushes are expected: the resend, the text and the picture, with the
		// picture as the third database row.
		until(chat, () -> clientPushes(server).size() == 3
				&& db.findSms("1", "2", 0).get(2).send_state == Sms.SendState.Success.getValue());
		List<JsonObject> pushes = clientPushes(server);
		// Null marks the picture push. Its message is "*#p" followed by the uploaded file's URL
		// under /files/photos/, so only that prefix is compared.
		String[] sent = { "早上好", ":qq0:你好", null };
		for (int i = 0; i < 3; i++)
		{
			JsonObject push = pushes.get(i);
			// All three pushes use receiverType "3" with productuserid_2, addressing contact 2
			// alone. Each title is "1", the same id the messages are stored under.
			assertEquals("3", push.get("receiverType").getAsString());
			assertEquals("productuserid_2", push.get("receiverValue").getAsString());
			JsonObject content = JsonParser.parseString(push.get("msgContent").getAsString()).getAsJsonObject();
			assertEquals("1", content.get("title").getAsString());
			if (sent[i] != null)
			{
				assertEquals(sent[i], content.get("message").getAsString());
			}
			else
			{
				assertTrue(content.get("message").getAsString().startsWith("*#p" + TestServer.url() + "/files/photos/"));
			}
		}

		chat.findViewById(R.id.btn_voice).performClick();
		View recorder = chat.findViewById(R.id.btn_voice_recorder);
		assertEquals(View.VISIBLE, recorder.getVisibility());
		// A down and an up with the same zero time make a take of no length. The screen answers
		// with a toast, and the count staying at 3 shows nothing was stored.
		recorder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		recorder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals(3, db.findSms("1", "2", 0).size());
	}

	/** Classes and a picture chosen, the homework goes out as one notice per class and one push to the class tags. */
	@Test
	public void homeworkComposerSendsOneNoticePerClassAndPushesToTheClassTags() throws Exception
	{
		TestServer.login("teacher1", "teacher123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Homework.class)
				.putExtra("MultimediaMsgType", MultimediaMsg.MsgType.HOMEWORK.getValue());
		final Homework homework = Robolectric.buildActivity(Homework.class, intent).setup().get();
		assertEquals(homework.getString(R.string.homework), ((TextView) homework.findViewById(R.id.homework_title)).getText().toString());

		// addClass starts the class picker with both of the teacher's classes in "classList".
		// Returning the picker's own extras selects both.
		homework.addClass(null);
		Intent picker = shadowOf(homework).getNextStartedActivity();
		assertEquals(2, ((List<?>) picker.getExtras().get("classList")).size());
		shadowOf(homework).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtras(picker.getExtras()));
		homework.findViewById(R.id.homework_photo_btn).performClick();
		pickPicture(homework, picture());
		((EditText) homework.findViewById(R.id.homework_sendmessage)).setText("背诵第一课");
		homework.findViewById(R.id.homework_send_btn).performClick();
		// The composer finishes itself once the send is done, so isFinishing marks the end of the
		// send.
		until(homework, () -> homework.isFinishing());

		List<JsonObject> pushes = clientPushes(server);
		assertEquals(1, pushes.size());
		// receiverType "2" addresses tags: both class zones, comma-joined, in a single push, while
		// the database gets one notice per class.
		assertEquals("2", pushes.get(0).get("receiverType").getAsString());
		assertEquals("productclasszone_101,productclasszone_102", pushes.get(0).get("receiverValue").getAsString());
		// msgContent is JSON whose "message" is itself a JSON string, hence the two parses.
		JsonObject body = JsonParser.parseString(JsonParser.parseString(pushes.get(0).get("msgContent").getAsString())
				.getAsJsonObject().get("message").getAsString()).getAsJsonObject();
		assertEquals("背诵第一课", body.get("text").getAsString());
		assertEquals(1, body.getAsJsonArray("photos").size());

		List<MultimediaMsg> stored = BaseApplication.getDbManager().getAllMultimediaMsg("1", MultimediaMsg.MsgType.HOMEWORK.getValue());
		Set<String> classes = new HashSet<String>();
		// Matching on the text keeps other homework in the database out. Each match must hold
		// exactly one photo, and the matches' class ids together must be exactly 101 and 102.
		for (MultimediaMsg msg : stored)
		{
			if ("背诵第一课".equals(msg.content_text))
			{
				assertEquals(1, new JSONArray(msg.content_photo).length());
				classes.add(msg.classId);
			}
		}
		assertEquals(Set.of("101", "102"), classes);
		assertTrue(get(TestServer.url() + "/api/classzones/102/notices?access_token="
				+ BaseApplication.getInstance().getmAccessToken().getAccess_token()).contains("背诵第一课"));
	}

	/** Synced notices are listed one row per date; a row opens the notice list with the extras it reads. */
	@Test
	public void readerAppListGroupsNoticesByDateAndOpensTheNoticeList() throws Exception
	{
		TestServer.login("teacher1", "teacher123");
		// Runs the notice sync to completion (10 s at most) so the database holds what the list
		// reads. The number of distinct notice dates is the expected row count.
		new GetClassNoticesTask(RuntimeEnvironment.getApplication()).execute().get(10, TimeUnit.SECONDS);
		Set<String> dates = new HashSet<String>();
		for (MultimediaMsg msg : BaseApplication.getDbManager().getAllMultimediaMsg("1", MultimediaMsg.MsgType.NOTICE.getValue()))
		{
			dates.add(msg.date);
		}
		assertTrue(dates.size() > 0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderAppActivity.class)
				.putExtra("readerappcode", "*#ReaderApp_2").putExtra("readerappname", "学校通知");
		ReaderAppActivity screen = Robolectric.buildActivity(ReaderAppActivity.class, intent).setup().get();
		assertEquals("学校通知", ((TextView) screen.findViewById(R.id.renrentong_reader_app_name)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.renrentong_reader_app_listview);
		assertEquals(dates.size(), list.getAdapter().getCount());
		// populateItems lays out the rows so performItemClick has a child view to click.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReaderAppDetailDefaultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("*#ReaderApp_2", next.getStringExtra("readerappcode"));
		assertEquals("学校通知", next.getStringExtra("readerappname"));
		// Building the detail screen from that intent checks that it starts from those extras
		// without throwing.
		Robolectric.buildActivity(ReaderAppDetailDefaultActivity.class, next).setup();
	}

	/** The OA page loads the campus server's OA login with the user's id and token, marks OA read, closes on oa.back(). */
	@Test
	public void oaPageLoadsTheOaLoginMarksOaReadAndClosesOnBack() throws Exception
	{
		TestServer.login("officer1", "officer123");
		DbManager db = BaseApplication.getDbManager();
		// Seeds one OA message for user 5 that counts as new, so the drop in the count after
		// opening the page can be seen.
		Sms oa = new Sms();
		oa.linkman = "0";
		oa.type = Sms.Type.RECEIVE.getValue();
		oa.time = System.currentTimeMillis();
		oa.content = "新的公文";
		oa.belong = "5";
		oa.uid = "oa-1";
		oa.content_type = Sms.ContentType.OA.getValue();
		db.newSms(oa);
		assertEquals(1, db.countNewSms("5", Sms.ContentType.OA.getValue()));

		OaActivity screen = Robolectric.buildActivity(OaActivity.class).setup().get();
		WebView page = (WebView) screen.findViewById(R.id.oa_wv);
		String token = BaseApplication.getInstance().getmAccessToken().getAccess_token();
		// Expected URL: the server address, the OA login action, user id 5 and the current access
		// token.
		String url = TestServer.url() + "/renrent/mobileLogin.action?id=5&token=" + token;
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertTrue(get(url).contains("欢迎进入办公系统"));
		// Only opening the screen happened in between, so the count dropping from 1 to 0 shows the
		// screen itself marks OA read.
		assertEquals(0, db.countNewSms("5", Sms.ContentType.OA.getValue()));

		// The object the page registered as "oa" is called through reflection, as page script
		// would call it. setAccessible lets the call through even if its class is not public.
		Object oaObject = shadowOf(page).getJavascriptInterface("oa");
		Method back = oaObject.getClass().getMethod("back");
		back.setAccessible(true);
		back.invoke(oaObject);
		assertTrue(screen.isFinishing());
	}
}

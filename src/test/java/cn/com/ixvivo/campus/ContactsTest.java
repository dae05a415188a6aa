package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.task.GetClassMembersTask;
import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.FriendInfoActivity;
import cn.com.ixvivo.campus.ui.activity.OfficerInfoActivity;
import cn.com.ixvivo.campus.ui.fragment.ContactlistFragment;
import cn.com.ixvivo.campus.util.MyTagAliasCallback;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab (role tabs, class picker, officer list), friend and officer info, class member sync and push tags. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	private CampusServer server;
	private Activity tab;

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

	/** Logs in, lets the start-up work finish and opens the contacts tab. */
	private View contacts(String user, String password) throws Exception
	{
		tab = TestServer.login(user, password);
		TestServer.settle(tab);
		tab.findViewById(R.id.fragment_tab_contacts_layout).performClick();
		return ContactlistFragment.mInstance.getView();
	}

	/** The rows as the user sees them: the letter header where one shows, then the name. */
	private List<String> rows()
	{
		ListView list = (ListView) ContactlistFragment.mInstance.getView().findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.header);
			rows.add((header.getVisibility() == View.VISIBLE ? header.getText() + " " : "")
					+ ((TextView) row.findViewById(R.id.name)).getText());
		}
		return rows;
	}

	private List<String> rowsOf(int roleTab)
	{
		tab.findViewById(roleTab).performClick();
		return rows();
	}

	/** Clicks the row of that name and returns the screen it starts. */
	private Intent open(String name)
	{
		ListView list = (ListView) ContactlistFragment.mInstance.getView().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
				row.performClick();
		}
		return shadowOf(tab).getNextStartedActivity();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void chooseClass(View contacts, int picker, int index) throws Exception
	{
		contacts.findViewById(picker).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
	}

	private int registers()
	{
		int n = 0;
		for (JsonObject o : server.analyzeRecords())
			if (o.get("path").getAsString().equals("/analyze/register"))
				n++;
		return n;
	}

	/** A teacher's role tabs list the first class's members from the database, by pinyin with letter headers; the sidebar jumps to a letter. */
	@Test
	public void roleTabsListTheClassMembersByPinyinWithLetterHeaders() throws Exception
	{
		View contacts = contacts("teacher1", "teacher123");
		assertEquals("一年级1班", ((TextView) contacts.findViewById(R.id.message_title)).getText().toString());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.class_selector).getVisibility());
		assertEquals(Arrays.asList("L 李妈妈", "Z 张爸爸"), rows());
		assertEquals(Arrays.asList("L 李小明", "Z 张小红"), rowsOf(R.id.friends_role_student));
		assertEquals(Arrays.asList(), rowsOf(R.id.friends_role_teacher));
		assertEquals(Arrays.asList("L 李妈妈", "Z 张爸爸"), rowsOf(R.id.friends_role_family));

		View sidebar = contacts.findViewById(R.id.sidebar);
		ListView list = (ListView) contacts.findViewById(R.id.list);
		float z = sidebar.getHeight() * 25.5f / 27;
		sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, z, 0));
		TextView floating = (TextView) contacts.findViewById(R.id.floating_header);
		assertEquals("Z", floating.getText().toString());
		assertEquals(View.VISIBLE, floating.getVisibility());
		TestServer.settle(tab);
		assertEquals(1, list.getSelectedItemPosition());
		sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, z, 0));
		assertEquals(View.GONE, floating.getVisibility());
	}

	/** The class picker fetches the chosen class and lists it; members who left that class are dropped. */
	@Test
	public void classPickerFetchesTheChosenClassAndDropsWhoLeftIt() throws Exception
	{
		View contacts = contacts("teacher1", "teacher123");
		Friend left = new Friend();
		left.id = 99;
		left.name = "周妈妈";
		left.pinyin_name = "zhoumama";
		left.identity = "family";
		left.isfriend = 'Y';
		left.className = "一年级2班";
		BaseApplication.getDbManager().newFriend(left, "1");

		chooseClass(contacts, R.id.message_title, 1);
		assertEquals("一年级2班", ((TextView) contacts.findViewById(R.id.message_title)).getText().toString());
		assertEquals(Arrays.asList("Z 周妈妈"), rows());
		TestServer.settle(tab);
		assertEquals(Arrays.asList(), rows());
		assertEquals(View.GONE, contacts.findViewById(R.id.loading_progressbar).getVisibility());

		chooseClass(contacts, R.id.class_selector, 0);
		TestServer.settle(tab);
		assertEquals("一年级1班", ((TextView) contacts.findViewById(R.id.message_title)).getText().toString());
		assertEquals(Arrays.asList("L 李妈妈", "Z 张爸爸"), rows());
	}

	/** A fetch the server refuses shows the code's toast and keeps what is stored. */
	@Test
	public void failedFetchShowsTheToast() throws Exception
	{
		View contacts = contacts("teacher1", "teacher123");
		server.reset(); // the server forgets the session
		chooseClass(contacts, R.id.class_selector, 0);
		TestServer.settle(tab);
		assertEquals("通讯录数据获取失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, contacts.findViewById(R.id.loading_progressbar).getVisibility());
		assertEquals(Arrays.asList("L 李妈妈", "Z 张爸爸"), rows());
	}

	/** An officer sees the officers of the office, by pinyin with letter headers; a row opens the officer's info. */
	@Test
	public void officerSeesTheOfficerListAndOpensAnOfficer() throws Exception
	{
		View contacts = contacts("officer1", "officer123");
		assertEquals("区教育局", ((TextView) contacts.findViewById(R.id.message_title)).getText().toString());
		assertEquals(View.GONE, contacts.findViewById(R.id.class_selector).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.contacts_role_layout).getVisibility());
		assertEquals(Arrays.asList("Q 钱干事", "Z 赵科长"), rows());

		Intent next = open("钱干事");
		assertEquals(OfficerInfoActivity.class.getName(), next.getComponent().getClassName());
		Activity info = Robolectric.buildActivity(OfficerInfoActivity.class, next).setup().get();
		assertEquals("钱干事", text(info, R.id.officer_info_name));
		assertEquals("13800000006", text(info, R.id.officer_info_phone));
		assertEquals("基础教育科", text(info, R.id.officer_info_department_name));
		assertEquals("干事", text(info, R.id.officer_info_duty_name));
	}

	/** An officer who is also in a class gets the officer list, and no fetch for a class picker that officers lack. */
	@Test
	public void officerInAClassSeesTheOfficerList() throws Exception
	{
		server.joinClass(5, 101);
		View contacts = contacts("officer1", "officer123");
		TestServer.settle(tab);
		assertEquals(View.GONE, contacts.findViewById(R.id.loading_progressbar).getVisibility());
		assertEquals(Arrays.asList("Q 钱干事", "Z 赵科长"), rows());
	}

	/** A contact row opens the friend's info; a teacher gets the call row, which dials the member's number. */
	@Test
	public void friendInfoShowsTheMemberAndATeacherCallsThem() throws Exception
	{
		contacts("teacher1", "teacher123");
		Intent next = open("李妈妈");
		assertEquals(FriendInfoActivity.class.getName(), next.getComponent().getClassName());
		Activity info = Robolectric.buildActivity(FriendInfoActivity.class, next).setup().get();
		assertEquals("李妈妈", text(info, R.id.friend_info_name));
		assertEquals("parent1", text(info, R.id.friend_info_username));
		assertEquals(R.drawable.family, shadowOf(((ImageView) info.findViewById(R.id.friend_info_role)).getDrawable()).getCreatedFromResId());
		assertEquals("实验小学", text(info, R.id.friend_info_school_name));
		assertEquals("一年级1班", text(info, R.id.friend_info_class_name));
		assertEquals(View.VISIBLE, info.findViewById(R.id.callLayout).getVisibility());
		info.findViewById(R.id.call).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
	}

	/** No call row for a member without a phone number, nor for an account that is no teacher. */
	@Test
	public void callRowOnlyForATeacherAndAMemberWithAPhone() throws Exception
	{
		contacts("teacher1", "teacher123");
		cn.com.ixvivo.campus.db.DbManager.getSQLiteDatabase().execSQL("UPDATE friends SET cellphone='' WHERE user_id=8");
		tab.findViewById(R.id.friends_role_family).performClick();
		Activity info = Robolectric.buildActivity(FriendInfoActivity.class, open("张爸爸")).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.callLayout).getVisibility());

		contacts("parent1", "parent123");
		info = Robolectric.buildActivity(FriendInfoActivity.class, open("王老师")).setup().get();
		assertEquals("王老师", text(info, R.id.friend_info_name));
		assertEquals(R.drawable.teacher, shadowOf(((ImageView) info.findViewById(R.id.friend_info_role)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, info.findViewById(R.id.callLayout).getVisibility());
	}

	/** The main tab's sync stores the class members, gives JPush the user's alias and a tag per class, keeps the flag and records the register. */
	@Test
	public void syncStoresMembersAndRegistersAliasAndClassTags() throws Exception
	{
		contacts("parent1", "parent123");
		Friend student = BaseApplication.getDbManager().findFriend("3", "2");
		assertEquals("李小明", student.name);
		assertEquals("student", student.identity);
		assertEquals("一年级1班", student.className);
		assertEquals("实验小学", student.schName);
		assertEquals("productuserid_2", JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().contains("productclasszone_101"));
		assertTrue(BaseApplication.getInstance().JPushTagAliasSetSuccess);
		assertTrue(SharedPreferencesUtil.getJPushTagAliasSetSuccess());
		JsonObject register = null;
		for (JsonObject o : server.analyzeRecords())
			if (o.get("path").getAsString().equals("/analyze/register"))
				register = o;
		assertEquals("productuserid_2", register.get("alias").getAsString());
		assertTrue(register.get("tags").getAsString().contains("productclasszone_101"));
	}

	/** With two classes each class gets its tag, and a sync that runs again keeps the contacts the tab fetched. */
	@Test
	public void syncWithTwoClassesTagsBothAndKeepsTheFetchedContacts() throws Exception
	{
		contacts("teacher1", "teacher123");
		assertEquals("productuserid_1", JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().containsAll(Arrays.asList("productclasszone_101", "productclasszone_102")));

		RunAsyTask.executeAsyncTask(new GetClassMembersTask(tab));
		TestServer.settle(tab);
		assertEquals(Arrays.asList("L 李妈妈", "Z 张爸爸"), rowsOf(R.id.friends_role_family));
	}

	/** A failing JPush code is sent again and then kept as a success; 6008 is not retried; a code the list lacks is retried too. */
	@Test
	public void failingJPushCodesRetryAsTheCodeSays() throws Exception
	{
		contacts("parent1", "parent123");
		HashSet<String> tags = new HashSet<String>(Arrays.asList("productclasszone_101"));
		int before = registers();

		BaseApplication.getInstance().setJPushTagAliasSetSuccess(false);
		new MyTagAliasCallback(tab).gotResult(6008, "productuserid_2", tags);
		TestServer.settle(tab);
		assertFalse(SharedPreferencesUtil.getJPushTagAliasSetSuccess());
		assertEquals(before, registers());

		new MyTagAliasCallback(tab).gotResult(6002, "productuserid_2", tags);
		TestServer.settle(tab);
		assertTrue(SharedPreferencesUtil.getJPushTagAliasSetSuccess());
		assertEquals(before + 1, registers());

		BaseApplication.getInstance().setJPushTagAliasSetSuccess(false);
		new MyTagAliasCallback(tab).gotResult(6011, "productuserid_2", tags);
		TestServer.settle(tab);
		assertTrue(SharedPreferencesUtil.getJPushTagAliasSetSuccess());
		assertEquals(before + 2, registers());
	}
}

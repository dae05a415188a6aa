package cn.com.ixvivo.campus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
	private CampusServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.reset();
	}

	private static String text(Activity a, int id)
	{
		View v = a.findViewById(id);
		return ((TextView) v).getText().toString() + (v.getVisibility() == View.VISIBLE ? "" : "(hidden)");
	}

	@Test
	public void probe() throws Exception
	{
		Activity tab = TestServer.login("parent1", "parent123");
		TestServer.settle(tab);
		System.out.println("PROBE tab=" + tab.getClass().getName());
		for (int id : new int[] { R.id.renrentong_message_notice_count, R.id.renrentong_message_notice_text,
				R.id.renrentong_message_homework_count, R.id.renrentong_message_homework_text,
				R.id.renrentong_message_letter_count, R.id.renrentong_message_letter_text,
				R.id.renrentong_message_attendance_count, R.id.renrentong_message_attendance_text,
				R.id.renrentong_message_platform_count, R.id.renrentong_message_platform_text, R.id.desktop_weixin_count })
			System.out.println("PROBE " + tab.getResources().getResourceEntryName(id) + "=" + text(tab, id));
		tab.findViewById(R.id.headerview_4_renrentong_homework_layout).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		System.out.println("PROBE next=" + next);
		ReaderAppDetailDefaultActivity list = Robolectric.buildActivity(ReaderAppDetailDefaultActivity.class, next).setup().get();
		TestServer.settle(list);
		ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.renrentong_reader_app_item_detail_listview)).getRefreshableView();
		System.out.println("PROBE rows=" + lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		for (int id : new int[] { R.id.renrentong_reader_app_item_detail_sender, R.id.renrentong_reader_app_item_detail_title,
				R.id.renrentong_reader_app_item_detail_content_text, R.id.feedback, R.id.delete, R.id.renrentong_reader_app_item_detail_time })
		{
			View v = row.findViewById(id);
			System.out.println("PROBE row " + list.getResources().getResourceEntryName(id) + "=" + ((TextView) v).getText() + " vis=" + v.getVisibility());
		}
	}
}

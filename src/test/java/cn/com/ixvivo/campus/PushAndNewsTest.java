package cn.com.ixvivo.campus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.Attendances;
import cn.com.ixvivo.campus.ui.activity.PublicOAMainActivity;
import cn.com.ixvivo.campus.ui.activity.PublicPlatformMainActivity;
import cn.jpush.android.api.JPushInterface;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndNewsTest
{
	private CampusServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.reset();
	}

	static String texts(View v)
	{
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	static void collect(View v, StringBuilder b)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}

	@Test
	public void probeAttendance() throws Exception
	{
		Activity tab = TestServer.login("parent1", "parent123");
		TestServer.settle(tab);
		System.out.println("PROBE tab " + texts(tab.getWindow().getDecorView()));
		tab.findViewById(R.id.headerview_4_renrentong_attendance_layout).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		System.out.println("PROBE next " + next);
		Attendances a = Robolectric.buildActivity(Attendances.class, next).setup().get();
		TestServer.settle(a);
		ListView lv = (ListView) a.findViewById(R.id.attendance_listview);
		shadowOf(lv).populateItems();
		System.out.println("PROBE att " + texts(a.getWindow().getDecorView()));
		System.out.println("PROBE db " + BaseApplication.getDbManager().getAllAttendance("2").size());
		a.finish();
		TestServer.settle(tab);
		System.out.println("PROBE tab " + texts(tab.getWindow().getDecorView()));
		push("0", "{\"jpush_message_content_type\":8,\"jpush_message_send_time\":" + System.currentTimeMillis() + "}", "考勤");
		TestServer.settle(tab);
		System.out.println("PROBE tab " + texts(tab.getWindow().getDecorView()));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("PROBE notif " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText() + " -> " + shadowOf(n.contentIntent).getSavedIntent());
	}

	@Test
	public void probeNews() throws Exception
	{
		Activity tab = TestServer.login("officer1", "officer123");
		TestServer.settle(tab);
		System.out.println("PROBE tab " + texts(tab.getWindow().getDecorView()));
		tab.findViewById(R.id.headerview_4_renrentong_news_layout).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		PublicPlatformMainActivity a = Robolectric.buildActivity(PublicPlatformMainActivity.class, next).setup().get();
		TestServer.settle(a);
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lstNews)).getRefreshableView();
		shadowOf(lv).populateItems();
		System.out.println("PROBE news " + lv.getCount() + " " + texts(a.getWindow().getDecorView()));
		tab.findViewById(R.id.headerview_4_renrentong_oa_layout).performClick();
		next = shadowOf(tab).getNextStartedActivity();
		PublicOAMainActivity o = Robolectric.buildActivity(PublicOAMainActivity.class, next).setup().get();
		TestServer.settle(o);
		lv = ((PullToRefreshListView) o.findViewById(R.id.oa_list_news)).getRefreshableView();
		shadowOf(lv).populateItems();
		System.out.println("PROBE oa " + lv.getCount() + " " + texts(o.getWindow().getDecorView()));
	}

	private void push(String from, String extras, String message)
	{
		Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		i.putExtra(JPushInterface.EXTRA_TITLE, from);
		i.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		i.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		ShadowLooper.idleMainLooper();
	}
}

package cn.com.ixvivo.campus;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.stub.CampusServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest
{
	private CampusServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.reset();
	}

	@Test
	public void explore() throws Exception
	{
		Activity tabs = TestServer.login("teacher1", "teacher123");
		tabs.findViewById(R.id.fragment_tab_discovery_layout).performClick();
		TestServer.settle(tabs);
		final StringBuilder err = new StringBuilder();
		for (int i = 0; i < 21; i++)
			new ClasszonesAPI().createPost(new RequestListener() {
				public void onComplete(String r) {}
				public void onIOException(java.io.IOException e) { err.append(e); }
				public void onError(CampusException e) { err.append(e); }
			}, new String[] {"101"}, "第" + i + "条\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12", new ArrayList<String>(java.util.Arrays.asList("public")), new ArrayList<String>());
		System.out.println("ERR " + err);
		PullToRefreshListView ptr = (PullToRefreshListView) tabs.findViewById(R.id.classzone_posts_pulldownview);
		ListView list = ptr.getRefreshableView();
		System.out.println("PTR size " + ptr.getWidth() + "x" + ptr.getHeight() + " mode " + ptr.getMode());
		pull(ptr, true);
		TestServer.settle(tabs);
		System.out.println("AFTER DOWN COUNT " + list.getAdapter().getCount() + " children " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++)
			dump(list.getChildAt(i), "");
		for (int k = 0; k < 100; k++) list.scrollListBy(300);
		TestServer.settle(tabs);
		System.out.println("LASTVIS0 " + list.getLastVisiblePosition() + " first " + list.getFirstVisiblePosition());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("LASTVIS " + list.getLastVisiblePosition() + " first " + list.getFirstVisiblePosition() + " count " + list.getCount() + " lastbottom " + list.getChildAt(list.getChildCount()-1).getBottom() + " listbottom " + list.getBottom()+ " state " + ptr.getState() + " cur " + ptr.getCurrentMode());
		pull(ptr, false);
		System.out.println("STATE " + ptr.getState() + " cur " + ptr.getCurrentMode());
		TestServer.settle(tabs);
		System.out.println("AFTER UP COUNT " + list.getAdapter().getCount() + " toast " + ShadowToast.getTextOfLatestToast());
		for (int k = 0; k < 100; k++) list.scrollListBy(300);
		TestServer.settle(tabs);
		pull(ptr, false);
		TestServer.settle(tabs);
		System.out.println("AFTER UP2 COUNT " + list.getAdapter().getCount() + " toast " + ShadowToast.getTextOfLatestToast());
	}

	private void pull(PullToRefreshListView ptr, boolean down)
	{
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f, y = down ? 50 : ptr.getHeight() - 50;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
		{
			y += down ? 60 : -60;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void dump(View v, String ind)
	{
		if (v instanceof TextView)
			System.out.println(ind + v.getClass().getSimpleName() + " " + ((TextView) v).getText() + " vis=" + v.getVisibility() + " lines=" + ((TextView) v).getLineCount());
		else
			System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				dump(((ViewGroup) v).getChildAt(k), ind + "  ");
	}
}

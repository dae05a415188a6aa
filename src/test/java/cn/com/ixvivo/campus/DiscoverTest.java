package cn.com.ixvivo.campus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		ListView list = ((PullToRefreshListView) tabs.findViewById(R.id.classzone_posts_pulldownview)).getRefreshableView();
		System.out.println("COUNT " + list.getAdapter().getCount() + " children " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++)
			dump(list.getChildAt(i), "");
		System.out.println("CLASSNAME " + ((TextView) tabs.findViewById(R.id.classzone_post_classname)).getText());
	}

	private void dump(View v, String ind)
	{
		if (v instanceof TextView)
			System.out.println(ind + v.getClass().getSimpleName() + " " + ((TextView) v).getText() + " vis=" + v.getVisibility());
		else
			System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				dump(((ViewGroup) v).getChildAt(k), ind + "  ");
	}
}

package cn.com.ixvivo.campus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.ActiveActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest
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
		Activity tab = TestServer.login("parent1", "parent123");
		TestServer.settle(tab);
		System.out.println("BADGE " + tab.findViewById(R.id.desktop_diconver_new).getVisibility());
		System.out.println("ACTIVES " + BaseApplication.getDbManager().getActive().size());
		tab.findViewById(R.id.fragment_tab_discovery_layout).performClick();
		tab.findViewById(R.id.goto_active).performClick();
		Intent i = shadowOf(tab).getNextStartedActivity();
		ActiveActivity list = Robolectric.buildActivity(ActiveActivity.class, i).setup().get();
		TestServer.settle(list);
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.active_pullToRefreshListview)).getRefreshableView();
		System.out.println("CHILDREN " + lv.getChildCount() + " count " + lv.getAdapter().getCount() + " headers " + lv.getHeaderViewsCount());
		for (int k = 0; k < lv.getChildCount(); k++)
			dump(lv.getChildAt(k), "");
	}

	static void dump(View v, String ind)
	{
		System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup)
			for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++)
				dump(((android.view.ViewGroup) v).getChildAt(k), ind + "  ");
	}
}

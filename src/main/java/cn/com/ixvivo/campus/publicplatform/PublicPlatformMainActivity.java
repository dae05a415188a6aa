/*
 * Shows a user's grouped public-platform news from the local database and pulls further pages from
 * the server into that database. onCreate sets up the image loader and views, then init() renders
 * what is already stored and starts a GetActiveTask. The task builds the request URL from the
 * shared mCurrentPage and fetches the response. parseJsonArrayNews saves each item and updates
 * mCurrentPage and mListSelect, and onPostExecute calls freshData() to reload and redraw the list.
 * Pull-to-refresh and the "refresh_action_posts" or "refresh_actions" broadcasts go through the
 * same task or freshData() path.
 */
package cn.com.ixvivo.campus.publicplatform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicPlatformMainActivity extends Activity {

	PopupWindow popWin;
	PullToRefreshListView mListNewsView;
	/**
	 * List row to select after a reload; parseJsonArrayNews() resets it to 0 and adds to it, and a
	 * task started with true overwrites it with the row count read before the fetch.
	 */
	private int mListSelect = 0;
	private String URLNEWS = "http://203.0.113.10:9292/campus/getMobileNews.action";
	private PublicPlatformNewsAdapter mAdapter;
	/**
	 * One inner list per news group; the adapter draws each inner list as a single row.
	 */
	private List<List<PlatformNews>> mListNews;
	private RefreshUI refreshUI;
	// 滚动条距离顶端有多远
	private int scrolledX;
	private int scrolledY;
	LinearLayout linearLayoutNews;

	LinearLayout layoutBottom;
	ScrollView newsScollView;
	ProgressBar showNewsProgressBar;

	ListView listViewSubMenu;
	private ImageView mRefresh;
	private RotateAnimation rotateAnimation;
	/**
	 * Last page number the server reported; it starts at 0, so the first request carries no page
	 * parameter.
	 */
	private int mCurrentPage;

	/**
	 * Rounds to the nearest pixel for positive values, e.g. density 2.0 and 10.3dp give 20.6 + 0.5
	 * = 21.1, truncated to 21.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px with the same half-up rounding, e.g. 45px at density 2.0 gives 22.5 + 0.5
	 * = 23.
	 */
	public int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The ImageLoader singleton must be initialised before init() creates the adapter, because
		// the adapter asks it to display images for every row.
		ImageLoaderConfiguration configuration = 
				ImageLoaderConfiguration.createDefault(this);
		ImageLoader.getInstance().init(
				configuration);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_platform);
		findViewById();	
		init();
		setListener();
		View back = findViewById(R.id.about_me_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Marks this user's stored platform messages as read once the screen has been built.
		BaseApplication.getDbManager().updatePlatformIsRead(
				BaseApplication.getCampus().getUserId());
	

	}

	
	private void setListener() {


		// 设置滚动条状态监听器
		mListNewsView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The offsets are saved only when scrolling stops, and freshData() restores them
				// after each reload.
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = mListNewsView.getScrollX();
					scrolledY = mListNewsView.getScrollY();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// 设置下拉刷新
		mListNewsView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// A pull-to-refresh passes false, so the rotating refresh icon stays hidden and
				// the list keeps the selection computed while parsing.
				new GetActiveTask().execute(false);

			}
		});
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in init(); without it the receiver would outlive
		// the activity.
		unregisterReceiver(refreshUI);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Runs on the task's background thread and writes mCurrentPage and mListSelect as it goes. Any
	 * JSONException stops the parse, and the items already saved stay saved.
	 */
	public void parseJsonArrayNews(String result) {
		try {
			// On an empty or failed response the JSONObject constructor throws before mCurrentPage
			// is assigned, so the page stays unchanged while the selection is already 0.
			mListSelect = 0;

			JSONArray jsonArray = new JSONObject(result).getJSONArray("datas");
			// A response without "current_page" counts as page 1, so the next request asks for
			// page 2.
			mCurrentPage = new JSONObject(result).optInt("current_page",1);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray jsonNews = jsonArray.getJSONObject(i)
						.getJSONObject("group").getJSONArray("news");
				// Every item in a group gets the id of the group's first item as its parent id.
				int parentId = 0;
				for (int j = 0; j < jsonNews.length(); j++) {
					PlatformNews pn = new PlatformNews();
					JSONObject jsonObject = jsonNews.getJSONObject(j)
							.getJSONObject("new");
					pn.setAuthor(jsonObject.getString("author"));
					pn.setCreatedAt(jsonObject.getString("created_at"));
					pn.setDescription(jsonObject.getString("description"));
					pn.setMsgType(jsonObject.getString("msg_type"));
					pn.setPicUrl(jsonObject.getString("pic_url"));
					pn.setTitle(jsonObject.getString("title"));
					pn.setUrl(jsonObject.getString("url"));
					int id = Integer.valueOf(jsonObject.getString("id"));
					pn.setId(id);
					pn.setRead(1);
					pn.setBelong(BaseApplication.getCampus().getUserId());
					if (j == 0) {
						parentId = id;
					}
					pn.setParentId(parentId);

					// Position style inside the group: a lone item gets 3. A group of three gets
					// 0, 1 and 2 for first, middle and last, and any longer group gets 1 for every
					// middle item.
					if (jsonNews.length() == 1) {
						pn.setShowViewStyle(3);
					} else if (j == 0) {
						pn.setShowViewStyle(0);
					} else if (j == jsonNews.length() - 1) {
						pn.setShowViewStyle(2);
					} else {
						pn.setShowViewStyle(1);
					}
					// Adds up whatever savePlatformMsg returns for each item; the total becomes
					// the row selected after the reload.
					mListSelect += BaseApplication.getDbManager()
							.savePlatformMsg(pn);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}



	/**
	 * Blocking GET that returns the body only for HTTP 200 with an entity; any other status or an
	 * exception yields "", which the parser then rejects.
	 */
	private String connServerForResult(String srt) {

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet;
		String strResult = "";
		try {
			httpGet = new HttpGet(srt);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					strResult = EntityUtils.toString(entity);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}

	private void findViewById() {

		mListNewsView = (PullToRefreshListView) findViewById(R.id.lstNews);
		mRefresh = (ImageView) findViewById(R.id.platform_refresh_iv);
		layoutBottom = (LinearLayout) findViewById(R.id.public_num_bottom_layout);
		showNewsProgressBar = (ProgressBar) findViewById(R.id.showNews_progressbar);

	}

	/**
	 * The rotation spins the refresh icon around its own centre for as long as a first load is
	 * running.
	 */
	private void init() {
		rotateAnimation = new RotateAnimation(0, 359,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		//动画时间1s
		rotateAnimation.setDuration(1000);
		//-1表示无限循环
		rotateAnimation.setRepeatCount(-1);
		
		// Renders what the database already holds before any network call, so cached news shows at
		// once.
		freshData();
		// 设置刷新数据通知。
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refresh_action_posts");
		intentFilter.addAction("refresh_actions");
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, intentFilter);
		// true asks the task to show the spinning icon and to select the row count as it stood
		// before the fetch.
		new GetActiveTask().execute(true);
	}

	/**
	 * Re-reads the whole list from the database. It creates the adapter on the first call and only
	 * swaps the data and notifies it on later calls.
	 */
	private void freshData() {
		if (mListNews == null) {
			mListNews = new ArrayList<List<PlatformNews>>();
		}

		// The query result replaces the list created above, so that empty list is never used.
		mListNews = BaseApplication.getDbManager().getPlatformNews(
				BaseApplication.getCampus().getUserId());
		
		if (mAdapter == null) {
			mAdapter = new PublicPlatformNewsAdapter(
					this, mListNews);
			mListNewsView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(mListNews);
			mAdapter.notifyDataSetChanged();
		}
		
		// Puts the list back at the saved scroll offsets, then selects mListSelect.
		mListNewsView.scrollTo(scrolledX, scrolledY);
		mListNewsView.getRefreshableView().setSelection(mListSelect);
	}

	/**
	 * The Boolean argument marks a first load; progress values of true and false show and hide the
	 * rotating refresh icon.
	 */
	class GetActiveTask extends AsyncTask<Boolean, Boolean, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			if (params[0]) {
				publishProgress(true);
			}

			// Requests three groups per page for the current user, authenticated by the stored
			// access token.
			String url = URLNEWS + "?access_token="
					+ BaseApplication.getCampus().getAccessToken().getToken()
					+ "&&uid=" + BaseApplication.getCampus().getUserId()
					+ "&&per_page=" + 3;
			
			// With mCurrentPage 0 no page is sent; after a response reporting page 2, the next
			// call asks for page 3.
			if (mCurrentPage >= 1) {
				url = url + "&&page=" + (mCurrentPage+1);
			}
			String newsStr = connServerForResult(url);
			parseJsonArrayNews(newsStr);			
			if (params[0]) {
				// mListNews still holds the rows loaded before this fetch, so the selection lands
				// on the first row after them.
				mListSelect = mListNews.size();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... value) {

			if (value[0]) {
				mRefresh.setVisibility(View.VISIBLE);
				mRefresh.startAnimation(rotateAnimation);
			} else {
				mRefresh.clearAnimation();
				mRefresh.setVisibility(View.GONE);
			}
			
		}

		@Override
		protected void onPostExecute(Void result) {
			// Called on the UI thread; it stops the icon and ends the pull-to-refresh state before
			// reloading the rows.
			publishProgress(false);
			mListNewsView.onRefreshComplete();
			freshData();
		}

	}

	/**
	 * Reloads the list from the database whenever one of the two registered refresh actions is
	 * broadcast.
	 */
	private class RefreshUI extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			freshData();
		}
	}

}

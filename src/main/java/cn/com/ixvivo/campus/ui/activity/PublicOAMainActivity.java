/*
 * Lists the current user's OA mail messages. Rows are read from the local database first, then
 * GetOATask fetches the first page from the server. That fetch deletes the user's cached rows,
 * saves the fetched ones, and reloads the list from the database through freshData. Pulling from
 * the start, enabled only after the first load, fetches the next page, whose rows are saved
 * alongside the existing ones. A broadcast receiver reloads from the database on two actions, and
 * tapping a row opens its URL in PublicPlatformWebviewActivity.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.entity.OANews;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.ui.adapter.PublicOaNewsAdapter;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  公共平台OA消息
 */
public class PublicOAMainActivity extends Activity {

	private ProgressBar mProgressBar;
	
	private static final String TAG = "PublicOAMainActivity";
	
	/**
	 * Only the endpoint is fixed; doInBackground appends the token, uid and paging parameters.
	 */
	private static final String URLNEWS = Campus.API_SERVER_IP + "/mobile/getMobileMail.action";
	
	
	private PublicOaNewsAdapter mAdapter;
	ListView mListView;
	PullToRefreshListView mPullToRefreshListView;
	
	private List<OANews> mOANewsList = new ArrayList<OANews>();
	/**
	 * Number of the last page requested. Each pull increments it before fetching, and a first-page
	 * fetch resets it to 1.
	 */
	private int mCurrentPage = 1;
	private RefreshUI refreshUI;
	private GetOATask task;
	private final int lastposition = -1;
	
	/**
	 * 打开另外界面
	 * @param url
	 * @param title
	 * @param view
	 */
	private void redirectWebView(String url,String title,View view){
		// Starts the web view from the context of the passed view, which here is the list inside
		// this activity.
		Intent it = new Intent(view.getContext(),
				PublicPlatformWebviewActivity.class);
		it.putExtra("url", url);
		it.putExtra("title", title);
		view.getContext().startActivity(it);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_oa);
		
		init();

		View backView = findViewById(R.id.about_me_back_btn);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// Marks this user's cached OA rows as read on opening. The user id string is parsed with
		// Integer.valueOf, so it must be numeric.
		BaseApplication.getDbManager().updateOAIsRead(Integer.valueOf(BaseApplication.getCampus().getUserId()));

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	
	public void parseJsonArrayNews(String result){
	}
	/**
	 * 初始化
	 */
	private void findViewById(){
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.oa_list_news);
		mListView = mPullToRefreshListView.getRefreshableView();
		// Pulling stays disabled until onPostExecute switches to PULL_FROM_START, so paging cannot
		// start before the first page has replaced the cache.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// Labels only the start-side loading layout, the one shown by the pull that loads another
		// page.
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("更多数据...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
	}
	private void init() {
		findViewById();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refresh_action_posts");
		intentFilter.addAction("refresh_actions");
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, intentFilter);
		// Cached rows are shown immediately, before the network answers.
		mOANewsList = BaseApplication.getDbManager().getOAFromDB(Integer.valueOf(BaseApplication.getCampus().getUserId()));
		mAdapter = new PublicOaNewsAdapter(this, mOANewsList);
		mListView.setAdapter(mAdapter);
		// 调整ListView滚动到底部
		mListView.setSelection(mOANewsList.size());
		task = new GetOATask();
		// The task has no page string, so it runs as a first-page fetch that clears and rebuilds
		// this user's cache.
		RunAsyTask.executeAsyncTask(task, new String[0]);
		setListener();
		
	}
	/**
	 * 重要方法，更新主界面数据（同步到ListView）
	 */
	private void freshData(int position) {
		// Re-reads every row for the user, so the adapter's list is replaced rather than merged.
		this.mOANewsList = BaseApplication.getDbManager().getOAFromDB(Integer.valueOf(BaseApplication.getCampus().getUserId()));
		mAdapter.setData(mOANewsList);
		mAdapter.notifyDataSetInvalidated();
		// 让ListView滚动到指定位置
		if (position != -1) {
			final int targetPosition = position;
			new Handler()
					.post(new Runnable() {
						public void run() {
							mListView.setSelection(targetPosition);
						}
					});
		} else {
			mListView.setSelection(mOANewsList.size());
		}
	}
	private void setListener(){
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position counts one row ahead of the adapter's items, so position-1 is the
				// adapter index of the tapped row.
				String url = ((OANews) mAdapter.getItem(position-1)).getUrl();
				String title = ((OANews) mAdapter.getItem(position-1)).getTitle();
				redirectWebView(url,title,parent);
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// For example, after the first load mCurrentPage is 1, so this pull requests page
				// 2.
				mCurrentPage++;
				task = new GetOATask();
				task.setPageString(String.valueOf(mCurrentPage));
				RunAsyTask.executeAsyncTask(task, new String[0]);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshUI);
		// Cancels only the most recently started task.
		task.cancel(true);
	}
	/**
	 * Returns "true" or "false" as a string, and records in moredatasize how many rows the page
	 * held so onPostExecute can pick the message and scroll target.
	 */
	class GetOATask extends AsyncTask<String, String, String>{
		String pageString = null;
		String result = "";
		int moredatasize = 0;
		public String getPageString() {
			return pageString;
		}
		public void setPageString(String pageString) {
			this.pageString = pageString;
		}

		@Override
		protected String doInBackground(String... params) {
			if(this.isCancelled()){
				return result;
			}
			
			// Builds the request with the access token and uid. A page parameter is added only for
			// paging, and every request asks for 20 rows.
			String url = URLNEWS+"?"+"access_token="+BaseApplication.getInstance().getmAccessToken().getAccess_token()+"&uid="+BaseApplication.getCampus().getUserId();
			if(pageString!=null){
				url+="&&page="+pageString;
			}
			
			String newsStr =  HttpManager.connServerForResult(url+"&&per_page=20");
			
			JSONArray jsonArray = null;
			try {
				// A null page string marks a first-page fetch: the user's cached rows are deleted
				// and the page counter is reset before the new rows are saved.
				if(pageString == null){
					BaseApplication.getDbManager().deleteOANews(Integer.valueOf(BaseApplication.getCampus().getUserId()).intValue());
					mCurrentPage = 1;
				}
				jsonArray = new JSONObject(newsStr).getJSONArray("datas");
				// A count of 0 on a paged fetch makes onPostExecute report that no more data
				// exists.
				moredatasize = jsonArray.length();
				for (int i = 0; i < moredatasize; i++) {
					// Each entry of "datas" wraps its fields in a "mail" object. A missing field
					// throws JSONException and the result becomes "false".
					JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("mail");
					String author = jsonObject.getString("author");
					long createdAt = jsonObject.getLong("created_at");
					String look = jsonObject.getString("look");
					String id = jsonObject.getString("id");
					String msgType = jsonObject.getString("msg_type");
					String title = jsonObject.getString("title");
					// Reuses url for the row's link, because the request URL is no longer needed
					// after the fetch.
					url = jsonObject.getString("url");
					OANews oa = new OANews();
					oa.setAuthor(author);
					oa.setCreatedAt(String.valueOf(createdAt));
					oa.setLook(look);
					oa.setId(Integer.valueOf(id));
					oa.setMsgType(msgType);
					oa.setTitle(title);
					oa.setUrl(url);
					// Rows saved from the server are stored with the read flag set to 1.
					oa.setRead(1);
					oa.setBelong(Integer.valueOf(BaseApplication.getCampus().getUserId()));
					BaseApplication.getDbManager().saveOAMsg(oa);
				}
				result = "true";
			} catch (JSONException e) {
				e.printStackTrace();
				result = "false";
			}
			return result;
		}
		protected void onPostExecute(String result) {
			// A cancelled task does not touch views.
			if(this.isCancelled()){
				return;
			}
			if (result.equals("true")) {
				if (pageString != null) {
					// 翻页获取的数据
					if (moredatasize == 0)
						Toast.makeText(PublicOAMainActivity.this, "没有更多数据了",
								1000).show();
					else {
						freshData(moredatasize);
					}
				} else {

					// 首次获取的数据
					freshData(-1);
				}
			} else {
				Toast.makeText(PublicOAMainActivity.this,
						"数据刷新失败，请稍候重试",
						1000).show();
			}
			// Runs after both success and failure, so the refresh spinner always stops and pulling
			// is enabled after the first attempt.
			mPullToRefreshListView.onRefreshComplete();
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mProgressBar.setVisibility(View.GONE);
		}
		
	}
	
	private class RefreshUI extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any registered action reloads from the database and scrolls to the end.
			freshData(-1);
		}

	}
	
}

/*
 * Message centre list for the current user. The list always shows letters read from the local
 * database; the network only adds to that database. init shows the cached letters, registers a
 * receiver for three refresh actions and starts a GetLetterTask. The task fetches one page of
 * conversations, parseJsonArrayNews stores each message as a Letter marked read, and onPostExecute
 * reloads the list from the database. Pull-from-start refresh starts a new task that asks for the
 * next page. Broadcasts only reload from the database. onDestroy unregisters the receiver and
 * cancels the latest task.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.ui.adapter.LetterAdapter;
import cn.com.ixvivo.campus.util.LetterUtil;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

/**
 * 消息中心 ListActivity
 * 
 */
public class LetterListActivity extends Activity {
	
	/**
	 * Tag for the response body logged in connServerForResult.
	 */
	private static final String TAG = "LetterListActivity";
	/** PullToRefreshListView 控件。 */
	PullToRefreshListView mListNewsView;
	
	/**LetterAdapter*/
	private LetterAdapter mAdapter;
	
	/**消息数据*/
	private List<Letter> mListNews;
	
	/**进度条*/
	private ProgressBar mProgressBar;
	
	/**当前页码*/
	private int mCurrentPage;
	
	/**
	 * Registered in init and unregistered in onDestroy, so it is live only while the activity
	 * exists.
	 */
	private RefreshUI refreshUI;
	
	private int scrolledX;
	private int scrolledY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_oa);
		init();
		
		View backView = findViewById(R.id.about_me_back_btn);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LetterListActivity.this.finish();
			}
		});
		// Marks every stored letter of the current user as read as soon as the list opens.
		BaseApplication.getDbManager().updateLetterIsRead(Integer.valueOf(BaseApplication.getCampus().getUserId()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Holds the most recently started task; each pull replaces it, and onDestroy cancels only this
	 * one.
	 */
	GetLetterTask task;
	
	/**
	 * parse the news
	 * 
	 * @param result
	 *            json string.
	 */
	public void parseJsonArrayNews(String result) {
		// Expected shape:
		// {"current_page":n,"conversations":[{"conversation":{"messages":[{"message":{"id","updated_at","created_at","text","author":{"name","id","avatar"}}}]}}]}.
		try {
			// parse the result to json object
			JSONObject letterObject;
			JSONArray letterArray;
			letterObject = new JSONObject(result);
			letterArray = letterObject.getJSONArray("conversations");
			//get current page
			mCurrentPage = new JSONObject(result).optInt("current_page", 1);
			
			// current_page defaults to 1 when absent. GetLetterTask asks for mCurrentPage + 1
			// next, so a reply with current_page 2 makes the next pull request page 3.
			for (int i = 0; i < letterArray.length(); i++) {
				JSONObject noticesobject = letterArray.getJSONObject(i)
						.getJSONObject("conversation");
				JSONArray messagesArray = noticesobject
						.getJSONArray("messages");
				
				// Messages from every conversation are flattened into single Letter rows.
				for (int j = 0; j < messagesArray.length(); j++) {
					JSONObject messageObj = messagesArray.getJSONObject(j)
							.getJSONObject("message");

					String id = messageObj.getString("id");
					long updateTime = messageObj.getLong("updated_at");
					long createTime = messageObj.getLong("created_at");
					String message = messageObj.getString("text");
					JSONObject authorObject = messageObj.getJSONObject("author");
					String authorName = authorObject.getString("name");
					String authorId = authorObject.getString("id");
					String authorAvatarUrl = authorObject.getString("avatar");
					Letter letter = new Letter();
					letter.setId(Integer.valueOf(id));
					letter.setUpdateTime(updateTime);
					letter.setCreateTime(createTime);
					letter.setMessage(message);
					letter.setAuthorId(authorId);
					letter.setAuthorName(authorName);
					letter.setAuthorAvatarUrl(authorAvatarUrl);
					// Fetched letters are stored as read and tied to the current user id, so
					// getLetterFromDB for that user returns them.
					letter.setRead(1);
					letter.setBelong(Integer.valueOf(BaseApplication.getCampus().getUserId()));
					// Saved one at a time, so a JSONException partway through keeps the letters
					// already saved.
					BaseApplication.getDbManager().saveLetter(letter);
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the body only for HTTP 200 and "" otherwise, or when an exception is logged. An
	 * empty result makes parseJsonArrayNews throw and save nothing.
	 */
	private String connServerForResult(String strUrl) {
		HttpClient httpClient = new DefaultHttpClient();
		String result = "";
		try {
			HttpGet request = new HttpGet(strUrl.trim());
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					result = EntityUtils.toString(entity);
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, result);
		return result;
	}
	
	/**
	 * A private overload with no arguments, separate from Activity's findViewById(int). It binds
	 * the views and sets the pull labels. Pulling starts disabled until a task publishes progress.
	 */
	private void findViewById() {
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		mListNewsView = (PullToRefreshListView) findViewById(R.id.oa_list_news);
		mListNewsView.setMode(PullToRefreshBase.Mode.DISABLED);
		//修改各种状态的文字
		ILoadingLayout startLabels = mListNewsView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mListNewsView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("消息中心");
	}
	
	private void init() {
		findViewById();
		// Hidden here; shown only when a task publishes true.
		mProgressBar.setVisibility(android.view.View.GONE);
		// Cached letters are shown before the network request, so the list is filled at once.
		freshData();
		//show the loading dialog and fresh news data from the network
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_action_posts");
		filter.addAction("refresh_actions");
		filter.addAction(JPushConfig.REFRESH_UI);
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, filter);
		
		task = new GetLetterTask();
		// The true flag is read as params[0] in doInBackground and shows the progress bar for the
		// first load. Pull refreshes pass false and rely on the pull indicator instead.
		RunAsyTask.executeAsyncTask(task, true);
		
		//各种监听
		setListener();
	}
	
	private void freshData(){
		// Reloads from the database on every call; a null result becomes an empty list so the
		// adapter never gets null.
		mListNews = BaseApplication.getDbManager().getLetterFromDB(Integer.valueOf(BaseApplication.getCampus().getUserId()));
		if(mListNews == null)
			mListNews = new ArrayList<Letter>();
		
		// The adapter is created once; later calls swap its data and notify it.
		if (mAdapter == null) {
			mAdapter = new LetterAdapter(this,mListNews);
			mListNewsView.setAdapter(mAdapter);
		}else{
			mAdapter.setData(mListNews);
			mAdapter.notifyDataSetChanged();
		}
		// Reapplies the stored scroll offsets after the data swap.
		mListNewsView.scrollTo(scrolledX, scrolledY);
	}
	
	/**
	 * 各种监听的方法
	 */
	private void setListener() {
		
		mListNewsView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A new task each time, since an AsyncTask instance can run only once.
				task = new GetLetterTask();
				RunAsyTask.executeAsyncTask(task, false);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshUI);
		// doInBackground checks isCancelled before parsing, so a task cancelled before that check
		// writes nothing to the database.
		task.cancel(true);
	}
	
	/**
	 * the asyncTask dealing with dynamically loading the news with page index.
	 */
	class GetLetterTask extends AsyncTask<Boolean, Boolean, Void> {
		@Override
		protected Void doInBackground(Boolean... params) {
			if (params[0]) {
				publishProgress(true);
			}
			String url = LetterUtil.Letter_URL+ BaseApplication.getInstance().getmAccessToken().getAccess_token();
			// mCurrentPage starts at 0, so the first request has no page parameter. After a reply
			// with current_page 1, the next request adds &page=2.
			if (mCurrentPage >= 1)
				url += "&page=" + (mCurrentPage + 1);
			// the url carries the access token, so only the page is logged
			Log.d("devlog", "page:" + (mCurrentPage >= 1 ? mCurrentPage + 1 : 0));
			String newsStr = connServerForResult(url);
			if (!isCancelled())
			parseJsonArrayNews(newsStr);
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			if (!isCancelled()) {
				if (values[0]) {
					mProgressBar.setVisibility(android.view.View.VISIBLE);
				} else {
					mProgressBar.setVisibility(android.view.View.GONE);
				}
				// Enables pull-from-start on the first progress update. The false update from
				// onPostExecute means it is on by the end of the first load at the latest.
				mListNewsView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Called on the UI thread here, which hides the progress bar.
			publishProgress(false);
			mListNewsView.onRefreshComplete();
			// Shows whatever parseJsonArrayNews stored, read back from the database.
			freshData();
		}

	}
	
	private class RefreshUI extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent arg1) {
			// Reloads from the database only; no request is made.
			freshData();
		}
		
	}
}

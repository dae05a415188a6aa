/*
 * Shows the current user's OA mail list from the local database in a pull-to-refresh list, and
 * pulls further pages from the server into the database. A GetActiveTask builds the request from
 * the last page number and downloads and parses it on a background thread, saving each mail as
 * read. It then reloads the list from the database on the UI thread. A receiver registered in init
 * and removed in onDestroy reloads the list on refresh actions. The last idle scroll position and
 * a selection index are reapplied after each reload, and tapping a row opens its URL in
 * PublicPlatformWebviewActivity.
 */
package cn.com.ixvivo.campus.publicplatform;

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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicOAMainActivity extends Activity {

	private static final String TAG = "PublicOAMainActivity";
	private static final String URLNEWS = "http://oaapi.campus.example:9292/renrent/getMobileMail.action";

	PullToRefreshListView mListNewsView;

	private PublicOaNewsAdapter mAdapter;
	private List<OANews> mListNews;
	/**
	 * Offsets saved when scrolling stops and reapplied by freshData.
	 */
	private int scrolledX, scrolledY;

	private ImageView mRefresh;
	private RotateAnimation rotateAnimation;
	private RefreshUI refreshUI;
	/**
	 * Page number from the last parsed response. It is 0 until a response arrives, so the first
	 * request carries no page parameter.
	 */
	private int mCurrentPage;
	/**
	 * Row index that freshData selects after a reload, set by parseJsonArrayNews or, after an
	 * initial load, by GetActiveTask.
	 */
	private int mListSelect;


	// 跳转到Webview
	private void redirectWebView(String url, String title, View view) {
		// Passes the mail's URL and title as the "url" and "title" extras.
		Intent it = new Intent(view.getContext(),PublicPlatformWebviewActivity.class);
		it.putExtra("url", url);
		it.putExtra("title", title );
		view.getContext().startActivity(it);
	}

	@Override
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
		// Marks all of this user's OA mails read as soon as the screen opens.
		BaseApplication.getDbManager().updateOAIsRead(BaseApplication.getCampus().getUserId());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reads current_page, defaulting to 1 when absent, so a response with current_page 2 makes the
	 * next request ask for page 3. Each mail is saved with read set to 1, and the saveOAMsg return
	 * values are summed into mListSelect. It runs on the task's background thread while freshData
	 * reads the same fields on the UI thread.
	 */
	public void parseJsonArrayNews(String str) {
		try {
			JSONArray jsonArray = new JSONObject(str).getJSONArray("datas");
			mCurrentPage = new JSONObject(str).optInt("current_page",1);
			mListSelect = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("mail");
 				String author = jsonObject.getString("author");
				long createdAt = jsonObject.getLong("created_at");
				String look = jsonObject.getString("look");
				String id = jsonObject.getString("id");
				String msgType = jsonObject.getString("msg_type");
				String title = jsonObject.getString("title");
				String url = jsonObject.getString("url");
				OANews oa = new OANews();
				oa.setAuthor(author);
				oa.setCreatedAt(String.valueOf(createdAt));
				oa.setLook(look);
				oa.setId(Integer.valueOf(id));
				oa.setMsgType(msgType);
				oa.setTitle(title);
				oa.setUrl(url);
				oa.setRead(1);
				oa.setBelong(BaseApplication.getCampus().getUserId());
	
				mListSelect += BaseApplication.getDbManager().saveOAMsg(oa);
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the body on 200 with an entity, otherwise the empty string, which makes
	 * parseJsonArrayNews throw and save nothing.
	 */
	private String connServerForResult(String url) {
		HttpClient client = new DefaultHttpClient();
		String out = "";
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					out = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, out);
		return out;
	}

	private void findViewById(){
		mListNewsView = (PullToRefreshListView) findViewById(R.id.oa_list_news);
		mRefresh = (ImageView) findViewById(R.id.oa_refresh_iv);
	}
	
	
	/**
	 * Views must be found before freshData sets the adapter, and the receiver is registered before
	 * the first download starts.
	 */
	private void init() {

		findViewById();
		rotateAnimation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		
		// Shows whatever the database already holds before the network task runs.
		freshData();
		
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refresh_action_posts");
		intentFilter.addAction("refresh_actions");
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, intentFilter);
		
		// true makes the task show the spinning refresh icon and, after loading, select the row at
		// the list-size index.
		new GetActiveTask().execute(true);
		
		setListener();

	}
	/**
	 * Creates the adapter on the first call. Later calls hand it the new list and notify it, so
	 * the list view keeps the same adapter.
	 */
	private void freshData() {
		//获取数据库
		mListNews = BaseApplication.getDbManager().getOAFromDB(BaseApplication.getCampus().getUserId());
		if (mAdapter == null) {
			mAdapter = new PublicOaNewsAdapter(this, mListNews);
			mListNewsView.setAdapter(mAdapter);
		}else {
			mAdapter.setData(mListNews);
			mAdapter.notifyDataSetChanged();
		}
		// Reapplies the saved scroll offsets and selection so a reload does not jump back to the
		// top.
		mListNewsView.scrollTo(scrolledX, scrolledY);
		((ListView)mListNewsView.getRefreshableView()).setSelection(mListSelect);
	}

	private void setListener() {

		mListNewsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Subtracts one from the list view position to get the adapter index, because the
				// refreshable list counts one leading header row.
				String url = ((OANews) mAdapter.getItem(position - 1)).getUrl();
				String title = ((OANews) mAdapter.getItem(position - 1)).getTitle();
				redirectWebView(url, title, parent);
			}
		});

		mListNewsView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The position is saved only once scrolling stops, not on every scroll step.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrolledX = mListNewsView.getScrollX();
					scrolledY = mListNewsView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		mListNewsView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// false skips the spinning icon and leaves mListSelect as the parse set it.
				new GetActiveTask().execute(false);
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init; without it the receiver outlives the activity.
		unregisterReceiver(refreshUI);
	}
	
	private class RefreshUI extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			freshData();
		}
	}
	
	/**
	 * The parameter is true for the initial load and false for a pull refresh. publishProgress
	 * hands its value to onProgressUpdate on the UI thread, where true starts the spinning icon
	 * and false stops and hides it.
	 */
	class GetActiveTask extends AsyncTask<Boolean, Boolean, Void> {
		
		@Override
		protected Void doInBackground(Boolean... params) {
			if(params[0]){
				publishProgress(true);
			}
			
    		String url = URLNEWS + "?"+"access_token="+BaseApplication.getCampus().getAccessToken().getToken()+"&uid="+BaseApplication.getCampus().getUserId();
    		// With mCurrentPage 2 the request asks for page 3. With 0 no page parameter is added
    		// and the server's default applies.
    		if (mCurrentPage>=1) {
    			url = new StringBuilder(url).append("&&page=").append(mCurrentPage + 1).toString();
			}
    		String newsStr = connServerForResult(url);
    		parseJsonArrayNews(newsStr);
    		if(params[0]){
    			// On the initial load, the selection becomes the size of the list last read from
    			// the database, replacing the count from the parse.
    			mListSelect= mListNews.size();
    		}
			return null;
		}
		@Override
		protected void onProgressUpdate(Boolean... values) {
			if(values[0]){
				mRefresh.setVisibility(View.VISIBLE);
				mRefresh.startAnimation(rotateAnimation);
			}else{
				mRefresh.clearAnimation();
				mRefresh.setVisibility(View.GONE);
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			// Stops the icon, ends the pull state, then reloads the list from the database that
			// the background step just filled.
			publishProgress(false);
			mListNewsView.onRefreshComplete();
			freshData();
		}
	}
}

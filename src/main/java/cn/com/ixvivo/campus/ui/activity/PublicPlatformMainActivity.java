/*
 * Shows the current user's public-platform news as a pull-to-refresh list backed by the local
 * database, and marks that news as read on opening. On creation it loads the stored groups into
 * the adapter, registers a receiver for two refresh broadcasts and starts a GetNewsTask. The task
 * downloads one page from the server, and parseJsonArrayNews saves each item through the database
 * manager. When the task ends, freshData rereads the whole list and scrolls to mListSelect.
 * Pulling down starts another task for the next page, so mCurrentPage and mListSelect are written
 * on the background thread and read on the UI thread.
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.entity.PlatformNews;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.ui.adapter.PublicPlatformNewsAdapter;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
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

public class PublicPlatformMainActivity extends Activity {

	PopupWindow popWin;
	ListView listViewSubMenu;
	ScrollView newsScollView;
	LinearLayout linearLayoutNews;
	ProgressBar showNewsProgressBar;
	LinearLayout layoutBottom;
	private ImageView mRefresh;
	private PublicPlatformNewsAdapter mAdapter;
	GetNewsTask task;
	/**
	 * Page number from the last parsed response; it stays 0 until then, and each request asks for
	 * the page after it.
	 */
	private int mCurrentPage;
	
	private String URLNEWS=Campus.API_SERVER_IP + "/renrent/getMobileNews.action";
	PullToRefreshListView mListNewsView;
	/**
	 * Outer list holds groups and each inner list holds one group's items, as returned by
	 * getPlatformNews.
	 */
	private List<List<PlatformNews>> mListNews = new ArrayList<List<PlatformNews>>();
	/**
	 * Row to scroll to after a reload: reset to 0 when parsing starts, then set to the number of
	 * groups in the page just parsed.
	 */
	private int mListSelect = 0;
	

	private RefreshUI refreshUI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_platform);
		findViewById();
		init();
		setListener();
		// The user id is held as a string and parsed here, so a non-numeric id throws
		// NumberFormatException.
		BaseApplication.getDbManager().updatePlatformIsRead(Integer.valueOf(BaseApplication.getCampus().getUserId()));
	}



	private RotateAnimation rotateAnimation;
	private void setListener() {
		View back = findViewById(R.id.about_me_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mListNewsView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Passing false means doInBackground publishes no progress, so the rotating icon
				// stays hidden while the list header shows its loading labels.
				task = new GetNewsTask();
				RunAsyTask.executeAsyncTask(task, false);					
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// init always assigns task before this runs; cancelling makes the isCancelled checks skip
		// parsing and the UI updates in onPostExecute.
		task.cancel(true);
		unregisterReceiver(refreshUI);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Expects {current_page, datas:[{group:{news:[{new:{...}}]}}]} and hands results on only by
	 * saving them to the database. A missing key throws JSONException, which is caught and
	 * printed, and items saved before it stay stored.
	 */
	public void parseJsonArrayNews(String str){
		JSONArray jsonArray;
		try {
			this.mListSelect = 0;
			jsonArray = new JSONObject(str).getJSONArray("datas");
			// Defaults to 1 when the key is absent, so the next request asks for page 2.
			this.mCurrentPage = new JSONObject(str).optInt("current_page", 1);
			for(int i=0; i<jsonArray.length(); i++){
				JSONArray jsonNews = jsonArray.getJSONObject(i).getJSONObject("group").getJSONArray("news");
				int id = 0;
				for(int index =0; index<jsonNews.length();index++){
					PlatformNews pn = new PlatformNews();
					JSONObject jsonObject = jsonNews.getJSONObject(index).getJSONObject("new");
					pn.setAuthor(jsonObject.getString("author"));
					pn.setCreatedAt(jsonObject.getString("created_at"));
					pn.setDescription(jsonObject.getString("description"));
					pn.setMsgType(jsonObject.getString("msg_type"));
					pn.setPicUrl(jsonObject.getString("pic_url"));
					pn.setTitle(jsonObject.getString("title"));
					pn.setUrl(jsonObject.getString("url"));
					int currentId = Integer.valueOf(jsonObject.getString("id"));
					pn.setId(currentId);
					pn.setRead(1);
					pn.setBelong(Integer.valueOf(BaseApplication.getCampus().getUserId()));
					// Every item in a group takes the id of the group's first item as its parent
					// id.
					if(index == 0){
						id = currentId;
					}
					pn.setParentId(id);
					// Style marks an item's place in its group: 3 for a lone item, otherwise 0
					// first, 1 middle, 2 last; a group of three gets 0, 1, 2.
					if(jsonNews.length()==1){
						pn.setShowViewStyle(3);
					}else if(index == 0){
						pn.setShowViewStyle(0);
					}else if(index == jsonNews.length() - 1){
						pn.setShowViewStyle(2);
					}else{
						pn.setShowViewStyle(1);
					}
					BaseApplication.getDbManager().savePlatformMsg(pn);
				}
			}
			// For example, a page with three groups sets this to 3; if parsing throws first, it
			// stays 0.
			this.mListSelect = jsonArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 链接服务器，获取返回结果
	 * 
	 * @param url
	 *            要链接的地址
	 * @return 服务器返回的结果
	 */
	private String connServerForResult(String url) {
		HttpClient client = new DefaultHttpClient();
		String out = "";
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			// A non-200 status, a null entity or any exception leaves the empty string, which
			// parseJsonArrayNews cannot parse, so nothing is saved.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					out = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	private void findViewById(){
		mListNewsView = (PullToRefreshListView) findViewById(R.id.lstNews);
		// Pulling stays off until the first download ends; onPostExecute then switches to
		// PULL_FROM_START, so only the top header's labels are used.
		mListNewsView.setMode(PullToRefreshBase.Mode.DISABLED);
		ILoadingLayout startLabels = mListNewsView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = mListNewsView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
		mRefresh = (ImageView) findViewById(R.id.platform_refresh_iv);
		layoutBottom = (LinearLayout) findViewById(R.id.public_num_bottom_layout);
		showNewsProgressBar = (ProgressBar) findViewById(R.id.showNews_progressbar);
	}
	
	private void init(){
		// One turn per second around the icon's centre, repeating without end until
		// onProgressUpdate clears it.
		rotateAnimation = new RotateAnimation(0, 359,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(-1);
		
		
		mListNews = new ArrayList<List<PlatformNews>>();
		mListNews = BaseApplication.getDbManager().getPlatformNews(Integer.valueOf(BaseApplication.getCampus().getUserId()));
		mAdapter = new PublicPlatformNewsAdapter(PublicPlatformMainActivity.this, mListNews);
		mListNewsView.setAdapter(mAdapter);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refresh_action_posts");
		intentFilter.addAction("refresh_actions");
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, intentFilter);
		// Deferred to a later main-thread message; index mListNews.size() moves the list to its
		// end.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mListNewsView.getRefreshableView().setSelection(mListNews.size());				
			}
		});
		task = new GetNewsTask();
		// True makes the task show the rotating icon during this first load.
		RunAsyTask.executeAsyncTask(task, true);	
	}
	
	/**
	 * Rereads every group from the database instead of merging, so items saved by the task or
	 * announced by a broadcast both appear.
	 */
	private void freshData(){
		mListNews = BaseApplication.getDbManager().getPlatformNews(Integer.valueOf(BaseApplication.getCampus().getUserId()));
		mAdapter.setData(mListNews);
		mAdapter.notifyDataSetChanged();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mListNewsView.getRefreshableView().setSelection(mListSelect);				
			}
		});
	}
	
	class GetNewsTask extends AsyncTask<Boolean, Boolean, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			if (!isCancelled()) {
				// publishProgress runs onProgressUpdate on the UI thread, which starts the icon.
				if (params[0]) {
					publishProgress(true);
				}
				// Asks for three groups per page for this user, with the application's access
				// token.
				StringBuilder URL =  new StringBuilder(URLNEWS).append("?access_token=")
				.append(BaseApplication.getInstance().getmAccessToken().getAccess_token())
				.append("&&uid=")
				.append(BaseApplication.getCampus().getUserId())
				.append("&&per_page=").append(3);
				// Before any response mCurrentPage is 0, so the first request has no page
				// parameter; after a response reporting page 1, the next request sends page=2.
				if(mCurrentPage>=1){
					URL.append("&&page=").append(mCurrentPage+1);
				}
				String newsStr = connServerForResult(URL.toString());
				// Checked again because onDestroy may cancel the task while the network call is
				// running.
				if(!isCancelled()){
					parseJsonArrayNews(newsStr);
					if(params[0]){
						// On the first load this takes the size of the list still shown, since
						// freshData only replaces mListNews in onPostExecute.
						mListSelect = mListNews.size();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			if (values[0]) {
				mRefresh.setVisibility(View.VISIBLE);
				mRefresh.startAnimation(rotateAnimation);
			} else {
				mRefresh.clearAnimation();
				mRefresh.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {
				// False clears the animation and hides the icon.
				publishProgress(false);
				mListNewsView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mListNewsView.onRefreshComplete();
				freshData();
			}
		}
	}
	
	/**
	 * Reloads from the database on refresh_action_posts or refresh_actions; registered in init and
	 * unregistered in onDestroy.
	 */
	private class RefreshUI extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			freshData();
		}
	}

}

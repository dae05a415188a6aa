/*
 * Shows the current user's letters from the local database in a pull-to-refresh list and fills
 * that database from the server. On creation it loads the stored letters into the adapter and
 * registers a broadcast receiver. It then starts a background task that downloads a page of
 * conversations, saves each message and reloads the list on the UI thread. Pulling the list starts
 * the same task again. Each finished task and each received broadcast reruns freshData, which
 * rereads the database and restores the last idle scroll offset. The receiver registered in init
 * is removed in onDestroy.
 */
package cn.com.ixvivo.campus.letter;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;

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

public class LetterListActivity extends Activity {
	private static final String TAG = "LetterListActivity";
	PullToRefreshListView mListNewsView;
	private LetterAdapter mAdapter;
	private List<Letter>  mListNews;
	/**
	 * Page number the server last reported. It is 0 until the first response is parsed and is then
	 * used to request the next page.
	 */
	private int mCurrentPage;
	private RotateAnimation rotateAnimation;
	private ImageView mRefresh;
	/**
	 * Scroll offset saved when scrolling stops and reapplied after every reload.
	 */
	private int scrolledX;
	private int scrolledY;
	private RefreshUI refreshUI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_oa);
		init();
		View backView = findViewById(R.id.about_me_back_btn);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		// Marks every stored letter of the current user as read when the screen opens. At this
		// point init has only started the download, and letters saved later are flagged read by
		// parseJsonArrayNews instead.
		BaseApplication.getDbManager().updateLetterIsRead(BaseApplication.getCampus().getUserId());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Walks each conversation, then each of its messages, turning every message into a Letter
	 * owned by the current user and flagged read, and saves it through the database manager. Only
	 * JSONException is caught, so parsing stops at the first malformed entry while letters saved
	 * before it stay stored. An empty result string fails at the first JSONObject and saves
	 * nothing. When current_page is absent, mCurrentPage becomes 1.
	 */
	public void parseJsonArrayNews(String result)  {
		try {
			JSONArray jsonArray = new JSONObject(result).getJSONArray("conversations");
			mCurrentPage = new JSONObject(result).optInt("current_page", 1);
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("conversation");
				JSONArray messagesArray = jsonObject.getJSONArray("messages");
				for(int j = 0; j < messagesArray.length(); j++){
					JSONObject messageObject = messagesArray.getJSONObject(j).getJSONObject("message");
					String id = messageObject.getString("id");
					long updateTime = messageObject.getLong("updated_at");
					long createTime = messageObject.getLong("created_at");
					String message = messageObject.getString("text");
					JSONObject authorObject = messageObject.getJSONObject("author");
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
					letter.setRead(1);
					letter.setBelong(BaseApplication.getCampus().getUserId());
					BaseApplication.getDbManager().saveLetter(letter);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the response body of a GET. It returns an empty string when the status is not 200,
	 * the body is missing or any exception occurs.
	 */
	private String connServerForResult(String url) {
		String response = "";
		HttpClient client = new DefaultHttpClient();
		HttpGet get;
		try {
			get = new HttpGet(url.trim());
			HttpResponse httpResponse = client.execute(get);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					response = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, response);
		return response;
	}
	
	private void findViewById() {
		mListNewsView = (PullToRefreshListView) findViewById(R.id.oa_list_news);
		mRefresh = (ImageView) findViewById(R.id.oa_refresh_iv);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("站内信");
	}
	
	private void init() {
		
		findViewById();
		
	  	// Spins the refresh icon one full turn about its centre every second, at constant speed,
	  	// until the animation is cleared.
	  	rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	  	rotateAnimation.setInterpolator(new LinearInterpolator());
	  	rotateAnimation.setDuration(1000);
	  	rotateAnimation.setRepeatCount(Animation.INFINITE);
	  	
	  	freshData();
	  	IntentFilter intentFilter = new IntentFilter();
	  	intentFilter.addAction("refresh_action_posts"); 
	  	intentFilter.addAction("refresh_actions"); 
	  	
	  	refreshUI = new RefreshUI();
	  	registerReceiver(refreshUI, intentFilter);
	  	// true makes the task show the spinning refresh icon while the first download runs.
	  	new GetActiveTask().execute(true);
	  	setListener();
	}
	
	private void freshData(){
	  	mListNews = BaseApplication.getDbManager().getLetterFromDB(BaseApplication.getCampus().getUserId());
	  	if(mListNews == null){
			mListNews = new ArrayList<Letter>();
		}
		if(mAdapter==null){
			mAdapter = new LetterAdapter(this,mListNews);
			mListNewsView.setAdapter(mAdapter);
		}else{
			mAdapter.setData(mListNews);
			mAdapter.notifyDataSetChanged();
		}
		
		mListNewsView.scrollTo(scrolledX, scrolledY);
  	}
	
	private void setListener(){
		mListNewsView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Offsets are read only when scrolling comes to rest, so freshData restores the
				// last settled position.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					scrolledX = mListNewsView.getScrollX();  
					scrolledY = mListNewsView.getScrollY();  
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
			
		});
		mListNewsView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// false leaves the refresh icon hidden during a pulled refresh.
				new GetActiveTask().execute(false);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshUI);
	}
	
	class GetActiveTask extends AsyncTask<Boolean, Boolean, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			// Publishing progress moves the icon change onto the UI thread, since this method runs
			// in the background.
			if(params[0]){
				publishProgress(true);
			}
			String url = LetterUtil.Letter_URL + BaseApplication.getCampus().getAccessToken().getToken();
			// once a page has been loaded, request the following one
			if(mCurrentPage >= 1){
				// Example: after a response reporting current_page 2, the next request adds
				// &page=3. Before any response mCurrentPage is 0 and no page parameter is sent.
				url = url + "&page=" + (mCurrentPage + 1);
			}
			String newsStr = connServerForResult(url);
			// Parsing and database writes also happen off the UI thread. The list itself is only
			// touched in onPostExecute.
			parseJsonArrayNews(newsStr);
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
			// Hides and stops the icon, ends the pull-to-refresh state, then reloads the letters
			// from the database.
			publishProgress(false);
			mListNewsView.onRefreshComplete();
			freshData();
		}
		
	}
	
	/**
	 * Reloads the list from the database whenever either of the two actions registered in init is
	 * broadcast.
	 */
	private class RefreshUI extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			freshData();
		}
	} 
}

/*
 * Lists activities stored in the local database and syncs them from the server. init draws the
 * cached rows first, registers a receiver, and starts GetActiveTask. That task's listener parses
 * the response and saves each activity through DbManager, and onPostExecute then reloads the list
 * from the database. The same reload runs when another screen broadcasts "refresh_action_posts" or
 * "refresh_actions". Pull-to-refresh is enabled only after the first sync finishes and starts a
 * new task. The last resting scroll offset is reapplied on every reload.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.db.entity.ActiveNotification;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ActiveAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.ActiveAdapter;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveActivity extends BaseActivity {
	private PullToRefreshListView mActiveListView;
	private ActiveAdapter mAdapter;
	private ArrayList<Active> dataList;
	private ArrayList<ActiveNotification> unreadNotifications;
	private DbManager db;
	private ImageView mRefresh;
	private RotateAnimation rotateAnimation;
	private RefreshUI refreshUI;
	/**
	 * These are the offsets recorded when scrolling stops; freshData scrolls back to them after it
	 * replaces the data.
	 */
	private int scrolledX, scrolledY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actives);
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mActiveListView = (PullToRefreshListView) findViewById(R.id.active_pullToRefreshListview);
		// Pulling stays off until the first sync ends, when onPostExecute enables PULL_FROM_START.
		// The end labels set below are configured, but only the start side is ever switched on
		// here.
		mActiveListView.setMode(PullToRefreshBase.Mode.DISABLED);
		ILoadingLayout startLabels = mActiveListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = mActiveListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
		mRefresh = (ImageView) findViewById(R.id.active_refresh_iv);
	}
	private void init() {
		db = BaseApplication.getDbManager();
		// Makes one full turn, 0 to 359 degrees, around the image centre each second, repeating
		// until onProgressUpdate calls clearAnimation.
		rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);

		// Database contents are shown before the network task starts, so the list already has rows
		// while the sync runs.
		freshData();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refresh_action_posts");
		intentFilter.addAction("refresh_actions");
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, intentFilter);

		// Passing true makes the task show the spinning refresh icon. Pull-to-refresh passes false
		// because the pull header shows its own progress.
		task = new GetActiveTask();
		RunAsyTask.executeAsyncTask(task, true);
	}

	private void freshData() {
		dataList = db.getActive();
		unreadNotifications = db.getAllActiveUnreadNotifications();
		// The adapter is created only once; later calls swap in the new data. In both cases the
		// current unread notifications are passed to it afterwards.
		if (mAdapter == null) {
			mAdapter = new ActiveAdapter(ActiveActivity.this, dataList);
			mActiveListView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(dataList);
			mAdapter.notifyDataSetChanged();
		}
		mAdapter.setUnreadNotifications(unreadNotifications);
		mActiveListView.scrollTo(scrolledX, scrolledY);
	}

	private void setListener() {
		mActiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActiveActivity.this, ActiveContentActivity.class);
				// The adapter's item id is narrowed to int and sent as the "activity_id" extra.
				int activityId = (int) id;
				intent.putExtra("activity_id", activityId);
				startActivity(intent);
			}
		});
		
		mActiveListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Offsets are recorded only on SCROLL_STATE_IDLE, so a reload during a fling
				// returns to the last resting position.
				if(SCROLL_STATE_IDLE == scrollState){
					scrolledX = mActiveListView.getScrollX();
					scrolledY = mActiveListView.getScrollY();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,	int totalItemCount) {
			}
		});

		mActiveListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				task = new GetActiveTask();
				RunAsyTask.executeAsyncTask(task, false);
			}
		});
	}

	class GetActiveTask extends AsyncTask<Boolean, Boolean, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			// A task cancelled before it runs skips the request entirely and just returns null.
			if (!isCancelled()) {
				if (params[0])
					publishProgress(true);
				ActiveAPI api = new ActiveAPI();
				api.getMyActive(new ActiveRequestListener(Active.Type.All));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			if (!isCancelled()) {
				if (values[0]) {
					mRefresh.setVisibility(View.VISIBLE);
					mRefresh.startAnimation(rotateAnimation);
				} else {
					mRefresh.clearAnimation();
					mRefresh.setVisibility(View.GONE);
				}
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. The false value is routed to onProgressUpdate, which stops
			// the animation and hides the icon.
			publishProgress(false);
			mActiveListView.onRefreshComplete();
			mActiveListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			freshData();
		}

	}

	class ActiveRequestListener implements RequestListener {
		private Active.Type type;

		public ActiveRequestListener(Active.Type type) {
			this.type = type;
		}

		@Override
		public void onComplete(String response) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				Gson gson = new Gson();
				if (jsonObj.has("activities")) {
					JSONArray actives = jsonObj.getJSONArray("activities");
					for (int i = 0; i < actives.length(); i++) {
						String activeStr = actives.getJSONObject(i).getString("activity");
						Active active = gson.fromJson(activeStr, Active.class);
						// Each activity is tagged with the current user's id, parsed from its
						// string form, together with the listener's type.
						active.belong = Integer.valueOf(BaseApplication.getCampus().getUserId());
						//type字段区分该活动的类型
						active.type=type;
						// Saving happens item by item, so if parsing fails midway, the activities
						// before the bad entry are already stored.
						db.saveActive(active);
					}
				}
			} catch (JSONException e) {
				Log.e(BaseApplication.LOG_TAG, "同步主题活动信息失败", e);
			}
		}

		@Override
		public void onIOException(IOException e) {
			Log.e(BaseApplication.LOG_TAG, "同步主题活动信息失败", e);
		}

		@Override
		public void onError(CampusException e) {
			Log.e(BaseApplication.LOG_TAG, "同步主题活动信息失败", e);
		}
	}

	/**
	 * Handles both actions registered in init, including those ActiveContentMessageActivity sends,
	 * and redraws from the database without any network call.
	 */
	private class RefreshUI extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			freshData();
		}

	}

	GetActiveTask task;

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshUI);
		// init always sets task before this runs. cancel(true) interrupts the background thread,
		// and onPostExecute is then not called.
		task.cancel(true);
		super.onDestroy();
	}
}

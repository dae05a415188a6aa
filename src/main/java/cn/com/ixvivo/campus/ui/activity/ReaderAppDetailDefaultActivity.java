/*
 * Shows the current user's notice or homework messages, with the kind chosen from the app code in
 * the launching intent. On start it fills the list from the local database, clears the matching
 * status-bar notification and starts a background fetch. Pull-down reloads from the start, and
 * pull-up asks for messages after the last listed item's time. Each successful fetch writes to the
 * database, and refresh then re-reads the database into msg and the adapter. A broadcast on the
 * refresh action triggers the same re-read, and the receiver registered in init is unregistered in
 * onDestroy.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.CampusAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.ReaderAppDetailDefaultAdapter;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.util.Tools;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderAppDetailDefaultActivity extends BaseActivity {

	private TextView mName;
	private ProgressBar progressBar;
	PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	/**
	 * Replaced, not edited, by each refresh, which hands the new list to the adapter through
	 * setMsgs.
	 */
	private ArrayList<MultimediaMsg> msg = new ArrayList<MultimediaMsg>();
	private ReaderAppDetailDefaultAdapter adapter;
	/**
	 * Holds only the most recently started fetch, which is the one onDestroy cancels.
	 */
	private GetNoticeOrHomeworkTask task;
	private String appCode;
	private String appName;
	/**
	 * Derived from appCode and used both to query the database and to pick the request's type
	 * parameter.
	 */
	private int msgtype;
	private RefreshUI refreshUI;
	private NotificationManager mNM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renrentong_reader_app_item_detail_default);
		findViewById();
		init();
	}

	private void findViewById() {

		mName = (TextView) findViewById(R.id.renrentong_reader_app_item_detail_name);
		progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.renrentong_reader_app_item_detail_listview);

		// Pull gestures stay off until the first fetch finishes, when onPostExecute switches the
		// mode to BOTH.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView = mPullToRefreshListView.getRefreshableView();
	}

	private void init() {

		appCode = getIntent().getStringExtra("readerappcode");
		appName = getIntent().getStringExtra("readerappname");
		msgtype = MultimediaMsg.MsgType.getValue(appCode);
		mName.setText(MultimediaMsg.MsgType.getMsgType(msgtype).getName());
		String belong = String.valueOf(BaseApplication.getCampus().getUserId());
		// Stored messages appear at once, before the network result arrives.
		msg = BaseApplication.getDbManager().getAllMultimediaMsg(belong,msgtype);
		adapter = new ReaderAppDetailDefaultAdapter(this, msg);
		adapter.setListView(mListView);
		mListView.setAdapter(adapter);

		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(JPushConfig.REFRESH_UI);  
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, intentFilter);
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The ID comes from the app name, so this clears the notification posted under that same
		// name.
		mNM.cancel(NotificationHelper.getNotificationID(appName));//清除消息

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// With no timeline set, the task treats this as a full reload and replaces
						// the stored messages of this type.
						task = new GetNoticeOrHomeworkTask();
						RunAsyTask.executeAsyncTask(task);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						task = new GetNoticeOrHomeworkTask();
						// With an empty list the timeline stays null, so a pull-up acts like a
						// pull-down full reload.
						if (!msg.isEmpty()) {
							task.setTimeline(msg.get(msg.size() - 1).time + "");
						}
						RunAsyTask.executeAsyncTask(task);
					}

				});

		// The initial fetch, whose completion hides the progress bar.
		task = new GetNoticeOrHomeworkTask();
		RunAsyTask.executeAsyncTask(task);
	}

	public void refresh(){
		// Re-reads everything from the database instead of merging, so the list always matches
		// what the task stored.
		msg = BaseApplication.getDbManager().getAllMultimediaMsg(String.valueOf(BaseApplication.getCampus().getUserId()),msgtype);
		adapter.setMsgs(msg);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销广播监听器
		unregisterReceiver(refreshUI);
		if (!(task == null)) {
			task.cancel(true);
		}
	}

	/**
	 * A null timeline means a full reload, and a set timeline means a page after that time. The
	 * task returns "true" on success and null on any request or parse failure.
	 */
	public class GetNoticeOrHomeworkTask extends AsyncTask<String, Integer, String> {

		private String timeline = null;
		/**
		 * Count of notices in the last response, read in onPostExecute to detect that a page came
		 * back empty.
		 */
		private int length = 0;

		public String getTimeline() {
			return timeline;
		}

		public void setTimeline(String timeline) {
			this.timeline = timeline;
		}


		@Override
		protected String doInBackground(String... arg0) {
			if (isCancelled()) {
				return null;
			}
			String url = CampusAPI.API_SERVER + "/my_notices";
			CampusParameters parameters = new CampusParameters();

			// If the token or user ID can't be read, these empty values are sent instead and the
			// request still goes out.
			String access_token = "";
			String userid = "";
			try {
				access_token = BaseApplication.getInstance().getmAccessToken().getAccess_token();
				userid = BaseApplication.getCampus().getUserId();
			} catch (Exception e) {
				e.printStackTrace();
			}

			parameters.add("access_token", access_token);
			parameters.add("uid", userid);
			if (null != timeline) {
				parameters.add("timeline", timeline);
			}
			// Any message type other than the notice value requests homework.
			if (msgtype == Sms.ContentType.Notice.getValue()) {
				parameters.add("type", "notice");
			} else {
				parameters.add("type", "homework");
			}
			String result;
			try {
				result = HttpManager.openUrl(url, "GET", parameters, null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			try {
				// All notices are parsed before any database write, so a malformed entry fails the
				// whole batch and leaves the stored messages untouched.
				ArrayList<MultimediaMsg> parsed = new ArrayList<MultimediaMsg>();
				JSONObject jsonObj = new JSONObject(result);
				// If there is no notices key, nothing is parsed, length stays 0 and the fetch
				// still counts as a success.
				if (jsonObj.has("notices")) {
					JSONArray jsonArray = jsonObj.getJSONArray("notices");
					length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject notice = jsonArray.getJSONObject(i);
						JSONObject noticeDetail = notice.getJSONObject("notice");
						JSONObject author = noticeDetail.getJSONObject("author");

						MultimediaMsg noticeMsg = new MultimediaMsg();
						noticeMsg.id = noticeDetail.optString("id", "");
						noticeMsg.linkman = author.optString("id", "");
						noticeMsg.linkman_name = author.optString("name", "");
						noticeMsg.linkman_role_name = author.optString("role_name","");
						noticeMsg.content_voice = author.optString("avatar", "");
						noticeMsg.type = Sms.Type.RECEIVE.getValue();
						// If notice_type is neither value, msgtype keeps the MultimediaMsg
						// default.
						if (noticeDetail.optString("notice_type").equals("homework")) {
							noticeMsg.msgtype = MultimediaMsg.MsgType.HOMEWORK.getValue();
						} else if (noticeDetail.optString("notice_type").equals("notice")) {
							noticeMsg.msgtype = MultimediaMsg.MsgType.NOTICE.getValue();
						}
						noticeMsg.time = noticeDetail.optString("created_at", "");
						// created_at is read twice: as a string for time and as a long for the
						// formatted date. If it is missing, time is "" and the date is formatted
						// from 0.
						noticeMsg.date = Tools.convert2String(noticeDetail.optLong("created_at", 0));
						noticeMsg.content_text = noticeDetail.optString("text", "");
						noticeMsg.content_video = noticeDetail.optString("title","");

						// Fetched messages are stored as already read.
						noticeMsg.read = 1;
						noticeMsg.belong = String.valueOf(BaseApplication.getCampus().getUserId());

						String ownable_type = noticeDetail.optString("ownable_type");
						if (ownable_type.equals("Classzone")) {
							noticeMsg.classId = noticeDetail.optString("ownable_id");
							noticeMsg.className = BaseApplication.getInstance().getClasszonesHashMap().get(noticeMsg.classId);
						} else {
							noticeMsg.classId = noticeDetail.optString("ownable_id");
							noticeMsg.className = BaseApplication.getCampus().getSchool().schName;
						}
						// Only the string "true" (a JSON boolean true also reads back as "true")
						// gives 1, and anything else gives 0.
						noticeMsg.is_need_feedback = noticeDetail.optString("is_need_feedback").equals("true") ? 1: 0;
						noticeMsg.family_feedback = noticeDetail.optString("family_feedback").equals("true") ? 1: 0;
						parsed.add(noticeMsg);
					}
				}

				// A full reload deletes this type's stored messages first, so the database holds
				// only the newest page. Paged fetches just add rows.
				if (timeline == null) {
					BaseApplication.getDbManager().deleteMultimediaMsg(
							String.valueOf(userid),msgtype);
				}
				for (MultimediaMsg parsedMsg : parsed) {
					BaseApplication.getDbManager().newMultimediaMsg(parsedMsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "true";
		}

		@Override
		protected void onPostExecute(String result) {

			if (isCancelled()) {
				return;
			}

			if (null != result && result.equals("true")) {
				// An empty page from a pull-up shows a no-more-data toast and skips the re-read.
				// An empty full reload still re-reads, which empties the list.
				if (length == 0 && timeline != null) {
					Toast.makeText(ReaderAppDetailDefaultActivity.this, "没有更多数据了",1000).show();
				} else {
					refresh();
				}
			} else {
				Toast.makeText(ReaderAppDetailDefaultActivity.this, "数据刷新失败，请重试",1000).show();
			}
			// Runs after both success and failure, so the refresh indicator always stops.
			mPullToRefreshListView.onRefreshComplete();
			// From here on, both pull directions are enabled and given their labels.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel("下拉刷新...");
			startLabels.setRefreshingLabel("正在载入...");
			startLabels.setReleaseLabel("放开刷新...");
			ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
			endLabels.setPullLabel("上拉刷新...");
			endLabels.setRefreshingLabel("正在载入...");
			endLabels.setReleaseLabel("放开刷新...");
			progressBar.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}

	/**
	 * Clears this app's notification and re-reads the database when the refresh action is
	 * broadcast.
	 */
	private class RefreshUI extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) { 
        	// 清除消息
        	mNM.cancel(NotificationHelper.getNotificationID(appName));
        	// 刷新
    		refresh();
        }  
    }  
}

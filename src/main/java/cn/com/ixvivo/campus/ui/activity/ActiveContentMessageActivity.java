/*
 * Shows the notifications of one activity, either all of them or only the unread ones. The mode
 * comes from the "is_all" extra (default true) and the activity from "activity_id" (default 0).
 * onCreate fills the list from the database through getData, then starts
 * GetActiveNotificationsTask. That task shows a progress dialog, requests notifications with the
 * latest stored time, saves each parsed message through ActiveDAO and broadcasts
 * "refresh_action_posts". When it finishes, freshData calls getData again and redraws.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.dao.ActiveDAO;
import cn.com.ixvivo.campus.db.entity.ActiveNotification;
import cn.com.ixvivo.campus.db.entity.Author;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ActiveAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.ActiveContentMessageAdapter;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveContentMessageActivity extends BaseActivity {
	private ListView mListView;
	private ActiveContentMessageAdapter mAdapter;
	private boolean isAllMsg;
	private int activity_id;
	/**
	 * Accumulates unread items across calls, so items listed earlier stay listed even when a later
	 * database query no longer returns them.
	 */
	private ArrayList<ActiveNotification> mShownUnread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_post_message);
		mListView = (ListView) findViewById(R.id.active_post_message_listview);
		isAllMsg = getIntent().getBooleanExtra("is_all", true);
		activity_id = getIntent().getIntExtra("activity_id", 0);
		mAdapter = new ActiveContentMessageAdapter(this, getData());
		mListView.setAdapter(mAdapter);
		
		task = new GetActiveNotificationsTask(this);
		RunAsyTask.executeAsyncTask(task);
	}

	private ArrayList<ActiveNotification> getData() {
		ArrayList<ActiveNotification> rtv = new ArrayList<ActiveNotification>();
		// In all mode, every stored notification for the activity is read, and mShownUnread is
		// left untouched.
		if (isAllMsg) {
			rtv = BaseApplication.getDbManager().getActiveNotifications(activity_id);
		} else {
			// Unread mode first asks ActiveActivity's receiver, through both of its actions, and
			// the JPushConfig.REFRESH_UI receivers to redraw.
			Intent intent = new Intent("refresh_action_posts");
			
			sendBroadcast(intent);
			Intent intent2 = new Intent("refresh_actions");
			sendBroadcast(intent2);
			
			Intent ha_intent = new Intent(JPushConfig.REFRESH_UI);
			sendBroadcast(ha_intent);
			
			rtv = BaseApplication.getDbManager().getActiveUnreadNotifications(activity_id);
			if (mShownUnread != null) {
				// Example: the first call finds unread A, B and C. If the second query returns D
				// and E, the list becomes D, E, A, B, C, with the newer rows first.
				rtv.addAll(mShownUnread);
			}
			// The combined list itself is kept, so each later call appends everything shown so
			// far.
			mShownUnread = rtv;
		}
		// Runs on every call, including the refresh after a fetch. Unread mode keeps the items
		// already shown and adds the notifications saved since then.
		BaseApplication.getDbManager().updateActiveNotificationUnread(activity_id);
		return rtv;
	}

	private void freshData() {
		mAdapter.setData(getData());
		mAdapter.notifyDataSetChanged();
	}

	GetActiveNotificationsTask task;

	@Override
	protected void onDestroy() {
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}
	
	class GetActiveNotificationsTask extends AsyncTask<Void, Void, Void>{
		ActiveDAO dao = new ActiveDAO();
		private Context context;
		ProgressDialog progressDialog;
		public GetActiveNotificationsTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is bound to the activity given to the constructor and is dismissed only
			// in onPostExecute.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("活动消息加载中");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				ActiveAPI api = new ActiveAPI();
				// The latest time of this activity's stored notifications.
				long timeline = dao.getActiveNotificationLatestTime(activity_id);
				api.getActiveNotifications(activity_id, timeline, new RequestListener() {
					
					@Override
					public void onIOException(IOException e) {
						e.printStackTrace();	
					}
					
					@Override
					public void onError(CampusException e) {
						e.printStackTrace();
					}
					
					@Override
					public void onComplete(String response) {
						// This is checked again inside the callback, so a task cancelled while the
						// request ran saves nothing.
						if (!isCancelled()) {
							try {
								JSONObject jsonObj = new JSONObject(response);
								Gson gson = new Gson();
								if (jsonObj.has("messages")) {
									JSONArray notifications = jsonObj.getJSONArray("messages");
									for (int i = 0; i < notifications.length(); i++) {
										JSONObject notificationStr = notifications.getJSONObject(i).getJSONObject("message");
										ActiveNotification notification = new ActiveNotification();
										// The opt getters fall back to 0, an empty string or false
										// when a field is missing, so incomplete messages are
										// still saved with those values.
										notification.updated_at = notificationStr.optLong("updated_at");
										notification.created_at =  notificationStr.optLong("created_at");
										notification.id = notificationStr.optInt("id");
										notification.recipient_id = notificationStr.optInt("recipient_id");
										//author
										Author author = gson.fromJson(notificationStr.optString("author"), Author.class);
										notification.author_name = author.name;
										notification.author_avatar = author.avatar;
										notification.target_id = notificationStr.optInt("target_id");
										notification.target_type = notificationStr.optString("target_type");
										notification.activity_id = notificationStr.optInt("activity_id");
										notification.unread = notificationStr.optBoolean("unread");
										notification.type = notificationStr.optString("type");
										notification.comment_text = notificationStr.optString("comment_text");
										notification.activity_content = notificationStr.optString("activity_content");
										notification.belong = BaseApplication.getInstance().userid;
										dao.saveActiveNotification(notification);
									}
									// Sent once after the loop whenever a "messages" array exists,
									// even an empty one.
									Intent intent = new Intent("refresh_action_posts");
									context.sendBroadcast(intent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});			
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(!isCancelled()){
				progressDialog.dismiss();
				// Rereads the database so that messages saved during the fetch appear, following
				// getData's rules for the current mode.
				freshData();
				
				super.onPostExecute(result);
			}
		}
	}
}

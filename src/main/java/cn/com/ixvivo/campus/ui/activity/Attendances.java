/*
 * Shows a student's attendance records under a header with the child's avatar, name and card
 * number. The screen first fills its list from attendance rows stored locally for the current
 * user. It then runs GetAttendanceTask, which asks the server for records using the latest stored
 * time, inserts each returned record, and on success reloads the list through refresh(). A
 * REFRESH_UI broadcast also clears this app's notification and reloads the list. onDestroy cancels
 * the task and unregisters the receiver registered in init.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.AttendanceAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.AttendancesAdapter;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤
 * 
 */
public class Attendances extends BaseActivity {

	/**
	 * Read from the "readerappname" extra and turned into a notification id, which is cancelled
	 * when the screen opens and on every refresh broadcast.
	 */
	private String appName;

	private NotificationManager mNM;
	
	/**
	 * Rows currently handed to the adapter; refresh() replaces the whole list instead of merging
	 * into it.
	 */
	private ArrayList<Attendance> msg;
	private ListView mListView;
	private ImageView mAvatar;
	private TextView mName;
	private TextView mCardNumber;
	private AttendancesAdapter adapter;
	private DisplayImageOptions options;
	private RefreshUI refreshUI;

	ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendances);

		findViewById();
		init();
	}

	private void findViewById() {
		mListView = (ListView) findViewById(R.id.attendance_listview);
		mAvatar = (ImageView) findViewById(R.id.attendances_user_avatar);
		mName = (TextView) findViewById(R.id.attendances_user_name);
		mCardNumber = (TextView) findViewById(R.id.attendances_card_number);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
	}

	private void init() {
		// With no cached child name, parent info is fetched off this path and the header is filled
		// later by the posted showSonInfo call.
		if(TextUtils.isEmpty(BaseApplication.getInstance().son.name)){
			RunAsyTask.executeRunable(synMyParentsThread);
		}else{
			showSonInfo();
		}

		appName = getIntent().getStringExtra("readerappname");
		// Empty or failed avatar URIs show the default shadow avatar, images are cached on disk
		// and in memory, and RGB_565 uses 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_avatar_shadow).showImageOnFail(R.drawable.default_avatar_shadow).cacheOnDisc().cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
		ImageLoader.getInstance().displayImage(BaseApplication.getInstance().son.avatar, mAvatar, options);

		// 设置姓名
		mName.setText(BaseApplication.getInstance().son.name + "的电子学生证");

		// The user id is concatenated with "" to make the String key; refresh() builds the same
		// key so both queries read the same rows.
		msg = BaseApplication.getDbManager().getAllAttendance(BaseApplication.getCampus().getUserId() + "");
		
		// The card number comes from the first stored row; with no rows the label keeps its layout
		// text.
		if (msg != null && msg.size() > 0) {
			mCardNumber.setText("卡号:" + msg.get(0).card_number);
		}

		adapter = new AttendancesAdapter(this, msg);
		mListView.setAdapter(adapter);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JPushConfig.REFRESH_UI);
		refreshUI = new RefreshUI();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(refreshUI, intentFilter);

		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(NotificationHelper.getNotificationID(appName));

		// Kept in a field so onDestroy can cancel it.
		task = new GetAttendanceTask(BaseApplication.getCampus().getUserId());
		RunAsyTask.executeAsyncTask(task);
	}

	GetAttendanceTask task;

	public class GetAttendanceTask extends AsyncTask<Void, Void, String> {
		/**
		 * Stays "" unless a listener callback sets it, and "" is not "true", so no refresh happens
		 * in that case.
		 */
		String result = "";

		private String userId;

		public GetAttendanceTask(String userId) {
			this.userId = userId;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (isCancelled()) {
				return "";
			} else {

				AttendanceAPI api = new AttendanceAPI();
				
				// Latest stored attendance time for this user, passed along with the request.
				long timeline = BaseApplication.getDbManager().getAttendanceLatestTime(userId);
				api.getAttendance(new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						e.printStackTrace();
						result = "false";
					}

					@Override
					public void onError(CampusException e) {

						result = "false";
						e.printStackTrace();
					}

					@Override
					public void onComplete(String response) {
						// Skips parsing and database writes once the task has been cancelled.
						if (!isCancelled()) {
							try {
								JSONObject jsonObj = new JSONObject(response);
								// A response without "attendances" still ends with result "true",
								// so the list is reloaded unchanged.
								if (jsonObj.has("attendances")) {
									JSONArray jsonArray = jsonObj.getJSONArray("attendances");

									for (int i = 0; i < jsonArray.length(); i++) {
										// Each array element wraps its fields in an "attendance"
										// object. A missing field throws JSONException and sets
										// "false", but rows inserted before that element stay in
										// the database.
										JSONObject article = jsonArray.getJSONObject(i).getJSONObject("attendance");
										Attendance attendance = new Attendance();
										attendance.id = article.getString("id");
										// The owner is the requesting user id, not a value from
										// the response, which is what lets
										// getAllAttendance(userId) find these rows.
										attendance.person_id = String.valueOf(userId);
										attendance.card_number = article.getString("card_number");
										attendance.create_time = article.getLong("created_at");
										attendance.update_time = article.getLong("updated_at");
										attendance.device_number = article.getString("device_number");
										attendance.record_type = article.getInt("record_type");
										attendance.record_time = article.getLong("record_time");
										attendance.record_date = Tools.convert2String(attendance.record_time);
										// Newly fetched rows start unread.
										attendance.read = 0;
										BaseApplication.getDbManager().newAttendance(attendance);
									}
								}
								result = "true";
							} catch (JSONException e) {
								result = "false";
								e.printStackTrace();
							}

						}
					}
				}, timeline);

				// Returns whatever the listener has stored by the time getAttendance returns.
				return result;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				if (result.equals("true")) {
					refresh();
				}
				// The spinner is hidden on both success and failure.
				mProgressBar.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
		}
	}

	private class RefreshUI extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mNM.cancel(NotificationHelper.getNotificationID(appName));
			refresh();
		}
	}

	/**
	 * Must run on the main thread because it touches views; init calls it directly and
	 * synMyParentsThread posts it.
	 */
	public void showSonInfo() {
		ImageLoader.getInstance().displayImage(BaseApplication.getInstance().son.avatar, mAvatar, options);
		mName.setText(BaseApplication.getInstance().son.name + "的电子学生证");
	}

	private void refresh() {
		msg = BaseApplication.getDbManager().getAllAttendance(BaseApplication.getCampus().getUserId() + "");
		adapter.setMsgs(msg);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) sets the flag that onComplete and onPostExecute check, so a late response
		// neither writes rows nor touches views.
		task.cancel(true);
		super.onDestroy();
		unregisterReceiver(refreshUI);
	}

	Runnable synMyParentsThread = new Runnable() {
		@Override
		public void run() {
			AccountAPI api = new AccountAPI();

			api.getParentsInfo(new RequestListener() {
				@Override
				public void onIOException(IOException e) {

					// Failures are only printed, so the header keeps whatever it showed before.
					e.printStackTrace();
				}

				@Override
				public void onError(CampusException e) {

					e.printStackTrace();
				}

				@Override
				public void onComplete(String response) {
					BaseApplication.getInstance().setSon(response);
					// Posting to the main looper makes the view update run on the UI thread,
					// whatever thread delivers this callback.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							showSonInfo();
						}
					});

				}
			});
		}
	};

}

/*
 * Shows one activity read from the local database by the id passed in the launching intent, and
 * lets its author add a summary when none exists yet. Submission runs in SubmitSummaryTask, whose
 * listener stores the returned summary locally and sets success. Its onPostExecute then posts
 * message 0, so MyHandler removes the progress dialog and shows either the summary or a failure
 * toast.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.ActiveAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.Tools;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveDetailActivity extends BaseActivity {

	private TextView mTitle;
	private TextView mTime;
	private TextView mType;
	private TextView mRole;
	private TextView mPrivacy;
	private TextView mDescription;
	private TextView mSummary;
	private EditText mSummaryEdt;
	
	private Button mSubmitBtn;
	private LinearLayout contentLL;
	
	private final static int DIALOG_PROGRESS = 1;
	private ProgressDialog progressDialog;
	
	private Intent mIntent;
	
	private int activity_id;
	
	/**
	 * Set true only once the server's summary has been parsed and saved; the handler reads it
	 * after the task ends.
	 */
	private boolean success = false;
	
	/**
	 * Summary text taken from the server response and shown by the handler on success.
	 */
	private String summary;
	
	private MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_detail);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findViewById();
		init();
		setListener();

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_PROGRESS) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在提交......");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null&& progressDialog.isShowing()) {
			dismissDialog(DIALOG_PROGRESS);
		}
		super.onDestroy();
	}

	private void findViewById() {
		mTitle = (TextView)findViewById(R.id.active_detail_title);
		mTime = (TextView)findViewById(R.id.active_detail_time);
		mType = (TextView)findViewById(R.id.active_detail_type);
		mRole = (TextView)findViewById(R.id.active_detail_role);
		mPrivacy = (TextView)findViewById(R.id.active_detail_privacy);
		mDescription = (TextView)findViewById(R.id.active_detail_description);
		mSummary = (TextView)findViewById(R.id.active_detail_summary);
		mSummaryEdt = (EditText) findViewById(R.id.active_summary);
		mSubmitBtn = (Button)findViewById(R.id.active_summary_submit);
		contentLL = (LinearLayout)findViewById(R.id.active_detail_content_ll);
	}
	
	private void init() {
		handler = new MyHandler(this);
		mIntent = getIntent();
		activity_id = mIntent.getIntExtra("activity_id", 0);
		Active active = BaseApplication.getDbManager().getActive(activity_id);
		if (active != null) {
			mTitle.setText(active.title);
			String time = Tools.convert2CNString(active.started_at);
			// A finished_at of zero marks an activity with no end date and shows the permanent
			// label; otherwise the start and end are joined with a dash.
			if (active.finished_at == 0) {
				time = "永久有效";
			}else {
				time += "-" + Tools.convert2CNString(active.finished_at);
			}
			mTime.setText("[活动时间] "+time);
			mType.setText("[活动范围] " + active.getAType());
			mRole.setText("[参加对象] " + active.getRole());
			if (active.isPublic()) {
				mPrivacy.setText("[活动隐私] 公开(全网用户可查看)");
			}else {
				mPrivacy.setText("[活动隐私] 不公开");
			}
			mDescription.setText(active.description);
			if (TextUtils.isEmpty(active.summary)) {
				// The editor and button appear only while no summary exists and the current user
				// is the author; the stored user id string is parsed to compare with author_id.
				if (active.author_id == Integer.valueOf(BaseApplication.getCampus().getUserId())) {
					mSummaryEdt.setVisibility(View.VISIBLE);
					mSubmitBtn.setVisibility(View.VISIBLE);
				}
			}else {
				mSummary.setText(active.summary);
			}
		}
	}
	
	private void setListener() {
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable summaryEdit = mSummaryEdt.getEditableText();
				if (summaryEdit != null) {
					String summary = summaryEdit.toString();
					// An empty summary shows a toast and starts no task.
					if(TextUtils.isEmpty(summary)){
						Toast.makeText(ActiveDetailActivity.this, "请输入活动总结", Toast.LENGTH_SHORT).show();
						return;
					}
					// The task reads the edit text again in the background rather than using this
					// local copy.
					new SubmitSummaryTask().execute();
				}
			}
		});
		
		contentLL.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the content area hides the keyboard; returning false lets the touch
				// continue to the views beneath.
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSummaryEdt.getWindowToken(), 0);
				return false;
			}
		});
	}
	
	class SubmitSummaryTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ActiveAPI api = new ActiveAPI();
			// IO and HTTP failures are only logged, leaving success false so the handler shows the
			// failure toast.
			api.createActiveSummary(activity_id, mSummaryEdt.getEditableText().toString(), new RequestListener() {
				
				@Override
				public void onIOException(IOException e) {
					Log.e(BaseApplication.LOG_TAG, "提交活动总结失败",e);
				}
				
				@Override
				public void onError(CampusException e) {
					Log.e(BaseApplication.LOG_TAG, "提交活动总结失败",e);
				}
				
				@Override
				public void onComplete(String response) {
					try {
						JSONObject summaryJson = new JSONObject(response);
						// getString throws if the response lacks summary, which also leaves
						// success false.
						summary = summaryJson.getString("summary");
						BaseApplication.getDbManager().updateActiveSummary(
								summary, activity_id);
						success = true;
					} catch (JSONException e) {
						Log.e(BaseApplication.LOG_TAG, "提交活动总结失败",e);
					}
				}
			});
			 return null;
		}
		
		/**
		 * Runs on the main thread after doInBackground returns, so message 0 is sent only after
		 * the request call has finished.
		 */
		protected void onPostExecute(Void result) {
			handler.sendEmptyMessage(0);
		};
		
	}
	
	private static class MyHandler extends Handler {

		private WeakReference<ActiveDetailActivity> mOuter;
		
		public MyHandler(ActiveDetailActivity activity) {
			mOuter = new WeakReference<ActiveDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActiveDetailActivity outer = mOuter.get();
			// The activity may already be gone when the message arrives.
			if (outer == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// removeDialog discards the dialog, so the next showDialog builds a new one
				// through onCreateDialog.
				outer.removeDialog(DIALOG_PROGRESS);
				if(outer.success){
					outer.mSummaryEdt.setVisibility(View.GONE);
					outer.mSubmitBtn.setVisibility(View.GONE);
					outer.mSummary.setText(outer.summary);
				}
				else{
					Toast.makeText(outer, "提交失败",
							Toast.LENGTH_SHORT).show();
					
				}
				break;
			}
		}
	}

}

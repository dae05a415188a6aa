/*
 * Shows, for one class and one notice, which people have given feedback and how many have
 * finished. onCreate reads classid, classname and noticeid from the launching Intent, shows the
 * class name and starts a getFeedbackTask. The task fetches the feedback list on a background
 * thread and fills the shared list and the finish/unfinish counters. Its onPostExecute then puts
 * the list into a FeedbackAdapter on the grid and sets the progress bar and its text from the
 * counters.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Feedback;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.CampusAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.FeedbackAdapter;
import cn.com.ixvivo.campus.ui.widget.lhxColorfulProcessBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 作业反馈
 * 
 */
public class HomeworkFeedbackActivity extends BaseActivity {

	/**
	 * Created only after a successful load, so it stays null when the request or parsing fails.
	 */
	FeedbackAdapter adapter;
	
	GridView gridView;
	
	TextView classnameTextView;
	TextView progressTextView;
	lhxColorfulProcessBar colorfulProcessBar;

	String classid;
	String classname;
	String noticeid;

	/**
	 * Filled by doInBackground and read by onPostExecute; one task runs per creation of the
	 * activity.
	 */
	ArrayList<Feedback> list = new ArrayList<Feedback>();

	/**
	 * Counts of people with and without feedback; their sum becomes the progress bar total.
	 */
	int finish = 0;
	int unfinish = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.homeworkfeedback);
		progressTextView = (TextView) findViewById(R.id.textView1);
		colorfulProcessBar = (lhxColorfulProcessBar) findViewById(R.id.processBar);
		// The bar starts empty, with its built-in text hidden, until onPostExecute sets sum and
		// current.
		colorfulProcessBar.isShowText(false);
		colorfulProcessBar.setCurrent(0);
		colorfulProcessBar.setColor(Color.parseColor("#40b6e6"));
		
		gridView = (GridView) findViewById(R.id.gridView1);
		classnameTextView = (TextView) findViewById(R.id.classname);
		Intent intent = getIntent();
		classid = intent.getStringExtra("classid");
		classname = intent.getStringExtra("classname");
		noticeid = intent.getStringExtra("noticeid");
		classnameTextView.setText(classname);
		task = new getFeedbackTask(classid,noticeid,this);
		RunAsyTask.executeAsyncTask(task);
		super.onCreate(savedInstanceState);
	}
	
	getFeedbackTask task;

	/**
	 * The String result doubles as a status: "true" after a full parse, otherwise the raw response
	 * or null.
	 */
	class getFeedbackTask extends AsyncTask<String, String, String> {

		private Context mContext;
		ProgressDialog progressDialog;

		private String classid,noticeid;

		public getFeedbackTask(String classid,String noticeid, Context context) {
			this.classid = classid;
			this.noticeid = noticeid;
			mContext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			// With classid 5 and noticeid 9 this gives API_SERVER +
			// "/classzones/5/notices/9/feedback_families.json".
			String uristr = CampusAPI.API_SERVER +  "/classzones/" + classid +  "/notices/" + noticeid + "/feedback_families.json";
			
			CampusParameters parameters = new CampusParameters();

			parameters.add("access_token",BaseApplication.getInstance().getmAccessToken().getAccess_token());
			parameters.add("uid",BaseApplication.getInstance().userid);
			 
			parameters.add("classzone_id", classid);
			parameters.add("notice_id", noticeid);

			
			// A failed request leaves result null, so the JSONObject constructor below throws and
			// that catch handles it.
			try {
				result = HttpManager.openUrl(uristr, "GET", parameters,null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// Expected shape: {"people":[{"person":{"name":..., "is_feedback":true|false}}, ...]}.
			try {
				JSONObject dataJsonObject = new JSONObject(result);
				
				JSONArray jsonArray = dataJsonObject.getJSONArray("people");
				for(int i = 0 ; i < jsonArray.length() ; i++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					JSONObject peopleJsonObject = jsonObject.getJSONObject("person");
					Feedback feedback = new Feedback();
					feedback.name = peopleJsonObject.getString("name");
					feedback.is_feedback = peopleJsonObject.getBoolean("is_feedback");
					if (feedback.is_feedback) {
						finish++;
					} else {
						unfinish++;
					}
					list.add(feedback);
				}

				return "true";
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only when parsing throws; it returns the raw text or null, which
			// onPostExecute reports as a failure. Entries parsed before the bad one stay in list
			// and in the counters.
			return result;

		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在获取数据...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Any value other than "true" counts as a failure.
			if (result != null && result.equals("true")) {
				adapter = new FeedbackAdapter(list, HomeworkFeedbackActivity.this);
				gridView.setAdapter(adapter);
				
			} else {
				Toast.makeText(mContext, "获取反馈数据失败",Toast.LENGTH_SHORT).show();
			}
			// Runs in both branches. With 3 people, 2 of them with feedback, the sum is 3, current
			// is 2 and the text reads 已完成2/3. A failure with nothing parsed shows 0/0.
			colorfulProcessBar.setSum(finish + unfinish);
			colorfulProcessBar.setCurrent(finish);
			progressTextView.setText("已完成" + finish + "/" + (finish+unfinish));
		}

	}

}

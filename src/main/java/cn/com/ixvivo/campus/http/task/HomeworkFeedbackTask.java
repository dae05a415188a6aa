/*
 * Submits a homework feedback request for one notice in one class and reports the outcome to the
 * user. doInBackground sends a GET with the token, user id, class id and notice id, and reduces
 * the reply to its status field. On success, onPostExecute marks the stored notice as fed back,
 * refreshes the calling activity and shows a toast.
 */
package cn.com.ixvivo.campus.http.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.api.CampusAPI;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;

import org.json.JSONObject;

public class HomeworkFeedbackTask extends AsyncTask<String, Integer, String> {

	private String classid;
	private String noticeid;
	private Context mContext;
	ProgressDialog progressDialog;

	public HomeworkFeedbackTask(String classid, String noticeid, Context context) {
		this.classid = classid;
		this.noticeid = noticeid;
		mContext = context;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		String url = "";
		String access_token = "";
		String userid = "";
		url = CampusAPI.API_SERVER + "/classzones/" + classid + "/notices/"
				+ noticeid + "/feedback.json";
		CampusParameters parameters = new CampusParameters();

		access_token = BaseApplication.getInstance().getmAccessToken()
				.getAccess_token();
		userid = BaseApplication.getInstance().userid;
		parameters.add("access_token", access_token);
		parameters.add("uid", userid);
		parameters.add("classzone_id", classid);
		parameters.add("notice_id", noticeid);
		try {
			result = HttpManager.openUrl(url, "GET", parameters, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject json = new JSONObject(result);
			// The status value is turned into text, so a JSON boolean true and the string "true"
			// both yield "true"; if the reply cannot be parsed, result keeps the raw body or null.
			result = json.get("status").toString();
		} catch (Exception e) {

		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在提交反馈...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		// Anything but the exact text "true", including null after a failed request, counts as
		// failure.
		if (result == null || !result.equals("true")) {
			// 发送反馈失败
			Toast.makeText(mContext, "反馈失败", Toast.LENGTH_SHORT).show();
		} else {
			// mContext must be a ReaderAppDetailDefaultActivity, since it is cast to that type to
			// refresh after the stored feedback flag is set to 1.
			BaseApplication.getDbManager().updateMutimediaMsgIsFeedback(
					noticeid, 1);
			((ReaderAppDetailDefaultActivity) mContext).refresh();
			// 发送反馈成功
			Toast.makeText(mContext, "反馈成功", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}

/*
 * Deletes one notice on the server and, on success, from the local database. doInBackground sends
 * a DELETE to /notices/<id> with the access token, uid and id, then reduces the JSON reply to its
 * status value; onPostExecute removes the local message and refreshes the host screen when that
 * status is the string true, and shows a failure toast otherwise.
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

public class DeleteNoticeTask extends AsyncTask<String, Integer, String> {

	private String id, uid;
	private Context mContext;

	public DeleteNoticeTask(String uid, String id, Context context) {
		this.id = id;
		this.uid = uid;
		this.mContext = context;
	}

	/**
	 * Built in onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog progressDialog;

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		String url = CampusAPI.API_SERVER + "/notices/" + id;// 请求路径URL
		CampusParameters parameters = new CampusParameters();
		parameters.add("access_token", BaseApplication.getInstance()
				.getmAccessToken().getAccess_token());// 授权
		parameters.add("uid", uid);
		parameters.add("id", id);
		try {
			result = HttpManager.openUrl(url, "DELETE", parameters, null);// 删除更新状态
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the request threw, result is still null, parsing fails silently and null reaches
		// onPostExecute; a reply with no status key returns the raw response text.
		try {
			JSONObject job = new JSONObject(result);
			result = job.get("status").toString();// 获取status的值判断是否成功
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在删除...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		// Success needs the status to be exactly "true"; the cast below requires the context to be
		// a ReaderAppDetailDefaultActivity.
		if (result != null && result.equals("true")) {
			BaseApplication.getDbManager().deleteMultimediaMsg(id); // 从数据库根据id删除

			((ReaderAppDetailDefaultActivity) mContext).refresh();
			Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}

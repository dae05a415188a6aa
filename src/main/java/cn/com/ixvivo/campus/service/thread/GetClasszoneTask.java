/*
 * Downloads every class zone of the user's school and saves each one through the database manager.
 * The request is skipped when no school is set. Otherwise the listener parses the "classzones"
 * array and maps each entry to a Classzone with Gson.
 */
package cn.com.ixvivo.campus.service.thread;

import android.os.AsyncTask;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.BaseInfoAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.util.MyLog;

import com.google.gson.Gson;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClasszoneTask extends AsyncTask<Void, Void, Void> {


	@Override
	protected Void doInBackground(Void... arg0) {
		BaseInfoAPI api = new BaseInfoAPI(BaseApplication.getCampus()
				.getAccessToken());
		// Without a school there is no id to query, so nothing is requested.
		if(BaseApplication.getCampus().getSchool() == null)
				return null;
		api.getAllClasszone(BaseApplication.getCampus()
				.getSchool().schId, new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "同步学校班级信息失败", e);
			}

			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "同步学校班级信息失败", e);
			}

			@Override
			public void onComplete(String response) {

				try {
					JSONObject respJson = new JSONObject(response);
					if (respJson.has("classzones")) {
						Gson gson = new Gson();
						JSONArray classzones = respJson
								.getJSONArray("classzones");
						for (int i = 0; i < classzones.length(); i++) {
							JSONObject obj = classzones.getJSONObject(i);
							// getString on the nested object yields its JSON text, which Gson then
							// maps onto Classzone. A JSONException on any entry ends the loop,
							// leaving the class zones saved before it in place.
							Classzone classzone = gson.fromJson(
									obj.getString("classzone"), Classzone.class);
							BaseApplication.getDbManager()
									.saveClasszone(classzone);
						}
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "同步学校班级信息json解析失败",
							e);
				}
			}
		});
		return null;
	}

}

/*
 * Fetches electronic attendance records for one user, saves each one and broadcasts a UI refresh
 * for each record. run reads the latest stored attendance time from the database and passes it to
 * the attendance request. The listener then converts every returned entry into an Attendance tied
 * to the given user id.
 */
package cn.com.ixvivo.campus.service.thread;

import android.content.Context;
import android.content.Intent;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.AttendanceAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步电子考勤信息
 * */
@Deprecated
public class SynAttendanceThread implements Runnable {

	private Context context;
	private int userId;

	public SynAttendanceThread(int userId, Context context) {
		this.userId = userId;
		this.context = context;
	}

	@Override
	public void run() {
		AttendanceAPI api = new AttendanceAPI(BaseApplication.getCampus()
				.getAccessToken());

		// The newest stored attendance time for this user is sent to the request as the timeline.
		long timeline = BaseApplication.getDbManager().getAttendanceLatestTime(
				String.valueOf(userId));

		api.getAttendance(new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "同步电子考勤信息失败", e);
			}

			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "同步电子考勤信息失败", e);

			}

			@Override
			public void onComplete(String response) {
				JSONObject jsonObj;
				try {
					MyLog.i("CAMPUS", "获取电子考勤信息返回数据：" + response);
					jsonObj = new JSONObject(response);
					if (jsonObj.has("attendances")) {
						JSONArray jsonArray = jsonObj
								.getJSONArray("attendances");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject article = jsonArray.getJSONObject(i)
									.getJSONObject("attendance");
							Attendance attendance = new Attendance();
							// Fields are read with getString, getLong and getInt, so any missing
							// key throws JSONException and ends the loop, with the earlier records
							// kept.
							attendance.id = article.getString("id");
							// The record belongs to the user id given to the constructor, not to
							// one read from the response.
							attendance.person_id = String.valueOf(userId);
							attendance.card_number = article
									.getString("card_number");
							attendance.create_time = article
									.getLong("created_at");
							attendance.update_time = article
									.getLong("updated_at");
							attendance.device_number = article
									.getString("device_number");
							attendance.record_type = article.getInt("record_type");
							attendance.record_time = article
									.getLong("record_time");
							
							// record_date is derived from record_time, so the date follows the
							// record time rather than created_at.
							attendance.record_date = Tools.convert2String(attendance.record_time);
							// New records start unread.
							attendance.read = 0;

							BaseApplication.getDbManager().newAttendance(
									attendance);

							Intent refresh = new Intent(
									JPushConfig.REFRESH_UI);
							context.sendBroadcast(refresh);
						}
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "同步电子考勤信息失败", e);
				}
			}
		}, timeline);

	}

}

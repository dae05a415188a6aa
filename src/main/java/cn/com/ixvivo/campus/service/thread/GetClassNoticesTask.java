/*
 * Syncs notices for each class zone held by the campus object into the local message store, making
 * one request per class. For each class it reads the stored sync time and asks the API for notices
 * with that time and a first-sync flag. The listener turns each returned notice into a received
 * MultimediaMsg, saves it and broadcasts a UI refresh. After each request call it reads the newest
 * stored message time for that user and class and writes it back as the class's sync time, so the
 * next run starts from there.
 */
package cn.com.ixvivo.campus.service.thread;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClassNoticesTask extends AsyncTask<Void, Void, Void> {
	private Context context;

	public GetClassNoticesTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {

		ClasszonesAPI classzonesAPI = new ClasszonesAPI();

		// A null list ends the task with no requests, while an empty list simply loops zero times.
		List<Classzone> classzones = BaseApplication.getCampus()
				.getClasszones();
		if (classzones == null) {
			MyLog.d("CAMPUS", "GetClassNoticesTask classzones == null");
			return null;
		}
		for (final Classzone classzone : classzones) {
			long timeline = BaseApplication.getCampus().getSynNoticeTime(
					classzone.id);
			// A stored sync time of zero means this class has never been synced, so the request is
			// flagged as the first one.
			boolean first = false;
			if (timeline == 0)
				first = true;

			classzonesAPI.getClasszoneNotices(new RequestListener() {

				@Override
				public void onComplete(String response) {

					try {
						JSONObject jsonObj = new JSONObject(response);
						if (jsonObj.has("notices")) {
							JSONArray jsonArray = jsonObj
									.getJSONArray("notices");
							for (int i = 0; i < jsonArray.length(); i++) {
								// Each array entry wraps the notice in a "notice" object. A
								// missing "notice" or "author" throws JSONException, which stops
								// the remaining entries, while notices already saved stay saved.
								JSONObject noticeDetail = jsonArray.getJSONObject(i).
										getJSONObject("notice");
								JSONObject author = noticeDetail.getJSONObject("author");
								MultimediaMsg noticeMsg = new MultimediaMsg();
								
								noticeMsg.id = noticeDetail.optString("id", "");
								noticeMsg.linkman = author.optString("id",
										"");
								noticeMsg.linkman_name = author.optString(
										"name", "");
								noticeMsg.content_voice = author.optString(
										"avatar", "");
								noticeMsg.type = Sms.Type.RECEIVE.getValue();
			
								// Only "homework" and "notice" set msgtype. Any other type leaves
								// it at the value a new MultimediaMsg starts with.
								if (noticeDetail.optString("notice_type")
										.equals("homework")) {
									// homework
									noticeMsg.msgtype = MultimediaMsg.MsgType.HOMEWORK
											.getValue();
								} else if (noticeDetail.optString("notice_type")
										.equals("notice")) {
									// notice
									noticeMsg.msgtype = MultimediaMsg.MsgType.NOTICE
											.getValue();
								}

								noticeMsg.time = noticeDetail.optString(
										"created_at", "");
								// created_at is read again as a long for the formatted date,
								// falling back to 0 when it is missing, while time keeps it as
								// text.
								noticeMsg.date = Tools
										.convert2String(noticeDetail.optLong(
												"created_at", 0));

								noticeMsg.content_text = noticeDetail.optString(
										"text", "");

								noticeMsg.content_video = noticeDetail.optString(
										"title", "");
								noticeMsg.read = 0;
								noticeMsg.belong = String.valueOf(BaseApplication
										.getCampus().getUserId());
								noticeMsg.classId = classzone.id;
								noticeMsg.className = classzone.name;
								BaseApplication.getDbManager()
										.newMultimediaMsg(noticeMsg);
								// One refresh broadcast is sent for each saved notice, not one for
								// each response.
								Intent intent = new Intent(
										JPushConfig.REFRESH_UI);

								context.sendBroadcast(intent);
							}
						}
						
					} catch (JSONException e) {
						MyLog.e("CAMPUS", "同步班级通知json解析失败", e);
					}
				}

				@Override
				public void onIOException(IOException e) {
					MyLog.e("CAMPUS", "同步班级通知失败", e);
				}

				@Override
				public void onError(CampusException e) {
					MyLog.e("CAMPUS", "同步班级通知失败", e);
				}
			}, classzone.id, timeline, first);
			// The latest time of this class's notices.
			long latestTime = BaseApplication.getDbManager()
					.getMultimediaMsgLatestTime(
							Integer.parseInt(BaseApplication.getCampus().getUserId()), classzone.id);
			BaseApplication.getCampus().setSynNoticeTime(classzone.id,
					latestTime);
		}
		

		return null;

	}

}

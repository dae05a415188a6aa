package cn.com.ixvivo.campus.service.thread;

import android.content.Context;
import android.content.Intent;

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

@Deprecated
public class SynClasszoneNoticesThread implements Runnable {

	/**
	 * Receives the refresh broadcasts.
	 */
	private Context context;

	public SynClasszoneNoticesThread(Context context) {
		this.context = context;
	}

	@Override
	public void run() {

		// Runnable form of the class-notice sync. It requests notices per class zone, stores each
		// as a received, unread message, then saves a sync time for each class.
		ClasszonesAPI classzonesAPI = new ClasszonesAPI();

		List<Classzone> classzones = BaseApplication.getCampus()
				.getClasszones();
		// no classzones synced yet
		if (classzones == null)
			return;
		// Each class zone gets its own request, sent with that class's stored sync time.
		for (final Classzone classzone : classzones) {
			long timeline = BaseApplication.getCampus().getSynNoticeTime(
					classzone.id);
			// A stored time of 0 means this class was never synced, and the flag is sent with the
			// request.
			boolean first = false;
			if (timeline == 0)
				first = true;

			classzonesAPI.getClasszoneNotices(new RequestListener() {

				@Override
				public void onComplete(String response) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(response);
						if (jsonObj.has("notices")) {
							JSONArray jsonArray = jsonObj
									.getJSONArray("notices");
							for (int i = 0; i < jsonArray.length(); i++) {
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
			
								// A notice_type other than "homework" or "notice" leaves msgtype
								// unassigned.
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
								// A missing or non-numeric created_at becomes 0 before formatting,
								// while time keeps the raw string or "".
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
								// Class id and name come from the loop's class zone, not from the
								// response.
								noticeMsg.classId = classzone.id;
								noticeMsg.className = classzone.name;
								BaseApplication.getDbManager()
										.newMultimediaMsg(noticeMsg);
								Intent intent = new Intent(
										JPushConfig.REFRESH_UI);

								// One broadcast is sent per stored notice.
								context.sendBroadcast(intent);
							}
						}
						
					} catch (JSONException e) {
						// Parsing stops at the first bad notice. Earlier notices in the same
						// response stay stored.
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

	}

}

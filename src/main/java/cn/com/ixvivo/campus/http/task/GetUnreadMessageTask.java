/*
 * Polls the server for the newest notice, homework, conversation and attendance activity of the
 * current user. It stores the returned items in the local database and records capped unread
 * counts in shared preferences. doInBackground first reads the newest locally stored record of
 * each kind through UnreadCountDAO and sends its time as a timeline parameter. It then issues one
 * GET and parses four optional sections of the reply in a fixed order. onPostExecute broadcasts
 * JPushConfig.REFRESH_UI so listeners can reread the counts and rows written here.
 */
package cn.com.ixvivo.campus.http.task;

import android.content.Intent;
import android.os.AsyncTask;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.dao.LetterDAO;
import cn.com.ixvivo.campus.db.dao.MultimediaMsgDAO;
import cn.com.ixvivo.campus.db.dao.UnreadCountDAO;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.api.CampusAPI;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;
import cn.com.ixvivo.campus.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUnreadMessageTask extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
		// 判断请求是否取消
		if (isCancelled()) {
			return "";
		}
		String result = null;
		String url = "";
		String userid = "";
		String access_token = "";
		url = CampusAPI.API_SERVER + "/users/diaspora";
		CampusParameters parameters = new CampusParameters();
		// If the application has no token or user id yet, the exception is only printed and both
		// values stay empty, so the lookups and the request below still run with empty strings.
		try {
			userid = BaseApplication.getInstance().userid;
			access_token = BaseApplication.getInstance().getmAccessToken()
					.getAccess_token();
		} catch (Exception e) {
			e.printStackTrace();
		}
		UnreadCountDAO ucdao = new UnreadCountDAO();

		// Each lookup yields null when nothing of that kind is stored for this user, and the
		// branches below then send 0 as that timeline instead of a record time.
		Letter lastLetter = ucdao.getLetterLast(userid);
		// 获取最后一条考勤记录的时间
		Attendance attendance = ucdao.getLastAttendance(userid + "");
		// 获取最后一条通知记录的时间
		MultimediaMsg lastMultimediaMsgNotice = ucdao.getLastMultimediaMsg(
				userid + "",
				Sms.ContentType.Notice.getValue());
		// 获取最后一条作业记录的时间
		MultimediaMsg lastMultimediaMsgHomework = ucdao.getLastMultimediaMsg(
				userid + "",
				Sms.ContentType.Homework.getValue());
		parameters.add("access_token", access_token);
		parameters.add("uid", userid);
		if (null == lastMultimediaMsgNotice) {
			parameters.add("notices_timeline", "0");
		} else {
			parameters.add("notices_timeline", lastMultimediaMsgNotice.time);
		}
		if (null == lastMultimediaMsgHomework) {
			parameters.add("homeworks_timeline", "0");
		} else {
			parameters.add("homeworks_timeline",
					lastMultimediaMsgHomework.time);
		}
		if (attendance == null) {
			parameters.add("attendances_timeline", 0L);
		} else {
			parameters.add("attendances_timeline", attendance.create_time);
		}
		if (lastLetter == null) {
			parameters.add("conversations_timeline", 0L);
		} else {
			parameters.add("conversations_timeline",
					lastLetter.getCreateTime());
		}

		try {
			// On any request failure result stays null; new JSONObject(null) below then throws and
			// the task returns null.
			result = HttpManager.openUrl(url, "GET", parameters, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 判断请求是否取消
		if (isCancelled()) {
			return "";
		}
		try {
			JSONObject json = new JSONObject(result);
			// 获取最新的通知
			MultimediaMsg multimediaMsg = null;
			JSONObject jObjectNotice;
			JSONObject jObjectMsgCenter;
			JSONObject jObjectHomework;
			JSONObject jObjectAtten;
			// A section whose value is JSON null reads as the string "null" and is skipped. A
			// missing key reads as an empty string, so getJSONObject throws and the catch ends the
			// whole parse; later sections go unprocessed while rows already saved stay in the
			// database.
			if (!(json.optString("notices")).equals("null")) {
				jObjectNotice = json.getJSONObject("notices");
				JSONObject author = jObjectNotice.getJSONObject("author");
				multimediaMsg = new MultimediaMsg();
				multimediaMsg.id = jObjectNotice.optString("id", "");
				multimediaMsg.linkman = author.optString("id", "");
				multimediaMsg.linkman_name = author.optString("name", "");
				// The author avatar goes into content_voice and, below, the title into
				// content_video, so readers of MultimediaMsg must look there for them.
				multimediaMsg.content_voice = author.optString("avatar", "");
				multimediaMsg.type = Sms.Type.RECEIVE.getValue();

				// msgtype stays at its default when notice_type is neither "homework" nor
				// "notice"; the section key does not decide it.
				if ((jObjectNotice.optString("notice_type")).equals("homework")) {
					multimediaMsg.msgtype = MultimediaMsg.MsgType.HOMEWORK.getValue();
				} else if ((jObjectNotice.optString("notice_type"))
						.equals("notice")) {
					multimediaMsg.msgtype = MultimediaMsg.MsgType.NOTICE.getValue();
				}
				// time keeps the raw created_at text, which the timeline parameters above read
				// back from the newest stored message on the next run, while date holds the
				// formatted form of the same value read as a long (0 if absent).
				multimediaMsg.time = jObjectNotice.optString("created_at", "");
				multimediaMsg.date = Tools.convert2String(jObjectNotice
						.optLong("created_at", 0));
				multimediaMsg.content_text = jObjectNotice.optString(
						"text", "");
				multimediaMsg.content_video = jObjectNotice.optString(
						"title", "");
				multimediaMsg.read = 1;
				multimediaMsg.belong = String
						.valueOf(BaseApplication.getInstance().userid);
				String ownableType = jObjectNotice
						.optString("ownable_type");
				// For class-owned notices the class name comes from the application's class map
				// and is null when that id has no entry; any other owner type is labelled with the
				// school name.
				if (ownableType.equals("Classzone")) {
					multimediaMsg.classId = jObjectNotice
							.optString("ownable_id");
					multimediaMsg.className = (String) BaseApplication
							.getInstance().getClasszonesHashMap()
							.get(multimediaMsg.classId);
				} else {
					multimediaMsg.classId = jObjectNotice
							.optString("ownable_id");
					multimediaMsg.className = BaseApplication
							.getInstance().school.schName;
				}
				// 存储到数据库缓存
				MultimediaMsgDAO gmdao = new MultimediaMsgDAO();
				gmdao.newMultimediaMsg(multimediaMsg);

				// 获取通知未读数量
				int notice_unread = jObjectNotice.optInt("total_count");
				if (notice_unread > 20) {
					notice_unread = 20;
				}
				SharedPreferencesUtil
						.putInt(userid + "NOTICE_UNREAD", notice_unread);
			}

			// Built exactly like the notice section; only the source key and the HOMEWORK_UNREAD
			// preference key differ.
			if (!(json.optString("homeworks")).equals("null")) {
				// 作业
				jObjectHomework = json.getJSONObject("homeworks");
				JSONObject author = jObjectHomework.getJSONObject("author");
				multimediaMsg = new MultimediaMsg();
				multimediaMsg.id = jObjectHomework.optString("id", "");
				multimediaMsg.linkman = author.optString("id", "");
				multimediaMsg.linkman_name = author.optString("name", "");
				multimediaMsg.content_voice = author.optString("avatar", "");
				multimediaMsg.type = Sms.Type.RECEIVE.getValue();

				if ((jObjectHomework.optString("notice_type")).equals("homework")) {
					multimediaMsg.msgtype = MultimediaMsg.MsgType.HOMEWORK.getValue();
				} else if ((jObjectHomework.optString("notice_type"))
						.equals("notice")) {
					multimediaMsg.msgtype = MultimediaMsg.MsgType.NOTICE.getValue();
				}
				multimediaMsg.time = jObjectHomework.optString("created_at", "");
				multimediaMsg.date = Tools.convert2String(jObjectHomework
						.optLong("created_at", 0));
				multimediaMsg.content_text = jObjectHomework.optString(
						"text", "");
				multimediaMsg.content_video = jObjectHomework.optString(
						"title", "");
				multimediaMsg.read = 1;
				multimediaMsg.belong = String
						.valueOf(BaseApplication.getInstance().userid);
				String ownableType = jObjectHomework
						.optString("ownable_type");
				if (ownableType.equals("Classzone")) {
					multimediaMsg.classId = jObjectHomework
							.optString("ownable_id");
					multimediaMsg.className = (String) BaseApplication
							.getInstance().getClasszonesHashMap()
							.get(multimediaMsg.classId);
				} else {
					multimediaMsg.classId = jObjectHomework
							.optString("ownable_id");
					multimediaMsg.className = BaseApplication
							.getInstance().school.schName;
				}
				// 存储到数据库缓存
				MultimediaMsgDAO gmdao = new MultimediaMsgDAO();
				gmdao.newMultimediaMsg(multimediaMsg);

				// 获取作业未读数量
				int homework_unread = jObjectHomework.optInt("total_count");
				if (homework_unread > 20) {
					homework_unread = 20;
				}
				SharedPreferencesUtil
						.putInt(userid + "HOMEWORK_UNREAD", homework_unread);
			}

			if (!(json.optString("conversations")).equals("null")) {
				// 获取站内信
				jObjectMsgCenter = json.getJSONObject("conversations");
				JSONArray messages = jObjectMsgCenter.getJSONArray("messages");

				// Every message in the array is saved as an unread Letter; getString and getLong
				// throw on any missing field, and Integer.valueOf throws on a non-numeric id or
				// user id, which aborts the rest of the parse.
				for (int i = 0; i < messages.length(); i++) {
					JSONObject tempMessage = messages.getJSONObject(i);
					JSONObject message = tempMessage.getJSONObject("message");
					String message_id = message.getString("id");
					long updated_at = message.getLong("updated_at");
					long created_at = message.getLong("created_at");
					String messageText = message.getString("text");
					JSONObject author = message.getJSONObject("author");
					String author_name = author.getString("name");
					String author_id = author.getString("id");
					String author_avatar = author.getString("avatar");

					Letter letter = new Letter();
					letter.setId(Integer.valueOf(message_id));
					letter.setUpdateTime(updated_at);
					letter.setCreateTime(created_at);
					letter.setMessage(messageText);
					letter.setAuthorId(author_id);
					letter.setAuthorName(author_name);
					letter.setAuthorAvatarUrl(author_avatar);
					letter.setBelong(Integer.valueOf(BaseApplication.getInstance().userid));
					letter.setRead(0);
					LetterDAO linkmanDao = new LetterDAO();
					linkmanDao.saveLetter(letter);
				}
				// 获取站内信未读数量
				int messageCenter_unread = jObjectMsgCenter
						.optInt("total_count");
				if (messageCenter_unread > 20) {
					messageCenter_unread = 20;
				}
				// Key is the user id plus MESSAGE_CENTER_UNREAD, with the same cap of 20.
				SharedPreferencesUtil.putInt(userid + "MESSAGE_CENTER"
						+ "_UNREAD", messageCenter_unread);
			}

			// Attendance records themselves are not stored here; only the capped total_count is
			// saved under the user id plus ATTENCE_UNREAD.
			if (!(json.optString("attendances")).equals("null")) {
				// 获取考勤
				jObjectAtten = json.getJSONObject("attendances");
				// 获取考勤未读数量
				int attendance_unread = jObjectAtten.optInt("total_count");
				if (attendance_unread > 20) {
					attendance_unread = 20;
				}
				SharedPreferencesUtil
						.putInt(userid + "ATTENCE" + "_UNREAD",
								attendance_unread);
			}
			// Reached only when all four sections parsed; onPostExecute does not look at the
			// value.
			return "true";
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// 判断请求是否取消
		if (!isCancelled()) {
			Intent intent = new Intent(JPushConfig.REFRESH_UI);
			BaseApplication.getInstance().sendBroadcast(intent);
		}
	}

}

/*
 * Handles JPush broadcasts. Custom messages are parsed, stored and re-announced as local
 * notifications, notifications posted by the push service are cancelled at once, and other actions
 * are only logged. For a custom message the title holds the sender id and the extras JSON holds
 * the channel, send time, uid and content type. The content type decides which background sync
 * starts and how the notification text is built. Each accepted message is saved as an Sms row, a
 * notification is shown unless the type is Classzones, and REFRESH_UI is broadcast.
 */
package cn.com.ixvivo.campus.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.letter.LetterUtil;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.publicplatform.PlatformUtil;
import cn.com.ixvivo.campus.service.thread.SynAttendanceThread;
import cn.com.ixvivo.campus.service.thread.SynClasszoneNoticesThread;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	private NotificationManager nm;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The NotificationManager is fetched once and reused here and by every notification posted
		// from processCustomMessage.
		if (null == nm) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Bundle bundle = intent.getExtras();
		MyLog.i("CAMPUS",
				"onReceive - " + intent.getAction());

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {//注册消息

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {// 推送的自定义消息
			MyLog.i("CAMPUS",
					"收到了消息.消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));

			processCustomMessage(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {// 推送的通知直接清除
			MyLog.i("CAMPUS", "收到了通知");
			// The id comes from the push extras, so the pushed system notification is removed and
			// only the app's own notifications from custom messages remain.
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			nm.cancel(notifactionId);
			MyLog.i("CAMPUS", "清除了通知");

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			MyLog.i("CAMPUS", "用户点开了通知信息");

		} else {
			MyLog.i("CAMPUS",
					"Unhandled intent - " + intent.getAction());
		}
	}

	private void processCustomMessage(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
		MyLog.i("CAMPUS", "来自:" + title + "的消息：" + message);
		// With an empty sender id nothing is stored and no notification is shown.
		if (TextUtils.isEmpty(title)) {
			// 消息不见了么?
			MyLog.w("CAMPUS", "Unexpected: empty title (friend). Give up");
			return;
		}
		// The sender id is compared as a string with the logged-in user's id, so the user's own
		// messages are dropped.
		if (title.equals(String.valueOf(BaseApplication.getCampus().getUserId()))) {
			// 自己的消息
			MyLog.i("CAMPUS", "Message from myself. Give up");
			return;
		}
		DbManager db = BaseApplication.getDbManager();
		Sms sms = new Sms();
		sms.linkman = title;
		String notifi_message = message;
		String notifi_title = "";
		// Sender id "0" is the platform and gets a fixed name; any other id is looked up in the
		// local friend table of the current user.
		if ("0".equals(title)) {
			sms.linkman_name = "人人通平台";
			notifi_title = "人人通平台";
		} else {
			Friend user = db.findFriend(sms.linkman, String.valueOf(BaseApplication.getCampus().getUserId()));
			sms.linkman_name = user.name;
			notifi_title = user.name;
		}

		sms.type = Sms.Type.RECEIVE.getValue();
		sms.content = message;
		sms.read = false;
		sms.belong = String.valueOf(BaseApplication.getCampus().getUserId());
		sms.send_state = Sms.SendState.Success.getValue();
		// channel stays null if the extras cannot be parsed, and the notification is then treated
		// as a non-channel one.
		String channel = null;


		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		// Each field prefers its jpush_ key and falls back to the short key. For example, extras
		// {"time":12345,"type":3} set time to 12345 and content_type to 3, and a field whose keys
		// are both absent keeps its default.
		try {
			JSONObject extrasJson = new JSONObject(extras);
			channel = extrasJson.optString("jpush_channel");//分组信息
			//消息发送时间
			if (extrasJson.has("jpush_message_send_time")) {
				sms.time = extrasJson.optLong("jpush_message_send_time", 0);
			} else if (extrasJson.has("time")) {
				sms.time = extrasJson.optLong("time", 0);
			}
			//消息唯一id
			if (extrasJson.has("jpush_message_uid")) {
				sms.uid = extrasJson.optString("jpush_message_uid", "");
			} else if (extrasJson.has("uid")) {
				sms.uid = extrasJson.optString("uid", "");
			}
			//消息类型
			if (extrasJson.has("jpush_message_content_type")) {
				sms.content_type = extrasJson.optInt("jpush_message_content_type", 0);
			} else if (extrasJson.has("type")) {
				sms.content_type = extrasJson.optInt("type", 0);
			}

			//判断消息的类型,按类型进行处理
			//判断通知数据
			if (Sms.ContentType.Sms.getValue() == sms.content_type) {
				notifi_message = "站内信:" + notifi_message;
				LetterUtil.getInstance().parseJsonPlatformThread(context);
			} else {
				// For every non-letter type the notification title becomes the display name of the
				// message type instead of the sender's name.
				notifi_title = MultimediaMsg.MsgType.getMsgType(sms.content_type).getName();
				if (sms.content_type == Sms.ContentType.Homework.getValue()
						|| sms.content_type == Sms.ContentType.Notice.getValue()
						) {
					//班级说
					new Thread(new SynClasszoneNoticesThread(context)).start();
					notifi_message = "您有新的" + notifi_title;
				} else if (sms.content_type == Sms.ContentType.Attendance.getValue()) {
					//新的考勤记录
					new Thread(new SynAttendanceThread(
							BaseApplication.getCampus().getUserId(), context)).start();
					notifi_message = "您有新的" + notifi_title;
				} else if (sms.content_type == Sms.ContentType.OA.getValue() && Role.Officer.getName().equals(BaseApplication.getCampus().getRole())) {
					//OA
					notifi_message = notifi_title + ":" + notifi_message;
					PlatformUtil.getInstance().parseJsonOAThread(context);
				} else if (sms.content_type == Sms.ContentType.News.getValue()) {
					//公众平台
					notifi_message = notifi_title + ":" + notifi_message;
					PlatformUtil.getInstance().parseJsonPlatformThread(context);
				} else if (sms.content_type == Sms.ContentType.FamilySchool.getValue()) {
				} else {
					//其他,作为一般的科讯消息处理
					MultimediaMsg msg = new MultimediaMsg();
					// This is the general branch: the message body is itself JSON with optional
					// "photos" and "text". The notification text is "[图片]" followed by the text
					// when each key is present.
					msg.id = sms.uid;
					msg.linkman = sms.linkman;
					msg.linkman_name = sms.linkman_name;
					msg.type = Sms.Type.RECEIVE.getValue();
					msg.msgtype = sms.content_type;
					msg.time = String.valueOf(sms.time);
					msg.date = Tools.convert2String(sms.time);
					// A body that is not JSON throws here, before notifi_message is reset, so the
					// notification keeps the earlier text and no MultimediaMsg is saved.
					JSONObject jsonObj = new JSONObject(message);
					notifi_message = "";

					if (jsonObj.has("photos")) {
						msg.content_photo = jsonObj.getString("photos");
						notifi_message += "[图片]";
					}

					if (jsonObj.has("text")) {

						msg.content_text = jsonObj.getString("text");
						notifi_message += msg.content_text;
					}
					msg.belong = sms.belong;
					db.newMultimediaMsg(msg);

				}

			}
		} catch (JSONException e) {
			// After a parse error the flow goes on: the Sms is still saved with whatever fields
			// were set before the failure.
			MyLog.e("CAMPUS",
					"Unexpented:extras is not a valid json", e);
		}

		db.newSms(sms);
		//通知或不通知
		if (sms.content_type != Sms.ContentType.Classzones.getValue()) {
			// Classzones messages are stored and trigger the UI refresh but produce no
			// notification.
			NotificationHelper.showMessageNotification(context, nm, notifi_title, notifi_message, channel, sms.content_type);
		}

		Intent mIntent = new Intent(JPushConfig.REFRESH_UI);
		context.sendBroadcast(mIntent);
	}

}

/*
 * Handles broadcasts from the JPush SDK, dispatching on the intent action in onReceive. Custom
 * messages go to processCustomMessage, which parses the extras, saves a received Sms row and shows
 * a status-bar notification, in that order. Some content types also save a multimedia row or start
 * a background sync. Incoming notifications are cancelled at once. After a custom message has been
 * processed, a REFRESH_UI broadcast tells screens to reload.
 */
package cn.com.ixvivo.campus.jpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.task.PlatformUtil;
import cn.com.ixvivo.campus.service.thread.SynAttendanceThread;
import cn.com.ixvivo.campus.ui.fragment.FragmentForDiscover;
import cn.com.ixvivo.campus.util.LetterUtil;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.util.Tools;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

	/**
	 * Fetched from the first Context seen in onReceive and reused by later calls on the same
	 * receiver instance.
	 */
	private NotificationManager nm;


    @Override
	public void onReceive(Context context, Intent intent) {
        if (nm == null) {
            nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
        }

		Bundle bundle = intent.getExtras(); 
		Log.i(BaseApplication.LOG_TAG,"onReceive - " + intent.getAction());
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 注册成功，无需处理

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {	
        	Log.i(BaseApplication.LOG_TAG, "收到了消息." + "消息内容是："  
        			+ bundle.getString(JPushInterface.EXTRA_MESSAGE)); 
        	
			processCustomMessage(context, bundle);
			
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.i(BaseApplication.LOG_TAG, "收到了通知");
            
            //清除通知
            int notifId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            // Removes the notification the SDK has just posted, using the id the SDK placed in the
            // extras.
            nm.cancel(notifId);
            Log.i(BaseApplication.LOG_TAG, "清除了通知");

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.i(BaseApplication.LOG_TAG, "用户点开了通知信息");

        } else {
        	Log.i(BaseApplication.LOG_TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * The title extra carries the sender's user id. A message with an empty sender or sent by the
	 * current user is dropped before anything is stored.
	 */
	private void processCustomMessage(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_TITLE); 
		String notifi_message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
		Log.i(BaseApplication.LOG_TAG, "来自:" + title + "的消息：" + notifi_message);

		if (TextUtils.isEmpty(title)) { // linkman (sender)
			Log.w(BaseApplication.LOG_TAG,
					"Unexpected: empty title (friend). Give up");
			return;
		}
		if (title.equals(String.valueOf(BaseApplication.getCampus()
				.getUserId()))) {
			Log.i(BaseApplication.LOG_TAG, "Message from myself. Give up");
			return;
		}

		DbManager dbManager = BaseApplication.getDbManager();
		Sms sms = new Sms();
		sms.linkman = title;
		String notificationTitle = null;
		String notificationText = notifi_message; // 状态栏显示的内容
		// Sender id "0" is the platform itself, so no friend lookup is done. Any other sender's
		// name comes from the friend table filtered by the current user id.
		if ("0".equals(title)) {
			// 来自人人通平台
			sms.linkman_name = "人人通平台";
			notificationTitle = "人人通平台";
		} else {
			Friend friend = dbManager.findFriend(sms.linkman,
					String.valueOf(BaseApplication.getCampus().getUserId()));
			sms.linkman_name = friend.name;
			notificationTitle = friend.name; // 状态栏显示的标题
		}

		sms.type = Sms.Type.RECEIVE.getValue();
		sms.content = notifi_message;
		sms.read = false;
		sms.belong = String.valueOf(BaseApplication.getCampus().getUserId());
		sms.send_state = Sms.SendState.Success.getValue();

		String channel = null; // 频道

		// Each extras field tries its jpush_-prefixed key first and then the short key. If neither
		// key is present, the Sms field keeps its default.
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

		JSONObject json;
		try {
			json = new JSONObject(extras);
			channel = json.optString("jpush_channel");
			if (json.has("jpush_message_send_time")) {
				sms.time = json.optLong("jpush_message_send_time", 0);
			} else if (json.has("time")) {
				sms.time = json.optLong("time", 0);
			}

			if (json.has("jpush_message_uid")) {
				sms.uid = json.optString("jpush_message_uid", "");
			} else if (json.has("uid")) {
				sms.uid = json.optString("uid", "");
			}

			if (json.has("jpush_message_content_type")) {
				sms.content_type = json.optInt(
						"jpush_message_content_type", 0);
			} else if (json.has("type")) {
				sms.content_type = json.optInt("type", 0);
			}
			
			// Any content type other than plain Sms takes its notification title from the
			// multimedia type name. The notification text is then chosen per type below.
			if (sms.content_type != Sms.ContentType.Sms.getValue()) {
				// 处理彩信消息
				notificationTitle = MultimediaMsg.MsgType.getMsgType(sms.content_type).getName();
				
				if (sms.content_type == Sms.ContentType.Homework.getValue()
						|| sms.content_type == Sms.ContentType.Notice.getValue()) {
					notificationText = "您有新的" + notificationTitle;
				} else if (sms.content_type == Sms.ContentType.Attendance.getValue()) {
					// An attendance message starts a sync thread for the current user id.
					new Thread(new SynAttendanceThread(Integer.valueOf(
							BaseApplication.getCampus().getUserId()), context)).start();
					notificationText = "您有新的" + notificationTitle;
				} else if (sms.content_type == Sms.ContentType.OA.getValue() 
						&& Role.Officer.getName().equals(BaseApplication.getCampus().getRole())) {
					// OA is handled here only for the officer role. For other roles an OA message
					// falls through to the later checks.
					notificationText = notificationTitle + ":" + notificationText;
					PlatformUtil.getInstance().parseJsonOAThread(context);
				}else if (sms.content_type == Sms.ContentType.News.getValue()) {
					// 平台新闻
					notificationText = notificationTitle + ":" + notificationText;
					PlatformUtil.getInstance().parseJsonPlatformThread(context);
				}else if (sms.content_type != Sms.ContentType.FamilySchool.getValue()){
					// All remaining types except FamilySchool are also stored as a multimedia
					// message that copies the Sms's sender, uid, type and time.
					MultimediaMsg msg = new MultimediaMsg();
					msg.id = sms.uid;
					msg.linkman = sms.linkman;
					msg.linkman_name = sms.linkman_name;
					msg.type = Sms.Type.RECEIVE.getValue();
					msg.msgtype = sms.content_type;
					msg.time = String.valueOf(sms.time);
					msg.date = Tools.convert2String(sms.time);
					// The message body itself is parsed as JSON. A photos key adds the prefix [图片]
					// and a text key appends the text; for example, both keys with text "hi" give
					// "[图片]hi".
					JSONObject jsonOBJ = new JSONObject(notifi_message);
					notificationText = "";
					if (jsonOBJ.has("photos")) {
						msg.content_photo = jsonOBJ.getString("photos");
						notificationText += "[图片]";
					}
					if (jsonOBJ.has("text")) {
						msg.content_text = jsonOBJ.getString("text");
						notificationText += msg.content_text;
					}
					msg.belong = sms.belong;

					dbManager.newMultimediaMsg(msg);
				}

			} else {
				// Plain Sms content is prefixed as an in-site letter and starts the letter sync.
				notificationText = "站内信:" + notificationText; //站内信
				LetterUtil.getInstance().parseJsonLetterThread(context);	
			}

		} catch (JSONException e) {
			// A parse failure skips the rest of the extras handling, but the Sms is still saved
			// and notified with whatever fields were set before the failure.
			Log.e(BaseApplication.LOG_TAG, "Unexpented:extras is not a valid json", e);
		}
						
        // Saved after the extras handling so the row carries the parsed time, uid and content
        // type.
        dbManager.newSms(sms);

		// Class-circle messages show no notification. Instead they refresh the discover fragment
		// when an instance of it exists.
		if (sms.content_type != Sms.ContentType.Classzones.getValue()) {
			NotificationHelper.showMessageNotification(context, nm,
					notificationTitle, notificationText, channel, sms.content_type);
		} else {
			// 班级圈消息 - 刷新班级圈
			if (FragmentForDiscover.mInstance != null) {
				FragmentForDiscover.mInstance.freshdata2();
			}
		}

		//广播：短信状态变化.刷新ui
		Intent msg = new Intent(JPushConfig.REFRESH_UI);
		// Sent on every path that gets past the sender checks, so open screens reload message
		// state.
		context.sendBroadcast(msg);
	}

}

/*
 * Builds and posts status-bar notifications for incoming messages, and clears them. Both
 * showMessageNotification overloads work the same way: they build a tap Intent that carries the
 * message source and derive a notification ID from the displayed title. They then hand the
 * notification to showMessageNotificationLocal, which cancels every existing notification before
 * posting. The light, sound and vibration settings are applied there, from the flags held on
 * BaseApplication. show is a separate path that posts one fixed-ID notification which opens
 * FragmentTabActivity.
 */
package cn.com.ixvivo.campus.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.ui.activity.Attendances;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.ui.activity.LetterListActivity;
import cn.com.ixvivo.campus.ui.activity.PublicOAMainActivity;
import cn.com.ixvivo.campus.ui.activity.PublicPlatformMainActivity;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;

import java.util.zip.Adler32;

public class NotificationHelper {

	public static void show(Context context, NotificationManager nm, String title,
			String msgContent, String channel) {
		NotificationManager mNotifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses R.string.app_name as both the PendingIntent request code and the notification ID,
		// so each call replaces the notification left by the previous call.
		Notification mNotification = new Notification(R.drawable.icon,
				msgContent, System.currentTimeMillis());
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// 设置点击通知时的相应事件
		Intent mIntent = new Intent(context, FragmentTabActivity.class);
		// CLEAR_TOP finishes any activities above an existing FragmentTabActivity and brings it
		// forward instead of stacking a second copy.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(context,
				R.string.app_name, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(context, title, msgContent,
				mPendingIntent);

		nm.notify(R.string.app_name, mNotification);
	}

	/**
	 * 显示消息通知
	 * 
	 * @param context
	 * @param nm
	 * @param title
	 *            通知栏通知 标题
	 * @param msgContent
	 *            通知栏通知 显示内容
	 * @param channel
	 *            消息所属频道，为空时以标题作为消息来源
	 */
	public static void showMessageNotification(Context context, NotificationManager nm,
			String title, String msgContent, String channel) {
		// A non-empty channel marks the message as coming from a channel; otherwise the title is
		// treated as the source.
		final boolean isChannel = !TextUtils.isEmpty(channel);
		
		final String chatting = isChannel ? channel : title; // 消息来源信息
		
		Intent select = new Intent();
		select.setClass(context, FragmentTabActivity.class);
		select.putExtra("jpush_chatting", chatting);
		select.putExtra("jpush_isChannel", isChannel);
		// FLAG_ACTIVITY_SINGLE_TOP：若该Activity已位于栈顶，则复用该实例
		select.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		Notification notification = new Notification(R.drawable.icon,
				msgContent, System.currentTimeMillis());
		// The channel is appended only after chatting is fixed, so the extra holds the bare
		// source, while the shown title and the ID use the combined text: title "Math" with
		// channel "Grade 3" becomes "Math (Grade 3)".
		if (!TextUtils.isEmpty(channel)) {
			title += " (" + channel + ")";
		}

		int notificationId = getNotificationID(title);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means PendingIntents for the same target class
		// match regardless of extras, so a newer notification rewrites the extras an older one
		// would deliver.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				select, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, msgContent, contentIntent);
		
		showMessageNotificationLocal(context, nm, notification, notificationId);
	}

	/**
	 * 区分通知栏
	 * 
	 * @param context
	 * @param nm
	 * @param title
	 * @param msgContent
	 * @param channel
	 * @param msgType
	 */
	public static void showMessageNotification(Context context, NotificationManager nm,
			String title, String msgContent, String channel, int msgType) {
		final boolean isChannel = !TextUtils.isEmpty(channel);
		
		final String chatting = isChannel ? channel : title; // 消息来源信息

		Class clazz;		
		Intent select = new Intent();
		// Chooses the activity to open from msgType; homework, notice and attendance also pass
		// readerappcode and readerappname so the target knows which content type to show.
		if (msgType == Sms.ContentType.Homework.getValue()) {// 作业
			clazz = ReaderAppDetailDefaultActivity.class;
			select.putExtra("readerappcode", String.valueOf(MultimediaMsg.MsgType.HOMEWORK.getContentType()));
			select.putExtra("readerappname", String.valueOf(MultimediaMsg.MsgType.HOMEWORK.getName()));
		} else if (msgType == Sms.ContentType.Notice.getValue()) {// 通知
			clazz = ReaderAppDetailDefaultActivity.class;
			select.putExtra("readerappcode", String.valueOf(MultimediaMsg.MsgType.NOTICE.getContentType()));
			select.putExtra("readerappname", String.valueOf(MultimediaMsg.MsgType.NOTICE.getName()));
		} else if (msgType == Sms.ContentType.OA.getValue()) {// OA
			clazz = PublicOAMainActivity.class;
		} else if (msgType == Sms.ContentType.News.getValue()) {// 消息
			clazz = PublicPlatformMainActivity.class;
		} else if (msgType == Sms.ContentType.Attendance.getValue()) {// 考勤
			clazz = Attendances.class;
			select.putExtra("readerappcode", String.valueOf(MultimediaMsg.MsgType.ATTENDANCE.getContentType()));
			select.putExtra("readerappname", String.valueOf(MultimediaMsg.MsgType.ATTENDANCE.getName()));
		} else if (msgType == Sms.ContentType.Sms.getValue()) {// 短信
			clazz = LetterListActivity.class;
		} else {
			// Any msgType not matched above falls back to the main tab screen.
			clazz = FragmentTabActivity.class;
		}		
		
		select.setClass(context, clazz);
		select.putExtra("jpush_chatting", chatting);
		select.putExtra("jpush_isChannel", isChannel);
		
		// FLAG_ACTIVITY_SINGLE_TOP：若该Activity已位于栈顶，则复用该实例
		select.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Notification notification = new Notification(R.drawable.icon,
				msgContent, System.currentTimeMillis());
		if (!TextUtils.isEmpty(channel)) {
			title += " (" + channel + ")";
		}

		int notificationId = getNotificationID(title);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				select, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, msgContent, contentIntent);

		showMessageNotificationLocal(context, nm, notification, notificationId);
	}

	private static void showMessageNotificationLocal(Context context, NotificationManager nm,
			Notification notification, int notificationId) {
		try {
			// Clearing first leaves at most the newly posted notification; a failure here is
			// ignored so posting still goes ahead.
			nm.cancelAll();
		} catch (Exception e) {
		}
		// The LED blinks green, on for 300 ms and off for 1000 ms.
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		boolean isVoice = BaseApplication.getInstance().isVoice;// 是否启用声音提醒
		boolean isVibrate = BaseApplication.getInstance().isVibrate;// 是否启用震动提醒
		
		// With both settings off, defaults is left untouched, so the alert has only the light.
		if (isVoice && isVibrate) {
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		} else if (isVoice) {
			notification.defaults = Notification.DEFAULT_SOUND;
		} else if (isVibrate) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		} 
		
		nm.notify(notificationId, notification);
	}
	
	/**
	 * 删除消息通知
	 * @param context
	 */
	public static void removeNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	

	/**
	 * Returns 0 for a null or empty text; otherwise derives a non-negative int from the Adler-32
	 * checksum of its bytes, so equal titles give equal IDs.
	 */
	public static int getNotificationID(String friend) {
		int nId = 0;
		if (TextUtils.isEmpty(friend)) {
			return nId;
		}

		Adler32 adler32 = new Adler32();
		adler32.update(friend.getBytes());
		// The checksum is an unsigned 32-bit value in a long; intValue keeps the low 32 bits, so
		// 2147483649 becomes -2147483647 and the abs step turns it into 2147483647.
		nId = Long.valueOf(adler32.getValue()).intValue();
		if (nId < 0) {
			nId = Math.abs(nId);
		}
		if (nId < 0) {
			nId = Math.abs(nId);
		}
		return nId;
	}
	
	
}

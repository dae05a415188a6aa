/*
 * Builds and posts local notifications. The two showMessageNotification overloads build an Intent
 * carrying the chat target and a channel flag, append the channel to the title, and derive the
 * notification id from that title. They then hand off to showMessageNotificationLocal, which
 * clears all shown notifications, applies the LED, auto-cancel, sound and vibration settings, and
 * posts. The six-argument overload also picks the target activity and reader-app extras from the
 * message type. show is a simpler path that opens the tab screen under a fixed id.
 */
package cn.com.ixvivo.campus.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.attendance.Attendances;
import cn.com.ixvivo.campus.letter.LetterListActivity;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.message.ReaderAppDetailDefaultActivity;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.publicplatform.PublicOAMainActivity;
import cn.com.ixvivo.campus.publicplatform.PublicPlatformMainActivity;
import cn.com.ixvivo.campus.ui.FragmentTabActivity;

import java.util.zip.Adler32;

public class NotificationHelper {

    public static void show(Context context, NotificationManager nm,
                            String title, String msgContent,
                            String channel) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification(R.drawable.icon, msgContent,
                System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        Intent i = new Intent(context, FragmentTabActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code and the notify id are both R.string.app_name, so each call replaces the
        // previous notification posted by show.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(context, title, msgContent, contentIntent);
        nm.notify(R.string.app_name, n);
    }

    public static void showMessageNotification(Context context,
                                               NotificationManager nm, String title,
                                               String msgContent,
                                               String channel) {

        boolean isChannel = !TextUtils.isEmpty(channel);

        // A non-empty channel becomes the chat target; otherwise the sender title is used.
        String chatting = isChannel? channel : title;

        Intent select = new Intent();
        select.setClass(context, FragmentTabActivity.class);
        select.putExtra("jpush_chatting", chatting);
        select.putExtra("jpush_isChannel", isChannel);
        // With SINGLE_TOP, an instance of the target activity already on top receives the intent
        // through onNewIntent instead of a new instance being created.
        select.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification notification = new Notification(R.drawable.icon,
                msgContent, System.currentTimeMillis());

        // The suffix is added after the chat target is chosen. The extras carry the bare title or
        // channel, while the id uses the suffixed title: "Li" in channel "Class 3" becomes "Li
        // (Class 3)".
        if (!TextUtils.isEmpty(channel)) {
            title = title + " (" + channel + ")";
        }

        int nId = getNotificationID(title);
        // Extras are not part of a PendingIntent's identity, so with request code 0 and
        // FLAG_UPDATE_CURRENT a newer call overwrites the extras of an earlier pending intent for
        // the same target class.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                select, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, msgContent,
                contentIntent);
        showMessageNotificationLocal(context, nm, notification, nId);
    }


    public static void showMessageNotification(Context context, NotificationManager nm, String title, String msgContent, String channel, int msgType) {

        boolean isChannel = !TextUtils.isEmpty(channel);

        String chatting = isChannel ? channel : title;

        Intent select = new Intent();

        Class clazz = null;
        // Homework, Notice and Attendance also pass a reader-app code and name so the opened
        // screen knows which feed to show; any unmatched type opens the tab screen.
        if (msgType == Sms.ContentType.Homework.getValue()) {
            // 科讯-班级说-班级通知
            clazz = ReaderAppDetailDefaultActivity.class;

            select.putExtra("readerappcode", String.valueOf(MultimediaMsg.MsgType.HOMEWORK.getContentType()));
            select.putExtra("readerappname", String.valueOf(MultimediaMsg.MsgType.HOMEWORK.getName()));

        } else if (msgType == Sms.ContentType.Notice.getValue()) {
            // 科讯-班级说-学校通知
            clazz = ReaderAppDetailDefaultActivity.class;

            select.putExtra("readerappcode", String.valueOf(MultimediaMsg.MsgType.NOTICE.getContentType()));
            select.putExtra("readerappname", String.valueOf(MultimediaMsg.MsgType.NOTICE.getName()));

        } else if (msgType == Sms.ContentType.OA.getValue()) {
            // 科讯-校务管理
            clazz = PublicOAMainActivity.class;

        } else if (msgType == Sms.ContentType.News.getValue()) {
            // 科讯-公众平台
            clazz = PublicPlatformMainActivity.class;

        } else if (msgType == Sms.ContentType.Attendance.getValue()) {
            // 科讯-考勤通知
            clazz = Attendances.class;

            select.putExtra("readerappcode", String.valueOf(MultimediaMsg.MsgType.ATTENDANCE.getContentType()));
            select.putExtra("readerappname", String.valueOf(MultimediaMsg.MsgType.ATTENDANCE.getName()));

        } else if (msgType == Sms.ContentType.Sms.getValue()) {
            // 科讯-站内信
            clazz = LetterListActivity.class;
        } else {
            // 其他，默认进Tab
            clazz = FragmentTabActivity.class;
        }

        select.setClass(context, clazz);

        select.putExtra("jpush_chatting", chatting);
        select.putExtra("jpush_isChannel", isChannel);
        select.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification notification = new Notification(R.drawable.icon, msgContent, System.currentTimeMillis());

        if (!TextUtils.isEmpty(channel)) {
            title = title + " (" + channel + ")";
        }

        int nId = getNotificationID(title);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, select, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, msgContent, contentIntent);
        showMessageNotificationLocal(context, nm, notification, nId);
    }

    private static void showMessageNotificationLocal(Context context,
                                                     NotificationManager nm, Notification notification,
                                                     int nId) {

        try {
            // Clearing all notifications first leaves at most one of the app's notifications
            // visible. Any exception is swallowed so the new notification is still posted.
            nm.cancelAll();
        } catch (Exception e) {
            // do nothing
        }

        // The LED blinks green, 300 ms on and 1000 ms off.
        notification.ledARGB = 0xFF00FF00;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        boolean needSound = BaseApplication.getCampus().isNotificationVoice();
        boolean needVibrate = BaseApplication.getCampus().isNotificationVibrate();
        // When both settings are off, defaults stays untouched, so the notification has no default
        // sound or vibration.
        if (needSound && needVibrate) {
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        } else if (needSound) {
            notification.defaults = Notification.DEFAULT_SOUND;
        } else if (needVibrate) {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }

        nm.notify(nId, notification);
    }

    /**
     * The id is the Adler32 checksum of the title's bytes cast to int, so equal titles share one
     * id and null or empty gives 0. For example, "a" gives a = 1+97 = 98 and b = 98, so the id is
     * 98*65536+98 = 6422626.
     */
    public static int getNotificationID(String friend) {
        int nId = 0;
        if (TextUtils.isEmpty(friend)) {
            nId = 0;
        } else {
            Adler32 adler32 = new Adler32();
            // getBytes uses the platform default charset, so non-ASCII titles hash according to
            // that charset.
            adler32.update(friend.getBytes());
            nId = (int) adler32.getValue();
            if (nId < 0) {
                nId = Math.abs(nId);
            }

            if (nId < 0) {
                nId = Math.abs(nId);
            }
        }
        return nId;
    }

}

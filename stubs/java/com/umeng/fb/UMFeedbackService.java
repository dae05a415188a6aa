// Stand-in for the Umeng feedback SDK (outside library, older API): opens the stand-in feedback screen and keeps
// the listener and the reply-notification type in memory.
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {
	private static FeedBackListener listener;
	private static NotificationType notificationType;

	public static void openUmengFeedbackSDK(Context context) {
		new FeedbackAgent(context).startFeedbackActivity();
	}

	public static void setFeedBackListener(FeedBackListener l) {
		listener = l;
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		notificationType = type;
	}

	public static FeedBackListener getFeedBackListener() {
		return listener;
	}

	public static NotificationType getNotificationType() {
		return notificationType;
	}
}

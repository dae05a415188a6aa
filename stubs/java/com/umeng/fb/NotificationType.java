// Stand-in for the Umeng feedback SDK (outside library): how a feedback reply is announced.
package com.umeng.fb;

public enum NotificationType {
	NotificationBar, AlertDialog
}

/*
 * Clears the logged-in state held in BaseApplication on logout, resetting each stored field to an
 * empty, false, zero or -1 value, then clears push tags and stops the JPush service.
 */
package cn.com.ixvivo.campus.util;

import android.content.Context;

import cn.com.ixvivo.campus.BaseApplication;
import cn.jpush.android.api.JPushInterface;

public class UserUtil {
	private static String TAG = UserUtil.class.getName();

	/**
	 * 退出清除缓存
	 */
	public static void logoutClearData(Context context) {
		BaseApplication app = BaseApplication.getInstance();
		app.setAccessTokenFromJson("");
		app.setUserInfo("", "", "", "", "", "",
				false, null, false);
		app.setAppDownloadFileSize(0L);
		app.setAppDownloadUrl("");
		app.setClasszones("");
		app.setNewVersionName("");
		app.setOrgID(-1);
		app.setOrgName("");
		app.setRole("");
		app.setUpdateInfo("");
		app.setSon("");
		app.setJPushTagAliasSetSuccess(false);
		app.clearClasszoneHashMap();
		// Tags are cleared through JpushUtil before stopPush, while the push service is still
		// running.
		JpushUtil.claerJPushTag();
		JPushInterface.stopPush(context);
	}
}

package cn.com.ixvivo.campus.config;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.School;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;

import java.util.ArrayList;

/**
 * The signed-in user and settings as the older classes ask for them. Every member reads or writes
 * BaseApplication's fields and SharedPreferencesUtil, so both see one state. Built before
 * Application.onCreate, so the constructor touches nothing.
 */
public class Campus {
	/**
	 * Scheme, host and port of the campus server (system property campus.server); every server URL
	 * is built on it.
	 */
	public static String API_SERVER_IP = System.getProperty("campus.server", "http://127.0.0.1:9292");

	private BaseApplication app() {
		return BaseApplication.getInstance();
	}

	public String getUserId() {
		return app().userid;
	}

	public String getUserName() {
		return app().username;
	}

	public String getName() {
		return app().name;
	}

	public String getGuid() {
		return app().guid;
	}

	public String getAvatarUrl() {
		return app().avatar;
	}

	public String getRole() {
		return app().role;
	}

	public School getSchool() {
		return app().school;
	}

	public ArrayList<Classzone> getClasszones() {
		return app().classzones;
	}

	public AccessToken getAccessToken() {
		return app().getmAccessToken();
	}

	public void setVip() {
		app().setViper(true);
	}

	/**
	 * The user's "手机相册" album id, kept per user.
	 */
	public String getPhoneAlbum() {
		return SharedPreferencesUtil.getString(getUserId() + "PHONE_ALBUM");
	}

	public void setPhoneAlbum(String albumId) {
		SharedPreferencesUtil.putString(getUserId() + "PHONE_ALBUM", albumId);
	}

	public void setVoiceConfig(boolean isVoice) {
		app().setVoice(isVoice);
	}

	public void setVibrateConfig(boolean isVibrate) {
		app().setVibrate(isVibrate);
	}

	public boolean isNotificationVoice() {
		return app().isVoice;
	}

	public boolean isNotificationVibrate() {
		return app().isVibrate;
	}

	/**
	 * The parents/children JSON of people/{id}/parents; it is BaseApplication's son.
	 */
	public String getParentInfo() {
		return SharedPreferencesUtil.getSon();
	}

	public void setParentInfo(String json) {
		app().setSon(json);
	}

	public String getParentName() {
		return app().son.name;
	}

	public String getParentInfoName() {
		return app().son.name;
	}

	public String getParentAvatar() {
		return app().son.avatar;
	}

	public String getParentGuid() {
		return app().son.guid;
	}

	public int getParentInfoId() {
		String id = app().son.id;
		return id == null || id.length() == 0 ? 0 : Integer.parseInt(id);
	}

	public String getNewVersionName() {
		return app().newVersionName;
	}

	public void setNewVersionName(String newVersionName) {
		app().setNewVersionName(newVersionName);
	}

	public void setAppDownloadUrl(String appDownloadUrl) {
		app().setAppDownloadUrl(appDownloadUrl);
	}

	public void setAppDownloadFileSize(long appDownloadFileSize) {
		app().setAppDownloadFileSize(appDownloadFileSize);
	}

	public void setUpdateInfo(String updateInfo) {
		app().setUpdateInfo(updateInfo);
	}

	/**
	 * Time of the newest notice synced for a class, 0 before the first sync.
	 */
	public long getSynNoticeTime(String classId) {
		return SharedPreferencesUtil.getLong(getUserId() + "SYN_NOTICE_" + classId);
	}

	public void setSynNoticeTime(String classId, long time) {
		SharedPreferencesUtil.putLong(getUserId() + "SYN_NOTICE_" + classId, time);
	}

	public void setSynMyAlbumTime(int userId, long time) {
		SharedPreferencesUtil.putLong(getUserId() + "SYN_MY_ALBUM_" + userId, time);
	}

	/**
	 * A full sync of the class posts is due until one has been recorded.
	 */
	public boolean isSynPosts() {
		return SharedPreferencesUtil.getLong(getUserId() + "SYN_POST") == 0;
	}

	public void setSynPostTime(long time) {
		SharedPreferencesUtil.putLong(getUserId() + "SYN_POST", time);
	}

	public boolean isSynSchoolPosts() {
		return SharedPreferencesUtil.getLong(getUserId() + "SYN_SCHOOL_POST") == 0;
	}

	public void setSynSchoolPostTime(long time) {
		SharedPreferencesUtil.putLong(getUserId() + "SYN_SCHOOL_POST", time);
	}

	public String getClasszonesWallpaper(String classId) {
		for (Classzone classzone : getClasszones()) {
			if (classzone.id.equals(classId)) {
				return classzone.wallpaper;
			}
		}
		return null;
	}
}

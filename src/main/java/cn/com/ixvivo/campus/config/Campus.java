package cn.com.ixvivo.campus.config;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.School;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.AccessTokenAPI;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.util.JpushUtil;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;

import java.io.IOException;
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

	public boolean isAccessTokenExist() {
		String token = getAccessToken().getAccess_token();
		return token != null && token.length() > 0;
	}

	/**
	 * Logs in with user name and password; returns the token JSON.
	 */
	public String authorize(String username, String password) throws CampusException, IOException {
		return AccountAPI.validateAccount(username, password);
	}

	public String getTokenInfo(String accessToken) throws CampusException, IOException {
		return AccessTokenAPI.tokenInfo(accessToken);
	}

	/**
	 * Trades the refresh token for a new one and stores it.
	 */
	public void refreshToken(AccessToken accessToken) {
		AccessTokenAPI.startRefresh(accessToken, new RequestListener() {
			@Override
			public void onComplete(String response) {
				app().setAccessTokenFromJson(response);
			}

			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "刷新token失败", e);
			}

			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "刷新token失败", e);
			}
		});
	}

	public void storeAccessToken(AccessToken accessToken) {
		app().setAccessTokenFromJson(accessToken.getJson());
	}

	/**
	 * School and class-admin flag are kept as stored.
	 */
	public void storeUserInfo(int id, String username, String name, String email, String guid, String avatar,
			boolean viper) {
		app().setUserInfo(String.valueOf(id), username, name, email, guid, avatar, viper,
				SharedPreferencesUtil.getSchool(), app().is_classzone_gm);
	}

	public void setSchool(String schoolJson) {
		app().setSchool(schoolJson);
	}

	public void setRole(String role) {
		app().setRole(role);
	}

	public void setClasszones(String classzonesJson) {
		app().setClasszones(classzonesJson);
	}

	public void setORGId(int orgId) {
		app().setOrgID(orgId);
	}

	public void addJPushTag(String tag) {
		JpushUtil.addJPushTag(tag);
	}
}

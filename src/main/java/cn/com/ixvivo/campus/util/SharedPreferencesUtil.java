/*
 * Keeps every value in the private preferences file named campus, through a static
 * SharedPreferences handle. init must set that handle before any other call, or each accessor
 * fails with a NullPointerException. Each put commits synchronously, and each named accessor pair
 * is a thin wrapper over the generic get and put methods with a fixed key string.
 */
package cn.com.ixvivo.campus.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and signed-in user, in one preferences file. String getters return ""
 * when nothing is stored.
 */
public class SharedPreferencesUtil {
	/**
	 * Renaming this file name, or any key string below, makes values stored earlier unreachable.
	 */
	private static final String PREFS_NAME = "campus";
	/**
	 * Set only by init; the accessors read it without checking.
	 */
	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key) {
		return sp.getString(key, "");
	}

	public static void putString(String key, String value) {
		// commit writes to disk before returning, so each put briefly blocks the calling thread;
		// its boolean result is not used.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * Returns 0 when the key is absent, so a stored 0 and a missing value look the same.
	 */
	public static int getInt(String key) {
		return sp.getInt(key, 0);
	}

	public static void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	/**
	 * Likewise returns 0 for a missing key.
	 */
	public static long getLong(String key) {
		return sp.getLong(key, 0);
	}

	public static void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	/**
	 * Boolean values are reached only through the named accessors below, and each one fixes its
	 * own default.
	 */
	private static boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	private static void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns "" when no token is stored, which is the same as an explicitly stored empty token.
	 */
	public static String getAccessToken() {
		return getString("AccessToken");
	}

	public static void putAccessToken(String value) {
		putString("AccessToken", value);
	}

	public static String getUserid() {
		return getString("Userid");
	}

	public static void putUserid(String value) {
		putString("Userid", value);
	}

	public static String getUsername() {
		return getString("Username");
	}

	public static void putUsername(String value) {
		putString("Username", value);
	}

	public static String getName() {
		return getString("Name");
	}

	public static void putName(String value) {
		putString("Name", value);
	}

	public static String getEmail() {
		return getString("Email");
	}

	public static void putEmail(String value) {
		putString("Email", value);
	}

	public static String getGuid() {
		return getString("Guid");
	}

	public static void putGuid(String value) {
		putString("Guid", value);
	}

	public static String getAvatar() {
		return getString("Avatar");
	}

	public static void putAvatar(String value) {
		putString("Avatar", value);
	}

	public static String getSchool() {
		return getString("School");
	}

	public static void putSchool(String value) {
		putString("School", value);
	}

	public static String getRole() {
		return getString("Role");
	}

	public static void putRole(String value) {
		putString("Role", value);
	}

	public static String getOrgName() {
		return getString("OrgName");
	}

	public static void putOrgName(String value) {
		putString("OrgName", value);
	}

	public static String getClasszones() {
		return getString("Classzones");
	}

	public static void putClasszones(String value) {
		putString("Classzones", value);
	}

	public static String getNewVersionName() {
		return getString("NewVersionName");
	}

	public static void putNewVersionName(String value) {
		putString("NewVersionName", value);
	}

	public static String getAppDownloadUrl() {
		return getString("AppDownloadUrl");
	}

	public static void putAppDownloadUrl(String value) {
		putString("AppDownloadUrl", value);
	}

	public static String getUpdateInfo() {
		return getString("UpdateInfo");
	}

	public static void putUpdateInfo(String value) {
		putString("UpdateInfo", value);
	}

	public static String getSon() {
		return getString("Son");
	}

	public static void putSon(String value) {
		putString("Son", value);
	}

	public static String getJpushTag() {
		return getString("JpushTag");
	}

	public static void putJpushTag(String value) {
		putString("JpushTag", value);
	}

	/**
	 * Defaults to false, as do all boolean flags here except Voice and Vibrate.
	 */
	public static boolean getviper() {
		return getBoolean("viper", false);
	}

	public static void putviper(boolean value) {
		putBoolean("viper", value);
	}

	public static boolean getJPushTagAliasSetSuccess() {
		return getBoolean("JPushTagAliasSetSuccess", false);
	}

	public static void putJPushTagAliasSetSuccess(boolean value) {
		putBoolean("JPushTagAliasSetSuccess", value);
	}

	/**
	 * Defaults to true when never set.
	 */
	public static boolean getVoice() {
		return getBoolean("Voice", true);
	}

	public static void putVoice(boolean value) {
		putBoolean("Voice", value);
	}

	public static boolean getVibrate() {
		return getBoolean("Vibrate", true);
	}

	public static void putVibrate(boolean value) {
		putBoolean("Vibrate", value);
	}

	public static boolean getIs_classzone_gm() {
		return getBoolean("Is_classzone_gm", false);
	}

	public static void putIs_classzone_gm(boolean value) {
		putBoolean("Is_classzone_gm", value);
	}

	/**
	 * Reads the key directly so the default is -1 instead of getInt's 0, which lets an unset org
	 * id be told apart from a stored 0.
	 */
	public static int getOrgID() {
		return sp.getInt("OrgID", -1);
	}

	public static void putOrgID(int value) {
		putInt("OrgID", value);
	}

	/**
	 * Returns 0 when no size has been stored.
	 */
	public static long getAppDownloadFileSize() {
		return getLong("AppDownloadFileSize");
	}

	public static void putAppDownloadFileSize(long value) {
		putLong("AppDownloadFileSize", value);
	}
}

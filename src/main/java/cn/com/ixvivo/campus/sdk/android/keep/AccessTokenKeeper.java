/*
 * Stores an OAuth2 access token's five fields (token, expiry time, refresh token, token type and
 * scope) in one shared-preferences file and reads them back. keepAccessToken writes them and
 * readAccessToken rebuilds the token from them. clear empties that same file. The three methods
 * share only the file name, so a token can be read only after it has been kept.
 */
package cn.com.ixvivo.campus.sdk.android.keep;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper
{
	/**
	 * 保存 Token 对象到  SharedPreferences。
	 * 
	 * @param context 应用程序上下文环境
	 * @param token   Token 对象
	 */
	public static void keepAccessToken(Context context, Oauth2AccessToken token)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		editor.putString("refreshToken", token.getRefreshToken());
		editor.putString("tokenType", token.getTokenType());
		editor.putString("scope", token.getScope());
		// commit writes synchronously before returning, so the stored token is on disk by the time
		// this method ends.
		editor.commit();
	}

	/**
	 * 清空保存在  SharedPreferences中 Token信息。
	 * 
	 * @param context 应用程序上下文环境
	 */
	public static void clear(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// clear removes every key in this preferences file, not only the five token keys.
		editor.clear();
		editor.commit();
	}

	/**
	 * 从  SharedPreferences读取 Token 信息。
	 * 
	 * @param context 应用程序上下文环境
	 * 
	 * @return 返回 Token 对象
	 */
	public static Oauth2AccessToken readAccessToken(Context context)
	{
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		token.setToken(pref.getString("token", ""));
		// A missing or empty token string makes the method return null, so callers must check for
		// null; the other fields are then not read.
		if (TextUtils.isEmpty(token.getToken())) {
			token = null;
		}else
		{
			// Missing keys fall back to 0 for the expiry time and an empty string for the rest.
			token.setExpiresTime(pref.getLong("expiresTime", 0));
			token.setRefreshToken(pref.getString("refreshToken", ""));
			token.setTokenType(pref.getString("tokenType", ""));
			token.setScope(pref.getString("scope", ""));
		}
		
		return token;
	}
	
	/**
	 * Preference's Name
	 */
	private static final String PREFERENCES_NAME = "cn_com_ixvivo_campus_sdk_android";
}

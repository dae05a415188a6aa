/*
 * Builds the two OAuth token calls against the campus server. The info lookup is synchronous and
 * returns the raw response body. The refresh hands its response to a listener through
 * HttpManager.request. Both calls use the same base path.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RequestListener;

import java.io.IOException;

/**
 * The OAuth token endpoints of the campus server.
 */
public class AccessTokenAPI {
	/**
	 * Base path for both calls: info appends "/info", and refresh posts to the base path itself.
	 */
	private static final String SERVER_URL_PRIX = Campus.API_SERVER_IP + "/oauth/token";

	/**
	 * Returns the token info JSON (resource_owner_id, expires_in_seconds ...); 401 for an unknown
	 * or expired token.
	 */
	public static String tokenInfo(String accessToken) throws CampusException, IOException {
		CampusParameters params = new CampusParameters();
		params.add("access_token", accessToken);
		// Returns the body directly, so failures arrive as the thrown exceptions rather than
		// through a listener.
		return HttpManager.openUrl(SERVER_URL_PRIX + "/info", CampusAPI.HTTPMETHOD_GET, params, null);
	}

	/**
	 * Trades the refresh token for a new token; the listener gets the new token JSON.
	 */
	public static void startRefresh(AccessToken accessToken, RequestListener listener) {
		CampusParameters params = new CampusParameters();
		params.add("grant_type", "refresh_token");
		params.add("refresh_token", accessToken.getRefresh_token());
		HttpManager.request(SERVER_URL_PRIX, params, CampusAPI.HTTPMETHOD_POST, listener);
	}
}

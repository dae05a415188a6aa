/*
 * Base for the API classes. It holds the server root, the HTTP verb names and a shared static
 * request that decorates the caller's parameters before passing them to HttpManager.
 */
package cn.com.ixvivo.campus.http.api;

import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RequestListener;

public abstract class CampusAPI {
	public final static String API_SERVER = Campus.API_SERVER_IP + "/api";
	// httpmethod
	public static final String HTTPMETHOD_POST = "POST";
	public static final String HTTPMETHOD_GET = "GET";
	public static final String HTTPMETHOD_DELETE = "DELETE";
	public static final String HTTPMETHOD_PUT = "PUT";

	// accesstoken
	private String accessToken;

	/**
	 * The constructor of API.通过accesstoken构造
	 * 
	 * @param oauth2AccessToken
	 */
	public CampusAPI(AccessToken oauth2AccessToken) {
		// A null token leaves accessToken unset instead of throwing.
		if (oauth2AccessToken != null) {
			this.accessToken = oauth2AccessToken.getToken();
		}
	}

	public CampusAPI() {
	}

	/**
	 * Sends the request on the calling thread with the signed-in user's token.
	 */
	protected static void request(final String url,
			CampusParameters params, final String httpMethod,
			final RequestListener listener) {
		String baseURL = url;
		// The token is read from BaseApplication on every call, so each request carries whatever
		// token is current. Entries are added to the caller's params object in place, so reusing
		// that object for another request would add access_token and platform again.
		params.add("access_token", BaseApplication.getInstance().getmAccessToken().getAccess_token());
		params.add("platform", "android");
		Log.d("APIDEBUG", baseURL);

		HttpManager.request(baseURL, params, httpMethod, listener);

	}

}

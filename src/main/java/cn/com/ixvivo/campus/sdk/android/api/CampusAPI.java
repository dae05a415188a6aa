package cn.com.ixvivo.campus.sdk.android.api;

import android.util.Log;

import cn.com.ixvivo.campus.sdk.android.Campus;
import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.AsyncCampusRunner;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;

/**
 * Base for the endpoint classes. Every call made through request carries the token and platform.
 */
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
	public CampusAPI(Oauth2AccessToken oauth2AccessToken) {
		// A null token leaves accessToken null, and request still adds it under access_token.
		if (oauth2AccessToken != null) {
			this.accessToken = oauth2AccessToken.getToken();
		}
	}

	protected void request(final String url,
			CampusParameters params, final String httpMethod,
			final RequestListener listener) {
		String baseURL = url;
		// These go into the caller's params object, so that object is changed by the call.
		params.add("access_token", accessToken);
		params.add("platform", "android");
		Log.d("APIDEBUG", baseURL);

		AsyncCampusRunner.request(baseURL, params, httpMethod, listener);

	}

}

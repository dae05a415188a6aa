/*
 * Wraps the account endpoints of the campus server. Login is a blocking password-grant call that
 * returns the raw response body. The other calls report to a listener: fetching the current user,
 * fetching the user's parents, changing the password and changing the avatar. Each call builds a
 * CampusParameters form and hands it to the inherited request method with a path under API_SERVER.
 * The login is the exception: it goes straight to HttpManager.openUrl on Campus.API_SERVER_IP.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RequestListener;

import java.io.IOException;

public class AccountAPI extends CampusAPI{

	/**
	 * path to get current user information.
	 */
	private static final String SERVER_URL_PRIX = API_SERVER + "/users/me";

	public AccountAPI(AccessToken accessToken) {
		super(accessToken);
	}

	public AccountAPI() {
	}

	/**
	 * Logs in with the password grant; returns the token JSON. A 401 means wrong credentials.
	 */
	public static String validateAccount(String username, String password) throws CampusException, IOException {
		// Unlike the other calls, this one blocks until HttpManager.openUrl returns the body, and
		// it reports failure by throwing rather than through a listener.
		CampusParameters params = new CampusParameters();
		params.add("grant_type", "password");
		params.add("username", username);
		params.add("password", password);
		return HttpManager.openUrl(Campus.API_SERVER_IP + "/oauth/token", HTTPMETHOD_POST, params, null);
	}

	public static void getUserInfo(RequestListener listener) {
		CampusParameters params = new CampusParameters();
		// An empty parameter set is sent, so the path alone selects the current user.
		request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
	}
	
	public void getParentsInfo(RequestListener listener) {
		CampusParameters params = new CampusParameters();
		// The user id is read from the app-wide Campus state at call time, so this must run after
		// that state holds the signed-in user.
		request(API_SERVER + "/people/" + BaseApplication.getCampus().getUserId() + "/parents", params, HTTPMETHOD_GET, listener);
	}
	
	public void changePassword(String oldPassword, String newPassword, String confirmNewPassword, RequestListener listener){
		CampusParameters params = new CampusParameters();
		// The field names use the user[...] form nesting, and the confirmation goes to the server
		// as its own field.
		params.add("user[current_password]",oldPassword);
		params.add("user[password]",newPassword);
		params.add("user[password_confirmation]",confirmNewPassword);

		request(API_SERVER + "/users/modify_pwd", params, HTTPMETHOD_POST, listener);
	}

	public void changeAvatar(String filePath, RequestListener listener){
		CampusParameters params = new CampusParameters();
		params.add("pic",filePath);
		params.add("photo[title]", "head picture");
		request(API_SERVER + "/users/modify_head_pic", params, HTTPMETHOD_POST, listener);
	}
}

package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;

public class AccountAPI extends CampusAPI{

	/**
	 * path to get current user information.
	 */
	private static final String SERVER_URL_PRIX = API_SERVER + "/users/me";

	public AccountAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * No user id is sent. Only the access token that request adds is there to identify the user.
	 */
	public void getUserInfo(RequestListener listener) {
		CampusParameters params = new CampusParameters();
		request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
	}
	
	public void getParentsInfo(RequestListener listener) {
		CampusParameters params = new CampusParameters();
		// The user id is read from the application's campus object each time this is called, not
		// when this API was built.
		request(API_SERVER + "/people/" + BaseApplication.getCampus().getUserId() + "/parents", params, HTTPMETHOD_GET, listener);
	}
	
	/**
	 * All three values are sent as given. The new password and its confirmation are not compared
	 * here.
	 */
	public void changePassword(String oldPassword, String newPassword, String confirmNewPassword, RequestListener listener){
		CampusParameters params = new CampusParameters();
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

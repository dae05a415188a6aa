package cn.com.ixvivo.campus.db.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth token as the server returns it:
 * {"access_token","refresh_token","token_type","expires_in","created_at"}. "" or "{}" give an
 * empty token.
 */
public class AccessToken {
	private String access_token;
	private String refresh_token;
	private long expires_in;
	private long created_at;
	private String json;

	public AccessToken(String json) {
		this.json = json;
		try {
			JSONObject obj = new JSONObject(json);
			access_token = obj.optString("access_token", null);
			refresh_token = obj.optString("refresh_token", null);
			expires_in = obj.optLong("expires_in", 0);
			created_at = obj.optLong("created_at", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getToken() {
		return access_token;
	}

	/**
	 * The JSON the token was built from.
	 */
	public String getJson() {
		return json;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	/**
	 * A token is present and not expired by created_at + expires_in (seconds).
	 */
	public boolean isSessionValidate() {
		return access_token != null && access_token.length() > 0
				&& System.currentTimeMillis() < (created_at + expires_in) * 1000;
	}
}

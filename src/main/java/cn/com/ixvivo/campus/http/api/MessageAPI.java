/*
 * Posts a new conversation to the /conversations endpoint through the inherited request call and
 * reports the result to the given listener.
 */
package cn.com.ixvivo.campus.http.api;

import android.text.TextUtils;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

public class MessageAPI extends CampusAPI{

	private static final String SERVER_URL_PRIX = API_SERVER + "/conversations";
	public MessageAPI(AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}

	public void sendConversation(String subject, String text, int personId, int userId,
			RequestListener listener) {
		CampusParameters parameters = new CampusParameters();
		// A null or empty subject is sent as an empty string.
		parameters.add("subject", TextUtils.isEmpty(subject)?"":subject);
		parameters.add("text", text);
		parameters.add("person_id", personId);
		// userId goes out under the key author_id.
		parameters.add("author_id", userId);
		request(SERVER_URL_PRIX, parameters, "POST", listener);
	}

}

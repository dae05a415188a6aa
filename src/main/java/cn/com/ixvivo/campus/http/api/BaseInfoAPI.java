/*
 * Lists a school's classzones with one GET, sent through the inherited request helper, which
 * appends the signed-in user's token and platform.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

public class BaseInfoAPI extends CampusAPI{

	private static final String SERVER_URL_PRIX = API_SERVER + "/school_classzones.json";

	/**
	 * Only this token constructor exists, but request still sends the application's token.
	 */
	public BaseInfoAPI(AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	public void getAllClasszone(int schid, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        // The school is passed only as the school_id query parameter on this GET.
        params.add("school_id", schid);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }

}

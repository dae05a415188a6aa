package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;

public class BaseInfoAPI extends CampusAPI{

	private static final String SERVER_URL_PRIX = API_SERVER + "/school_classzones.json";

	public BaseInfoAPI(Oauth2AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	public void getAllClasszone(int schid, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        // The school is passed only as the school_id query parameter on this GET.
        params.add("school_id", schid);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }

}

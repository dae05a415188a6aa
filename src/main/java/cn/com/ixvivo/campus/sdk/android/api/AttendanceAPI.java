package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;

public class AttendanceAPI extends CampusAPI {
    private static final String SERVER_URL_PRIX = API_SERVER + "/attendances";

    public AttendanceAPI(Oauth2AccessToken oauth2AccessToken) {
        super(oauth2AccessToken);
    }
	/**
	 * Get attendance.
	 */
	public void getAttendance(RequestListener listener, long timeline) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("timeline", timeline);
		// Asks for 30 records per page, counted from the given timeline.
		parameters.add("per_page", 30);
		request(SERVER_URL_PRIX, parameters,
				CampusAPI.HTTPMETHOD_GET, listener);
	}

}

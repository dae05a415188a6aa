/*
 * Fetches attendance records with a GET to /attendances through the inherited request helper,
 * which appends the token and platform to the same params object.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

public class AttendanceAPI extends CampusAPI {
    private static final String SERVER_URL_PRIX = API_SERVER + "/attendances";

    public AttendanceAPI(AccessToken oauth2AccessToken) {
        super(oauth2AccessToken);
    }

    /**
     * This constructor leaves the base token field unset, but request still sends the
     * application's token.
     */
    public AttendanceAPI() {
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

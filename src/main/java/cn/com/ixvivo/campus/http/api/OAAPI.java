package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

/**
 * <p>
 * OAAPI 包装了跟OA相关的API.
 * </p>
 * 
 */
public class OAAPI extends CampusAPI {
	/**
	 * On the campus server, outside API_SERVER's /api path.
	 */
	private static final String SERVER_URL_PRIX = Campus.API_SERVER_IP + "/renrent/mobileAddressList.action";

	/**
	 * 
	 * 获取OA联系人列表
	 * 
	 * @param listener
	 */
	public static void getContactList(String userId, RequestListener listener) {
		// The method is static, so it can be called without an instance.
		CampusParameters parameters = new CampusParameters();
		parameters.add("uid", userId);
		request(SERVER_URL_PRIX, parameters, "GET", listener);
	}

}

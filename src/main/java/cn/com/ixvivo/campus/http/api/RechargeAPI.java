/*
 * Wraps three account endpoints under /users: redeeming a charge card by number, listing charge
 * details, and creating an online-payment order. Each call goes through the inherited request and
 * reports back only through the listener.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

/**
 * <p>
 * RechargeAPI 包装了所有跟充值相关的API.
 * </p>
 * 
 * 
 */
public class RechargeAPI extends CampusAPI {
	private static final String SERVER_URL_PRIX = API_SERVER + "/users";

	/**
	 * 使用充值卡充值
	 * 
	 * @param pass
	 *            充值卡卡号
	 * @param listener
	 */
	public void recharge(String pass, RequestListener listener) {
		CampusParameters params = new CampusParameters();
		params.add("card_no", pass);
		request(SERVER_URL_PRIX + "/charge_card", params, "POST", listener);
	}

	/**
	 * 交易列表
	 * 
	 * @param listener
	 */
	public void detail(RequestListener listener) {
		request(SERVER_URL_PRIX + "/charge_detail", new CampusParameters(),
				"GET", listener);
	}

	/**
	 * 
	 * 生成订单
	 * 
	 * @param productId
	 *            产品ID
	 * @param listener
	 */
	public void generateOrder(int productId, RequestListener listener) {
		CampusParameters params = new CampusParameters();
		// The product id is sent under the key "pay_type", and the order is requested with GET,
		// not POST.
		params.add("pay_type", productId);
		request(SERVER_URL_PRIX + "/online_pay", params, "GET", listener);
	}
}

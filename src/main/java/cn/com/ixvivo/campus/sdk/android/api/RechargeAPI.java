/*
 * Sends top-up requests under /users: a card code redemption by POST, a charge detail GET and an
 * online order GET, each answered through the RequestListener.
 */
package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;

/**
 * 充值相关请求API
 */
public class RechargeAPI extends CampusAPI{

	private static final String SERVER_URL_PRIX = API_SERVER + "/users";
	
	public RechargeAPI(Oauth2AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	/**
	 * 根据卡密充值接口
	 * @param pass 卡密
	 * @param listener
	 */
	public void recharge(String pass,final RequestListener listener){
		CampusParameters params = new CampusParameters();
		// pass holds the card secret and is sent as the card_no field.
		params.add("card_no",pass);
		String url = SERVER_URL_PRIX+"/charge_card";
		request(url,params, "POST", listener);
	}
	
	/**
	 * 获取充值详情
	 * @param listener
	 */
	public void detail(final RequestListener listener){
		CampusParameters params = new CampusParameters();
		String url = SERVER_URL_PRIX + "/charge_detail";
		request(url,params,"GET",listener);
	}

	/**
	 * 生成充值订单
	 * @param productId
	 * @param listener
	 */
	public void generateOrder(int productId,final RequestListener listener) {
		CampusParameters params = new CampusParameters();
		// productId is sent under the name pay_type, not as a product field.
		params.add("pay_type", productId);
		String url = SERVER_URL_PRIX + "/online_pay";
		request(url,params,"GET",listener);
	}
}

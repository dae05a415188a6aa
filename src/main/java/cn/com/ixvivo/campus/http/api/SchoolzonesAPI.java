/*
 * Wraps the school_posts endpoint: each method fills a CampusParameters set and hands it, with the
 * HTTP verb, to the inherited request, whose outcome reaches the caller through the
 * RequestListener.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

import java.util.List;

/**
 * 学校空间相关接口
 * */
public class SchoolzonesAPI extends CampusAPI{
	private static final String SERVER_URL_PRIX = API_SERVER + "/school_posts";
	
	public SchoolzonesAPI(AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	/**
	 * 发学校空间post内容
	 * @param listener
	 * @param text post内容，必填
	 * @param role 可见角色列表（未使用）
	 * @param photosId 图片id列表，可选
	 */
	public void createPost(final RequestListener listener, String text, List<String> role,List<String> photosId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("text", text);
		// Each id is added under the same photos[] key, so the request carries one repeated field
		// per picture; a null or empty list adds none.
		if (photosId!=null && photosId.size()>0){
			for (int i = 0; i < photosId.size(); i++) {
				parameters.add("photos[]", photosId.get(i));
			}
		}
		request(SERVER_URL_PRIX, parameters, "POST", listener);
	}
	
	/**
	 * 获取学校空间信息
	 * @param listener
	 * @param schoolId
	 */
	public void getSchoolzonePosts(final RequestListener listener,String schoolId) {
		CampusParameters parameters = new CampusParameters();
		request(SERVER_URL_PRIX, parameters, "GET", listener);
	}
	/**
	 * Timeline overload: sends the given timeline plus a per_page of Integer.MAX_VALUE, the
	 * largest page size an int can carry, to the same URL.
	 */
	public void getSchoolzonePosts(final RequestListener listener,String schoolId, long timeline) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("timeline", timeline);
		parameters.add("per_page", Integer.MAX_VALUE);
		request(SERVER_URL_PRIX, parameters, "GET", listener);
	}
}

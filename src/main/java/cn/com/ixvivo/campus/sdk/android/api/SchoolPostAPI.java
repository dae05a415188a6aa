/*
 * Reads and writes the school news feed at /school_posts. It fills CampusParameters and passes
 * them, with the verb, to the inherited request; results come back only through the
 * RequestListener.
 */
package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.http.RequestListener;

import java.util.List;

/**
 * 学校新鲜事空间接口
 */
public class SchoolPostAPI extends CampusAPI{

	private static final String SERVER_URL_PRIX = API_SERVER + "/school_posts";
	
	public SchoolPostAPI(Oauth2AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	/**
	 * 获取数据
	 * @param listener
	 * @param timeline
	 */
	public void getSchoolPost(final RequestListener listener,long timeline) {
		CampusParameters params = new CampusParameters();
		params.add("timeline", timeline);
		// per_page is sent as Integer.MAX_VALUE, 2147483647, alongside the given timeline.
		params.add("per_page", Integer.MAX_VALUE);
		request(SERVER_URL_PRIX, params, "GET", listener);
	}
	
	/**
	 * 创建学校新鲜事
	 * @param listener
	 * @param text post内容
	 * @param photosId 图片id列表
	 */
	public void createSchoolPost(final RequestListener listener, String text, List<String> photosId){
		CampusParameters parameters = new CampusParameters();
		parameters.add("text", text);
		// Picture ids go out under the repeated photos[] key; a null or empty list adds nothing.
		if (photosId!=null && photosId.size()>0){
			for (int i = 0; i < photosId.size(); i++) {
				parameters.add("photos[]", photosId.get(i));
			}
		}
		request(SERVER_URL_PRIX, parameters, "POST", listener);
	}
	
}

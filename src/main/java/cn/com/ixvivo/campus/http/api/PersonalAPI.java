package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

import java.util.List;

/**
 * 个人信息接口 
 * 请注意本sdk只进行了个人文章部分API进行封装
 * */
public class PersonalAPI extends CampusAPI{
	private static final String SERVER_URL_PRIX = API_SERVER + "/people";
	
	public PersonalAPI(AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	/**
	 * 发布个人文章
	 * @param listener
	 * @param userId
	 * @param title 文章标题,必填
	 * @param content 文章内容,必填
	 * @param viewable
	 * @param category 文章所在栏目,必填
	 * @param photosId 图片id列表,可选
	 */
	public void createArticle(final RequestListener listener,int userId, String title,
			String content,String viewable,String category, List<String> photosId) {
		// All article fields are added unconditionally; only the photo list is checked.
		CampusParameters parameters = new CampusParameters();
		parameters.add("article[title]", title);
		parameters.add("article[content]", content);
		parameters.add("article[viewable]", viewable);
		parameters.add("article[person_category_list]", category);
		// Photo ids repeat under photos[]; a null or empty list adds none.
		if (photosId!=null && photosId.size()>0){
			for (int i = 0; i < photosId.size(); i++) {
				parameters.add("photos[]", photosId.get(i));
			}
		}
		String url =SERVER_URL_PRIX+"/"+userId+"/articles";
		request(url,parameters, "POST", listener);
	}		
	
	/**
	 * 修改个人文章
	 * @param listener
	 * @param userId
	 * @param title 文章标题,必填
	 * @param content 文章内容,必填
	 * @param viewable
	 * @param category 文章所在栏目，可选
	 * @param photosId 图片id列表，可选
	 * @param articleId 文章id
	 */
	public void changeArticle(final RequestListener listener,int userId,String title,
			String content,String viewable, String category,List<String> photosId,String articleId) {
		// Same body as createArticle, sent as PUT.
		CampusParameters parameters = new CampusParameters();
		parameters.add("article[title]", title);
		parameters.add("article[content]", content);
		parameters.add("article[viewable]", viewable);
		parameters.add("article[person_category_list]", category);
		if (photosId!=null && photosId.size()>0){
			for (int i = 0; i < photosId.size(); i++) {
				parameters.add("photos[]", photosId.get(i));
			}
		}
		// Edits address the article directly under /articles, not under the /people prefix.
		String url =API_SERVER+"/articles/"+articleId;
		request(url,parameters, "PUT", listener);
	}	
	
	/**
	 * 获取个人文章列表
	 * @param listener
	 * @param userId
	 * @param timeline
	 */
	public void getArticles(final RequestListener listener,int userId,long timeline) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("timeline", timeline);
		// Integer.MAX_VALUE as per_page asks for all articles in one page, alongside timeline.
		parameters.add("per_page", Integer.MAX_VALUE);
		String url =SERVER_URL_PRIX+"/"+String.valueOf(userId)+"/articles";
		
		request(url,parameters, "GET", listener);
	}
	
	/**
	 * 获取个人文章栏目列表
	 * @param listener
	 * @param guid
	 */
	public void getCategories(final RequestListener listener,String guid) {
		CampusParameters params = new CampusParameters();
		// Categories are looked up by guid, not by the numeric user id used for articles.
		String url =SERVER_URL_PRIX+"/"+guid+"/categories";
		request(url,params, "GET", listener);
	}
	
	/**
	 * 删除个人文章
	 * @param listener
	 * @param articleId 文章id
	 */
	public void deleteArticle(final RequestListener listener,String articleId) {
		CampusParameters params = new CampusParameters();
		// Same top-level article path as changeArticle, with DELETE.
		String url = API_SERVER + "/articles/"+articleId;
		request(url,params, "DELETE", listener);
	}
	
}

/*
 * Builds requests for a class space under /classzones: posts, notices, member lists and an admin
 * check. Each method fills a CampusParameters, forms a URL from the class id, and passes both with
 * an HTTP verb to the inherited request. Replies reach the caller only through the
 * RequestListener. The access token given to the constructor is handed to CampusAPI, and no other
 * state is kept here.
 */
package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.db.entity.AbleType;

import java.util.List;

/**
 * 班空间信息接口 
 * 请注意本sdk只进行了class班空间部分API进行封装
 * */
public class ClasszonesAPI extends CampusAPI{
	private static final String SERVER_URL_PRIX = API_SERVER + "/classzones";
	
	public ClasszonesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}


	

	/**
	 * 发班空间post内容
	 * @param listener
	 * @param classId 班级id，必填
	 * @param text post内容，必填
	 * @param role 可见角色列表，含公开角色时作为公开发布，必填
	 * @param photosId 图片id列表，可选
	 */
	public void createPost(final RequestListener listener, String classId,String text, 
			List<String> role,List<String> photosId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("text", text);
		boolean isPublic = false;
		// Every role name is joined with a trailing comma, e.g. [teacher, parent] becomes
		// "teacher,parent,", and any name equal to AbleType.Public's name marks the post public.
		StringBuilder able_type = new StringBuilder();
		for (String roleName : role) {
			if (roleName.equals(AbleType.Public.getName())){
				isPublic = true;
			}
			able_type.append(roleName);
			able_type.append(",");
		}
		// A public post sends only public=true and drops the role list. Otherwise the last comma
		// is cut off, so role must hold at least one name here or substring gets an end index of
		// -1. role must not be null either, since it is iterated directly.
		if (isPublic){
			parameters.add("public", "true");
		}
		else{
			parameters.add("able_type", able_type.substring(0, able_type.length()-1));
		}
		// Each picture id is sent under the repeated photos[] key; a null or empty list sends
		// none.
		if (photosId!=null && photosId.size()>0){
			for (int i = 0; i < photosId.size(); i++) {
				parameters.add("photos[]", photosId.get(i));
			}
		}
		String url =SERVER_URL_PRIX+"/"+classId+"/posts";
		request(url,parameters, "POST", listener);
	}	
	
	/**
	 * 发班空间notice
	 * @param listener
	 * @param classId 班级id，必填
	 * @param type notice 分类
	 * @param text notice 内容，必填
	 * @param mobile
	 * @param title notice 标题，必填
	 * @param photos 文件列表
	 */
	public void createNotice(final RequestListener listener, String classId, 
			String type, String text, String mobile,String title, List<String> photos) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("notice[title]", title);
		parameters.add("notice[text]", text);
		// 通知显示在黑板报
		parameters.add("notice[show_blackboard]", 1);
		// 发送短信
		parameters.add("notice[send_mobile]", 1);
		// 发送提醒给家长
		parameters.add("notice[send_parent]", 1);
		// notice 分类
		parameters.add("notice[notice_type]", type);
		// Unlike createPost, photos is iterated without a null check, so callers pass an empty
		// list when there are no files.
		for (String photo : photos) {
			parameters.add("photos[]", photo);
		}
		String url =SERVER_URL_PRIX+"/"+classId+"/notices";
		request(url,parameters, "POST", listener);
	}
	
	
	/**
	 * 获取班空间信息
	 * @param listener
	 */
	public void getClasszonsInfo(final RequestListener listener) {
		CampusParameters parameters = new CampusParameters();
		String url =SERVER_URL_PRIX;
		request(url, parameters, "GET", listener);
	}
	
	
	/**
	 * 获取学生列表
	 * @param listener
	 * @param classId 班级id，必填
	 */
	public void getClasszonesStudent(final RequestListener listener,String classId) {
		CampusParameters parameters = new CampusParameters();
		// per_page of Integer.MAX_VALUE asks for the member list in a single page; the teacher and
		// parent lists below send the same value.
		parameters.add("per_page", Integer.MAX_VALUE);
		String url = SERVER_URL_PRIX+"/"+classId+"/students";
		request(url, parameters, "GET", listener);
	}
	
	
	
	/**
	 * 获取老师列表
	 * @param listener
	 * @param classId 班级id，必填
	 */
	public void getClasszonesTeacher(final RequestListener listener,String classId ) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("per_page", Integer.MAX_VALUE);
		String url = SERVER_URL_PRIX+"/"+classId+"/teachers";
		request(url, parameters, "GET", listener);
	}
	
	
	/**
	 * 获取家长列表
	 * @param listener
	 * @param classId 班级id，必填
	 */
	public void getClasszonesParents(final RequestListener listener,String classId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("per_page", Integer.MAX_VALUE);
		String url = SERVER_URL_PRIX+"/"+classId+"/parents";
		request(url, parameters, "GET", listener);
	}

	/**
	 * 获取班空间的最新post 
	 * @param listener
	 * @param classId 班级id，必填
	 */
	public void getClasszonePosts(final RequestListener listener,String classId) {
		CampusParameters parameters = new CampusParameters();
		String url = SERVER_URL_PRIX+"/"+classId+"/posts";
		request(url, parameters, "GET", listener);
	}
	
	/**
	 * Timeline overload of getClasszonePosts: same URL, but it adds timeline and the maximum int
	 * page size.
	 */
	public void getClasszonePosts(final RequestListener listener,String classId, long timeline) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("timeline", timeline);
		parameters.add("per_page", Integer.MAX_VALUE);
		String url = SERVER_URL_PRIX+"/"+classId+"/posts";
		request(url, parameters, "GET", listener);
	}
	
	/**
	 * 获取班空间的最新notice 
	 * @param listener
	 * @param classId 班级id，必填
	 * @param timeline
	 * @param first
	 */
	public void getClasszoneNotices(final RequestListener listener,String classId, long timeline, boolean first) {
		CampusParameters parameters = new CampusParameters();
		// Notices use a page size of 5 rather than the int maximum used for posts.
		parameters.add("timeline", timeline);
		if (first){
			parameters.add("per_page", 5);
		}
		else{
			parameters.add("per_page", 5);
		}
		String url = SERVER_URL_PRIX+"/"+classId+"/notices";
		request(url, parameters, "GET", listener);
	}
	
	/**
	 * 获取班空间notice的info
	 * @param listener
	 * @param classId 班级id，必填
	 * @param noticesId noticeid，必填
	 */
	public void getClasszoneNoticesById(final RequestListener listener,String classId,int noticesId) {
		CampusParameters parameters = new CampusParameters();
		// noticesId is an int appended to the path, e.g. class 12 and notice 7 give
		// /classzones/12/notices/7.
		String url = SERVER_URL_PRIX+"/"+classId+"/notices/"+noticesId;
		request(url, parameters, "GET", listener);
	}
	
	/**
	 * 判断是否是管理员
	 * @param listener
	 * @param classId ClassId
	 */
	public void isGm(final RequestListener listener,String classId) {
		CampusParameters parameters = new CampusParameters();
		// Sends an empty GET to /classzones/{classId}/is_gm; the answer arrives only through
		// listener.
		String url = SERVER_URL_PRIX+"/"+classId+"/is_gm";
		request(url, parameters, "GET", listener);
	}
	
}

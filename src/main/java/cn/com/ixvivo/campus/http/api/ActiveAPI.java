/*
 * Builds requests for school activities and their posts, comments and likes. Each method fills a
 * fresh CampusParameters and passes it, with a URL and HTTP verb, to the inherited static request,
 * which appends access_token and platform and hands everything to HttpManager. Templates
 * containing %d are filled with String.format from the ids passed in. Results reach the caller
 * only through the supplied RequestListener. No state is kept between calls, so the methods can be
 * called in any order.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

import java.util.List;

public class ActiveAPI extends CampusAPI{

	/**
	 * GET on this path lists activities. The "type" parameter picks the subset, and no type at all
	 * is the plain list.
	 */
	private static final String SERVER_URL_PRIX = API_SERVER + "/activities.json";
	/**
	 * Same path as POST_CONTENT. The listing methods use this name with GET, and
	 * createActiveContent uses POST_CONTENT with POST.
	 */
	private static final String POST_SERVER_URL_PRIX = API_SERVER + "/activity_contents.json";
	
	/**
	 * Shares its template with GET_ACTIVE_CLASS. Only the verb differs: PUT here, GET there.
	 */
	private static final String PUT_SUMMARY = API_SERVER + "/activities/%d.json";
	private static final String POST_CONTENT = API_SERVER + "/activity_contents.json";
	/**
	 * Both creating a comment (POST) and listing comments (GET) use this template. For example,
	 * post 12 gives API_SERVER + "/activity_contents/12/comments".
	 */
	private static final String POST_CONTENT_COMMENT = API_SERVER + "/activity_contents/%d/comments";
	private static final String DELETE_CONTENT = API_SERVER + "/activity_contents/%d";
	private static final String LIKE_POST = API_SERVER + "/activity_contents/%d/likes";
	/**
	 * Placeholders are filled in order, post first and like second. For example, post 12 and like
	 * 5 give API_SERVER + "/activity_contents/12/likes/5.json".
	 */
	private static final String DELETE_LIKE = API_SERVER + "/activity_contents/%d/likes/%d.json";
	private static final String DELETE_COMMENT = API_SERVER + "/activity_contents/%d/comments/%d";

	/**
	 * getActivePostLikes reads the single content record at this path; there is no separate likes
	 * listing URL.
	 */
	private static final String GET_POST_LIKE = API_SERVER + "/activity_contents/%d.json";
	private static final String GET_ACTIVE_CLASS = API_SERVER + "/activities/%d.json";
	
	
	public ActiveAPI(AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}

	public ActiveAPI() {
	}

	public void getMyActive(RequestListener listener) {
        CampusParameters params = new CampusParameters();
        // A page size of Integer.MAX_VALUE (2147483647) asks for the whole list in a single page.
        // The other list calls below do the same.
        params.add("per_page", Integer.MAX_VALUE);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	public void getMyCreateActive(RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("type", "relese");
        params.add("per_page", Integer.MAX_VALUE);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	public void getMyJoinedActive(RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("type", "already");
        params.add("per_page", Integer.MAX_VALUE);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	public void getMyNeedJoinActive(RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("type", "wait");
        params.add("per_page", Integer.MAX_VALUE);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	public void getMyChildrenNeedJoinActive(RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("type", "children_wait");
        params.add("per_page", Integer.MAX_VALUE);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	public void getMyChildrenJoinedActive(RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("type", "children_already");
        params.add("per_page", Integer.MAX_VALUE);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }

	/**
	 * Pages by timeline with a numeric page size. classzone_id is boxed so that null can mean
	 * "send no class filter".
	 */
	public void getActivePost(int activity_id, long timeline, int pageSize, Integer classzone_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_id", activity_id);
        params.add("per_page", pageSize);
        params.add("timeline", timeline);
        if(classzone_id != null) 
        	params.add("classzone_id", classzone_id.intValue());
		this.request(POST_SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	/**
	 * maxTime and classzone_id are left out when null; is_recommend is sent only when true.
	 */
	public void getOldActivePost(int activity_id, String maxTime, String classzone_id, boolean isrecommend, String page, String pageSize, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_id", activity_id);
        // page and per_page are forwarded as the caller's strings, so the caller is responsible
        // for formatting the numbers.
        params.add("per_page", pageSize);
        params.add("page", page);
        params.add("max_time", maxTime);
        if(classzone_id != null) params.add("classzone_id", classzone_id);
        if(isrecommend) params.add("is_recommend", 1);
		this.request(POST_SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	/**
	 * Sends a PUT to the activity's own URL. The id goes into both the path and the body, and the
	 * text goes under activity[summary].
	 */
	public void createActiveSummary(int activity_id, String text, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_id", activity_id);
        params.add("activity[summary]", text);
		this.request(String.format(PUT_SUMMARY,activity_id), params, HTTPMETHOD_PUT, listener);
    }
	
	/**
	 * Notifications are read from the activity list endpoint with type "notifications", paged by
	 * timeline and asking for every item at once.
	 */
	public void getActiveNotifications(int activity_id, long timeline, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_id", activity_id);
        params.add("timeline", timeline);
        params.add("type", "notifications");
        params.add("per_page", Integer.MAX_VALUE);
		this.request(SERVER_URL_PRIX, params, HTTPMETHOD_GET, listener);
    }
	
	public void createActiveContent(int activity_id, String text, String logType, List<String> photosId, boolean isChildren, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_content[activity_id]", activity_id);
        params.add("activity_content[text]", text);
        // logType is sent unchanged as the person category list for the new content.
        params.add("activity_content[person_category_list]", logType);
        if(isChildren) {
        	params.add("children", 1);
        }
		// A null or empty list adds no photo entries. Otherwise one "photo[]" entry is added per
		// id, in list order.
		if(photosId != null && photosId.size() > 0) { 
		 	for (int i = 0; i < photosId.size(); i++) {
		 		params.add("photo[]", photosId.get(i));
			}
		}
		this.request(POST_CONTENT, params, HTTPMETHOD_POST, listener);
    }
	
	public void createActivePostComment(int post_id, String text, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_content_id", post_id);
        params.add("comment[text]", text);
		this.request(String.format(POST_CONTENT_COMMENT, post_id), params, HTTPMETHOD_POST, listener);
    }
	
	public void getActivePostComments(int post_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_content_id", post_id);
		this.request(String.format(POST_CONTENT_COMMENT, post_id), params, HTTPMETHOD_GET, listener);
    }
	
	/**
	 * The id is carried in both the path and an "id" parameter.
	 */
	public void deleteActivePost(int post_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("id", post_id);
		this.request(String.format(DELETE_CONTENT, post_id), params, HTTPMETHOD_DELETE, listener);
    }
	
	public void likeActivePost(int post_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_content_id", post_id);
		this.request(String.format(LIKE_POST, post_id), params, HTTPMETHOD_POST, listener);
    }
	
	/**
	 * Both ids go into the path (see DELETE_LIKE) and are repeated as body parameters.
	 */
	public void deleteLike(int post_id, int like_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_content_id", post_id);
        params.add("like_id", like_id);
		this.request(String.format(DELETE_LIKE, post_id, like_id), params, HTTPMETHOD_DELETE, listener);
    }
	
	public void getActivePostLikes(int post_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("id", post_id);
		this.request(String.format(GET_POST_LIKE, post_id), params, HTTPMETHOD_GET, listener);
    }
	
	/**
	 * The URL is built the same way as in deleteLike, but this template has no ".json" suffix.
	 */
	public void deleteComment(int post_id, int comment_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_content_id", post_id);
        params.add("comment_id", comment_id);
        String requestUrl = String.format(DELETE_COMMENT, post_id, comment_id);
        this.request(requestUrl, params, HTTPMETHOD_DELETE, listener);
    }
	
	/**
	 * Asks for the activity record with type "participation_in_class", which uses the same URL as
	 * createActiveSummary but with GET.
	 */
	public void getActiveClass(int activity_id, RequestListener listener) {
        CampusParameters params = new CampusParameters();
        params.add("activity_id", activity_id);
        params.add("type", "participation_in_class");
		this.request(String.format(GET_ACTIVE_CLASS, activity_id), params, HTTPMETHOD_GET, listener);
    }
	
}

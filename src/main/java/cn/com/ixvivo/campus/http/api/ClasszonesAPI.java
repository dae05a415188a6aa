/*
 * Builds and sends the HTTP requests for class zones: their contacts, members, posts, notices and
 * admin check. Each method fills a fresh CampusParameters, builds a URL from SERVER_URL_PRIX plus
 * a class id and a sub-resource, then passes URL, parameters, HTTP verb and listener to the
 * inherited request, so results reach the caller only through the listener. Instances hold no
 * state of their own. Member lists ask for Integer.MAX_VALUE per page, while posts and notices are
 * paged by a timeline or page cursor. Writes aimed at several classes go to the first class's URL
 * and list every class id in the body.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.AbleType;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * ClasszonesAPI 包装了所有跟Classzones相关的API.
 * </p>
 * 
 */
public class ClasszonesAPI extends CampusAPI {
	/**
	 * Shared prefix for the class-zone endpoints; for example classId "7" with "/posts" appended
	 * gives API_SERVER + "/classzones/7/posts".
	 */
	private static final String SERVER_URL_PRIX = API_SERVER + "/classzones";

	public ClasszonesAPI() {
	}

	/**
	 * 
	 * 
	 * 获取所有的班级信息
	 * 
	 * @param listener
	 */
	public void getClasszonsInfo(RequestListener listener) {
		// Sends an empty parameter set, so the server's default paging applies.
		request(SERVER_URL_PRIX, new CampusParameters(), "GET", listener);
	}

	/**
	 * 
	 * 
	 * 获取当前用户的所有联系人
	 * 
	 * @param listener
	 */
	public void getClasszonesAllPeople(RequestListener listener) {
		CampusParameters parameters = new CampusParameters();
		// Integer.MAX_VALUE is the largest page size an int allows, so the whole list is asked for
		// in a single page.
		parameters.add("per_page", Integer.MAX_VALUE);
		// The user id comes from the application singleton, and the path sits under /people rather
		// than SERVER_URL_PRIX.
		parameters.add("uid", BaseApplication.getInstance().userid);
		request(API_SERVER + "/people/contacts", parameters, "GET", listener);
	}

	/**
	 * 
	 * 
	 * 获取指定班级联系人
	 * 
	 * @param listener
	 */
	public void getClasszonesByClass(RequestListener listener, String classId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("per_page", Integer.MAX_VALUE);
		request(SERVER_URL_PRIX + "/" + classId + "/contacts", parameters,
				"GET", listener);
	}

	/**
	 * 
	 * 
	 * 获取指定班级学生信息
	 * 
	 * @param listener
	 */
	public void getClasszonesStudent(RequestListener listener, String classId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("per_page", Integer.MAX_VALUE);
		request(SERVER_URL_PRIX + "/" + classId + "/students", parameters,
				"GET", listener);
	}

	/**
	 * 
	 * 
	 * 获取指定班级老师信息
	 * 
	 * @param listener
	 */
	public void getClasszonesTeacher(RequestListener listener, String classId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("per_page", Integer.MAX_VALUE);
		request(SERVER_URL_PRIX + "/" + classId + "/teachers", parameters,
				"GET", listener);
	}

	/**
	 * 
	 * 
	 * 获取指定班级家长信息
	 * 
	 * @param listener
	 */
	public void getClasszonesParents(RequestListener listener, String classId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("per_page", Integer.MAX_VALUE);
		request(SERVER_URL_PRIX + "/" + classId + "/parents", parameters, "GET",
				listener);
	}

	/**
	 * 
	 * 
	 * 获取班级动态
	 * 
	 * @param listener
	 * @param classId
	 */
	public void getClasszonePosts(RequestListener listener, String classId) {
		// No timeline and no per_page are sent, so this returns whatever first page the server
		// gives by default.
		CampusParameters parameters = new CampusParameters();
		request(SERVER_URL_PRIX + "/" + classId + "/posts", parameters, "GET",
				listener);
	}

	/**
	 * 
	 * 
	 * 获取班级动态
	 * 
	 * @param listener
	 * @param classId
	 * @param timeline
	 *            第一次传null，以后传返回结果最后一个结果的created_at时间戳
	 */
	public void getClasszonePosts(RequestListener listener, String classId,
			String timeline) {
		CampusParameters parameters = new CampusParameters();
		// The timeline is a cursor: pass null on the first call, then the created_at of the last
		// item received to fetch the next 20.
		if (timeline != null) {
			parameters.add("timeline", timeline);
		}
		parameters.add("per_page", 20);
		request(SERVER_URL_PRIX + "/" + classId + "/posts", parameters, "GET",
				listener);
	}

	/**
	 * Unlike the String overload, the timeline here is always sent and the page size is
	 * Integer.MAX_VALUE, so everything from that cursor comes in one response.
	 */
	public void getClasszonePosts(RequestListener listener, String classId, long timeline) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("timeline", timeline);
		parameters.add("per_page", Integer.MAX_VALUE);
		request(SERVER_URL_PRIX + "/" + classId + "/posts", parameters, "GET", listener);
	}

	/**
	 * 
	 * 获取班级动态（按页码）
	 * 
	 * @param listener
	 * @param classId
	 * @param pageno
	 *            页码，为null时不传
	 */
	public void getClasszonePosts2(RequestListener listener, String classId,
			String pageno) {
		CampusParameters parameters = new CampusParameters();
		// Pages by number instead of by timeline; a null pageno leaves the choice of page to the
		// server.
		if (pageno != null) {
			parameters.add("page", pageno);
		}
		parameters.add("per_page", 20);
		request(SERVER_URL_PRIX + "/" + classId + "/posts", parameters, "GET",
				listener);
	}

	/**
	 * 
	 * 
	 * 
	 * 发布班级动态 (POST)
	 * 
	 * @param listener
	 */
	public void createPost(RequestListener listener, String classId,
			String text, List<String> role, List<String> photosId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("text", text);
		StringBuilder able_type = new StringBuilder();
		boolean isPublic = false;
		// Joins the roles with commas and notes whether any of them equals the public type's name;
		// for example roles "a" and "b" give "a,b," before trimming.
		for (String str : role) {
			if (str.equals(AbleType.Public.getName())) {
				isPublic = true;
			}
			able_type.append(str);
			able_type.append(",");
		}

		// A public post sends only public=true, and the role list is then dropped.
		if (isPublic) {
			parameters.add("public", "true");
		} else {
			// Cuts off the trailing comma, so "a,b," becomes "a,b". role must hold at least one
			// entry here, otherwise the end index is -1 and substring throws.
			parameters.add("able_type",
					able_type.substring(0, able_type.length() - 1));
		}

		if (photosId != null && photosId.size() > 0) {
			for (int i = 0; i < photosId.size(); i++) {
				parameters.add("photos[]", photosId.get(i));
			}
		}
		request(SERVER_URL_PRIX + "/" + classId + "/posts", parameters, "POST",
				listener);
	}

	/**
	 * 
	 * 
	 * 
	 * 发布班级动态到多个班级 (POST)
	 * 
	 * @param listener
	 */
	public void createPost(RequestListener listener, String[] classIdList,
			String text, List<String> role, List<String> photosId) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("text", text);
		StringBuilder able_type = new StringBuilder();
		boolean isPublic = false;
		for (String str : role) {
			if (str.equals(AbleType.Public.getName())) {
				isPublic = true;
			}
			able_type.append(str);
			able_type.append(",");
		}

		if (isPublic) {
			parameters.add("public", "true");
		} else {
			parameters.add("able_type",
					able_type.substring(0, able_type.length() - 1));
		}

		if (photosId != null && photosId.size() > 0) {
			for (int i = 0; i < photosId.size(); i++) {
				parameters.add("photos[]", photosId.get(i));
			}
		}
		// Every class id goes into classzone_ids[], the first one included, while the URL below
		// uses only the first; classIdList must therefore be non-empty.
		for (String classid : classIdList) {
			parameters.add("classzone_ids[]", classid);
		}
		request(SERVER_URL_PRIX + "/" + classIdList[0] + "/posts", parameters,
				"POST", listener);
	}

	public void createNotice(RequestListener listener, String classId,
			String type, String text, String mobile, String title,
			List<String> photos) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("notice[title]", title);
		parameters.add("notice[text]", text);
		// The blackboard, mobile and parent flags are always sent as 1, and the mobile argument is
		// not read.
		parameters.add("notice[show_blackboard]", 1);
		parameters.add("notice[send_mobile]", 1);
		parameters.add("notice[send_parent]", 1);
		parameters.add("notice[notice_type]", type);
		// photos is iterated without a null check, so callers must pass a list, empty if there are
		// no photos.
		for (String photo : photos) {
			parameters.add("photos[]", photo);
		}
		request(SERVER_URL_PRIX + "/" + classId + "/notices", parameters,
				"POST", listener);
	}

	/**
	 * 
	 * 创建班级通知/通告
	 * 
	 * 
	 * @param listener
	 */
	public void createNotice(RequestListener listener,
			ArrayList<Classzone> classIdList, String type, String text,
			String mobile, String title, List<String> photos, boolean isFeedback) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("notice[title]", title);
		parameters.add("notice[text]", text);
		parameters.add("notice[show_blackboard]", 1);
		parameters.add("notice[send_mobile]", 1);
		parameters.add("notice[send_parent]", 1);
		parameters.add("notice[notice_type]", type);
		// The feedback flag is sent as the string "true" or "false", unlike the numeric flags
		// above.
		parameters.add("notice[is_need_feedback]", String.valueOf(isFeedback));
		for (String photo : photos) {
			parameters.add("photos[]", photo);
		}
		for (Classzone classzone : classIdList) {
			parameters.add("classzone_ids[]", classzone.id);
		}

		// The URL is built from the first Classzone's id, so the list must be non-empty; all ids
		// are also in classzone_ids[].
		request(SERVER_URL_PRIX + "/" + classIdList.get(0).id + "/notices",
				parameters, "POST", listener);
	}

	/**
	 * 获取班级通知/通告
	 * 
	 * @param listener
	 * @param classId
	 * @param timeline
	 * @param first
	 *            传入是否是该用户下拉刷新
	 */
	public void getClasszoneNotices(RequestListener listener, String classId,
			long timeline, boolean first) {
		CampusParameters parameters = new CampusParameters();
		// The timeline is always sent, and both branches below request 5 notices per page.
		parameters.add("timeline", timeline);
		if (first) {
			parameters.add("per_page", 5);
		} else {
			parameters.add("per_page", 5);
		}
		request(SERVER_URL_PRIX + "/" + classId + "/notices", parameters, "GET",
				listener);
	}

	/**
	 * 获取指定的班级通知
	 * 
	 * @param listener
	 * @param classId
	 * @param noticesId
	 */
	public void getClasszoneNoticesById(RequestListener listener,
			String classId, int noticesId) {
		CampusParameters parameters = new CampusParameters();
		request(SERVER_URL_PRIX + "/" + classId + "/notices/" + noticesId,
				parameters, "GET", listener);
	}

	/**
	 * 
	 * 判断是否为班级管理员，若返回如下结构：{"access"=>true}，则表示是管理;若返回如下结构：{"access"=>false}
	 * ：则表示不是
	 * 
	 * @param listener
	 * @param classId
	 */
	public void isGm(RequestListener listener, String classId) {
		CampusParameters parameters = new CampusParameters();
		request(SERVER_URL_PRIX + "/" + classId + "/is_gm", parameters, "GET",
				listener);
	}

}

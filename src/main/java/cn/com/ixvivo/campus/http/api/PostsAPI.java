/*
 * Sends the requests that act on one post or comment: commenting, listing comments, liking,
 * removing a like, and deleting a post or a comment. Every URL starts from the post prefix plus a
 * post id, except deleteComment, which addresses the comment directly by its own id. Each call
 * goes through the inherited request, and the result arrives only through the listener.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

public class PostsAPI extends CampusAPI {

	private static final String SERVER_URL_PRIX = API_SERVER + "/posts";

	/***
	 * 评论
	 * 
	 * @param listener
	 * @param postId
	 * @param comment
	 */
	public void comment(RequestListener listener, String postId, String comment) {
		CampusParameters parameters = new CampusParameters();
		parameters.add("text", comment);

		request(SERVER_URL_PRIX + "/" + postId + "/comments", parameters,
				"POST", listener);
	}

	/**
	 * 获得评论详情
	 * 
	 * @param listener
	 * @param postId
	 */
	public void getMoreComments(RequestListener listener, String postId) {
		CampusParameters parameters = new CampusParameters();
		request(SERVER_URL_PRIX + "/" + postId + "/comments", parameters,
				"GET", listener);
	}

	/**
	 * 喜欢日志
	 * 
	 * @param listener
	 * @param postId
	 */
	public void like(RequestListener listener, String postId) {
		CampusParameters parameters = new CampusParameters();
		// Sends no body; the post id in the path is all the like needs.
		request(SERVER_URL_PRIX + "/" + postId + "/likes", parameters, "POST",
				listener);
	}

	/**
	 * 取消喜欢
	 * 
	 * @param listener
	 * @param postId
	 * @param likeId
	 */
	public void deleteLike(RequestListener listener, String postId,
			String likeId) {
		CampusParameters parameters = new CampusParameters();
		// Both ids are needed here: the post in the path and the like's own id after /likes/.
		request(SERVER_URL_PRIX + "/" + postId + "/likes/" + likeId,
				parameters, "DELETE", listener);
	}

	/**
	 * 删除日志
	 * 
	 * @param listener
	 * @param postId
	 */
	public void deletePost(RequestListener listener, String postId) {
		request(SERVER_URL_PRIX + "/" + postId, new CampusParameters(),
				"DELETE", listener);

	}

	/**
	 * 删除评论
	 * 
	 * @param listener
	 * @param commentId
	 */
	public void deleteComment(RequestListener listener, int commentId) {
		// Comments are deleted through a top-level /comments path by their int id, so no post id
		// is needed.
		request(API_SERVER + "/comments/" + commentId, new CampusParameters(),
				"DELETE", listener);

	}
}

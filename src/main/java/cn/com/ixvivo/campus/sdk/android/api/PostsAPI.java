package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;

public class PostsAPI extends CampusAPI{

	private static final String SERVER_URL_PRIX = API_SERVER + "/posts";
	
	public PostsAPI(Oauth2AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	/**
	 * 发布班空间评论
	 * @param listener
	 * @param postId 被评论的班空间post id，必填
	 * @param comment 要发布的评论内容，必填
	 */
	public void comment(final RequestListener listener,String postId,String comment){
		CampusParameters parameters = new CampusParameters();
		parameters.add("text", comment);
		// Comments and likes nest under /posts/{postId}.
		String url = SERVER_URL_PRIX+"/"+postId+"/comments";
		request(url,parameters, "POST", listener);
	}
	
	/**
	 * 获取班空间评论
	 * @param listener
	 * @param postId 被评论的班空间post id，必填
	 */
	public void getMoreComments(final RequestListener listener,String postId){
		CampusParameters parameters = new CampusParameters();
		String url =SERVER_URL_PRIX+"/"+postId+"/comments";
		request(url,parameters, "GET", listener);
	}
	
	
	/**
	 * 对班空间post点赞
	 * @param listener
	 * @param postId 被赞的post id，必填
	 */
	public void like(final RequestListener listener,String postId){
		CampusParameters parameters = new CampusParameters();
		String url = SERVER_URL_PRIX+"/"+postId+"/likes";
		// A like is a POST with no parameters; the post id in the URL is all the server gets.
		request(url,parameters, "POST", listener);
	}
	
	/**
	 * 对班空间post取消点赞
	 * @param listener
	 * @param postId 被取消赞的post id，必填
	 * @param likeId like id，必填
	 */
	public void deleteLike(final RequestListener listener,String postId,String likeId){
		CampusParameters parameters = new CampusParameters();
		// Removing a like needs both the post id and the id of the like itself.
		String url = SERVER_URL_PRIX+"/"+postId+"/likes/"+likeId;
		request(url,parameters, "DELETE", listener);
	}
	
	
	/**
	 * 删除post
	 * @param listener
	 * @param postId
	 */
	public void deletePost(final RequestListener listener,String postId) {
		CampusParameters params = new CampusParameters();
		// DELETE on the post resource itself.
		String url = SERVER_URL_PRIX + "/"+postId;
		request(url,params, "DELETE", listener);
	}
	
	/**
	 * 删除评论
	 * @param listener
	 */
	public void deleteComment(final RequestListener listener,int commentId) {
		CampusParameters params = new CampusParameters();
		// Comments are deleted through the top-level /comments path by numeric id, without the
		// post id.
		String url = API_SERVER + "/comments/"+commentId;
		request(url,params, "DELETE", listener);
	}
	
}

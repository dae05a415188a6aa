/*
 * Sends the requests for photos and albums: one uploads a single photo into an album, one creates
 * the user's default phone album, and one lists that user's albums. Each method builds a
 * CampusParameters and hands it to the inherited request with its URL and HTTP verb. The token
 * constructor passes an access token on to CampusAPI, and the no-argument one relies on the
 * superclass default.
 */
package cn.com.ixvivo.campus.http.api;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.RequestListener;

/**
 * <p>
 * PhotosAPI 包装了所有跟相册相关的API.
 * </p>
 */
public class PhotosAPI extends CampusAPI {
	/**
	 * 默认相册名称 手机相册
	 */
	public final static String DEFAULT_ALBUM_NAME = "\u624b\u673a\u76f8\u518c";
	private static final String SERVER_URL_PRIX = API_SERVER + "/photos";

	public PhotosAPI(AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}

	public PhotosAPI() {
	}

	/**
	 * 上传照片
	 * 
	 * @param listener
	 * @param filePath
	 *            照片文件路径
	 * @param albumId
	 * @param title
	 */
	public void uploadPhoto(RequestListener listener, String filePath,
			String albumId, String title) {
		CampusParameters params = new CampusParameters();
		// The local file path is passed under "pic", and the inherited request is left to handle
		// it.
		params.add("pic", filePath);
		params.add("album_id", albumId);
		params.add("photo[title]", title);
		request(SERVER_URL_PRIX, params, "POST", listener);
	}

	/*********************************************************************
	 * 相册
	 * ***************************************************************
	 ********/
	/**
	 * 创建手机相册
	 * 
	 * @param listener
	 */
	public void craetePhoneAlbum(RequestListener listener, String guid) {
		CampusParameters params = new CampusParameters();
		// The same default name is used as both the album's name and its description.
		params.add("album[name]", DEFAULT_ALBUM_NAME);
		params.add("album[description]", DEFAULT_ALBUM_NAME);
		// The album endpoints are keyed by the person's guid under /people, not under the /photos
		// prefix.
		request(API_SERVER + "/people/" + guid + "/albums", params, "POST",
				listener);
	}

	/**
	 * 获取用户相册
	 * 
	 * @param listener
	 */
	public void getPeoplePhoneAlbum(RequestListener listener, String guid) {
		CampusParameters params = new CampusParameters();
		request(API_SERVER + "/people/" + guid + "/albums", params, "GET",
				listener);
	}
}

/*
 * Handles personal albums and photo upload: album lookup and creation go to /people/{guid}/albums,
 * while uploads post to /photos with the target album id.
 */
package cn.com.ixvivo.campus.sdk.android.api;

import cn.com.ixvivo.campus.sdk.android.CampusParameters;
import cn.com.ixvivo.campus.sdk.android.Oauth2AccessToken;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;

public class PhotosAPI extends CampusAPI{
	/**
	 * Used as both the name and the description when craetePhoneAlbum creates an album.
	 */
	public static final String DEFAULT_ALBUM_NAME = "手机相册";
	private static final String SERVER_URL_PRIX = API_SERVER + "/photos";

	public PhotosAPI(Oauth2AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	/**
	 * 获得个人的相册
	 */
	public void getPeoplePhoneAlbum(final RequestListener listener,String guid) {
		CampusParameters params = new CampusParameters();
		String url = API_SERVER + "/people/"+guid+"/albums";
		request(url,params, "GET", listener);
	}
	
	/**
	 * 创建个人的相册
	 * @param listener
	 * @param guid
	 */
	public void craetePhoneAlbum(final RequestListener listener, String guid) {
		CampusParameters params = new CampusParameters();
		params.add("album[name]", DEFAULT_ALBUM_NAME);
		params.add("album[description]", DEFAULT_ALBUM_NAME);
		String url = API_SERVER + "/people/"+guid+"/albums";
		request(url,params, "POST", listener);
	}
	
	/**
	 * 上传手机图片
	 * @param listener
	 * @param filePath
	 * @param albumId
	 * @param title
	 */
	public void uploadPhoto(final RequestListener listener, String filePath, String albumId, String title){
		CampusParameters params = new CampusParameters();
		// The local file path goes in under pic, next to album_id and the photo title.
		params.add("pic",filePath);
		params.add("album_id", albumId);
		params.add("photo[title]", title);
		request(SERVER_URL_PRIX, params, "POST", listener);
	}
}

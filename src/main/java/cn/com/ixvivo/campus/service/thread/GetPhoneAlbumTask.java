/*
 * Makes sure the user has a phone album id stored on the campus object. When none is stored, it
 * first lists the user's albums and keeps the id of the one whose name matches. If the id is still
 * empty after that call, it asks the API to create the album and stores the returned id. When an
 * id already exists, the task does nothing.
 */
package cn.com.ixvivo.campus.service.thread;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取手机相册
 * */
public class GetPhoneAlbumTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		if (TextUtils.isEmpty(BaseApplication.getCampus().getPhoneAlbum())) {
			// 需要获取用户的手机相册
			final PhotosAPI photoApi = new PhotosAPI(BaseApplication
					.getCampus().getAccessToken());

			photoApi.getPeoplePhoneAlbum(new RequestListener() {

				@Override
				public void onIOException(IOException e) {
					MyLog.e("CAMPUS", "获取个人相册失败", e);
				}

				@Override
				public void onError(CampusException e) {
					MyLog.e("CAMPUS", "获取个人相册失败", e);
				}

				@Override
				public void onComplete(String response) {
					JSONObject peopleAlbum;
					try {
						peopleAlbum = new JSONObject(response);
						if (peopleAlbum.has("albums")) {
							JSONArray albums = peopleAlbum
									.getJSONArray("albums");
							// An empty or absent album list returns without setting an id.
							if (albums == null || albums.length() <= 0) {
								return;
							}
							for (int i = 0; i < albums.length(); i++) {
								JSONObject album = albums.getJSONObject(i)
										.getJSONObject("album");
								// Every album is checked, so if several share the name, the id of
								// the last one is kept.
								if (album.getString("name").equals("手机相册")) {
									BaseApplication.getCampus().setPhoneAlbum(
											album.getString("id"));
								}

							}

						}
					} catch (JSONException e) {
						MyLog.e("CAMPUS",
								"获取个人相册 json解析失败 json str:" + response, e);
					}
				};
			}, BaseApplication.getCampus().getGuid());

			// The id is read again after the lookup call, and a new album is requested only if no
			// id is stored at this point.
			if (TextUtils.isEmpty(BaseApplication.getCampus().getPhoneAlbum())) {
				// 需要给用户创建一个手机相册
				photoApi.craetePhoneAlbum(new RequestListener() {

					@Override
					public void onIOException(IOException e) {
						MyLog.e("CAMPUS", "创建默认的手机相册失败", e);
					}

					@Override
					public void onError(CampusException e) {
						MyLog.e("CAMPUS", "创建默认的手机相册失败", e);
					}

					@Override
					public void onComplete(String response) {
						JSONObject responseObj;
						try {
							responseObj = new JSONObject(response);
							// A response without "id" leaves the phone album unset, so the check
							// at the top passes again on the next run.
							if (responseObj.has("id")) {
								BaseApplication.getCampus().setPhoneAlbum(
										responseObj.getString("id"));
							}
						} catch (JSONException e) {
							MyLog.e("CAMPUS",
									"创建默认的手机相册 json解析失败 json str:" + response, e);
						}

					}
				}, BaseApplication.getCampus().getGuid());
			}
		}
		return null;
	}

}

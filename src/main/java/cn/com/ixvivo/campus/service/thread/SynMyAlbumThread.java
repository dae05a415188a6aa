/*
 * Downloads a user's articles from the server and stores each one locally as a MyAlbum row, then
 * records that user's album sync time. run reads the latest stored album time and hands it, with
 * userId, to PersonalAPI.getArticles. The listener's onComplete turns each entry of the "articles"
 * array into a MyAlbum and saves it through newMyAlbum. Network, server and JSON failures are only
 * logged.
 */
package cn.com.ixvivo.campus.service.thread;

import android.content.Context;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.PersonalAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.user.MyAlbum;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynMyAlbumThread implements Runnable {
	
	private Context context;
	private int userId;
	
	public SynMyAlbumThread(Context context,int userId){
		this.context = context;
		this.userId = userId;
	}
	
	@Override
	public void run() {
		PersonalAPI api = new PersonalAPI(BaseApplication.getCampus().getAccessToken());
		// This is the latest album time already stored for this user; getArticles receives it
		// together with userId.
		long timeline = BaseApplication.getDbManager().getMyAlbumLatestTime(userId);
		api.getArticles(new RequestListener(){
			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "同步成长记录/家长日志/我的工作室失败", e);
			}
			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "同步成长记录/家长日志/我的工作室失败", e);
			}
			@Override
			public void onComplete(String response) {
				try{
					JSONObject jsonObj = new JSONObject(response);
					// A response without "articles" saves nothing, yet the sync time below is
					// still stored.
					if(jsonObj.has("articles")){
						JSONArray jsonArray = jsonObj.getJSONArray("articles");
						for(int i=0 ; i < jsonArray.length(); i++){
							JSONObject messageObj = jsonArray.getJSONObject(i);
							// getString on article, id, content and photos throws JSONException
							// when a key is missing, which ends the loop; entries saved before
							// that point stay saved.
							JSONObject message = messageObj.getJSONObject("article");
							MyAlbum myAlbum = new MyAlbum();
							myAlbum.id = message.getString("id");
							myAlbum.personid = String.valueOf(userId);
							myAlbum.message = message.getString("content");
							if(message.has("comments")){
								myAlbum.comments = message.getString("comments");
							}
							if(message.has("likes")){
								myAlbum.likes = message.getString("likes");
							}
							myAlbum.photos = message.getString("photos");
							// Missing timestamps become 0, and date is the text form of
							// createTime.
							myAlbum.createTime = message.optLong("created_at", 0);
							myAlbum.updateTime = message.optLong("updated_at", 0);
							myAlbum.date = Tools.convert2String(myAlbum.createTime);
							myAlbum.title = message.optString("title", "");
							myAlbum.category = message.optString("category", "");
							BaseApplication.getDbManager().newMyAlbum(myAlbum);
						}
					}
				}catch(JSONException e){
					MyLog.e("CAMPUS", "同步成长记录/家长日志/我的工作室失败", e);
				}
			}},userId,timeline);
		// store the album sync time for this user
		long latestTime = BaseApplication.getDbManager().getMyAlbumLatestTime(userId);
		// Re-reading here instead of reusing timeline picks up any rows newMyAlbum has written by
		// this point; with none added, the stored value equals timeline.
		BaseApplication.getCampus().setSynMyAlbumTime(userId, latestTime);
	}
}

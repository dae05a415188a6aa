/*
 * Downloads the user's conversations on a worker thread, stores each message as an unread Letter
 * and then broadcasts a refresh intent. parseJsonPlatformThread is the entry point. Its thread
 * calls parseJsonLetter, which fetches through connServerForResultPlatform and saves through the
 * shared database manager. The broadcast goes out after parsing ends, whether or not anything was
 * saved. Instances come from getInstance, which creates one on first use and returns that same one
 * afterwards.
 */
package cn.com.ixvivo.campus.letter;

import android.content.Context;
import android.content.Intent;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.sdk.android.api.CampusAPI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterUtil {

	private static LetterUtil mUtil;
	/**
	 * Ends with the access_token parameter name, so callers append the raw token and may add
	 * further parameters after it with &.
	 */
	public static final String Letter_URL = CampusAPI.API_SERVER
			+ "/conversations?" + "access_token=";

	public static LetterUtil getInstance() {
		if (mUtil == null) {
			mUtil = new LetterUtil();
		}
		return mUtil;
	}

	private void parseJsonLetter() {
		String result = connServerForResultPlatform();
		try {
			JSONArray jsonArray = new JSONObject(result).getJSONArray("conversations");
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("conversation");
				JSONArray messagesArray = jsonObject.getJSONArray("messages");
				for(int j = 0; j < messagesArray.length(); j++){
					JSONObject messageObject = messagesArray.getJSONObject(j).getJSONObject("message");
					String id = messageObject.getString("id");
					long updateTime = messageObject.getLong("updated_at");
					long createTime = messageObject.getLong("created_at");
					String message = messageObject.getString("text");
					JSONObject authorObject = messageObject.getJSONObject("author");
					String authorName = authorObject.getString("name");
					String authorId = authorObject.getString("id");
					String authorAvatarUrl = authorObject.getString("avatar");
					Letter letter = new Letter();
					letter.setId(Integer.valueOf(id));
					letter.setUpdateTime(updateTime);
					letter.setCreateTime(createTime);
					letter.setMessage(message);
					letter.setAuthorId(authorId);
					letter.setAuthorName(authorName);
					letter.setAuthorAvatarUrl(authorAvatarUrl);
					letter.setBelong(BaseApplication.getCampus().getUserId());
					// Letters that arrive this way are stored unread, while the list screen saves
					// its downloads as read.
					letter.setRead(0);
					BaseApplication.getDbManager().saveLetter(letter);
				}
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	private String connServerForResultPlatform() {
		String response = "";
		HttpClient client = new DefaultHttpClient();
		HttpGet myget;
		// No page parameter is sent, so this request never asks for a specific page.
		String url = LetterUtil.Letter_URL + BaseApplication.getCampus().getAccessToken().getToken();
		try {
			myget = new HttpGet(url);
			HttpResponse httpresponse = client.execute(myget);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = httpresponse.getEntity();
				if (resEntity != null) {
					response = EntityUtils.toString(resEntity);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public void parseJsonPlatformThread(final Context context) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				parseJsonLetter();
				// The broadcast is sent even when the download or parsing failed, so listeners
				// reload whatever the database already holds.
				Intent refresh = new Intent(JPushConfig.REFRESH_UI);
				context.sendBroadcast(refresh);
			}
		});
		thread.start();
	}
}

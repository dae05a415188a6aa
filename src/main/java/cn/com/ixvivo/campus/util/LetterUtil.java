/*
 * Downloads the user's conversations from the campus API with a GET request that carries the
 * access token. Each message is stored in the local database as an unread Letter for the logged-in
 * user. The work runs off the main thread in ParseJsonLetterTask, which parseJsonLetterThread
 * starts, and a REFRESH_UI broadcast follows so screens can reload. A single shared instance is
 * obtained through getInstance.
 */
package cn.com.ixvivo.campus.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.CampusAPI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterUtil {

	/**
	 * The access token is appended directly after "access_token=" when the request is built.
	 */
	public static final String Letter_URL = CampusAPI.API_SERVER
			+ "/conversations?" + "access_token=";

	private static LetterUtil mUtil = null;

	/**
	 * The instance is created on the first call and returned on every later call.
	 */
	public static LetterUtil getInstance() {
		if (null == mUtil) {
			mUtil = new LetterUtil();
		}
		return mUtil;
	}

	/**
	 * This blocks on network I/O, so it runs in ParseJsonLetterTask. Each message under
	 * conversations[].conversation.messages[] is saved as unread for the current user.
	 */
	private void parseJsonLetter() {
		// On a network error or a non-200 status this gets "". new JSONObject("") then throws, the
		// exception is caught below, and nothing is saved.
		String result = connServerForResultPlatform();
		try {
			JSONObject jsonObj = new JSONObject(result);
			JSONArray jsonArray = jsonObj.getJSONArray("conversations");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				JSONObject sysObj = obj.getJSONObject("conversation");

				JSONArray messages = sysObj.getJSONArray("messages");
				for (int j = 0; j < messages.length(); j++) {
					JSONObject messagesObjs = messages.getJSONObject(j);
					JSONObject message = messagesObjs.getJSONObject("message");
					String id = message.getString("id");
					long updated_at = message.getLong("updated_at");
					long created_at = message.getLong("created_at");
					String text = message.getString("text");

					JSONObject author = message.getJSONObject("author");
					String name = author.getString("name");
					String author_id = author.getString("id");
					String avatar = author.getString("avatar");

					Letter letter = new Letter();
					// Integer.valueOf throws NumberFormatException for a non-numeric id, which the
					// JSONException catch does not handle.
					letter.setId(Integer.valueOf(id));
					letter.setUpdateTime(updated_at);
					letter.setCreateTime(created_at);
					letter.setMessage(text);
					letter.setAuthorId(author_id);
					letter.setAuthorName(name);
					letter.setAuthorAvatarUrl(avatar);
					// Ties the letter to the logged-in user, whose id must be a numeric string.
					letter.setBelong(Integer.valueOf(BaseApplication
							.getCampus().getUserId()));
					// 0 marks the letter as unread.
					letter.setRead(0);
					// Each message is saved as soon as it is parsed, so a parse error partway
					// through keeps the letters saved before it.
					BaseApplication.getDbManager().saveLetter(letter);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String connServerForResultPlatform() {
		HttpClient httpclient = new DefaultHttpClient();
		String resultStr = "";
		String url = Letter_URL
				+ BaseApplication.getInstance().getmAccessToken()
						.getAccess_token();
		Log.d("letter", "url:" + Letter_URL);
		try {
			HttpGet httpget = new HttpGet(url);

			HttpResponse response = httpclient.execute(httpget);
			// Any other status, an empty entity or an exception leaves resultStr as "".
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					resultStr = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	public ParseJsonLetterTask parseJsonLetterThread(Context context) {
		ParseJsonLetterTask mParseJsonLetterTask = new ParseJsonLetterTask(
				context);
		// doInBackground ignores its parameters, so a single empty string is passed. The task is
		// returned so the caller can cancel it.
		String[] paramsStr = new String[] { "" };
		RunAsyTask.executeAsyncTask(mParseJsonLetterTask, paramsStr);
		return mParseJsonLetterTask;
	}

	public class ParseJsonLetterTask extends AsyncTask<String, String, String> {
		private final Context mContext;

		public ParseJsonLetterTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// Cancellation is checked before the fetch and before the broadcast, not during
			// parsing. A cancel that arrives mid-parse still stops the broadcast.
			if (isCancelled()) {
				return "";
			}
			LetterUtil.this.parseJsonLetter();
			if (isCancelled()) {
				return "";
			}
			// The broadcast is sent after any non-cancelled run, even one that saved nothing.
			Intent mIntent = new Intent(JPushConfig.REFRESH_UI);
			mContext.sendBroadcast(mIntent);
			return null;
		}
	}
}

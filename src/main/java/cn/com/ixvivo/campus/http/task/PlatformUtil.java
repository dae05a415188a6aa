/*
 * Fetches platform news and OA mail lists for the current user over HTTP and saves every entry as
 * an unread row in the local database. One lazily created instance exposes two entry points that
 * each start an inner AsyncTask. Each task runs its blocking fetch-and-parse pair on a background
 * thread and then broadcasts JPushConfig.REFRESH_UI. The connServerForResult methods return the
 * body only for status 200 and an empty string otherwise, so a failed request makes the JSON parse
 * throw and nothing is saved.
 */
package cn.com.ixvivo.campus.http.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.dao.OAMsgDAO;
import cn.com.ixvivo.campus.db.dao.PlatformMsgDAO;
import cn.com.ixvivo.campus.db.entity.OANews;
import cn.com.ixvivo.campus.db.entity.PlatformNews;
import cn.com.ixvivo.campus.http.RunAsyTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtil {
	private static PlatformUtil mUtil;
	private static String PLATFORMNEWSURL = Campus.API_SERVER_IP + "/oa/getMobileNews.action";

	private String OANEWSURL = Campus.API_SERVER_IP + "/oa/getMobileMail.action";

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static PlatformUtil getInstance() {
		if (mUtil == null)
			mUtil = new PlatformUtil();
		return mUtil;
	}

	private void parseJsonPlatform() {
		PlatformMsgDAO pDl = new PlatformMsgDAO();
		String result = connServerForResultPlatform();

		try {
			JSONObject json = new JSONObject(result);

			JSONArray array = json.getJSONArray("datas");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonArray0 = array.getJSONObject(i);
				// Each element of datas is a group holding a news array; each group is saved as
				// its own run of rows linked by a parent id.
				JSONObject jsG = jsonArray0.getJSONObject("group");
				JSONArray jsGA = jsG.getJSONArray("news");
				int parentId = 0;
				for (int j = 0; j < jsGA.length(); j++) {
					PlatformNews pn = new PlatformNews();
					JSONObject jsonArray1 = jsGA.getJSONObject(j);
					JSONObject js = jsonArray1.getJSONObject("new");
					pn.setAuthor(js.getString("author"));
					pn.setCreatedAt(js.getString("created_at"));
					pn.setDescription(js.getString("description"));
					pn.setMsgType(js.getString("msg_type"));
					pn.setPicUrl(js.getString("pic_url"));
					pn.setTitle(js.getString("title"));
					pn.setUrl(js.getString("url"));
					int id = Integer.valueOf(js.getString("id"));
					pn.setId(id);
					pn.setRead(0);
					pn.setBelong(Integer.valueOf(BaseApplication.getInstance().userid));
					// The id of the first item in a group becomes parentId for every item of that
					// group, the first included.
					if (j == 0) {
						parentId = id;
					}
					pn.setParentId(parentId);
					// showViewStyle marks each item's position in its group: a lone item gets 3;
					// otherwise the first gets 0, the last 2 and the rest 1. So a group of three
					// is stored as 0, 1, 2 and a group of two as 0, 2.
					if (jsGA.length() == 1) {
						pn.setShowViewStyle(3);
					} else {
						if (j == 0) {
							pn.setShowViewStyle(0);
						} else if (j == jsGA.length() - 1) {
							pn.setShowViewStyle(2);
						} else {
							pn.setShowViewStyle(1);
						}
					}
					pDl.savePlatformMsg(pn);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String connServerForResultPlatform() {

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = null;
		String out = "";
		try {
			// Token, user id and a page size of 3 are passed as query parameters.
			String url = PLATFORMNEWSURL
					+ "?access_token="
					+ BaseApplication.getInstance().getmAccessToken()
							.getAccess_token() + "&uid="
					+ BaseApplication.getInstance().userid + "&&per_page="
					+ 3;
			request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					out = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Returns the started task; a cancel that lands before the parse ends suppresses the refresh
	 * broadcast.
	 */
	public ParseJsonPlatformTask parseJsonPlatformThread(Context context) {
		ParseJsonPlatformTask pjt = new ParseJsonPlatformTask(context);
		RunAsyTask.executeAsyncTask(pjt, "");
		return pjt;
	}

	/**
	 * Public, unlike parseJsonPlatform, but it blocks on the network, so on Android it must not
	 * run on the main thread.
	 */
	public void parseOA() {
		OAMsgDAO pdl = new OAMsgDAO();
		String result = connServerForResultOA();
		try {
			JSONObject json = new JSONObject(result);
			JSONArray jsonArray = json.getJSONArray("datas");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				JSONObject js = jsonObject.getJSONObject("mail");
				String author = js.getString("author");
				// created_at is read as a long and stored as its decimal string.
				long created_at = js.getLong("created_at");
				String look = js.getString("look");
				String id = js.getString("id");
				String msg_type = js.getString("msg_type");
				String title = js.getString("title");
				String url = js.getString("url");
				OANews ol = new OANews();
				ol.setAuthor(author);
				ol.setCreatedAt(String.valueOf(created_at));
				ol.setLook(look);
				ol.setId(Integer.valueOf(id));
				ol.setMsgType(msg_type);
				ol.setTitle(title);
				ol.setUrl(url); 
				ol.setRead(0);
				ol.setBelong(Integer.valueOf(BaseApplication.getInstance().userid));
				// Every mail is saved with read 0 and the current user id as belong;
				// Integer.valueOf throws on a non-numeric id, ending the loop with earlier rows
				// already saved.
				pdl.saveOAMsg(ol);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String connServerForResultOA() {

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = null;
		String out = "";
		try {
			String url = OANEWSURL
					+ "?access_token="
					+ BaseApplication.getInstance().getmAccessToken()
							.getAccess_token() + "&uid="
					+ BaseApplication.getInstance().userid;
			request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					out = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	public ParseJsonOATask parseJsonOAThread(Context context) {
		ParseJsonOATask pjt = new ParseJsonOATask(context);
		RunAsyTask.executeAsyncTask(pjt, "");
		return pjt;
	}

	public class ParseJsonOATask extends AsyncTask<String, String, String> {
		private final Context context;

		public ParseJsonOATask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// Cancellation is checked before and after the blocking parse. The broadcast is sent
			// from the background thread, and only when neither check fires.
			if (isCancelled()) {
				return "";
			}
			parseOA();
			if (isCancelled()) {
				return "";
			}
			Intent intent = new Intent(JPushConfig.REFRESH_UI);
			context.sendBroadcast(intent);
			return null;
		}
	}

	public class ParseJsonPlatformTask extends
			AsyncTask<String, String, String> {
		private final Context context;

		public ParseJsonPlatformTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// 判断请求是否取消
			if (isCancelled()) {
				return "";
			}
			// Same cancel checks and broadcast as the OA task, around the platform news parse.
			parseJsonPlatform();
			// 判断请求是否取消
			if (isCancelled()) {
				return "";
			}
			Intent intent = new Intent(JPushConfig.REFRESH_UI);
			context.sendBroadcast(intent);
			return null;
		}
	}
}

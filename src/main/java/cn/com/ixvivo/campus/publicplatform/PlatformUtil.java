/*
 * Fetches public-platform news and OA mail from two HTTP endpoints, parses the JSON replies and
 * saves each item through the application's database manager, tagged with the current user id and
 * marked unread. Each parse method gets its text from a private GET helper that returns an empty
 * string on a non-200 status, a missing body or any exception. Empty text fails JSON parsing,
 * which is caught and printed, so nothing is saved. The Thread variants run a parse on a new
 * thread and then broadcast REFRESH_UI so listeners reload. Instances come from a shared instance
 * created on the first getInstance call.
 */
package cn.com.ixvivo.campus.publicplatform;

import android.content.Context;
import android.content.Intent;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.jpush.JPushConfig;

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
	private static String PLATFORMNEWSURL = "http://oaapi.campus.example:9292/renrent/getMobileNews.action";
	private String OANEWSURL = "http://oaapi.campus.example:9292/renrent/getMobileMail.action";
	public static PlatformUtil getInstance(){
		if (mUtil == null) {
			mUtil = new PlatformUtil();
		}
		return mUtil;
	}

	private void parseJsonPlatform(){
		String str= connServerForResultPlatform();
		try {
			// Expected shape is {"datas":[{"group":{"news":[{"new":{...}}]}}]}; each group's news
			// list is stored as one run of linked rows.
			JSONArray jsonArray = new JSONObject(str).getJSONArray("datas");
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonGroup = jsonArray.getJSONObject(i).getJSONObject("group");
				JSONArray jsonNews = jsonGroup.getJSONArray("news");
				int parentId =0;
				for (int j = 0; j < jsonNews.length(); j++) {//遍历公共平台新闻项
					PlatformNews pn = new PlatformNews();
	
					JSONObject jsonObject = jsonNews.getJSONObject(j).getJSONObject("new") ;
						
					String author = jsonObject.getString("author");
					pn.setAuthor(author);

					String createdAt = jsonObject.getString("created_at");
					pn.setCreatedAt(createdAt);

					String description = jsonObject.getString("description");
					pn.setDescription(description);

					String msgType = jsonObject.getString("msg_type");
					pn.setMsgType(msgType);

					String picUrl = jsonObject.getString("pic_url");
					pn.setPicUrl(picUrl);
					
					String title = jsonObject.getString("title");
					pn.setTitle(title);

					String url = jsonObject.getString("url");
					pn.setUrl(url);

					// The id arrives as a string; a non-numeric value throws
					// NumberFormatException, which the JSONException handler below does not catch.
					int id = Integer.valueOf(jsonObject.getString("id"));
					pn.setId(id);

					pn.setRead(0);
					pn.setBelong(BaseApplication.getCampus().getUserId());
					// Every item in a group takes the first item's id as its parent, e.g. ids 7,
					// 8, 9 all get parentId 7.
					if (j == 0) {
						parentId = id;
					}
					pn.setParentId(parentId);
					// The style marks position within the group: a lone item gets 3; otherwise the
					// first gets 0, middle ones 1 and the last 2, so three items give 0, 1, 2 and
					// two items give 0, 2.
					if (jsonNews.length()==1) {
						pn.setShowViewStyle(3);
					}else {
						if (j == 0) {
							pn.setShowViewStyle(0);
						}else if (j == jsonNews.length() - 1) {
							pn.setShowViewStyle(2);
						}else {
							pn.setShowViewStyle(1);
						}
					}
					// Items are saved one at a time, so a parse error partway through keeps the
					// rows already saved.
					BaseApplication.getDbManager().savePlatformMsg(pn);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private String connServerForResultPlatform() {
		HttpClient client=new DefaultHttpClient();
		String out = "";
		try {
			// Builds the query from the current token and user id and asks for per_page 3.
			String url = PLATFORMNEWSURL +"?"+"access_token="+BaseApplication.getCampus().getAccessToken().getToken()+"&uid="+BaseApplication.getCampus().getUserId()+"&&per_page="+3;
			HttpGet request=new HttpGet(url);
			
			HttpResponse response=client.execute(request);
			// Only a 200 reply with a body replaces the empty default.
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
				if(entity!=null){
					out = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	public void parseJsonPlatformThread(final Context context){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The broadcast follows the parse even when it saved nothing, because JSON errors
				// are handled inside the parse.
				parseJsonPlatform();
				Intent refresh = new Intent(JPushConfig.REFRESH_UI);
				context.sendBroadcast(refresh);
			}
		});
		thread.start();
	}
	
	public void parseOA(){
		String str= connServerForResultOA();
		try {
			JSONArray jsonArray = new JSONObject(str).getJSONArray("datas");
 			for (int i = 0; i < jsonArray.length(); i++) {
				// Expected shape is {"datas":[{"mail":{...}}]}, with no grouping, parent id or
				// view style.
				JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("mail");
				String author = jsonObject.getString("author");
				// created_at is read as a number and stored as its decimal string.
				long createdAt = jsonObject.getLong("created_at");
				String look = jsonObject.getString("look");
				String id = jsonObject.getString("id");
				String msgType = jsonObject.getString("msg_type");
				String title = jsonObject.getString("title");
				String url = jsonObject.getString("url");
				OANews oa = new OANews();
				oa.setAuthor(author);
				oa.setCreatedAt(String.valueOf(createdAt));
				oa.setLook(look);
				oa.setId(Integer.valueOf(id));
				oa.setMsgType(msgType);
				oa.setTitle(title);
				oa.setUrl(url);
				oa.setRead(0);
				oa.setBelong(BaseApplication.getCampus().getUserId());
				BaseApplication.getDbManager().saveOAMsg(oa);
			}
 			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String connServerForResultOA() {
		HttpClient client=new DefaultHttpClient();
		String out = "";
		try {
			// Unlike the news request, this query sends no page size.
			String url = OANEWSURL +"?"+"access_token="+BaseApplication.getCampus().getAccessToken().getToken()+"&uid="+BaseApplication.getCampus().getUserId();
			HttpGet request=new HttpGet(url);
			HttpResponse response=client.execute(request);
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
				if(entity!=null){
					out = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	public void parseJsonOAThread(final Context context){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				parseOA();
				Intent refresh = new Intent(JPushConfig.REFRESH_UI);
				context.sendBroadcast(refresh);
			}
		});
		thread.start();
	}
}

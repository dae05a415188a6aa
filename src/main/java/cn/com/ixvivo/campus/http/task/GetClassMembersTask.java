/*
 * Loads class members into the local contacts table and registers push tags for the user's
 * classes. doInBackground reads the class list from the application singleton; with exactly one
 * class it clears stored contacts and requests that class's members, and for every class it adds a
 * productclasszone_<id> tag, then passes the joined tags to JpushUtil and
 * JPushInterface.setAliasAndTags. ClasszonesCallback turns each person in the reply into a Friend,
 * saves it under the current user, then refreshes the contacts list on the UI thread. ResponseCode
 * maps tag and alias result codes to descriptions.
 */
package cn.com.ixvivo.campus.http.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.dao.ContactDAO;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.School;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.ui.fragment.ContactlistFragment;
import cn.com.ixvivo.campus.util.JpushUtil;
import cn.com.ixvivo.campus.util.MyTagAliasCallback;
import cn.com.ixvivo.campus.util.Text_Util;
import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClassMembersTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Shared by doInBackground, which may clear the contacts, and the callback, which fills them.
	 */
	public ContactDAO dao = new ContactDAO();

	/**
	 * Must be an Activity, because the callback casts it to post the contact list refresh to the
	 * UI thread.
	 */
	private Context mContext;

	public GetClassMembersTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected Void doInBackground(Void... context) {
		if (!isCancelled()) {
			List<Classzone> classzones = BaseApplication.getInstance().classzones;
			// With no classes there is no member request and no tag update.
			if (classzones == null || classzones.size() == 0) {
				return null;
			}
			// With one class, old contacts are cleared first so the callback fills the table from
			// empty. With more, the contacts tab refreshes the chosen class itself.
			if (classzones.size() == 1)
				dao.deleteFriends();
			ClasszonesCallback callback = new ClasszonesCallback();
			ClasszonesAPI classzonesApi = new ClasszonesAPI();
			StringBuilder jpushTags = new StringBuilder();
			for (Classzone classzone : classzones) {
				if (isCancelled())
					break;
				if (classzones.size() == 1)
					classzonesApi.getClasszonesByClass(callback, classzone.id);
				jpushTags.append("productclasszone_").append(classzone.id)
						.append(",");
			}
			// Drops the trailing comma; for class ids 5 and 9 this gives
			// productclasszone_5,productclasszone_9.
			String tags = jpushTags.substring(0, jpushTags.length() - 1);
			JpushUtil.addJPushTag(tags);
			JPushInterface.setAliasAndTags(mContext, JpushUtil.getJPushAlias(),
					JpushUtil.getJPushTagSet(), new MyTagAliasCallback(mContext));
		}
		return null;
	}

	private class ClasszonesCallback implements RequestListener {

		@Override
		public void onComplete(String response) {
			try {
				JSONObject responseObj = new JSONObject(response);
				if (responseObj.has("people")) {
					JSONArray jsonArray = new JSONArray(
							responseObj.optString("people"));
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each array element wraps the member under person; a missing person gives
						// an empty string, whose parse throws and ends processing of the whole
						// reply.
						JSONObject jsonObj = new JSONObject(
								new JSONObject(jsonArray.get(i).toString())
										.optString("person", ""));
						Friend friend = new Friend();
						if (jsonObj.has("id")) {
							friend.id = jsonObj.optInt("id", 0);
						}
						if (jsonObj.has("name")) {
							friend.name = jsonObj.optString("name", "");
						}
						if (jsonObj.has("avatar")) {

							String avatar = jsonObj.optString("avatar");
							// avatar is either an object holding small, medium and large URLs or
							// one URL used for all three sizes.
							if (avatar.startsWith("{")) {
								friend.headurl = new JSONObject(avatar)
										.optString("medium", "");
								friend.headurl_small = new JSONObject(avatar)
										.optString("small", "");
								friend.headurl_large = new JSONObject(avatar)
										.optString("large", "");
							} else {
								friend.headurl = avatar;
								friend.headurl_small = avatar;
								friend.headurl_large = avatar;
							}

						}
						if (jsonObj.has("name_pinyin")) {
							friend.pinyin_name = jsonObj.optString(
									"name_pinyin", "");
						}
						// 如果网站上的拼音为空,则本地生成一个
						if (TextUtils.isEmpty(friend.pinyin_name)) {
							friend.pinyin_name = Text_Util
									.getStringPinYin(friend.name);
						}

						if (jsonObj.has("bio")) {
							friend.remark = jsonObj.optString("bio", "");
						}
						// classzones, mobile_number and roles are required: getJSONArray and
						// getString throw when they are missing, which stops the rest of the
						// reply.
						JSONArray classArray = jsonObj
								.getJSONArray("classzones");
						for (int j = 0; j < classArray.length(); j++) {
							JSONObject jsonObject = classArray.getJSONObject(j)
									.getJSONObject("classzone");
							// classId ends up holding the last class's id, while className joins
							// all names with commas, so classes A and B give "A,B".
							friend.classId = jsonObject.getInt("id");
							if (j == 0) {
								friend.className = jsonObject.getString("name");
							} else {
								friend.className = new StringBuilder(
										String.valueOf(friend.className))
										.append(",")
										.append(jsonObject.getString("name"))
										.toString();
							}
						}
						friend.cellphone = jsonObj.getString("mobile_number");
						// Only the first role becomes the identity.
						friend.identity = jsonObj.getJSONArray("roles")
								.getJSONObject(0).getJSONObject("role")
								.getString("name");
						friend.isfriend = 'Y';
						if (jsonObj.has("guid")) {
							friend.guid = jsonObj.optString("guid", "");
						}
						if (jsonObj.has("username")) {
							friend.username = jsonObj.optString("username", "");
						}
						// 学校信息
						School school = BaseApplication.getInstance().school;
						// school must already be set on the application singleton; every member
						// gets its id and name.
						friend.schId = school.schId;
						friend.schName = school.schName;
						// 保存联系人
						dao.newFriend(friend, BaseApplication.getInstance().userid);
					}
				}
				// 刷新通讯录
				if (ContactlistFragment.mInstance != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							ContactlistFragment.mInstance.refresh();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onIOException(IOException e) {
			e.printStackTrace();
		}

		@Override
		public void onError(CampusException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Result codes with Chinese descriptions for setting tags and aliases, from success to length
	 * and count limits.
	 */
	public enum ResponseCode {
		Success(0, "成功"),
		C6001(6001, "无效的设置，tag/alias 不应参数都为 null"),
		C6002(6002, "设置超时"),
		C6003(6003, "alias 字符串不合法"),
		C6004(6004, "alias超长。最多 40个字节"),
		C6005(6005, "某一个 tag 字符串不合法"),
		C6006(6006, "某一个 tag 超长。一个 tag 最多 40个字符"),
		C6007(6007, "tags 数量超出限制。最多 100个"),
		C6008(6008, "tag/alias 超出总长度限制。总长度最多 1K 字节");

		private int code;
		private String value;

		ResponseCode(int code, String value) {
			this.code = code;
			this.value = value;
		}

		public int getCode() {
			return code;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Linear scan over the nine constants; 6002 gives C6002, while an unlisted code such as
		 * 1234 gives null.
		 */
		public static ResponseCode getResponseCode(int code) {
			for (ResponseCode rc : ResponseCode.values()) {
				if (rc.code == code) {
					return rc;
				}
			}
			return null;
		}
	}

}

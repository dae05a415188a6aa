/*
 * Holds contact data in static collections that every caller shares, so any screen reading them
 * sees whatever was last loaded, and clearData empties all eight at once. getAllContactList turns
 * each loaded friend into a UserEMC entry and fills in the friend's pinyin and initial along the
 * way.
 */
package cn.com.ixvivo.campus.contacts;

import android.text.TextUtils;

import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.util.Text_Util;

import cn.com.ixvivo.campus.db.entity.UserEMC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Data {
	private static String TAG = Data.class.getName();

	public static List<Friend> mCategoryFriendsResults = new ArrayList<Friend>();// 好友关系

	public static List<Friend> mAllFriendsResults = new ArrayList<Friend>();// 全部同学关系

	public static Map<String, List<Friend>> mFriendsMap = new HashMap<String, List<Friend>>();

	public static Map<String, Integer> mFriendsIndexer = new HashMap<String, Integer>();

	public static List<String> mFriendsSections = new ArrayList<String>(); // 分段列表

	public static List<Integer> mFriendsPositions = new ArrayList<Integer>(); // 每段在列表中的起始位置

	public static Map<String, Map<String, Integer>> mFriendsFirstNamePosition = new HashMap<String, Map<String, Integer>>();

	public static Map<String, Friend> allUidFriendMap = new HashMap<String, Friend>();
	
	public static void clearData() {
		mAllFriendsResults.clear();
		mCategoryFriendsResults.clear();
		mFriendsMap.clear();
		mFriendsIndexer.clear();
		mFriendsSections.clear();
		mFriendsPositions.clear();
		mFriendsFirstNamePosition.clear();
		allUidFriendMap.clear();
	}
	
	public static List<UserEMC> getAllContactList(){
		List<UserEMC> mEaseNamesList = new ArrayList<UserEMC>();
		// Only mAllFriendsResults is read here, so the category list and the section and position
		// maps have no effect on the result.
		for (Friend each : mAllFriendsResults) {
			UserEMC newFriends = new UserEMC();
			newFriends.setUsername(each.id+"");
			newFriends.setNick(each.name);
			newFriends.setAvatar(each.headurl);
			newFriends.setPinyin(each.pinyin_name);
			newFriends.setClassName(each.className);
			newFriends.setSchName(each.schName);
			// This fill writes back into the shared Friend and runs after setPinyin, so the
			// UserEMC entry keeps the pinyin as it was before this step, while the header uses the
			// derived initial. For example, pinyin_name "zhangsan" gives first_name "Z". If the
			// pinyin is still empty after conversion, first_name keeps its previous value.
			if (TextUtils.isEmpty(each.pinyin_name)) {
				each.pinyin_name = Text_Util
						.getStringPinYin(each.name);
			}
			if (!TextUtils.isEmpty(each.pinyin_name)) {
				each.first_name = each.pinyin_name
						.substring(0, 1).toUpperCase();
			}
			newFriends.setHeader(each.first_name);
			mEaseNamesList.add(newFriends);
        }

		return 	mEaseNamesList;
	}
}

/*
 * Keeps the push tags as one comma-separated string in SharedPreferencesUtil, with helpers to add,
 * remove, clear and split it into a set. The alias is built from the current user id.
 */
package cn.com.ixvivo.campus.util;

import android.text.TextUtils;

import cn.com.ixvivo.campus.BaseApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 极光推送Util
 */
public class JpushUtil {
	
	/** 获取JPush tag **/
	public static String getJPushTags() {
        return SharedPreferencesUtil.getJpushTag();
	}
	
	/** 添加JPush tag
	 * @param tag
	 */
	public static void addJPushTag(String tag) {
		String oTags = getJPushTags();
		if (TextUtils.isEmpty(oTags)) {
			SharedPreferencesUtil.putJpushTag(tag);
		} else {
			// Duplicates are not checked. Example: "a,b" plus "a" gives "a,b,a".
			SharedPreferencesUtil.putJpushTag(new StringBuilder(oTags).append(",").append(tag).toString());
		}
	}
	
	
	/** 从JPush tag中删除指定tag
	 * @param tag
	 */
	public static void removeJPushTag(String tag) {
		String oTags = getJPushTags();
		if (!TextUtils.isEmpty(oTags)) {
			if (oTags.contains(tag)) {
				// replaceAll treats tag as a regular expression and removes every matching piece
				// of text. The steps below then tidy the commas. Example: removing "b" from
				// "a,b,c" gives "a,,c", which the loop turns into "a,c".
				oTags = oTags.replaceAll(tag, "");
			}
			if (oTags.startsWith(",")) {
				oTags = oTags.substring(1);
			}
			if (oTags.endsWith(",")) {
				oTags = oTags.substring(0, oTags.length()-1);
			}
			while (oTags.contains(",,")) {
				oTags = oTags.replaceAll(",,", ",");//清除多余逗号
			}
			SharedPreferencesUtil.putJpushTag(oTags);
		}
	}

	/** 清除JPush tag **/
	public static void claerJPushTag() {
		SharedPreferencesUtil.putJpushTag("");
	}

	/**
	 * 获取JPush alias
	 * **/
	public static String getJPushAlias() {
		// The alias is the fixed prefix followed by the userid field.
		return new StringBuilder("productuserid_").append(BaseApplication.getInstance().userid).toString();
	}
	
	
	/** 获得JPush tag的Set **/
	public static Set<String> getJPushTagSet() {
		String oTags = getJPushTags();
		Set<String> tagSet = null;
		if (TextUtils.isEmpty(oTags)) {
			// This returns null rather than an empty set when no tags are stored, so callers must
			// check for null.
			return null;
		}else {
				tagSet = new HashSet<String>();
				tagSet.addAll(Arrays.asList(oTags.split(",")));
		}
		return tagSet;
	}
}

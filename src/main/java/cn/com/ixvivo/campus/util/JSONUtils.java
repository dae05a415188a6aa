/*
 * Static helpers for org.json arrays: a prefix test for array-of-objects strings, removal of one
 * element by position, and a linear search for the first object whose key has a given string
 * value. JSONExceptions are logged under the app tag and become a null or -1 result instead of
 * being thrown.
 */
package cn.com.ixvivo.campus.util;

import android.text.TextUtils;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	/**
	 * 判断字符串是否为json对象数组
	 * @param jsonString
	 * @return
	 */
	public static boolean isJSONObjectArray(String jsonString){
		if(TextUtils.isEmpty(jsonString)) return false;
		// This only checks the text and does no parsing. A leading space or "[ {" fails, while any
		// string that starts with "[{" passes.
		return jsonString.startsWith("[{");
	}
	
	/**
	 * 删除JSONArray对象的指定JSONOject对象
	 * @param jsonArray
	 * @param position
	 * @return
	 */
	public static JSONArray removeJSONObject(JSONArray jsonArray,int position) {
		// This stays null if any element fails to parse, so callers must handle a null result.
		JSONArray array = null;
		try {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.getString(i));
			}
			// An out-of-range position throws IndexOutOfBoundsException, which the JSONException
			// catch does not handle.
			list.remove(position);
			array = new JSONArray();
			for (String string : list) {
				// Each remaining element is parsed again as a JSONObject. A non-object element
				// throws, and the whole result becomes null.
				array.put(new JSONObject(string));
			}
		} catch (JSONException e) {
			Log.e(BaseApplication.LOG_TAG, "JSON解析失败!",e);
		}
		return array;
	}
	
	/**
	 * 获取JSONArray对象中JSONOject的下标
	 * @param jsonArray 目标数组
	 * @param key 指定键
	 * @param value 指定值
	 * @return -1不存在
	 */
	public static int getObjectIndex(JSONArray jsonArray,String key,String value){
		int index = -1;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// has() stops objects without the key from matching. optString compares the string
				// form, so the number 5 matches "5". The break keeps the first match.
				if(jsonObject.has(key) && jsonObject.optString(key).equals(value)){
					index = i;
					break;
				}
			}
		} catch (JSONException e) {
			Log.e(BaseApplication.LOG_TAG, "JSON解析失败!",e);
		}
		// Returns -1 when nothing matches or when an element is not an object.
		return index;
		
	}
	
	/**
	 * 获取JSONArray对象中指定的JSONObject对象
	 * @param jsonArray
	 * @param key
	 * @param value
	 * @return
	 */
	public static JSONObject getObject(JSONArray jsonArray,String key,String value){
		JSONObject object = null;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if(jsonObject.has(key) && jsonObject.optString(key).equals(value)){
					object = jsonObject;
					break;
				}
			}
		} catch (JSONException e) {
			Log.e(BaseApplication.LOG_TAG, "JSON解析失败!",e);
		}
		// Returns null when nothing matches or when an element is not an object.
		return object;
		
	}
}

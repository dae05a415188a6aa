/*
 * Builds and sends a push-message request to the campus API server. The message's receiver fields,
 * message type and a JSON content payload are packed into form parameters. These go to HttpManager
 * with the caller's listener, which receives the outcome.
 */
package cn.com.ixvivo.campus.jpush;

import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.entity.JPushMessage;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushAPI {
	
	public static void sendMsg(JPushMessage msg, RequestListener listener) {
		final String url = Campus.API_SERVER_IP + "/jpush/v2/sendmsg";
		final String httpMethod = "POST";
		
		CampusParameters params = new CampusParameters();
		params.add("receiverType", msg.receiverType);
		params.add("receiverValue", msg.receiverValue);
		params.add("msgType", msg.msgType);
		
		// The payload fields depend on msgType: Notification puts the n_* notification fields and
		// CustomMessage puts the custom message fields. Any other type sends the empty object
		// "{}".
		JSONObject json = new JSONObject();//推送内容
		try {
			if (msg.msgType == MsgType.Notification.getValue()) {
				json.put("n_builder_id", msg.notification.n_builder_id);
				json.put("n_title", msg.notification.n_title);
				json.put("n_content", msg.notification.n_content);
				json.put("n_extras", msg.notification.n_extras);
			} else if (msg.msgType == MsgType.CustomMessage.getValue()) {
				json.put("message", msg.customMessage.message);
				json.put("content_type", msg.customMessage.content_type);
				json.put("title", msg.customMessage.title);
				json.put("extras", msg.customMessage.extras);
			}
		} catch (JSONException e) {
			// A JSON failure is only logged. The request is still sent, with whatever fields were
			// put before the failure.
			Log.e(BaseApplication.LOG_TAG, "json解析失败", e);
		}
				
		params.add("msgContent", json.toString());
		
		params.add("sendDescription",  msg.sendDescription);
		params.add("platform",  "android");
		// 7 * 24 * 3600 = 604800 seconds.
		params.add("timeToLive", 7 * 24 * 3600); // 7天(秒)
		HttpManager.request(url, params, httpMethod, listener);
	}
		
}

/*
 * Callback for JPush alias and tag registration. On success it sets the application's success flag
 * and reports the alias and tags through AnalyzeAPI. On failure it calls setAliasAndTags again
 * with itself as the callback, so one instance sees every retry.
 */
package cn.com.ixvivo.campus.util;

import android.content.Context;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.http.api.AnalyzeAPI;
import cn.com.ixvivo.campus.http.task.GetClassMembersTask;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

public class MyTagAliasCallback implements TagAliasCallback {
	
	/**
	 * Counts failed results across retries, because this same object is passed back as the
	 * callback.
	 */
	private int repeat;
	private Context context;
	
	public MyTagAliasCallback(Context context){
		this.context = context;
		repeat = 0;
	}

	@Override
	public void gotResult(int responseCode, String alias, Set<String> tags) {
		Log.i("", "jpush回调"+repeat+" responseCode:"+responseCode);
		// Once repeat exceeds 5, results are ignored. That allows at most six retries, and even a
		// later success is dropped.
		if(repeat > 5)
			return;
		if(responseCode == 0){//成功
			BaseApplication.getInstance().setJPushTagAliasSetSuccess(true);
			Log.i(BaseApplication.LOG_TAG, "alias/tags设置成功:"+(repeat+1)+" ;alias:"+alias +"; tags:"+tags.toString());
			AnalyzeAPI.register(alias,tags.toString());
			return;
		}else{//失败
			repeat++;
			// A null alias or null tags ends the retries.
			if(alias != null && tags != null){
				GetClassMembersTask.ResponseCode rc = GetClassMembersTask.ResponseCode.getResponseCode(responseCode);
				Log.e("jpush","alias/tags设置失败,错误码:"+responseCode+",错误原因:"+(rc == null ? "" : rc.getValue())+",重试第"+repeat+"次 ;alias:"+alias +"; tags:"+tags.toString());
				// For code C6008 the failure is logged but not retried.
				if(responseCode == GetClassMembersTask.ResponseCode.C6008.getCode())//该错误码不再重试
					return;
				JPushInterface.setAliasAndTags(context,alias,tags,this);
			}
		}
	}

}

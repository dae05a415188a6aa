/*
 * Checks whether the current account is VIP and, if so, fetches its recharge detail and broadcasts
 * the VIP end time. The two requests are chained: RechargeAPI.detail is started only from inside
 * the getUserInfo onComplete callback, after "viper" parsed as true. A failure at either step is
 * logged and stops the chain.
 */
package cn.com.ixvivo.campus.service.thread;

import android.content.Context;
import android.content.Intent;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.RechargeAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class SynVipInfoThread implements Runnable {

	private Context context;
	
	public SynVipInfoThread(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		AccountAPI api = new AccountAPI(BaseApplication.getCampus().getAccessToken());
		api.getUserInfo(new RequestListener(){
			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "获取个人信息失败", e);
			}
			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "获取个人信息失败", e);
			}
			@Override
			public void onComplete(String response) {
				try{
					JSONObject jsonObj = new JSONObject(response);
					// A missing or non-boolean "viper" counts as false; this path only ever sets
					// VIP status and never clears it.
					boolean is_vip = jsonObj.optBoolean("viper", false);
					if(is_vip){
						BaseApplication.getCampus().setVip();
						RechargeAPI api = new RechargeAPI();
						api.detail(new RequestListener(){
							@Override
							public void onIOException(IOException e) {
								MyLog.e("CAMPUS", "获取充值记录失败", e);
							}
							@Override
							public void onError(CampusException e) {
								MyLog.e("CAMPUS", "获取充值记录失败", e);
							}
							@Override
							public void onComplete(String response) {
								try {
									JSONObject jsonObj = new JSONObject(response);
									// end_time defaults to 0 when absent and the broadcast is
									// still sent, so receivers of "check_vip_end_time" can get 0.
									long end_time = jsonObj.optLong("end_time", 0);
									Intent intent = new Intent("check_vip_end_time");
									intent.putExtra("vip_end_time", end_time);
									context.sendBroadcast(intent);
								} catch (JSONException e) {
									MyLog.e("CAMPUS", "获取充值记录失败", e);
								}
							}
							
						});
					}
				}catch(JSONException e){
					// The log line carries the whole raw response.
					MyLog.e("CAMPUS", "登录验证 json解析失败 json str:" + response, e);
				}
			}});
	}
}

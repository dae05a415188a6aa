/*
 * Checks whether the current user is a VIP and, if so, fetches the recharge detail to report when
 * the VIP status ends. The account request's listener marks the campus as VIP and starts the
 * recharge request. That request's listener sends a "check_vip_end_time" broadcast through the
 * stored context, carrying the end time as "vip_end_time".
 */
package cn.com.ixvivo.campus.service.thread;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.AccountAPI;
import cn.com.ixvivo.campus.sdk.android.api.RechargeAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取 VIP 用户信息
 * 
 * */
public class GetVipInfoTask extends AsyncTask<Void, Void, Void> {
	private Context context;

	public GetVipInfoTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AccountAPI api = new AccountAPI(BaseApplication.getCampus()
				.getAccessToken());
		api.getUserInfo(new RequestListener() {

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
				try {
					JSONObject responseStrObj = new JSONObject(response);
					// A missing "viper" flag counts as false. Non-VIP users get no state change
					// and no broadcast, so an earlier VIP mark is not cleared here.
					boolean viper = responseStrObj.optBoolean("viper", false);
					if (viper) {
						BaseApplication.getCampus().setVip();
						RechargeAPI api = new RechargeAPI(BaseApplication
								.getCampus().getAccessToken());
						api.detail(new RequestListener() {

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
									JSONObject jsonObj = new JSONObject(
											response);
									// When the response has no end_time, the broadcast still goes
									// out and carries 0.
									long end_time = jsonObj.optLong("end_time",
											(long) 0);
									Intent intent = new Intent(
											"check_vip_end_time");
									intent.putExtra(
											"vip_end_time",
											end_time);
									context.sendBroadcast(intent);
								} catch (JSONException e) {
									// A parse failure here sends no broadcast, even though setVip
									// has already been called.
									MyLog.e("CAMPUS", "获取充值记录失败", e);
								}

							}
						});

					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "登录验证 json解析失败 json str:"
							+ response, e);
				}
			}
		});

		return null;
	}

}

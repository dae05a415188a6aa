/*
 * Checks whether the logged-in user is a VIP and, if so, marks the application as VIP and
 * broadcasts the subscription end time. doInBackground only starts AccountAPI.getUserInfo with a
 * listener and returns null. All work happens in that listener, which on a VIP reply sets the
 * flag, broadcasts JPushConfig.REFRESH_UI and then asks RechargeAPI.detail for the end time.
 */
package cn.com.ixvivo.campus.http.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.RechargeAPI;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVipInfoTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	public GetVipInfoTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// 判断请求是否取消
		if (!isCancelled()) {
			// 获取用户信息
			AccountAPI.getUserInfo(new RequestListener() {
				@Override
				public void onComplete(String str) {
					// isCancelled here is the enclosing task's, so cancelling the task before the
					// reply is handled drops it.
					if (!isCancelled()) {
						try {
							JSONObject json = new JSONObject(str);
							// A missing or false viper field leaves the application flag as it
							// was; it is never set back to false here.
							boolean isViper = json.optBoolean("viper", false);
							// 判断当前用户是否是VIP用户
							if (isViper) {
								BaseApplication.getInstance().setViper(true);
								context.sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
								// 获取VIP的到期的时间
								RechargeAPI mRechargeAPI = new RechargeAPI();
								mRechargeAPI.detail(new RequestListener() {

									@Override
									public void onIOException(IOException e) {
										e.printStackTrace();

									}

									@Override
									public void onError(CampusException e) {
										e.printStackTrace();

									}

									@Override
									public void onComplete(String arg0) {
										try {
											JSONObject json = new JSONObject(
													arg0);
											// end_time defaults to 0 when absent and is sent as
											// the long extra vip_end_time on a check_vip_end_time
											// broadcast.
											long endTime = json.optLong(
													"end_time", 0);
											Intent intent = new Intent(
													"check_vip_end_time");
											intent.putExtra("vip_end_time",
													endTime);
											context.sendBroadcast(intent);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

								});

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onError(CampusException e) {
					e.printStackTrace();
				}

				@Override
				public void onIOException(IOException e) {
					e.printStackTrace();
				}
			});
		}
		return null;
	}

}

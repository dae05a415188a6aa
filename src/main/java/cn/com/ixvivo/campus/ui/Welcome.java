/*
 * Launch screen that routes the user to Login or to the main tabs. If a stored access token
 * exists, GetAuthTokenTask checks it off the main thread, refreshes it when less than an hour
 * remains, and requests user info to store. The task returns 0 when the server answers 401 and 1
 * in every other case. onPostExecute hides the progress bar and forwards that code as the message
 * number to MyHandler. Without a token, message 0 is sent at once. MyHandler reaches the activity
 * through a weak reference, and onDestroy drops any pending messages.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.util.MyLog;

import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends BaseActivity {

	private ProgressBar progressDialog;

	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		/** 启用反馈内容消息同步 */
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);
		// Created before the branch because both paths below send it a message.
		handler = new MyHandler(this);

		progressDialog = (ProgressBar) findViewById(R.id.welcome_progressBar);
		//如果存在access token，则验证后到主程序，否则到登录
		if (BaseApplication.getCampus().isAccessTokenExist()) {
			new GetAuthTokenTask().execute(BaseApplication.getCampus()
					.getAccessToken());
		} else {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears queued messages so that a message arriving after destroy cannot start Login or
		// the tabs.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Result codes: 0 sends the user to Login, 1 to the main tabs. Network, parse and non-401
	 * server errors all give 1, so the stored token is still used to enter the app.
	 */
	class GetAuthTokenTask extends AsyncTask<AccessToken, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(AccessToken... params) {
			AccessToken token = params[0];
			try {
				String result = BaseApplication.getCampus().getTokenInfo(
						token.getToken());
				// Example: an expires_in_seconds value of 1800 triggers a refresh, while exactly
				// 3600 does not. If the field is missing, getInt throws JSONException and the task
				// returns 1.
				JSONObject json = new JSONObject(result);
				// 刷新token临界值为1小时
				if (json.getInt("expires_in_seconds") < 3600) {
					MyLog.i("CAMPUS", "刷新token");
					BaseApplication.getCampus().refreshToken(token);
					MyLog.i("CAMPUS", "刷新后新token");
				}
				
				// The token is read again from the Campus object instead of using the local token,
				// so that a token refreshed just above is the one used.
				AccountAPI accountAPI = new AccountAPI(BaseApplication.getCampus().getAccessToken());		
				accountAPI.getUserInfo(new RequestListener() {
					
					@Override
					public void onIOException(IOException e) {
						MyLog.e("CAMPUS", "登录失败",e);
					}
					
					@Override
					public void onError(CampusException e) {
						MyLog.e("CAMPUS", "登录失败",e);
					}
					
					@Override
					public void onComplete(String responseStr) {
						// Responses that are empty or contain no "{" are skipped without parsing.
						// The user name is kept from local storage, not taken from the response.
						// Missing fields fall back to 0, "" or false through the opt getters.
						if (!TextUtils.isEmpty(responseStr)
								&& responseStr.indexOf('{') >= 0) {
							try {
								JSONObject json = new JSONObject(responseStr);
								BaseApplication.getCampus().storeUserInfo(
										json.optInt("id"),
										BaseApplication.getCampus().getUserName(), 
										json.optString("name"), 
										json.optString("email"), 
										json.optString("guid"), 
										json.optString("avatar"),
										json.optBoolean("viper"));
								BaseApplication.getCampus().setSchool(json.optString("school",""));
							} catch (JSONException e) {
								MyLog.e("CAMPUS", "登录验证 json解析失败 json str:"
										+ responseStr, e);
							}
						}
					}
				});				
			} catch (CampusException e) {
				// Only a 401 is read as a rejected token, and it sends the user to Login.
				if (e.getStatusCode() == 401) {
					return 0;
				} else {
					MyLog.e("CAMPUS", "获取token信息失败", e);
					return 1;
				}
			} catch (IOException e) {
				MyLog.e("CAMPUS", "网络异常", e);
				return 1;
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "解析token信息失败", e);
				return 1;
			} catch (Exception e) {
				MyLog.e("CAMPUS", "网络异常", e);
				return 1;
			}
			// Reached when every call succeeded.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread, so the progress bar can be changed here.
			progressDialog.setVisibility(View.GONE);
			handler.sendEmptyMessage(result);
		}
	}

	private static class MyHandler extends Handler {

		/**
		 * Held weakly so that a queued message does not keep a destroyed Welcome reachable;
		 * handleMessage does nothing once it is collected.
		 */
		private WeakReference<Welcome> mOuter = null;

		public MyHandler(Welcome activity) {
			mOuter = new WeakReference<Welcome>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Welcome outer = mOuter.get();
			if (outer != null) {
				switch (msg.what) {
				case 0:
					// Finishing removes the splash from the back stack, so Back from Login does
					// not return here.
					outer.startActivity(new Intent(outer, Login.class));
					outer.finish();
					break;
				case 1:
					MyLog.i("test", "role = " + BaseApplication.getCampus().getRole());
					if (BaseApplication.getCampus().getRole().equals(Role.Officer.getName())) {
						outer.startActivity(new Intent(outer,FragmentTabActivity.class));
					} else {
						outer.startActivity(new Intent(outer,FragmentTabActivity.class));
					}
					outer.finish();
					break;
				default:
					break;
				}
			}
		}

	}
}

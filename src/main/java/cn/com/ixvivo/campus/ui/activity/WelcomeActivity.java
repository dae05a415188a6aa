/*
 * Decides the first screen after the welcome layout shows: with no valid session it goes straight
 * to the login screen. Otherwise a background task checks the stored access token, starts a
 * refresh when it has under an hour left, and requests the user's profile. The task's result
 * string picks the next screen: "1" opens the main tab screen and anything else the login screen.
 * The token and profile are read from and written to the BaseApplication singleton, so the refresh
 * and profile callbacks update shared state that later screens read.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.AccessTokenAPI;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页
 */
public class WelcomeActivity extends BaseActivity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		//先判断是否登录
		boolean isLogin=BaseApplication.getInstance().getmAccessToken().isSessionValidate();
		// Only the locally stored session is checked here; GetAuthTokenTask then queries the
		// server, so a locally valid session can still end on the login screen.
		if(isLogin){//已登录，则需要跳转到首页
				GetAuthTokenTask authTask = new GetAuthTokenTask();
				RunAsyTask.executeAsyncTask(authTask);
		}else{
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			// finish removes the welcome screen from the back stack, so pressing Back on the login
			// screen does not return here.
			finish();
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    class GetAuthTokenTask extends AsyncTask<Void, Void, String>{

		/**
		 * Stays "0" unless the profile callback parses a reply; any exception caught below leaves
		 * it unchanged, which sends the user to login.
		 */
		String result="0";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
    	
    	 @Override
    	protected String doInBackground(Void... params) {
    	        AccessToken accessToken = BaseApplication.getInstance().getmAccessToken();
    	        try {
    	        	String tokenInfostr=AccessTokenAPI.tokenInfo(accessToken.getAccess_token());
    	        	JSONObject tokeninfoJson=new JSONObject(tokenInfostr);
    	        	int expires_in_seconds=tokeninfoJson.getInt("expires_in_seconds");
    	            // Refresh threshold in seconds: 1800 seconds left triggers a refresh, 7200
    	            // does not. The new token is stored only from the listener's onComplete.
    	            if(expires_in_seconds<3600) {
    	            	  Log.i("token", "刷新token");
    	            	AccessTokenAPI.startRefresh(accessToken, new RequestListener() {
						
							@Override
							public void onIOException(IOException e) {
								e.printStackTrace();
								
							}
							
							@Override
							public void onError(CampusException e) {
								e.printStackTrace();
								
							}
							
							@Override
							public void onComplete(String result) {
								//连接服务器成功，更新数据
								BaseApplication.getInstance().setAccessTokenFromJson(result);
								
							}
						});
    	            	Log.i("token", "刷新后新token");
    	            }
    	            AccountAPI.getUserInfo(new RequestListener() {
						
						@Override
						public void onIOException(IOException e) {
							e.printStackTrace();
							
						}
						
						@Override
						public void onError(CampusException e) {
							e.printStackTrace();
							
						}
						
						@Override
						public void onComplete(String result) {
							if(!TextUtils.isEmpty(result) && result.indexOf('{')>=0){
								try {
									JSONObject jsonobj=new JSONObject(result);
									// 根据返回的用户信息更新本地用户信息
									BaseApplication
											.getInstance()
											.setUserInfo(
													jsonobj.optString("id"),
													BaseApplication.getInstance().username,
													jsonobj.optString("name"),
													jsonobj.optString("email"),
													jsonobj.optString("guid"),
													jsonobj.optString("avatar"),
													jsonobj.optBoolean("viper"),
													jsonobj.optString("school",""),jsonobj.optBoolean("is_classzone_gm")
											);
									GetAuthTokenTask.this.result="1";
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						}
					});
    	      
    	        }  catch (CampusException e) {
    	            // A 401 status is not printed; every caught exception leaves result at "0".
    	            if(e.getStatusCode()!=401)
    	            e.printStackTrace();
    	        } catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
    	      Log.i("test", "result:"+result);
    	      // The value returned is whatever result holds at this point, so it is "1" only if
    	      // the profile onComplete has already run and parsed its reply.
    	      return result;
    	    }
    	 
    	 @Override
    	protected void onPostExecute(String result) {
    		 Log.i("test", "onPostExecute"+result);
    		 // onPostExecute runs on the UI thread, so both branches can start an activity and
    		 // finish this one.
    		 if(result.equals("1")){
    			 Intent intent=new Intent(WelcomeActivity.this,FragmentTabActivity.class);
    			 startActivity(intent);
    				WelcomeActivity.this.finish();
    		 }else{
    			 Intent intent=new Intent(WelcomeActivity.this,LoginActivity.class);
    			 startActivity(intent);
    				WelcomeActivity.this.finish(); 
    		 }
    		
    		super.onPostExecute(result);
    	}
    }

}

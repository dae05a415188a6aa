/*
 * Posts usage records for sign-in and push registration. Each method reads the current user's
 * profile from BaseApplication.getCampus() on the caller's thread, fills a final CampusParameters,
 * and then starts a new thread that sends it with HttpManager. The listeners ignore IOException
 * and CampusException, so a failure leaves no trace; only successful responses are logged under
 * the tag "CAMPUS". Both methods return before the requests finish.
 */
package cn.com.ixvivo.campus.http.api;

import android.os.Build;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.IOException;

/**
 * Static helpers that post usage records. They call HttpManager directly rather than
 * CampusAPI.request, so access_token and platform are only sent where added here.
 */
public class AnalyzeAPI{

	//登录统计分析
	public static void login(){
		// params is final so that the Runnable below can capture it. It is fully built before the
		// thread starts.
		final CampusParameters params = new CampusParameters();
        params.add("userid", BaseApplication.getCampus().getUserId());
        params.add("username", BaseApplication.getCampus().getUserName());
        params.add("name", BaseApplication.getCampus().getName());
        // schid and schname are left out entirely when the user has no school.
        if(BaseApplication.getCampus().getSchool()!=null){
        	params.add("schid", BaseApplication.getCampus().getSchool().schId);
            params.add("schname", BaseApplication.getCampus().getSchool().schName );
        }
        // Only the first class zone is reported. Without any, classid 0 and the placeholder name
        // "无班级" are sent, so both keys are always present.
        if(BaseApplication.getCampus().getClasszones()!=null && BaseApplication.getCampus().getClasszones().size()>0){
        	params.add("classid", BaseApplication.getCampus().getClasszones().get(0).id);
            params.add("classname", BaseApplication.getCampus().getClasszones().get(0).name );
        } else {
        	params.add("classid", 0);
            params.add("classname", "无班级");
        }
        params.add("userrole", BaseApplication.getCampus().getRole());
        params.add("platform", "android");
        params.add("version", BaseApplication.versionName);
        params.add("channel", "product");
        // getAccessToken() is dereferenced without a null check, so login requires a stored token.
        // Otherwise the call fails here, on the caller's thread, before any request starts.
        params.add("access_token", BaseApplication.getCampus().getAccessToken().getToken());
		new Thread(new Runnable() {
			public void run() {
				// Both posts run one after the other on this single thread and reuse the same
				// params object.
				HttpManager.request(Campus.API_SERVER_IP + "/analyze/login", params, CampusAPI.HTTPMETHOD_POST, new RequestListener(){
					public void onIOException(IOException e) {
					}
					public void onError(CampusException e) {
					}
					public void onComplete(String response) {
						MyLog.i("CAMPUS", "登录统计分析："+response);
					}
				});
				HttpManager.request(Campus.API_SERVER_IP + "/api/users/login_record", params, CampusAPI.HTTPMETHOD_POST, new RequestListener(){
					public void onIOException(IOException e) {
					}
					public void onError(CampusException e) {
					}
					public void onComplete(String response) {
						MyLog.i("CAMPUS", "登录记录："+response);
					}
				});
			}
		}).start();
	}
	
	//jpush注册，记录
	public static void register(String alias, String tags){
		final CampusParameters params = new CampusParameters();
        params.add("userid", BaseApplication.getCampus().getUserId());
        params.add("username", BaseApplication.getCampus().getUserName());
        params.add("name", BaseApplication.getCampus().getName());
        if(BaseApplication.getCampus().getSchool()!=null){
        	params.add("schid", BaseApplication.getCampus().getSchool().schId);
            params.add("schname", BaseApplication.getCampus().getSchool().schName );
        }
        params.add("alias", alias);
        params.add("tags", tags);
        // Joins the device product name, Android release and SDK level with '#', for example
        // "PRODUCT#9#28". No access_token or platform is added in this method.
        params.add("phoneinfo", Build.PRODUCT+"#"+Build.VERSION.RELEASE+"#"+Build.VERSION.SDK);
		new Thread(new Runnable() {
			public void run() {
				HttpManager.request(Campus.API_SERVER_IP + "/analyze/register", params, CampusAPI.HTTPMETHOD_POST, new RequestListener(){
					public void onIOException(IOException e) {
					}
					public void onError(CampusException e) {
					}
					public void onComplete(String response) {
						MyLog.i("CAMPUS", "jpush注册成功分析："+response);
					}
				});
			}
		}).start();
	}
}

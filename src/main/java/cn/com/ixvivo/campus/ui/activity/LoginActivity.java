/*
 * Shows a login form, checks the account on a background task and, on success, loads the user's
 * profile and contact list into application-wide state before opening the main tab screen.
 * Clicking the login button reads both fields. If either is empty an alert is shown; otherwise an
 * AuthorizeTask runs. The task reports progress by sending numbered messages to MyHandler, which
 * updates the progress dialog on the UI thread and, for message 0, starts FragmentTabActivity and
 * stores the account for the next launch. The task and its listener callbacks share the username,
 * password and errorString fields, and a non-empty errorString is returned and shown as a toast in
 * onPostExecute.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.dao.OfficerDAO;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.db.entity.Officer;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.School;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.OAAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.JpushUtil;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	
	/**
	 * Id passed to showDialog so that onCreateDialog builds the progress dialog; onDestroy
	 * dismisses the dialog under the same id.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private EditText mUserName,mPassword;
	private Button mLoginButton;
	private TextView forget_password;
	/**
	 * Preferences key under which a successful login stores the typed account; init reads it back
	 * to prefill the account field.
	 */
	public String LAST_ACCOUNT = "last_account";
 
	/**
	 * Assigned only in onCreateDialog, so it stays null until the first login attempt calls
	 * showDialog; the handler and onPostExecute use it after that point.
	 */
	public ProgressDialog progressDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.login);
		findViewById();
		init();
		setListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Dismisses through the managed-dialog API only when the dialog exists and is visible,
		// because progressDialog is still null if no login was started.
		if (progressDialog != null && progressDialog.isShowing())
			dismissDialog(DIALOG_PROGRESS);
		super.onDestroy();
	}

	private void findViewById() {
		mUserName = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		mLoginButton = (Button) findViewById(R.id.login_btn);
		forget_password = (TextView) findViewById(R.id.forget_password);
	}
	
	/**
	 * The saved last account is set first, and the application's current username overrides it
	 * only when that username is non-empty. The handler is created here, before any task can send
	 * to it.
	 */
	private void init() {
		mUserName.setText(SharedPreferencesUtil.getString(LAST_ACCOUNT));
		handler = new MyHandler(this);
		if (BaseApplication.getInstance().username != null
				&& !BaseApplication.getInstance().username.equals("")) {
			mUserName.setText(BaseApplication.getInstance().username);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在登录......");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private void setListener(){
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		forget_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(LoginActivity.this,ForgetPasswordActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
	}
	
	/**
	 * Copies both fields into the username and password members that the background task reads.
	 * The task starts only when both are non-empty, so an empty field never reaches the network
	 * call.
	 */
	private void login() {
		Editable userNameEditable = mUserName.getText();
		Editable passwordEditable = mPassword.getText();
		if (userNameEditable != null)
			username = userNameEditable.toString();
		if (passwordEditable != null)
		    password = passwordEditable.toString();
		if (username.length() == 0
				|| password.length() == 0) {
			new AlertDialog.Builder(this)
					.setIcon(getResources().getDrawable(R.drawable.login_error_icon))
					.setTitle("登录错误")
					.setMessage("帐号或密码不能为空，请输入后再登录！")
					.create().show();
		} else {
			// A new task is created for every attempt because an AsyncTask instance can be
			// executed only once.
			loginTask = new AuthorizeTask();
			RunAsyTask.executeAsyncTask(loginTask, new Void[] {});
		}
	}
	
	private MyHandler handler;
	
	/**
	 * Created in init on the UI thread, so messages are handled there. It maps each code from
	 * AuthorizeTask to a dialog update: 1 shows the dialog, 2, 4 and 5 change its text, 3, 6 and
	 * -1 dismiss it with an error toast, and 0 completes the login.
	 */
	private class MyHandler extends Handler {

		/**
		 * A weak reference, so a pending message does not keep a closed activity alive.
		 */
		private WeakReference<LoginActivity> mOuter;

		public MyHandler(LoginActivity activity) {
			mOuter = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			final LoginActivity outer = mOuter.get();

			switch (msg.what) {

			case 1:
				outer.progressDialog.show();
				break;
			case 2:
				outer.progressDialog.setMessage("正在验证用户名和密码......");
				break;
			case 3:
				outer.progressDialog.dismiss();
				Toast.makeText(outer, "登录验证错误,请确认用户名或密码是否正确...",
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				outer.progressDialog.setMessage("正在获取个人信息......");
				break;
			case 5:
				outer.progressDialog.setMessage("正在同步数据......");
				break;
			case 6:
				outer.progressDialog.dismiss();
				Toast.makeText(outer, "无法连接网络,请检查您的手机网络设置...",
						Toast.LENGTH_LONG).show();
				break;
			case -1:
				outer.progressDialog.dismiss();
				Toast.makeText(outer, "系统繁忙,请稍后再试...", Toast.LENGTH_LONG)
						.show();
				break;
			case 0:
				Toast.makeText(outer, "登录成功", Toast.LENGTH_SHORT).show();
				outer.progressDialog.dismiss();
				
				// Success path: opens the tab screen, finishes this activity, then saves the typed
				// account under LAST_ACCOUNT so the next login screen starts with it.
				Intent intent = new Intent(
						outer, FragmentTabActivity.class);
			
				outer.startActivity(intent);
				outer.finish();

				//设置帐号输入框的初始值
				SharedPreferencesUtil.putString(LAST_ACCOUNT, mUserName.getText().toString());
				break;
			}
		}
	}
	
	AuthorizeTask  loginTask;
	
	/**
	 * Runs the whole login off the UI thread: validate the credentials, store the access token,
	 * load the profile, then fetch and save the contact list. It returns an error text for
	 * onPostExecute to show, or null when the result was already reported through the handler.
	 */
	private class AuthorizeTask extends AsyncTask<Void, Void, String> {
		/**
		 * Set by the request callbacks; an empty value means no step has recorded a failure.
		 */
		String errorString = "";
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, creating the progress dialog on first
			// use and showing it.
			showDialog(DIALOG_PROGRESS);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			try {

				handler.sendEmptyMessage(2);
				
				// A rejected request throws CampusException; the catch below turns a 401 status
				// into the wrong-credentials message 3.
				String	authorizeResult = AccountAPI.validateAccount(username, password);

				// Only a response containing '{' is treated as a token; anything else is reported
				// as system busy (-1).
				if (!TextUtils.isEmpty(authorizeResult)
						&& authorizeResult.indexOf('{') >= 0) {
					
					AccessToken accessToken = new AccessToken(authorizeResult);
					BaseApplication.getInstance().setAccessTokenFromJson(
							authorizeResult);
					handler.sendEmptyMessage(4);
					AccountAPI.getUserInfo(new RequestListener() {

						@Override
						public void onIOException(IOException e) {
							e.printStackTrace();
							errorString = "登录失败";
						}

						@Override
						public void onError(CampusException e) {
							errorString = "登录失败";
							e.printStackTrace();
						}

						@Override
						public void onComplete(String response) {
							if (!TextUtils.isEmpty(response)
									&& response.indexOf('{') >= 0) {
								try {

									JSONObject userjson = new JSONObject(
											response);

									// identities is read as a JSON array string, and each entry's
									// identity.name is appended to a comma-joined role list.
									JSONArray identites = new JSONArray(
											userjson.optString("identities", ""));
									StringBuilder roletmp = new StringBuilder();

									for (int i = 0; i < identites.length(); i++) {
										JSONObject jsonObj = new JSONObject(
												identites.get(i).toString());
										JSONObject identityJSONObj = new JSONObject(
												jsonObj.optString("identity"));
										roletmp.append(identityJSONObj
												.optString("name"));
										roletmp.append(",");
									}
									String roletemp = roletmp.toString();
									// Drops the trailing comma: identities A and B give "A,B," and
									// then "A,B". With no identities the string stays empty.
									if (roletemp.contains(",")) {
										roletemp = roletemp.substring(0,
												roletemp.length() - 1);
									}
									BaseApplication.getInstance().setRole(
											roletemp);
									// A user with a missing or empty classzones list may log in
									// only if the roles include the officer role. Otherwise the
									// token is reset to an empty JSON object, errorString is set
									// and the callback returns before any user info is stored.
									if (userjson.has("classzones")) {
										if (userjson.getJSONArray("classzones")
												.length() == 0
												&& !roletemp.contains(Role.Officer.getName())) {
											errorString = "该用户没有班级信息不能登录.";
											BaseApplication.getInstance()
													.setAccessTokenFromJson("{}");
											return;
										}
										BaseApplication.getInstance()
										.setClasszones(
												userjson.getString("classzones"));
									} else {
										if(!roletemp.contains(Role.Officer.getName())){
											errorString = "该用户没有班级信息不能登录.";
											BaseApplication.getInstance()
													.setAccessTokenFromJson("{}");
											return;
										}
									}

									BaseApplication
											.getInstance()
											.setUserInfo(
													userjson.optString("id"),
													username,
													userjson.optString("name"),
													userjson.optString("email"),
													userjson.optString("guid"),
													userjson.optString("avatar"),
													userjson.optBoolean("viper"),
													userjson.optString("school",""),
													userjson.optBoolean("is_classzone_gm")
													);
									
									//设置机构ID
									JSONObject organizationIds = new JSONObject(
											userjson.optString(
													"school", "")
													);
									
									// school is parsed as a JSON object, so a missing school makes
									// the parse throw into the catch below. A missing
									// organizations value gives -1, which is stored but adds no
									// push tag; organizations 12 gives the tag productorg_id_12.
									int orgID = organizationIds.optInt("organizations", -1);
									BaseApplication.getInstance().setOrgID(orgID);
									if(orgID!=-1){
										String organizationsTag = "productorg_id_"
													+ orgID;
										JpushUtil.addJPushTag(organizationsTag);
									}
									
									//设置学校TAG
									School school  = BaseApplication.getInstance().school;
									String schoolTag = "productschool_"
											+ school.schId;
									JpushUtil.addJPushTag(schoolTag);

								} catch (JSONException e) {

									// A parse failure here sends -1 and sets errorString, so the
									// contact sync does not run.
									errorString = "登录失败";
									handler.sendEmptyMessage(-1);
									e.printStackTrace();
								}
							}

						}
					});									
					
					// A failure recorded by the profile callback is returned here for
					// onPostExecute to show; the contact request is made only when errorString is
					// still empty.
					if(!errorString.equals("")){
						return errorString;
					}else{
						handler.sendEmptyMessage(7);

						// 获取通讯录信息
						OAAPI.getContactList(BaseApplication.getInstance().userid, new RequestListener() {

							@Override				
							public void onIOException(IOException e) {
								errorString = "获取通讯录信息失败" ;
								Log.e("CampusLogin", "get contacts error!", e) ;
							}
							
							@Override
							public void onError(CampusException e) {
								errorString = "获取通讯录信息失败" ;
								Log.e("CampusLogin", "get contacts error!", e) ;
							}
							
							@Override
							public void onComplete(String json) {
								
								try {
									
									// The last entry decides: orgID is overwritten on each pass,
									// and only a final value other than -1 replaces the profile's
									// organization id and adds its push tag.
									int orgID = -1;
									
									JSONArray ja = new JSONArray(json); 
									List<Officer> officers = new ArrayList<Officer>();
									for(int i=0; i<ja.length(); i++)
									{
										JSONObject obj = ja.getJSONObject(i);
										
										Officer officer = new Officer();
										// getInt and getString throw on a missing key, so one
										// incomplete entry ends the loop through the catch below;
										// officers written before it stay in the database.
										officer.setId(obj.getInt("id"));
										officer.setUid(obj.getInt("uid"));
										officer.setName(obj.getString("name"));
										officer.setName_pinyin(obj.getString("name_pinyin"));
										officer.setMobileNumber(obj.getString("mobile_number"));
										officer.setOrgId(obj.getString("org_id"));
										
										
										officer.setOrgName(obj.getString("org_name"));
										officer.setDepartId(obj.getString("depart_id"));
										officer.setDepartName(obj.getString("depart_name"));
										officer.setAvatar(obj.getString("avatarsmall"));
										
										orgID = obj.optInt("org_id", -1);
										// 获取jobs
										JSONArray jobsArray = obj.getJSONArray("jobs" );
										
										// Joins the job names with commas, so jobs X and Y give
										// "X,Y". setJobs is not called for an empty jobs array.
										if(jobsArray != null && jobsArray.length() > 0) {
											String jobString = null;
											for(int j=0; j<jobsArray.length(); j++)
											{
												JSONObject jobObject = jobsArray.getJSONObject(j);
												if(jobString == null) {
													jobString = jobObject.getString("job");
												} else {
													jobString += ("," + jobObject.getString("job") );
												}
											}
											
											officer.setJobs(jobString);
										}
										
										officers.add(officer);
										
										// Each officer is written as soon as it is parsed, with
										// initDB called before every write.
										BaseApplication.getInstance().initDB();
										OfficerDAO dao = new OfficerDAO();
										dao.addOfficer(officer);
									}
								
									
									if(orgID != -1) {
										BaseApplication.getInstance().setOrgID(orgID);
										String organizationsTag = "productorg_id_"
											+ orgID;
										JpushUtil.addJPushTag(organizationsTag);
										
									}
									
									// The organization name the application keeps is taken from
									// the first contact in the list.
									if(officers != null && officers.size() > 0) {
										BaseApplication.getInstance().setOrgName(officers.get(0).getOrgName());
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
							}
						});
				
						if(!errorString.equals("")){
							return errorString;
						}
					
						// Message 0 starts the success path in MyHandler; the null returned
						// afterwards means onPostExecute shows no toast.
						if (errorString.equals("")) {
							handler.sendEmptyMessage(0);
						}
					
					}
				}else{
					handler.sendEmptyMessage(-1);
				}
			} catch (CampusException e) {

				// A 401 status means the account or password was rejected; any other status is
				// shown as system busy.
				if (e.getStatusCode() == 401) {
					handler.sendEmptyMessage(3);
					e.printStackTrace();
				} else {
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				}

			} catch (IOException e) {
				// Network failures and any other exception are both reported as having no network
				// (message 6).
				handler.sendEmptyMessage(6);
				e.printStackTrace();
			} catch (Exception e) {
				handler.sendEmptyMessage(6);
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissing here as well covers the paths that return an error string without sending
			// a dismissing message.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(result!=null && !result.equals("")){
				Toast.makeText(LoginActivity.this, result, 1000).show();
			}
		}
	}

	
	/**
	 * Written by login on the UI thread and read by AuthorizeTask on its background thread.
	 */
	private String username;
	private String password;
	
}

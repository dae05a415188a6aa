/*
 * Signs a user in from a name and password form, then loads their profile and related data before
 * opening the main tab screen. A click calls login, which checks the fields and starts
 * AuthorizeTask. That task authorizes on a background thread, stores the token, then issues the
 * profile, class-zone and contact requests and starts the sync tasks. Progress and results reach
 * the UI thread as integer codes through MyHandler, which updates or dismisses the shared
 * progressDialog. When the profile arrives, the user id is also used to sign in to the chat server
 * and cache its contact list locally.
 */
package cn.com.ixvivo.campus.ui;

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
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.School;
import cn.com.ixvivo.campus.db.entity.Officer;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.http.api.OAAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.task.GetClassMembersTask;
import cn.com.ixvivo.campus.http.task.PlatformUtil;
import cn.com.ixvivo.campus.service.thread.GetPhoneAlbumTask;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.util.LetterUtil;
import cn.com.ixvivo.campus.util.MD5;
import cn.com.ixvivo.campus.util.MyLog;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.db.UserDao;
import cn.com.ixvivo.campus.db.entity.UserEMC;
import com.easemob.util.EMLog;
import com.easemob.util.HanziToPinyin;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {

	/**
	 * Id shared by showDialog and onCreateDialog; onCreateDialog assigns progressDialog, so
	 * MyHandler depends on showDialog having run first.
	 */
	private final static int DIALOG_PROGRESS = 0;
	


	private Button mLoginButton;
	private EditText mUserName;
	private EditText mPassword;


	/**
	 * Created in init before any click can start AuthorizeTask, because the task posts codes to it
	 * from its background thread.
	 */
	private MyHandler handler;
	private ProgressDialog progressDialog;
	
	/**
	 * Copied from the form in login so that AuthorizeTask can read them later on its background
	 * thread.
	 */
	private String username;
	private String password;



	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		UmengUpdateAgent.update(this);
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
		// Goes through dismissDialog because the dialog is managed by showDialog, so the
		// activity's own dialog bookkeeping is updated too.
		if(progressDialog != null && progressDialog.isShowing()){
			dismissDialog(DIALOG_PROGRESS);
		}
		super.onDestroy();
	}
	private void findViewById() {
		mUserName = (EditText) this.findViewById(R.id.login_user_edit);
		mPassword = (EditText) this.findViewById(R.id.login_passwd_edit);
		mLoginButton = (Button) this.findViewById(R.id.login_btn);
	}

	private void init() {
		handler = new MyHandler(this);
		// Fills the name field with the user name stored on the campus object, so a returning user
		// only has to type the password.
		mUserName.setText(((BaseApplication) this.getApplication()).getCampus().getUserName());
	}
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
		case DIALOG_PROGRESS:
			// Runs only the first time showDialog(DIALOG_PROGRESS) is called; later calls reuse
			// this instance, so progressDialog keeps pointing at the dialog on screen.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在登录......");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the spinner stays until a handler code dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	private void setListener() {
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				login();
			}

			

			
		});
	}

	private void login() {
		final Editable _userName = mUserName.getText();
		final Editable _password = mPassword.getText();
		if(_userName != null) username = _userName.toString();
		if(_password != null) password = _password.toString();
		// An empty name or password shows an error dialog and returns before any network work
		// starts.
		if (username.length() == 0 || password.length() == 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(this.getResources().getDrawable(R.drawable.login_error_icon))
			.setTitle("登录错误")
			.setMessage("帐号或密码不能为空，请输入后再登录！")
			.create().show();
			return;
		}
		new AuthorizeTask().execute();
	}
	
	/**
	 * Signs in to the chat server asynchronously; onError posts its toast with runOnUiThread
	 * because the callbacks are not assumed to run on the UI thread.
	 */
	private void loginEasemob(final String username,final String password) {
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {

				// The chat credentials are stored on the application only after the sign-in
				// succeeds.
				BaseApplication.getInstance().setEasemobUserName(username);
				BaseApplication.getInstance().setEasemobPassword(password);

				try {
					List<String> usernames = EMChatManager.getInstance().getContactUserNames();
					Map<String, UserEMC> userlist = new HashMap<String, UserEMC>();
					// Contacts are keyed by user name, so a name that appears twice produces one
					// entry, and each entry gets an index header from setUserHearder.
					for (String username : usernames) {
						UserEMC user = new UserEMC();
						user.setUsername(username);
						setUserHearder(username, user);
						userlist.put(username, user);
					}
					// 添加"群聊"
					UserEMC groupUser = new UserEMC();
					groupUser.setUsername("item_groups");
					groupUser.setNick("群聊");
					groupUser.setHeader("");
					userlist.put("item_groups", groupUser);

					// 存入db
					UserDao dao = new UserDao(Login.this);
					List<UserEMC> users = new ArrayList<UserEMC>(userlist.values());
					dao.saveContactList(users);
					
					
					// Any failure while loading contacts or groups is only printed, and the nick
					// update below still runs.
					EMGroupManager.getInstance().getGroupsFromServer();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 更新当前用户的nickname
				boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(
						BaseApplication.currentEasemobUserNick);
				if (!updatenick) {
					EMLog.e("LoginActivity", "update current user nick fail");
				}
				
				
				
				
			}

			@Override
			public void onProgress(int progress, String status) {
				
			}

			@Override
			public void onError(int code, final String message) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "登录失败: " + message, Toast.LENGTH_SHORT).show();
					}
				});

			}
		});

	}
	
	/**
	 * Builds a one-letter index header from the nick, or from the user name when the nick is
	 * empty. A name starting with a digit, such as "7abc", gets "#". Otherwise the pinyin of the
	 * first character gives the letter, upper-cased, and any result outside a to z is replaced by
	 * "#".
	 */
	protected void setUserHearder(String username, UserEMC user) {
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}

		if (user.equals("item_groups")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1)
					.toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
	}
	

	/**
	 * Static, and holds the activity only weakly, so queued messages do not keep a finished
	 * activity alive. Codes: -1 system error, 0 success and navigation, 1 show the dialog, 2, 4
	 * and 5 change the progress text, 3 credentials rejected, 6 network unavailable. Any other
	 * code reaches default and does nothing.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<Login> mOuter;

		public MyHandler(final Login activity) {
			mOuter = new WeakReference<Login>(activity);
		}
		@Override
		public void handleMessage(final Message msg) {
			final Login outer = mOuter.get();
			switch (msg.what) {
			case -1:
				outer.progressDialog.dismiss();
				Toast.makeText(outer, R.string.system_error, Toast.LENGTH_LONG).show();
				break;
			case 0:
				Toast.makeText(outer, "登录成功", Toast.LENGTH_SHORT).show();
				outer.progressDialog.dismiss();
				Intent intent;
				MyLog.i("test", "role = "+BaseApplication.getCampus().getRole());
				if (BaseApplication.getCampus().getRole().equals(Role.Officer.getName())) {
					intent = new Intent(outer, FragmentTabActivity.class);
				} else {
					intent = new Intent(outer, FragmentTabActivity.class);
				}
				
				outer.startActivity(intent);
				// Finishing removes the login screen from the back stack, so pressing Back in the
				// tab screen does not return here.
				outer.finish();
				break;
			case 1:
				outer.progressDialog.show();
				break;
			case 2:
				outer.progressDialog.setMessage("正在验证用户名和密码......");
				break;
			case 3:
				outer.progressDialog.dismiss();
				Toast.makeText(outer, R.string.login_error, Toast.LENGTH_LONG).show();
				break;
			case 4:
				outer.progressDialog.setMessage("正在获取个人信息......");
				break;
			case 5:
				outer.progressDialog.setMessage("正在同步数据......");
				break;
			case 6:
				outer.progressDialog.dismiss();
				Toast.makeText(outer, R.string.network_unavailable, Toast.LENGTH_LONG).show();
				break;
			default:

			}
		}
	}
	/**
	 * Runs the whole login sequence off the UI thread and returns nothing; every result reaches
	 * the screen only as a handler code.
	 */
	private class AuthorizeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so progressDialog exists before the
			// first handler message uses it.
			showDialog(DIALOG_PROGRESS);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				handler.sendEmptyMessage(2);
				String  response = ((BaseApplication)Login.this.getApplication()).getCampus().authorize(username, password);
				// A non-empty response containing '{' is parsed as the access token; any other
				// response reports code -1.
				if (response != null && !TextUtils.isEmpty(response) && response.indexOf('{') >= 0) {
					AccessToken accessToken = new AccessToken(response);
					((BaseApplication) Login.this.getApplication()).getCampus().storeAccessToken(accessToken);
					handler.sendEmptyMessage(4);
					new AccountAPI(((BaseApplication) Login.this.getApplication()).getCampus().getAccessToken()).getUserInfo(new RequestListener(){
						@Override
						public void onIOException(IOException e) {
							handler.sendEmptyMessage(-1);
							MyLog.e("CAMPUS","登录失败",e);
						}

						@Override
						public void onError(CampusException e){
							handler.sendEmptyMessage(-1);
							MyLog.e("CAMPUS","登录失败",e);
						}

						@Override
						public void onComplete(String response){
							if(response != null && !TextUtils.isEmpty(response) && response.indexOf('{') >= 0){
								JSONObject json;
								try {
									json = new JSONObject(response);
									((BaseApplication) Login.this.getApplication()).getCampus().storeUserInfo(json.optInt("id"),username,json.optString("name"),json.optString("email"),json.optString("guid"),json.optString("avatar"),json.optBoolean("viper"));
									((BaseApplication) Login.this.getApplication()).getCampus().setSchool(json.optString("school",""));
									// The "school" value is itself a JSON string. Its
									// "organizations" field is the org id, and -1 when it is
									// missing, which skips the tag. For example, org id 12 adds
									// the tag "productorg_id_12".
									int orgID= (new JSONObject(json.optString("school",""))).optInt("organizations", -1);
									((BaseApplication) Login.this.getApplication()).getCampus().setORGId(orgID);
									if(orgID != -1){
										String organizationsTag = "productorg_id_"+orgID;
										((BaseApplication) Login.this.getApplication()).getCampus().addJPushTag(organizationsTag);
									}
									JSONArray identities = new JSONArray(json.optString("identities",""));
									
									// Identity names are joined with a trailing comma, which is
									// then trimmed. "teacher" and "parent" give "teacher,parent,",
									// stored as "teacher,parent". With no identities the role is
									// "".
									StringBuilder roleTmp = new StringBuilder();
									for (int i = 0; i < identities.length(); i++) {
										JSONObject jsonObj = new JSONObject(identities.get(i).toString());
										JSONObject  o = new JSONObject(jsonObj.optString("identity"));
										roleTmp.append(o.optString("name"));
										roleTmp.append(",");
									}
									String role = roleTmp.toString();
									
									if (role.contains(",")) {
										// 去掉末尾的逗号
										role = role.substring(0, role.length()-1);
									}
									((BaseApplication) Login.this.getApplication()).getCampus().setRole(role);
									//for student
									School school = ((BaseApplication) Login.this.getApplication()).getCampus().getSchool();
									String schoolTag = "productschool_"+school.schId;
									((BaseApplication) Login.this.getApplication()).getCampus().addJPushTag(schoolTag);
								} catch (JSONException e) {
									handler.sendEmptyMessage(-1);
									MyLog.e("CAMPUS","登录验证 json解析失败 json str:"+response,e);
								}
							}
							// 以用户 id 登录环信，密码为 id 加盐后的 MD5
							String userIdString = new StringBuilder(String.valueOf(((BaseApplication) Login.this.getApplication()).getCampus().getUserId())).toString();
							loginEasemob(userIdString, MD5.Md5(userIdString+"EASEMOB_PASSWORD_SALT"));
							
						}
					});
					handler.sendEmptyMessage(5);
					// A class-zone failure is only logged and does not change the login result.
					new ClasszonesAPI().getClasszonsInfo(new RequestListener(){
						@Override
						public void onIOException(IOException e) {
							MyLog.e("CAMPUS","获取班级信息失败",e);
						}
						@Override
						public void onError(CampusException e) {
							MyLog.e("CAMPUS","获取班级信息失败",e);
						}
						@Override
						public void onComplete(String response) {
							JSONObject json;
							try {
								json = new JSONObject(response);
								// Class zones are stored only when the key is present, so an older
								// stored value is not cleared.
								if(json.has("classzones")){
									((BaseApplication) Login.this.getApplication()).getCampus().setClasszones(json.getString("classzones"));
								}
								
							} catch (JSONException e) {
								MyLog.e("CAMPUS","获取班级信息 json解析失败 json str:"+response,e);
							}
						}
						
					});
					handler.sendEmptyMessage(7);
					// Each officer is written to the database as soon as it is parsed. A missing
					// required key throws JSONException, which stops the loop, but the officers
					// saved before it stay in the database.
					OAAPI.getContactList(((BaseApplication) Login.this.getApplication()).getCampus().getUserId(),new RequestListener(){
						@Override
						public void onIOException(IOException e) {
							Log.e("OA_CONTACTS","get contacts error!",e);
						}
						@Override
						public void onError(CampusException e) {
							Log.e("OA_CONTACTS","get contacts error!",e);
						}
						@Override
						public void onComplete(String response) {
							JSONObject json;
							try {
								JSONArray jsonArray = new JSONArray(response);
								List<Officer> officers = new ArrayList<Officer>();
								int orgID =-1;
								for(int i=0; i<jsonArray.length(); i++){
									json = jsonArray.getJSONObject(i);
									Officer o = new Officer();
									o.setId(json.getInt("id"));
									o.setUid(json.getInt("uid"));
									o.setName(json.getString("name"));
									o.setName_pinyin(json.getString("name_pinyin"));
									o.setMobileNumber(json.getString("mobile_number"));
									o.setOrgId(json.getString("org_id"));
									o.setOrgName(json.getString("org_name"));
									o.setDepartId(json.getString("depart_id"));
									o.setDepartName(json.getString("depart_name"));
									o.setAvatar(json.getString("avatarsmall"));
									// After the loop, orgID holds the value from the last entry;
									// it stays -1 when the list is empty, and the org id and tag
									// are then left unchanged.
									orgID = json.optInt("org_id", -1);
									
									JSONArray jobs = json.getJSONArray("jobs");
									// Job titles are joined with commas; for example "head" and
									// "teacher" become "head,teacher". When there are no jobs,
									// setJobs is not called.
									if (jobs != null && jobs.length() > 0) {
										String jobString = null;
										for (int j = 0; j < jobs.length(); j++) {
											JSONObject eachJob = jobs.getJSONObject(j);
											if (jobString == null) {
												jobString = eachJob.getString("job");
											} else {
												jobString = jobString + "," + eachJob.getString("job");
											}
										}
										o.setJobs(jobString);
									}
									officers.add(o);
									BaseApplication.getDbManager().addOfficer(o);
								}
								if(orgID != -1){
									((BaseApplication) Login.this.getApplication()).getCampus().setORGId(orgID);
									String organizationsTag = "productorg_id_"+orgID;
									((BaseApplication) Login.this.getApplication()).getCampus().addJPushTag(organizationsTag);
								}
								// The organization name comes from the first officer in the
								// response.
								if(officers!=null && officers.size()>0) {
									BaseApplication.getInstance().setOrgName(officers.get(0).getOrgName());
								}
							} catch (JSONException e) {
								Log.e("OA_CONTACTS","get contacts error!",e);
							}
						}
						
					});
					// The sync tasks and success code 0 are issued right after the requests above
					// are started in this method.
					syn();
					handler.sendEmptyMessage(0);

				} else {
					handler.sendEmptyMessage(-1);
					MyLog.i("CAMPUS","系统繁忙,请稍后再试");
				}
			} catch (CampusException e) {
				// Status 401 means the credentials were rejected and gives code 3; every other
				// status gives the generic code -1.
				if(e.getStatusCode() == 401){
					handler.sendEmptyMessage(3); 
					MyLog.e("CAMPUS","登录验证错误:code="+e.getStatusCode(),e);
				}else{
					handler.sendEmptyMessage(-1); 
					MyLog.e("CAMPUS","系统繁忙,请稍后再试",e);
				}
			} catch (IOException e) {
				// Both an IOException and any other exception are reported as network unavailable,
				// code 6.
				handler.sendEmptyMessage(6); 
				MyLog.e("CAMPUS","无法连接网络",e);
			}catch (Exception e) {
				handler.sendEmptyMessage(6); 
				MyLog.e("CAMPUS","无法连接网络",e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

			super.onPostExecute(result);
		}
	}
	
	// 同步
	private void syn() {
		// Starts background loading of class members, the phone album, letters, OA data and
		// platform data; all except the album task receive this activity.
		new GetClassMembersTask(Login.this).execute();
		new GetPhoneAlbumTask().execute();
		LetterUtil.getInstance().parseJsonLetterThread(Login.this);
		PlatformUtil.getInstance().parseJsonOAThread(Login.this);
		PlatformUtil.getInstance().parseJsonPlatformThread(Login.this);
	}

}

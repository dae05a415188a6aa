/*
 * Runs a password-recovery flow for an 11-digit phone number on one screen. The user requests an
 * SMS code, validates it to get the accounts bound to that phone, picks one, and then submits a
 * new password for it. The int state (0, 1, 2) decides what the shared next button does, and the
 * changeto_ methods advance it while swapping which of three layouts is visible. Each server call
 * runs in an AsyncTask. Its background half posts a request and reduces the JSON reply to a string
 * that counts as success only when it equals "true", and its UI half acts on that string. A
 * Handler drives the resend countdown, and finish clears it.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.http.CampusParameters;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.CampusAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.chooseAdapter;
import cn.com.ixvivo.campus.util.Base64;
import cn.com.ixvivo.campus.util.MD5;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Appended to the chosen account name and MD5-hashed to form the secret parameter that
	 * ResetPasswordTask sends.
	 */
	private static final String secret_key = "SECRET_KEY_PLACEHOLDER";
	EditText cellphone, code, new_password, new_password2;

	LinearLayout get_code, sendcodeLayout, choose_accountLayout,
			resetpwLayout;
	ListView listView;
	TextView account, getString, tishi;
	Button next;
	ProgressBar progressbar;
	ProgressDialog progressDialog;
	chooseAdapter mAdapter;
	/**
	 * Set true when step 0 is left. After that, the next countdown tick skips the remaining
	 * seconds and restores the button one second later.
	 */
	boolean isCountFinished = false;
	/**
	 * 0 means entering the phone and code, 1 means choosing an account, and 2 means entering the
	 * new password. Only changeto_select_account and changeto_resetpw change it, and only forward.
	 */
	int state = 0;
	String accountString;
	/**
	 * Starts empty so the adapter has data before validation. ValidateCodeTask later replaces it
	 * with the server's users array.
	 */
	JSONArray accountList = new JSONArray();
	private static final int GET_CODE = 0;
	private static final int CHOOSE_ACCOUNT = 1;
	private static final int RESET_PASSWORD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		findViewById();
		init();
	}

	/**
	 * Must run after setContentView and before init, because init attaches the adapter to
	 * listView.
	 */
	public void findViewById() {
		cellphone = (EditText) findViewById(R.id.cellphone);
		get_code = (LinearLayout) findViewById(R.id.get_code);
		progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
		code = (EditText) findViewById(R.id.code);
		get_code = (LinearLayout) findViewById(R.id.get_code);
		next = (Button) findViewById(R.id.next);
		sendcodeLayout = (LinearLayout) findViewById(R.id.sendcodeLayout);
		choose_accountLayout = (LinearLayout) findViewById(R.id.choose_accountLayout);
		resetpwLayout = (LinearLayout) findViewById(R.id.resetpwLayout);
		listView = (ListView) findViewById(R.id.accountlist);
		account = (TextView) findViewById(R.id.account);
		new_password = (EditText) findViewById(R.id.new_password);
		new_password2 = (EditText) findViewById(R.id.new_password2);
		getString = (TextView) findViewById(R.id.getString);
		tishi = (TextView) findViewById(R.id.tishi);
		next.setOnClickListener(this);
		get_code.setOnClickListener(this);
	}

	public void init() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		mAdapter = new chooseAdapter(accountList, this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter keeps the selection, and changeto_resetpw later reads it through
				// getSelectAccount.
				mAdapter.select(position);
			}
		});
	}

	public void refreshChooseAccountListView(JSONArray jsonArray) {
		this.accountList = jsonArray;
		mAdapter.setData(jsonArray);
	}

	/**
	 * Called only after ValidateCodeTask succeeds. It also ends the countdown through
	 * isCountFinished.
	 */
	public void changeto_select_account() {
		isCountFinished = true;
		state = 1;
		sendcodeLayout.setVisibility(View.GONE);
		choose_accountLayout.setVisibility(View.VISIBLE);
	}

	public void changeto_resetpw() {
		state = 2;
		next.setText("确定");
		// Captured here so that ResetPasswordTask can hash and encode this account name.
		accountString = mAdapter.getSelectAccount();
		account.setText(accountString);
		choose_accountLayout.setVisibility(View.GONE);
		resetpwLayout.setVisibility(View.VISIBLE);
	}

	// Countdown for the resend button; msg.what holds the remaining seconds.
	public Handler mHandler = new Handler() {
		// msg.what is the number of seconds left. GetCodeTask sends 59, so the label shows 59,
		// then 58 one second later, and so on down to 1. Message 0 then re-enables get_code.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				getString.setText("获取验证码");
				get_code.setClickable(true);
				break;
			default:
				// Once finished, any nonzero tick schedules 0 instead of counting further.
				if (isCountFinished) {
					mHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					getString.setText("重新获取（" + msg.what + "）");
					mHandler.sendEmptyMessageDelayed(msg.what - 1, 1000);
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The phone must be non-empty and exactly 11 characters after trimming. trim only strips
		// the ends, so "138 0013 8000" is 13 characters and is rejected.
		case R.id.get_code:
			if (TextUtils.isEmpty(cellphone.getText())) {
				Toast.makeText(ForgetPasswordActivity.this, "手机号码输入不能为空！",
						1000).show();
			} else {
				String acc = cellphone.getText().toString().trim();
				if (acc.length() != 11) {
					Toast.makeText(ForgetPasswordActivity.this,
							"请输入正确的11位的手机号码！", 1000).show();
				} else {
					progressbar.setVisibility(View.VISIBLE);
					// Stays unclickable until GetCodeTask fails or the countdown reaches 0, so no
					// second request can start meanwhile.
					get_code.setClickable(false);
					RunAsyTask.executeAsyncTask(new GetCodeTask());
				}
			}
			break;
		case R.id.next:
			// The phone checks are repeated because ValidateCodeTask reads the phone field again,
			// and the field may have changed since the code was sent.
			if (state == 0) {
				if (TextUtils.isEmpty(code.getText())) {
					Toast.makeText(ForgetPasswordActivity.this, "请先输入验证码！", 1000)
							.show();
				} else {
					if (TextUtils.isEmpty(cellphone.getText())) {
						Toast.makeText(ForgetPasswordActivity.this,
								"手机号码输入不能为空！", 1000).show();
					} else {
						String acc = cellphone.getText().toString().trim();
						if (acc.length() != 11) {
							Toast.makeText(ForgetPasswordActivity.this,
									"请输入正确的11位的手机号码！", 1000).show();
						} else {
							RunAsyTask.executeAsyncTask(new ValidateCodeTask());
						}
					}
				}
			} else if (state == 1) {
				changeto_resetpw();
			} else if (state == 2) {
				// The checks run in order and only the first failure is reported. For example,
				// "abc12" passes the empty and space checks but fails the minimum length of 6.
				if (TextUtils.isEmpty(new_password.getText())) {
					Toast.makeText(ForgetPasswordActivity.this, "新密码不能为空！", 1000).show();

				} else if (new_password.getText().toString().contains(" ")) {
					Toast.makeText(ForgetPasswordActivity.this, "密码不能含有空格！", 1000)
							.show();

				} else if (new_password.getText().toString().length() < 6) {
					Toast.makeText(ForgetPasswordActivity.this, "密码长度不能小于6！", 1000)
							.show();
				} else if (!new_password.getText().toString()
						.equals(new_password2.getText().toString())) {
					Toast.makeText(ForgetPasswordActivity.this, "两次密码输入不一致，请重新输入！",
							1000).show();
				} else {
					RunAsyTask.executeAsyncTask(new ResetPasswordTask());
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		// Drops queued countdown messages so that none reach this activity's views after it
		// finishes.
		mHandler.removeCallbacksAndMessages(null);
		super.finish();
	}

	class GetCodeTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			String result = null;
			String url = CampusAPI.API_SERVER + "/users/send_sms";
			CampusParameters params = new CampusParameters();
			params.add("user_phone", cellphone.getText().toString().trim());
			try {
				// If openUrl throws, result stays null. The JSONObject constructor below then
				// throws, and that catch also returns null.
				result = HttpManager.openUrl(url, "POST", params, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				result = new JSONObject(result).getString("status");
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A successful send starts the countdown at 59 and hides the hint. A failure shows the
			// hint and re-enables get_code right away.
			if (result != null && result.equals("true")) {
				Toast.makeText(ForgetPasswordActivity.this, "短信验证码已下发，请注意查收！",
						2000).show();
				mHandler.sendEmptyMessage(59);
				tishi.setVisibility(View.GONE);
			} else {
				tishi.setVisibility(View.VISIBLE);
				get_code.setClickable(true);
			}
			progressbar.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

	}

	class ValidateCodeTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("验证码验证中...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			String result = null;
			String url = CampusAPI.API_SERVER + "/users/valid_random_code";
			CampusParameters params = new CampusParameters();
			params.add("user_phone", cellphone.getText().toString());
			params.add("random_code", code.getText().toString());
			try {
				result = HttpManager.openUrl(url, "POST", params, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// result becomes "true" only when total_count is above 0. With a count of 0,
				// result keeps the raw reply text, which never equals "true", so validation is
				// reported as failed.
				JSONObject data = new JSONObject(result);
				int count = data.getInt("total_count");
				if (count > 0) {
					result = "true";
					// Assigned on the background thread and read by onPostExecute on the UI thread
					// after this method returns.
					accountList = data.getJSONArray("users");
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null && result.equals("true")) {
				changeto_select_account();
				refreshChooseAccountListView(accountList);
			} else {
				Toast.makeText(ForgetPasswordActivity.this, "验证失败！", 2000).show();
			}
			super.onPostExecute(result);
		}

	}

	class ResetPasswordTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("正在提交修改...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			String result = null;
			String url = CampusAPI.API_SERVER + "/users/reset_pwd";
			CampusParameters params = new CampusParameters();
			params.add("user[password]", new_password.getText().toString());
			// The secret is MD5(account + secret_key), and login_name is the Base64 of the
			// account's UTF-8 bytes. If encoding throws, the request is never sent and the task
			// reports failure.
			params.add("secret", MD5.Md5(accountString + secret_key));
			try {
				String secret_accountString = cn.com.ixvivo.campus.util.Base64
						.encode(accountString.getBytes("UTF-8"));
				params.add("login_name", secret_accountString);
				result = HttpManager.openUrl(url, "POST", params, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				result = new JSONObject(result).getString("status");
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Both outcomes show a non-cancelable dialog whose only button finishes the activity,
			// so a failed reset also closes this screen.
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					ForgetPasswordActivity.this);
			if (result != null && result.equals("true")) {
				dialog.setMessage("您的密码已重置,请用新密码登录.");
			} else {
				dialog.setMessage("密码重置失败，请稍候重试！");
			}
			dialog.setTitle("提示");
			dialog.setCancelable(false);
			dialog.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ForgetPasswordActivity.this.finish();
						}
					});
			dialog.show();
			super.onPostExecute(result);
		}
	}
}

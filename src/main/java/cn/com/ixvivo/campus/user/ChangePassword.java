/*
 * Screen that checks an old, new and confirmed password and sends a change request to the server.
 * The click listener copies the three fields into shared strings, checks them in a fixed order and
 * posts a numeric code to mHandler. Only when every check passes does it show the spinner (code 6)
 * and start the changePassword runnable on a new thread. That runnable calls AccountAPI and turns
 * each outcome into 0 or a negative code. mHandler, created with the activity on the main thread,
 * turns every code into a toast, a focus change or a dialog dismissal.
 */
package cn.com.ixvivo.campus.user;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.AccountAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends BaseActivity {
	private EditText mOldPassword, mNewPassword, mConfirmPassword;
	private Button mChangeBtn;
	private ProgressDialog progressDialog;
	/**
	 * Written by the click listener and read later by the worker thread when it sends the request.
	 */
	private String oldPassword, newPassword, confirmPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);

		findViewById();
		init();
		setListener();
	}

	/**
	 * 初始化控件
	 */
	private void findViewById() {
		mOldPassword = (EditText) findViewById(R.id.old_password_edit);
		mNewPassword = (EditText) findViewById(R.id.new_password_edit);
		mConfirmPassword = (EditText) findViewById(R.id.confirm_passwd_edit);
		mChangeBtn = (Button) findViewById(R.id.change_password_btn);
	}

	/**
	 * 初始化
	 */
	private void init() {
		progressDialog = new ProgressDialog(this);
		initProgressDialog();
	}

	/**
	 * 初始化ProgressDialog
	 */
	private void initProgressDialog() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("修改密码");
		progressDialog.setMessage("正在修改......");
		progressDialog.setCancelable(false);
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		mChangeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Editable _oldPassword = mOldPassword.getText();
				Editable _newPassword = mNewPassword.getText();
				Editable _confirmPassword = mConfirmPassword.getText();

				if (_oldPassword != null) {
					oldPassword = _oldPassword.toString();
				}
				if (_newPassword != null) {
					newPassword = _newPassword.toString();
				}
				if (_confirmPassword != null) {
					confirmPassword = _confirmPassword.toString();
				}

				// Checks run in this order, so only the first failing rule is reported; for
				// example, an empty new password posts code 2 even if the confirmation also
				// differs.
				if (TextUtils.isEmpty(oldPassword)) {
					mHandler.sendEmptyMessage(1);
				} else if (TextUtils.isEmpty(newPassword)) {
					mHandler.sendEmptyMessage(2);
				} else if (newPassword.length() < 6) {
					mHandler.sendEmptyMessage(5);
				} else if (TextUtils.isEmpty(confirmPassword)) {
					mHandler.sendEmptyMessage(3);
				} else if (!confirmPassword.equals(newPassword)) {
					mHandler.sendEmptyMessage(4);
				} else {
					// Code 6 shows a non-cancelable spinner, which blocks further taps until a
					// result code (0, -1, -2 or -3) dismisses it.
					mHandler.sendEmptyMessage(6);
					// 网络请求
					new Thread(changePassword).start();
				}
			}

		});
	}

	/**
	 * Runs off the main thread, so it never touches views directly and reports back only through
	 * mHandler messages.
	 */
	Runnable changePassword = new Runnable() {

		@Override
		public void run() {
			// Builds the API client with the access token held by the application's campus object.
			AccountAPI api = new AccountAPI(BaseApplication.getCampus()
					.getAccessToken());
			api.changePassword(oldPassword, newPassword, confirmPassword,
					new RequestListener() {

						@Override
						public void onIOException(IOException e) {
							MyLog.e("CAMPUS", "修改密码，网络异常", e);
							mHandler.sendEmptyMessage(-1);
						}

						@Override
						public void onError(CampusException e) {
							MyLog.e("CAMPUS", "修改密码，系统内部错误", e);
							mHandler.sendEmptyMessage(-2);
						}

						@Override
						public void onComplete(String str) {
							try {
								// The reply must be JSON with a boolean "status": true posts 0 and
								// false posts -3, while a missing field or unparsable text falls
								// into the catch and posts -2.
								JSONObject jObj = new JSONObject(str);
								boolean status = jObj.getBoolean("status");
								if (status) {
									mHandler.sendEmptyMessage(0);
								} else {
									mHandler.sendEmptyMessage(-3);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(-2);
								MyLog.e("CAMPUS", "修改密码 json解析失败", e);
							}
						}
					});
		}
	};

	/**
	 * Handles each code on the main thread. Negative codes mean failure, 0 means success, 1 to 5
	 * are validation messages and 6 shows the spinner. Codes 1 to 5 leave the spinner alone
	 * because it was never shown for them.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case -3:
				progressDialog.dismiss();
				Toast.makeText(ChangePassword.this, "密码修改失败，当前密码不匹配",
						Toast.LENGTH_LONG).show();
				break;
			case -2:
				progressDialog.dismiss();
				Toast.makeText(ChangePassword.this, R.string.system_error,
						Toast.LENGTH_LONG).show();
				break;
			case -1:
				progressDialog.dismiss();
				Toast.makeText(ChangePassword.this,
						R.string.network_unavailable, Toast.LENGTH_LONG)
						.show();
				break;
			case 0:
				progressDialog.dismiss();
				Toast.makeText(ChangePassword.this, "密码修改成功",
						Toast.LENGTH_LONG).show();
				// Closes the screen only on success, so after any failure the typed values stay
				// for another try.
				finish();
				break;
			case 1:
				Toast.makeText(ChangePassword.this, "当前密码不能为空",
						Toast.LENGTH_LONG).show();
				mOldPassword.requestFocus();
				break;
			case 2:
				Toast.makeText(ChangePassword.this, "新密码不能为空",
						Toast.LENGTH_LONG).show();
				mNewPassword.requestFocus();
				break;
			case 3:
				Toast.makeText(ChangePassword.this, "确认密码不能为空",
						Toast.LENGTH_LONG).show();
				mConfirmPassword.requestFocus();
				break;
			case 4:
				Toast.makeText(ChangePassword.this, "确认密码必须与新密码一致",
						Toast.LENGTH_LONG).show();
				mConfirmPassword.requestFocus();
				break;
			case 5:
				Toast.makeText(ChangePassword.this, "密码必须是6-32位的字母、数字组合",
						Toast.LENGTH_LONG).show();
				mNewPassword.requestFocus();
				break;
			case 6:
				progressDialog.show();
				break;
			}
			return true;
		}
	});

}

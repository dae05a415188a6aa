/*
 * Lets the user change their password. A button click reads the three fields and checks them in
 * order, and every outcome is sent as a code to mHandler. On the main thread, mHandler shows
 * toasts, moves focus and shows or dismisses the progress dialog. When all checks pass, code 6
 * shows the dialog and a new thread runs changePassword, whose listener turns the server reply
 * into a success or failure code.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.ProgressDialog;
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
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 *
 */
public class ChangePassword extends BaseActivity {

	private EditText mOldPassword;
	private EditText mNewPassword;
	private EditText mConfirmPassword;
	private Button mChangeBtn;
	
	/**
	 * Snapshots taken at click time, which the worker thread reads when it builds the request.
	 */
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mOldPassword=(EditText)findViewById(R.id.old_password_edit);
		mNewPassword=(EditText)findViewById(R.id.new_password_edit);
		mConfirmPassword=(EditText)findViewById(R.id.confirm_passwd_edit);
		mChangeBtn=(Button)findViewById(R.id.change_password_btn);
	}
	
	private void init(){
		progressDialog = new ProgressDialog(this);
		initProgressDialog();
	}
	
    private void initProgressDialog(){
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("修改密码");     
        progressDialog.setMessage("正在修改......"); 
        // Not cancelable, so the dialog stays until a result code (0, -1, -2 or -3) dismisses it.
        progressDialog.setCancelable(false);    
    }

	private void setListener() {
		mChangeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Editable _oldPassword = mOldPassword.getText();
				Editable _newPassword = mNewPassword.getText();
				Editable _confirmPassword = mConfirmPassword.getText();
				
				// A null Editable leaves the field holding the value stored by an earlier click.
				if (_oldPassword != null) {
					oldPassword = _oldPassword.toString();
				}
				if (_newPassword != null) {
					newPassword = _newPassword.toString();
				}
				if (_confirmPassword != null) {
					confirmPassword = _confirmPassword.toString();
				}
				
				// Only the first failed check is reported. For example, new password "abc12" (5
				// characters) gives code 5 even if the confirmation is empty.
				if (TextUtils.isEmpty(oldPassword)) {
					mHandler.sendEmptyMessage(1);
				} else if (TextUtils.isEmpty(newPassword)) {
					mHandler.sendEmptyMessage(2);
				} else if (newPassword.length()<6) {
					mHandler.sendEmptyMessage(5);
				} else if (TextUtils.isEmpty(confirmPassword)) {
					mHandler.sendEmptyMessage(3);
				} else if(!confirmPassword.equals(newPassword)){
					mHandler.sendEmptyMessage(4);
				} else {
					// The dialog is shown through the handler queue, on the main thread, before
					// the request thread starts.
					mHandler.sendEmptyMessage(6);
					new Thread(changePassword).start();
				}
			}
		});
	}
	
	Runnable changePassword=new Runnable() {
		
		@Override
		public void run() {
			AccountAPI api=new AccountAPI();
			
			api.changePassword(oldPassword, newPassword, confirmPassword, new RequestListener() {
				@Override
				public void onIOException(IOException e) {
					Log.e(BaseApplication.LOG_TAG, "修改密码，网络异常", e);
					
					mHandler.sendEmptyMessage(-1);
				}
				
				@Override
				public void onError(CampusException e) {
					Log.e(BaseApplication.LOG_TAG, "修改密码，系统内部错误", e);
					
					mHandler.sendEmptyMessage(-2);
				}
				
				@Override
				public void onComplete(String response) {
					try {
						JSONObject jsonObject=new JSONObject(response);
						// A missing "status" key throws JSONException and leads to -2, the same
						// message as a server error.
						boolean status=jsonObject.getBoolean("status");
						
						if(status){
							mHandler.sendEmptyMessage(0);
						} else {
							// A false status is reported to the user as a wrong current password.
							mHandler.sendEmptyMessage(-3);
						}
					} catch (JSONException e) {
						mHandler.sendEmptyMessage(-2);
						Log.e(BaseApplication.LOG_TAG, "修改密码 json解析失败", e);
					} 
				}
			});
		}
	};
	
	// 1-5: input check failures, 6: start, 0: success, negative: request failures
	Handler mHandler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(ChangePassword.this, "当前密码不能为空", Toast.LENGTH_LONG).show();
				mOldPassword.requestFocus();
				
				break;
			case 2:
				Toast.makeText(ChangePassword.this, "新密码不能为空", Toast.LENGTH_LONG).show();
				mNewPassword.requestFocus();
				
				break;
			case 5:
				Toast.makeText(ChangePassword.this, "密码必须是6-32位的字母、数字组合", Toast.LENGTH_LONG).show();
				mNewPassword.requestFocus();
				
				break;
			case 3:
				Toast.makeText(ChangePassword.this, "确认密码不能为空", Toast.LENGTH_LONG).show();
				mConfirmPassword.requestFocus();
				
				break;
			case 4:
				Toast.makeText(ChangePassword.this, "确认密码必须与新密码一致", Toast.LENGTH_LONG).show();
				mConfirmPassword.requestFocus();
				
				break;
			case 6:
				progressDialog.show();
				
				break;
			case 0:
				progressDialog.dismiss();
				
				Toast.makeText(ChangePassword.this, "密码修改成功", Toast.LENGTH_LONG).show();
				// The screen closes only on success, so the user can correct the input and retry
				// after any failure.
				finish();
				
				break;
			case -1:
				progressDialog.dismiss();
				Toast.makeText(ChangePassword.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
				
				break;
			case -2:
				progressDialog.dismiss();
				Toast.makeText(ChangePassword.this, "系统错误，请稍候重试", Toast.LENGTH_LONG).show();
				
				break;
			case -3:
				progressDialog.dismiss();
				Toast.makeText(ChangePassword.this, "密码修改失败，当前密码不匹配", Toast.LENGTH_LONG).show();
				
				break;
			default:
				break;
			}
			
			// Returning true marks every code, including unknown ones, as handled.
			return true;
		}
	});
}

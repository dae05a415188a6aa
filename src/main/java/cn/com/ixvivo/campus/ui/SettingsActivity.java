/*
 * Settings screen that turns taps on its rows into navigation and handles logout. onCreate finds
 * each row and attaches a click listener that starts ChangePassword, Settings or AboutMe, opens
 * the feedback screen, or shows the exit dialog. Logout runs in this order: exitDialog asks for
 * confirmation, then exit clears user data, sets result 1001, opens Login and finishes. back and
 * recharge take a View, which is the signature a layout's android:onClick attribute needs.
 */
package cn.com.ixvivo.campus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.service.listener.UmengFeedBackListener;
import cn.com.ixvivo.campus.settings.Settings;
import cn.com.ixvivo.campus.ui.activity.AboutMe;
import cn.com.ixvivo.campus.ui.activity.ChangePassword;
import cn.com.ixvivo.campus.ui.activity.Recharge;
import cn.com.ixvivo.campus.util.UserUtil;

import com.umeng.fb.UMFeedbackService;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_setting);
		ImageView view = (ImageView)this.findViewById(R.id.setting_app_new);
		
		View changePasswordView = this.findViewById(R.id.setting_group_change_password_layout);
		changePasswordView.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,ChangePassword.class);
		    	startActivity(intent);
				
			}
			
		});
		
		View messageSet = this.findViewById(R.id.setting_group_message_layout);
		messageSet.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,Settings.class);
		    	startActivity(intent);
		    	
			}
			
		});
		
		View aboutView = this.findViewById(R.id.setting_group_about_me_layout);
		aboutView.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,AboutMe.class);
		    	startActivity(intent);
				
			}
			
		});
		
		View feedbackView = this.findViewById(R.id.setting_group_feedback_layout);
		feedbackView.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				// The listener is registered on every tap, after the feedback screen has been
				// opened, so a fresh UmengFeedBackListener replaces whatever was set before.
				UMFeedbackService.openUmengFeedbackSDK(SettingsActivity.this);
			    //接收友盟意见反馈的更新数据
			    UMFeedbackService.setFeedBackListener( new UmengFeedBackListener());
				
			}
			
		});
		
		View exitView = this.findViewById(R.id.setting_group_logout_btn);
		exitView.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				exitDialog();
				
			}
			
		});
		
		
	}

	/**
	 * Finishing this activity returns to whichever activity lies below it on the back stack.
	 */
	public void back(View v) {
		finish();
	}

	protected void exitDialog() {

		// A new full-screen, title-less dialog is built on each call, so nothing about the dialog
		// lives in fields.
		final Dialog dialog = new Dialog(SettingsActivity.this,
				android.R.style.Theme_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.exit_dialog);
		dialog.findViewById(R.id.menu_exit_btn_yes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismissing before exit() means the dialog window is not still attached
						// when exit() calls finish() and the activity is destroyed.
						dialog.dismiss();
						exit();
					}

				});
		dialog.findViewById(R.id.menu_exit_btn_no).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.show();

	}

	private void exit() {

		// The application context is passed so the call does not depend on this activity, which is
		// finished a few lines later.
		UserUtil.logoutClearData(getApplicationContext());

		// Result 1001 only reaches a caller that used startActivityForResult, and it is delivered
		// when finish() runs, so it must be set first.
		setResult(1001);
		Intent intent = new Intent(SettingsActivity.this, Login.class);
		startActivity(intent);

		finish();
	}

	/**
	 * Opens the Recharge screen and leaves this activity on the back stack.
	 */
	public void recharge(View v) {
		Intent intent = new Intent(this, Recharge.class);
		startActivity(intent);
	}

}

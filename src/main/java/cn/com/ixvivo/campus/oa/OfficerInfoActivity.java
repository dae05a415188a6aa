/*
 * Shows one officer's profile, with avatar, name, phone, department and duty, looked up in the
 * local database by the user id passed in the launching intent. It also lets the user open a chat
 * with that officer. The id must be read before init runs, because both the lookup and the chat
 * intent use it.
 */
package cn.com.ixvivo.campus.oa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.Constants;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;

import com.easemob.chatuidemo.activity.ChatActivity;

public class OfficerInfoActivity extends BaseActivity{
	private ImageView mAvatar;
	private TextView name;
	private TextView phone;
	private TextView department;
	private TextView duty;
	String uidString = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officer_info);
		// Null if the launching intent carried no user id extra.
		uidString = getIntent().getStringExtra(Constants.KEY_USER_ID);
		findViewById();
		init();
	}

	/**
	 * Passes the same user id on to ChatActivity under the same key.
	 */
	public void startchat(View v) {
		startActivity(new Intent(OfficerInfoActivity.this, ChatActivity.class).putExtra(Constants.KEY_USER_ID,
				uidString));
	}

	/**
	 * Shares its name with Activity.findViewById but takes no arguments, so the calls inside
	 * resolve to the inherited one-argument method.
	 */
	private void findViewById() {
		mAvatar = (ImageView) findViewById(R.id.officer_info_avatar);
		name = (TextView) findViewById(R.id.officer_info_name);
		phone = (TextView) findViewById(R.id.officer_info_phone);
		department = (TextView) findViewById(R.id.officer_info_department_name);
		duty = (TextView) findViewById(R.id.officer_info_duty_name);
		
	}

	private void init() {
		// Uses only the first matching officer; an empty result list makes get(0) throw
		// IndexOutOfBoundsException.
		Officer officer = BaseApplication.getDbManager().getOfficers(uidString).get(0);
		imageLoader.displayImage(officer.getAvatar(), mAvatar, BaseApplication.displayImageOptions);
		name.setText(officer.getName());
		phone.setText(officer.getMobileNumber());
		department.setText(officer.getDepartName());
		duty.setText(officer.getJobs());
	}
}

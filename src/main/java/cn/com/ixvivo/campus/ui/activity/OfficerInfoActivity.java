/*
 * Shows one contact's details. The uid extra from the starting intent selects officers in the
 * application's database, and the first match fills the avatar, name, phone, department and jobs
 * views.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Officer;
import cn.com.ixvivo.campus.ui.BaseActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

public class OfficerInfoActivity extends BaseActivity {
	
	private ImageView mAvatar;
	private TextView name,phone,department,duty;
	String uidString = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officer_info);
		// Null when the intent carries no uid; the value is passed unchanged to the database
		// query.
		uidString = getIntent().getStringExtra("uid");
		findViewById();
		init();
	}
	
	private void findViewById() {
		mAvatar = (ImageView) findViewById(R.id.officer_info_avatar);
		name = (TextView) findViewById(R.id.officer_info_name);
		phone = (TextView) findViewById(R.id.officer_info_phone);
		department = (TextView) findViewById(R.id.officer_info_department_name);
		duty= (TextView) findViewById(R.id.officer_info_duty_name);
	}
	
	private void init(){
		// Takes element 0 without checking, so the caller must pass a uid that has at least one
		// saved officer; with no match, get(0) throws.
		Officer oi = BaseApplication.getDbManager().getOfficers(uidString).get(0);
		ImageLoader.getInstance().displayImage(oi.getAvatar(),
				mAvatar, BaseApplication.displayImageOptions);
		name.setText(oi.getName());
		phone.setText(oi.getMobileNumber());
		department.setText(oi.getDepartName());
		duty.setText(oi.getJobs());
	}
}

package cn.com.ixvivo.campus.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.ui.BaseActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FriendInfoActivity extends BaseActivity {
	private ImageView mAvatar;
	private TextView mName;
	private TextView mUserName;
	private ImageView mRole;
	private TextView mSchoolName;
	private TextView mClassName;
	private Button call;
	private RelativeLayout calllayout;
	String cellphone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_info);
		findViewById();
		init();
	}

	private void findViewById() {
		mAvatar = (ImageView) findViewById(R.id.friend_info_avatar);
		mName = (TextView) findViewById(R.id.friend_info_name);
		mUserName = (TextView) findViewById(R.id.friend_info_username);
		mRole = (ImageView) findViewById(R.id.friend_info_role);
		mSchoolName = (TextView) findViewById(R.id.friend_info_school_name);
		mClassName = (TextView) findViewById(R.id.friend_info_class_name);
		call = (Button) findViewById(R.id.call);
		calllayout = (RelativeLayout) findViewById(R.id.callLayout);
	}

	private void init() {
		ImageLoader.getInstance().displayImage(
				getIntent().getStringExtra("photo"), mAvatar,
				BaseApplication.avatarOptions);
		mName.setText(getIntent().getStringExtra("name"));
		mUserName.setText(getIntent().getStringExtra("username"));
		mUserName.setVisibility(View.VISIBLE);
		String roleName = getIntent().getStringExtra("roleName");
		cellphone = getIntent().getStringExtra("cellphone");

		if (!TextUtils.isEmpty(roleName)) {
			if (roleName.equals(Role.Teacher.getName())) {
				mRole.setImageResource(R.drawable.teacher);
			} else if (roleName.equals(Role.Student.getName())) {
				mRole.setImageResource(R.drawable.student);
			} else if (roleName.equals(Role.Family.getName())) {
				mRole.setImageResource(R.drawable.family);
			}
		}
		if (!BaseApplication.getCampus().getRole()
				.contains(Role.Teacher.getName())
				|| cellphone == null
				|| cellphone.equals("")) {
			calllayout.setVisibility(View.GONE);
		} else {
			calllayout.setVisibility(View.VISIBLE);
		}
		mSchoolName.setText(getIntent().getStringExtra("schName"));
		mClassName.setText(getIntent().getStringExtra("className"));
		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						Intent.ACTION_CALL,
						Uri.parse("tel:"
								+ FriendInfoActivity.this.cellphone));
				startActivity(intent);
			}
		});
	}
}

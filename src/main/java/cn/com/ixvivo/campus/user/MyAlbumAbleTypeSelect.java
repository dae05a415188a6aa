/*
 * Picker that lets the user choose one of three album visibility levels and returns the choice to
 * the caller. init reads the current key from the launching intent's "role" extra and highlights
 * the matching option. Tapping any option restyles all three, stores its key and returns it at
 * once through determine, which sets RESULT_OK with a "role" extra and finishes. The caller must
 * therefore start this screen for a result and supply the extra.
 */
package cn.com.ixvivo.campus.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;

public class MyAlbumAbleTypeSelect extends BaseActivity {
	private Button mAnybodyBtn, mSelfBtn, mFriendBtn;
	private TextView mAnybodyTxt, mSelfTxt, mFriendTxt;
	/**
	 * Holds a MyAlbumAbleType key string, first set from the intent and then overwritten by each
	 * tap before it is returned.
	 */
	private String selectedRole;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_album_able_type);

		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mAnybodyBtn = (Button) findViewById(R.id.my_album_able_type_anybody_radio);
		mSelfBtn = (Button) findViewById(R.id.my_album_able_type_self_radio);
		mAnybodyTxt = (TextView) findViewById(R.id.my_album_able_type_anybody);
		mSelfTxt = (TextView) findViewById(R.id.my_album_able_type_self);
		mFriendBtn = (Button) findViewById(R.id.my_album_able_type_contact_radio);
		mFriendTxt = (TextView) findViewById(R.id.my_album_able_type_contact);
	}

	private void init() {
		// Requires the launching intent to carry extras with a non-null "role" string; without
		// them, getExtras or the equals call below throws a NullPointerException.
		selectedRole = this.getIntent().getExtras().getString("role");
		// 初始化角色
		if (selectedRole.equals(MyAlbumAbleType.AnyBody.getName())) {
			mAnybodyBtn.setBackgroundResource(R.drawable.brand_setting_icon);
			mAnybodyTxt.setTextColor(getResources().getColor(R.color.grey));
		} else if (selectedRole.equals(MyAlbumAbleType.Self.getName())) {
			mSelfBtn.setBackgroundResource(R.drawable.brand_setting_icon);
			mSelfTxt.setTextColor(getResources().getColor(R.color.grey));
		} else if (selectedRole.equals(MyAlbumAbleType.Contact.getName())) {
			mFriendBtn.setBackgroundResource(R.drawable.brand_setting_icon);
			mFriendTxt.setTextColor(getResources().getColor(R.color.grey));
		}
	}

	private void setListener() {
		mAnybodyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				anybody(v);
			}

		});

		mSelfBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self(v);
			}

		});

		mFriendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				friend(v);
			}

		});
	}

	// 公开
	public void anybody(View v) {
		// The chosen option gets the set icon and grey text, and the other two get the unset icon
		// and black text; self and friend do the same for their own option.
		mAnybodyBtn.setBackgroundResource(R.drawable.brand_setting_icon);
		mAnybodyTxt.setTextColor(getResources().getColor(R.color.grey));
		mSelfBtn.setBackgroundResource(R.drawable.brand_unsetting_icon);
		mSelfTxt.setTextColor(getResources().getColor(R.color.black));
		mFriendBtn.setBackgroundResource(R.drawable.brand_unsetting_icon);
		mFriendTxt.setTextColor(getResources().getColor(R.color.black));

		// Takes the key from the enum rather than a literal, so the returned value always matches
		// a getRole lookup.
		selectedRole = MyAlbumAbleType.AnyBody.getName();
		determine();
	}

	// 秘密
	public void self(View v) {
		mSelfBtn.setBackgroundResource(R.drawable.brand_setting_icon);
		mSelfTxt.setTextColor(getResources().getColor(R.color.grey));
		mAnybodyBtn.setBackgroundResource(R.drawable.brand_unsetting_icon);
		mAnybodyTxt.setTextColor(getResources().getColor(R.color.black));
		mFriendBtn.setBackgroundResource(R.drawable.brand_unsetting_icon);
		mFriendTxt.setTextColor(getResources().getColor(R.color.black));

		selectedRole = MyAlbumAbleType.Self.getName();
		determine();
	}

	// 朋友可见
	public void friend(View v) {
		mFriendBtn.setBackgroundResource(R.drawable.brand_setting_icon);
		mFriendTxt.setTextColor(getResources().getColor(R.color.grey));
		mAnybodyBtn.setBackgroundResource(R.drawable.brand_unsetting_icon);
		mAnybodyTxt.setTextColor(getResources().getColor(R.color.black));
		mSelfBtn.setBackgroundResource(R.drawable.brand_unsetting_icon);
		mSelfTxt.setTextColor(getResources().getColor(R.color.black));

		selectedRole = MyAlbumAbleType.Contact.getName();
		determine();
	}

	// 确定
	public void determine() {
		// Packs the selected key under the same "role" name that init reads, so the caller can
		// pass it back in to reopen the screen with that choice highlighted.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("role", selectedRole);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		// Finishing right after setResult means one tap both chooses and closes the screen;
		// leaving without a tap returns RESULT_CANCELED with no data.
		finish();
	}
}

/*
 * Shows the signed-in user's avatar, name and user name from the global campus session, and lets
 * the user pick a new avatar or open the password screen. A picked image comes back through
 * onActivityResult, is shown at once, and is then uploaded on a background thread through
 * AccountAPI.changeAvatar. The upload callbacks only post result codes to mHandler, which
 * dismisses the progress dialog and reports the outcome on the main thread. On success the new URL
 * is stored in the session and a REFRESH_UI broadcast is sent.
 */
package cn.com.ixvivo.campus.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.chat.ChatContentPictureActivity;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.AccountAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.ui.AsyncImageView;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfo extends BaseActivity {

	private TextView mName, mUserName;
	private AsyncImageView mAvatar;

	private String avatarImage;
	private Bitmap avatarImageBitmap;
	private ProgressDialog progressDialog;

	/**
	 * Created with the activity on the main thread, so messages posted from upload threads are
	 * handled there. Codes: 1 shows the spinner, 0 means success, -1 a network failure, -2 a
	 * server error or an unreadable response.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				// Lets components that listen for REFRESH_UI pick up the avatar URL just stored in
				// the session.
				sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
				Toast.makeText(PersonalInfo.this, "头像修改成功", Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				progressDialog.show();
				break;
			case -1:
				progressDialog.dismiss();
				Toast.makeText(PersonalInfo.this,
						R.string.network_unavailable, Toast.LENGTH_LONG).show();
				break;
			case -2:
				progressDialog.dismiss();
				Toast.makeText(PersonalInfo.this, R.string.system_error,
						Toast.LENGTH_LONG).show();
				break;
			}
			return true;
		}
	});

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
		findViewById();
		init();
	}

	private void findViewById() {
		mAvatar = (AsyncImageView) findViewById(R.id.settings_myinfo_avatar_large);
		mName = (TextView) findViewById(R.id.settings_myinfo_name);
		mUserName = (TextView) findViewById(R.id.settings_myinfo_username);
	}

	/**
	 * Must run after findViewById because it fills the views looked up there; it also builds the
	 * dialog that handler code 1 shows.
	 */
	private void init() {
		picCount = 1;
		dirPath = BaseApplication.fileRootPath + File.separator
				+ "camera" + File.separator + "avatar"
				+ File.separator
				+ Tools.convert2ShortDate(System.currentTimeMillis())
				+ File.separator;
		mAvatar.startLoad(BaseApplication.getCampus().getAvatarUrl(), 1,
				R.drawable.default_avatar_shadow, 96, 96, 5);
		mName.setText(BaseApplication.getCampus().getName());
		mUserName.setText(BaseApplication.getCampus().getUserName());
		progressDialog = new ProgressDialog(this);
		initProgressDialog();
	}

	private void initProgressDialog() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("修改头像");
		progressDialog.setMessage("正在上传......");
		// Non-cancelable, so the spinner stays until the handler dismisses it with a result code.
		progressDialog.setCancelable(false);
	}

	public void setAvatar(View v) {
		bntCamera();
	}

	private void bntCamera() {
		Intent intent = new Intent(PersonalInfo.this,
				ChatContentPictureActivity.class);
		// Uses request code 1; onActivityResult dispatches on FLAG_HANDLEBACK and
		// REQUEST_MULTIPICTURE, so the result is only handled when one of them equals this code.
		startActivityForResult(intent, 1);
	}

	public void changePassword(View v) {
		Intent intent = new Intent(this, ChangePassword.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FLAG_HANDLEBACK: // 单张图片，路径在 "path" 中
			// A cancelled pick leaves the avatar unchanged.
			if (resultCode == RESULT_OK) {
				showImage(data);
			}
			break;

		case REQUEST_MULTIPICTURE: // 多张图片，取第一张
			if (resultCode == RESULT_OK) {
				showMutilImage(data);
			}
			break;
		}
	}

	private void showImage(Intent data) {
		// The spinner appears before the upload starts and is dismissed only by a result code from
		// the listener below.
		mHandler.sendEmptyMessage(1);
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			avatarImage = bundle.getString("path");
			avatarImageBitmap = ImageUtil.readBitMap(avatarImage);
			mAvatar.setImageBitmap(avatarImageBitmap);
			new Thread(new Runnable() {
				@Override
				public void run() {
					AccountAPI api = new AccountAPI(BaseApplication
							.getCampus().getAccessToken());
					// The listener does no UI work itself; it posts a code to mHandler so that
					// dialog and toast calls happen on the main thread.
					api.changeAvatar(avatarImage, new RequestListener() {
						@Override
						public void onIOException(IOException ex) {
							MyLog.e("CAMPUS", "上传头像，网络异常", ex);
							mHandler.sendEmptyMessage(-1);
						}

						@Override
						public void onError(CampusException ex) {
							MyLog.e("CAMPUS", "上传头像，系统内部错误", ex);
							mHandler.sendEmptyMessage(-2);
						}

						@Override
						public void onComplete(String response) {
							try {
								JSONObject data = new JSONObject(response);
								// Expects a body shaped like {"photo":{"image_url_medium":"..."}};
								// a missing key throws JSONException and is reported as code -2.
								String avatarUrl = data.getJSONObject("photo")
										.getString("image_url_medium");
								BaseApplication.getCampus().setAvatar(avatarUrl);
								mHandler.sendEmptyMessage(0);
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(-2);
								MyLog.e("CAMPUS", "修改密码 json解析失败", e);
							}

						}

					});
				}
			}).start();
		}
	}

	private void showMutilImage(Intent data) {
		mHandler.sendEmptyMessage(1);
		// Starts as an empty list, but getStringArrayList can replace it with null when the key is
		// absent, hence the null check below.
		ArrayList<String> files = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			files = bundle.getStringArrayList("selectedPic");
		}
		// Only the first selected picture is used; if none arrived, avatarImage keeps whatever
		// path it held from an earlier pick.
		if (files != null && files.size() > 0) {
			avatarImage = files.get(0);
		}
		avatarImageBitmap = ImageUtil.readBitMap(avatarImage);
		mAvatar.setImageBitmap(avatarImageBitmap);
		new Thread(new Runnable() {
			@Override
			public void run() {
				AccountAPI api = new AccountAPI(BaseApplication.getCampus()
						.getAccessToken());
				api.changeAvatar(avatarImage, new RequestListener() {
					@Override
					public void onIOException(IOException ex) {
						MyLog.e("CAMPUS", "上传头像，网络异常", ex);
						mHandler.sendEmptyMessage(-1);
					}

					@Override
					public void onError(CampusException ex) {
						MyLog.e("CAMPUS", "上传头像，系统内部错误", ex);
						mHandler.sendEmptyMessage(-2);
					}

					@Override
					public void onComplete(String response) {
						try {
							JSONObject data = new JSONObject(response);
							String avatarUrl = data.getJSONObject("photo")
									.getString("image_url_medium");
							BaseApplication.getCampus().setAvatar(avatarUrl);
							mHandler.sendEmptyMessage(0);
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(-2);
							MyLog.e("CAMPUS", "修改密码 json解析失败", e);
						}

					}

				});
			}
		}).start();

	}
}

/*
 * Shows the signed-in user's avatar, name and username from BaseApplication.getCampus(), and lets
 * the user pick one new picture through AlbumActivity. The picked picture is previewed at once and
 * uploaded on a background thread with AccountAPI.changeAvatar. The upload callbacks only post
 * integer codes to mHandler, which shows or dismisses the progress dialog and toasts on the main
 * thread. The path of a pending upload is kept in avatarImage and saved with the instance state,
 * so a recreated activity starts the upload again. isCancel, set in onDestroy, stops the thread,
 * the callbacks and the handler from touching a destroyed activity.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.ImageUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人详情界面
 **/

public class PersonalInfo extends BaseActivity {
	private ImageView mAvatar;
	private TextView mName;
	private TextView mUserName;

	private ProgressDialog progressDialog;// 上传头像的progressdialog

	/**
	 * Non-null only while an upload is pending: the handler sets it to null once any result code
	 * arrives, so onSaveInstanceState saves null after a finished upload.
	 */
	private String avatarImage;// 新头像地址

	protected int picCount = 9;

	private Bitmap avatarImageBitmap;// 新选择的头像的bitmap

	/**
	 * 处理返回多张图片的标志
	 */
	public final int REQUEST_MULTIPICTURE = 7;
	/**
	 * 处理返回图片的标志
	 */
	public final int FLAG_HANDLEBACK = 4;



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
		findViewById();
		init();

		// A saved path means the activity was recreated before the upload reported a result, so
		// the upload is started again from the restored path.
		if (savedInstanceState != null && savedInstanceState.getString("avatarImage") != null) {
			avatarImage = savedInstanceState.getString("avatarImage");
			// Replaces the dialog that init() has just created, and is configured the same way.
			progressDialog = new ProgressDialog(this);// 进度条
			initProgressDialog();// 格式化progressdialog，主题、取消是否可投
			showImage();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Saves null when nothing is pending, which makes onCreate skip the restart branch.
		outState.putString("avatarImage", avatarImage);
		super.onSaveInstanceState(outState);
	}

	private void findViewById() {
		mAvatar = (ImageView) findViewById(R.id.settings_myinfo_avatar_large);
		mName = (TextView) findViewById(R.id.settings_myinfo_name);
		mUserName = (TextView) findViewById(R.id.settings_myinfo_username);
	}

	private void init() {
		// Overrides the field's initial value of 9.
		picCount = 1;
		ImageLoader.getInstance().displayImage(
				BaseApplication.getCampus().getAvatarUrl(), mAvatar);
		mName.setText(BaseApplication.getCampus().getName());
		mUserName.setText(BaseApplication.getCampus().getUserName());

		// The handler calls show and dismiss on this dialog without a null check, so it must exist
		// before any message is posted.
		progressDialog = new ProgressDialog(this);// 进度条
		initProgressDialog();// 格式化progressdialog，主题、取消是否可投
	}

	/**
	 * 初始化 progressDialog 格式化progressdialog，主题、取消是否可投
	 */
	private void initProgressDialog() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		progressDialog.setTitle("修改头像");
		progressDialog.setMessage("正在上传......");
		progressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
	}

	/**
	 * 更改头像的响应事件
	 * 
	 * @param v
	 */
	public void setAvatar(View v) {

		bntCamera();

	}

	private void bntCamera() {
		Intent intent = new Intent(PersonalInfo.this, AlbumActivity.class);
		// Limits the album to one picture; showImage(Intent) reads only the first entry of the
		// returned list.
		intent.putExtra("maxnum", 1);
		// This request code is the one onActivityResult matches to hand the result to
		// showImage(Intent).
		startActivityForResult(intent, 123456);
	}



	/**
	 * 更改密码的响应事件
	 * 
	 * @param v
	 */
	public void changePassword(View v) {
		Intent intent = new Intent(PersonalInfo.this, ChangePassword.class);
		startActivity(intent);

	}



	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 123456://照片选择
			// A cancelled pick leaves the avatar and avatarImage unchanged.
			if (resultCode == RESULT_OK) {
				showImage(data);
			} 
			
			break;

		default:
			break;
		}

	}

	/**
	 * Set once in onDestroy and never reset. The upload thread, its callback and the handler all
	 * read it.
	 */
	boolean isCancel = false;

	protected void onDestroy() {
		// Set before the dialog is dismissed, so handler messages still queued return early
		// instead of using the dialog or showing toasts.
		isCancel = true;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 显示新选择的图片，新线程上传图片
	 */
	private void showImage(Intent data) {

		// Code 1 shows the dialog. The message is queued and runs on the main thread after this
		// method returns.
		mHandler.sendEmptyMessage(1);
		
		//获取选中图片的路径
		Bundle bundle = data.getExtras();
		
		if (bundle != null) {
			
			// The album returns the chosen paths under "selected_pic"; with maxnum 1, the first
			// entry is the chosen picture.
			ArrayList<String> addList = bundle.getStringArrayList("selected_pic");
			
			if (!isCancel) {
				avatarImage = addList.get(0);
				// The bitmap is decoded on the calling thread and shown as a preview before the
				// server accepts it.
				avatarImageBitmap = ImageUtil.readBitMap(avatarImage);
				mAvatar.setImageBitmap(avatarImageBitmap);
				// The network call runs off the main thread. The callbacks run there too, so they
				// post codes to mHandler rather than touching views.
				new Thread(new Runnable() {

					public void run() {
						if (!isCancel) {
							AccountAPI accountAPI = new AccountAPI();
							accountAPI.changeAvatar(avatarImage,
									new RequestListener() {

										public void onIOException(IOException e) {
											Log.e(BaseApplication.LOG_TAG,
													"上传头像，网络异常", e);
											// Result codes: -1 is a network failure, -2 is a
											// server or parse failure, and 0 is success.
											mHandler.sendEmptyMessage(-1);
										}

										public void onError(CampusException e) {
											Log.e(BaseApplication.LOG_TAG,
													"上传头像，系统内部错误", e);
											mHandler.sendEmptyMessage(-2);
										}

										public void onComplete(String response) {
											if (!isCancel) {
												try {
													JSONObject jo = new JSONObject(
															response);
													JSONObject newJo = jo
															.getJSONObject("photo");

													// Expects a response of the form
													// {"photo":{"image_url_medium":...}}. A missing key
													// throws JSONException, which is reported as code
													// -2.
													String newUrl = newJo
															.getString("image_url_medium");
													// 把新的头像链接保存到BaseApplication里
													BaseApplication
															.getInstance()
															.setAvatar(newUrl);

													// 上传完成后进行的操作

													mHandler.sendEmptyMessage(0);

												} catch (JSONException e) {
													mHandler.sendEmptyMessage(-2);
													Log.e(BaseApplication.LOG_TAG,
															"修改密码 json解析失败", e);
												}

											}
										}
									});
						}
					}
				}).start();

			}
		}
	}


	/**
	 * Repeats the upload of showImage(Intent), but uses the avatarImage restored in onCreate
	 * instead of a picker result.
	 */
	private void showImage() {
		mHandler.sendEmptyMessage(1);
		if (!isCancel) {
			avatarImageBitmap = ImageUtil.readBitMap(avatarImage);
			mAvatar.setImageBitmap(avatarImageBitmap);
			new Thread(new Runnable() {

				public void run() {
					if (!isCancel) {
						AccountAPI accountAPI = new AccountAPI();
						accountAPI.changeAvatar(avatarImage,
								new RequestListener() {

									public void onIOException(IOException e) {
										Log.e(BaseApplication.LOG_TAG,
												"上传头像，网络异常", e);
										mHandler.sendEmptyMessage(-1);
									}

									public void onError(CampusException e) {
										Log.e(BaseApplication.LOG_TAG,
												"上传头像，系统内部错误", e);
										mHandler.sendEmptyMessage(-2);
									}

									public void onComplete(String response) {
										if (!isCancel) {
											try {
												JSONObject jo = new JSONObject(
														response);
												JSONObject newJo = jo
														.getJSONObject("photo");

												String newUrl = newJo
														.getString("image_url_medium");
												// 把新的头像链接保存到BaseApplication里
												BaseApplication
														.getInstance()
														.setAvatar(newUrl);

												// 上传完成后进行的操作

												mHandler.sendEmptyMessage(0);

											} catch (JSONException e) {
												mHandler.sendEmptyMessage(-2);
												Log.e(BaseApplication.LOG_TAG,
														"修改密码 json解析失败", e);
											}

										}
									}
								});
					}
				}
			}).start();

		}
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * can touch views.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (isCancel) {
				return true;
			}
			if (msg.what != 1) {
				// Every code except 1 ends an upload, so the pending path is dropped and a later
				// recreation does not upload it again.
				avatarImage = null;// 上传已结束，重建界面时不再重复上传
			}
			switch (msg.what) {
			case -1:
				progressDialog.dismiss();
				Toast.makeText(PersonalInfo.this,
						R.string.network_unavailable, Toast.LENGTH_LONG).show();
				break;
			case 0:
				progressDialog.dismiss();
				// Tells other screens listening for REFRESH_UI to reload, then redisplays the
				// avatar from the URL that getCampus() now reports.
				sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
				ImageLoader.getInstance().displayImage(
						BaseApplication.getCampus().getAvatarUrl(), mAvatar);
				Toast.makeText(PersonalInfo.this, "头像修改成功",
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				progressDialog.show();
				break;
			case -2:
				progressDialog.dismiss();
				Toast.makeText(PersonalInfo.this, "服务器繁忙，请稍候重试",
						Toast.LENGTH_LONG).show();
				break;
			}
			return true;
		}
	});
}

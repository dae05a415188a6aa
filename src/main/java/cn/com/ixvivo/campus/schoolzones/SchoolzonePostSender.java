package cn.com.ixvivo.campus.schoolzones;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
import cn.com.ixvivo.campus.http.api.SchoolzonesAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.ConfirmDialog;
import cn.com.ixvivo.campus.ui.ImageViewPagerDelete;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyEditText;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolzonePostSender extends BaseActivity {

	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the spinner dialog for it.
	 */
	private static final int DIALOG_PROGRESS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.schoolzone_posts_sender);
		// Views must be looked up before setListener attaches listeners to them.
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mPhotoBtn = (ImageButton) findViewById(R.id.schoolzone_post_sender_photo_btn);
		mContentEdt = (MyEditText) findViewById(R.id.schoolzone_post_send_text_content);
		mImageContentLL = (LinearLayout) findViewById(R.id.schoolzone_post_send_image_content_ll);
		mSenderBtn = (Button) findViewById(R.id.schoolzone_post_send);
		mImageGV = (GridView) findViewById(R.id.schoolzone_post_send_image_content_gv);
	}

	private void init() {
		handler = new MyHandler(this);
		// Computed once at creation, so a session that runs past midnight keeps the earlier day's
		// folder.
		dirPath = BaseApplication.fileRootPath + File.separator + "camera"
				+ File.separator + "schoolzone" + File.separator
				+ Tools.convert2ShortDate(System.currentTimeMillis())
				+ File.separator;
		// The launching Intent is reused as the result Intent; the request listener adds the new
		// post id to it before P_END hands it back.
		mIntent = this.getIntent();
		dbManager = BaseApplication.getDbManager(); 
	}

	private void setListener() {
		mPhotoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnCamera(v);
			}
		});
		mSenderBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
		mImageGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent intent = new Intent(SchoolzonePostSender.this, ImageViewPagerDelete.class);
				Bundle bundle = new Bundle();
				// The viewer gets the current list and the tapped index, and its reply under
				// request code 9 is read back by afreshShowImage from the same "dataList" key.
				bundle.putStringArrayList("dataList", imageUrls);
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				intent.putExtras(bundle);
				startActivityForResult(intent, 9);
			}
			
		});
	}
	
	/**
	 * Only DIALOG_PROGRESS yields a dialog; any other id returns null. The dialog cannot be
	 * cancelled by the user, so only MyHandler's failure or finish messages (or onDestroy) dismiss
	 * it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("开始发送校园动态......");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		}
		return dialog;
	}
	
	/**
	 * 发送
	 */
	private void send() {
		// If getText returns null, content keeps whatever value it had from an earlier call.
		Editable editable = mContentEdt.getText();
		if (editable != null) {
			content = editable.toString();
		}
		// A post needs either at least one image or non-empty text; the text may be empty when
		// images exist, since SendTask substitutes a default.
		if ((imageUrls != null && imageUrls.size() != 0) || !TextUtils.isEmpty(content)) {
			// A fresh task is created on each send because an AsyncTask instance can only be
			// executed once.
			new SendTask().execute();
		} else {
			Toast.makeText(SchoolzonePostSender.this, "请输入您这一刻的想法或上传想分享的图片", Toast.LENGTH_SHORT)
			.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 单张相片处理
		case 4:
			if (resultCode == RESULT_OK) {
				showImage(data);
			}
			break;

		// 多张相片返回
		case 7:
			if (resultCode == RESULT_OK) {
				showMutilImage(data);
			}
			break;
		// Unlike codes 4 and 7, the viewer's reply is handled whatever the resultCode is.
		case 9:
			afreshShowImage(data);
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照按钮点击事件处理 拍照返回最大上传9张图片
	 */
	@Override
	public void btnCamera(View v) {
		// Nine images is the hard cap; at nine or more the picker is not opened at all.
		if (imageUrls != null && imageUrls.size() >= 9) {
			Toast.makeText(this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
		} else {
			if (imageUrls != null) {
				// Remaining slots handed to the picker, e.g. 4 images held gives picCount 5.
				picCount = 9 - imageUrls.size();
			}
			super.btnCamera(v);
		}
	}
	/**
	 * 显示通过拍照获得的图片
	 * 
	 * @param data
	 *            拍照后返回到Intent数据
	 */
	private void showImage(Intent data) {
		if (mImageContentLL.getVisibility() == View.GONE) {
			mImageContentLL.setVisibility(View.VISIBLE);
		}
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.download_image_icon).
					showImageForEmptyUri(R.drawable.download_image_icon).
					showImageOnFail(R.drawable.image_download_fail_icon).
					cacheInMemory().
					cacheOnDisc().
					bitmapConfig(Bitmap.Config.RGB_565).build();
			imageAdapter = new ImageAdapter(SchoolzonePostSender.this,
					imageUrls, options, null);
			mImageGV.setAdapter(imageAdapter);
		}

		String path = "";
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			path = bundle.getString("path");
		}
		String imageUrl = "file://" + path;
		// Inserting at the current size appends the photo at the end of the grid.
		imageAdapter.add(imageUrls.size(), imageUrl);
		imageAdapter.notifyDataSetChanged();
		computeHeight();
	}

	/**
	 * 显示通过早本地文件选择的图片
	 * 
	 * @param data
	 *            选择图片返回的Intent
	 */
	private void showMutilImage(Intent data) {
		if (mImageContentLL.getVisibility() == View.GONE) {
			mImageContentLL.setVisibility(View.VISIBLE);
		}
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.download_image_icon).
					showImageForEmptyUri(R.drawable.download_image_icon).
					showImageOnFail(R.drawable.image_download_fail_icon).
					cacheInMemory().
					cacheOnDisc().
					bitmapConfig(Bitmap.Config.RGB_565).build();
			imageAdapter = new ImageAdapter(SchoolzonePostSender.this,
					imageUrls, options, null);
			mImageGV.setAdapter(imageAdapter);
		}
		// If the bundle is missing, photos stays an empty list and nothing is added.
		ArrayList<String> photos = new ArrayList<String>();
		ArrayList<String> temp = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			photos = bundle.getStringArrayList("selectedPic");
		}
		for (String url : photos) {
			temp.add("file://" + url);
		}
		imageAdapter.addAll(imageUrls.size(), temp);
		imageAdapter.notifyDataSetChanged();
		computeHeight();
	}

	/**
	 * 计算图片显示的Gridview需要多高
	 */
	private void computeHeight() {
		ViewGroup.LayoutParams params = mImageGV.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Rows are the ceiling of size/3 for a three-column grid: 7 images gives 7/3 = 2,
		// remainder 1, so 3 rows and a height of 3*80+4 = 244 dp.
		int howmuchrow = imageUrls.size() / 3;
		if (imageUrls.size() % 3 != 0) {
			howmuchrow++;
		}
		params.height = Tools.dp2px(this, howmuchrow * 80 + 4);
		mImageGV.setLayoutParams(params);
	}

	@Override
	public void back(View v) {
		// While the send button is enabled the draft could be lost, so a ConfirmDialog (request 8)
		// is shown instead of finishing at once.
		if (mSenderBtn.isEnabled()) {
			Intent intent = new Intent(this, ConfirmDialog.class);
			intent.putExtra("title", getResources().getString(
					R.string.schoolzone_activity));
			startActivityForResult(intent, 8);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSenderBtn.isEnabled()) {
				Intent intent = new Intent(this, ConfirmDialog.class);
				intent.putExtra("title", getResources().getString(
						R.string.schoolzone_activity));
				startActivityForResult(intent, 8);
			} else {
				finish();
			}
			// Back is always consumed here, so the default finish from super never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 浏览后显示的图片
	 */
	private void afreshShowImage(Intent data) {
		ArrayList<String> imageList = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			imageList = bundle.getStringArrayList("dataList");
		}
		// An empty returned list means every image was removed, so the grid is hidden and the
		// shared list cleared.
		if (imageList == null || imageList.size() == 0) {
			mImageContentLL.setVisibility(View.GONE);
			imageUrls.clear();
		} else {
			// Only a size change triggers replacing the list and resizing the grid; a returned
			// list of the same length is treated as unchanged.
			if (imageList.size() != imageUrls.size()) {
				imageUrls = imageList;
				imageAdapter.setData(imageUrls);
				imageAdapter.notifyDataSetChanged();
				computeHeight();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before destruction keeps a showing dialog from outliving its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			dismissDialog(DIALOG_PROGRESS);
		}
		super.onDestroy();
	}

	/**
	 * Listener for createPost; the success flag it writes is read by doInBackground right after
	 * createPost returns.
	 */
	RequestListener requestListener = new RequestListener() {

		@Override
		public void onIOException(IOException e) {
			success = false;
			MyLog.e("CAMPUS", "创建说说失败", e);
		}

		@Override
		public void onError(CampusException e) {
			success = false;
			MyLog.e("CAMPUS", "创建说说失败:http status code="
					+ e.getStatusCode(), e);
		}

		@Override
		public void onComplete(String response) {
			try {
				JSONObject json = new JSONObject(response);
				SchoolzonePost schoolzonePost = new SchoolzonePost();
				// The id comes from the reply, but schoolId comes from the current campus, and
				// message keeps the whole reply JSON as text.
				schoolzonePost.id = json.optString("id", "");
				schoolzonePost.schoolId = String
						.valueOf(BaseApplication.getCampus().getSchool().schId);
				schoolzonePost.message = json.toString();
				schoolzonePost.createTime = Long.parseLong(json.optString(
						"created_at", ""));
				schoolzonePost.updateTime = Long.parseLong(json.optString(
						"updated_at", ""));
				schoolzonePost.comments = json.optString("comments", "");
				schoolzonePost.likes = json.optString("likes", "");
				schoolzonePost.photos = json.optString("photos", "");
				// The new post id goes into the result Intent that P_END returns to the caller.
				SchoolzonePostSender.this.mIntent.putExtra("id", schoolzonePost.id);
				dbManager.newSchoolzonePost(schoolzonePost);
			} catch (JSONException e) {
				success = false;
				MyLog.e("CAMPUS", "json解析失败", e);
			}
		}
	};

	class SendTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the main thread before the background work, so the dialog
			// exists before any handler message updates its text.
			showDialog(DIALOG_PROGRESS);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 重新发送时清除上一次失败的状态
			isUploaded = true;
			success = true;
			photosId = null;
			if (imageUrls != null && imageUrls.size() > 0) {
				// Messages carry progress from the background thread to MyHandler on the main
				// thread.
				handler.sendEmptyMessage(P_BEGIN_UPLOAD_PIC);
				photosId = new ArrayList<String>();
				PhotosAPI mPhotosAPI = new PhotosAPI(BaseApplication
						.getCampus().getAccessToken());

				for (int i = 0; i < imageUrls.size(); i++) {
					// The image number (1-based) is the message code; since it is at least 1, the
					// handler reads it as upload progress rather than a status.
					handler.sendEmptyMessage(i + 1);
					mPhotosAPI.uploadPhoto(new RequestListener() {

						@Override
						public void onIOException(IOException e) {
							isUploaded = false;
							MyLog.e("CAMPUS", "上传图片失败", e);

						}

						@Override
						public void onError(CampusException e) {
							isUploaded = false;
							MyLog.e("CAMPUS", "上传图片失败:http status code="
									+ e.getStatusCode(), e);

						}

						@Override
						public void onComplete(String response) {
							try {
								JSONObject json = new JSONObject(response);
								// A reply that fails to parse is only logged, so photosId can hold
								// fewer ids than there were images without marking the upload
								// failed.
								photosId.add(json.optString("id", ""));
							} catch (JSONException e) {
								MyLog.e("CAMPUS", "json解析失败", e);

							}
						}
					},
							imageUrls.get(i).replaceFirst("file://", ""),
							BaseApplication.getCampus().getPhoneAlbum(), "说说");
					// The flag is read right after uploadPhoto returns; the first failed image
					// ends the task and no post is created.
					if (!isUploaded) {
						handler.sendEmptyMessage(P_UPLOAD_PIC_FAILE);
						return null;
					}
				}
			}

			SchoolzonesAPI schoolzonesAPI = new SchoolzonesAPI(BaseApplication
					.getCampus().getAccessToken());
			
			// An images-only post gets default text so the post body is never empty.
			if (TextUtils.isEmpty(content)) content="分享照片";
			handler.sendEmptyMessage(P_BEGING_SEND);
			// photosId is null when the post has no images.
			schoolzonesAPI.createPost(requestListener, content, null,
					photosId);
			if (!success) {
				handler.sendEmptyMessage(P_SEND_FAILE);
			} else {
				handler.sendEmptyMessage(P_SEND_FINISH);
				// P_SEND_FINISH dismisses the dialog first, then P_END sets RESULT_OK and closes
				// the activity.
				handler.sendEmptyMessage(P_END);
			}
			return null;
		}
	}

	/**
	 * Every status code is below 1, so none collides with image numbers, which start at 1.
	 */
	private static final int P_BEGIN_UPLOAD_PIC = -1;
	private static final int P_UPLOAD_PIC_FAILE = -2;
	private static final int P_SEND_FAILE = -5;
	private static final int P_BEGING_SEND = -4;
	private static final int P_SEND_FINISH = -99;
	private static final int P_END = 0;

	private ImageButton mPhotoBtn;
	private MyEditText mContentEdt;
	private LinearLayout mImageContentLL;
	private Button mSenderBtn;
	private GridView mImageGV;
	private ProgressDialog progressDialog;
	private List<String> photosId;
	/**
	 * Written by the request listeners and read by SendTask; both start true and are reset at the
	 * start of each send.
	 */
	private boolean isUploaded = true;
	private boolean success = true;
	private String content;
	private ArrayList<String> imageUrls;
	private ImageAdapter imageAdapter;
	private MyHandler handler;
	private DbManager dbManager;
	private Intent mIntent;

	private static class MyHandler extends Handler {
		
		/**
		 * Held weakly so queued messages do not keep a finished activity in memory.
		 */
		private WeakReference<SchoolzonePostSender> mOuter;

		public MyHandler(SchoolzonePostSender activity) {
			mOuter = new WeakReference<SchoolzonePostSender>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SchoolzonePostSender outer = mOuter.get();
			// Codes below 1 are status steps; anything higher is the number of the image being
			// uploaded.
			if (msg.what < 1) {
				switch (msg.what) {
				case P_END:
					// The activity closes with a result only when the post was created and stored.
					if (outer.success) {
						outer.setResult(RESULT_OK, outer.mIntent);
						outer.finish();
					}
					break;
				case P_BEGIN_UPLOAD_PIC:
					outer.progressDialog.setMessage("开始上传图片......");
					break;
				case P_BEGING_SEND:
					outer.progressDialog.setMessage("开始发送校园动态");
					break;
				case P_UPLOAD_PIC_FAILE:
					outer.progressDialog.setMessage("图片上传失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "图片上传失败，请检查网络", Toast.LENGTH_SHORT)
							.show();
					break;
				case P_SEND_FAILE:
					outer.progressDialog.setMessage("校园动态发送失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "校园动态发送失败，请检查网络", Toast.LENGTH_SHORT)
							.show();
					break;
				case P_SEND_FINISH:
					outer.progressDialog.setMessage("发送完毕");
					outer.progressDialog.dismiss();
					break;
				}

			} else {
				// For example, msg.what 2 shows progress for the second image.
				outer.progressDialog.setMessage("正在上传第" + msg.what + "张图片...");
			}
		}
	}
}

/*
 * Builds a screen for composing a class post from text and up to nine pictures, then publishing it
 * to one or more classes. Picture, class and visibility choices come back through onActivityResult
 * from the camera, picker, class list, visibility and image viewer screens, and update imageUrls,
 * classIds and mAbleType. send checks that there is something to post and starts SendTask, which
 * uploads each picture to collect photo ids and then creates one post per selected class id.
 * Progress and failures are posted as codes to MyHandler, which updates the progress dialog and,
 * on the last code, returns mIntent as the result if success is still true.
 */
package cn.com.ixvivo.campus.classzones;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.BaseHandler;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.ClasszonesAPI;
import cn.com.ixvivo.campus.sdk.android.api.PhotosAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.ConfirmDialog;
import cn.com.ixvivo.campus.ui.ImageViewPagerDelete;
import cn.com.ixvivo.campus.db.entity.AbleType;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyEditText;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建说说
 */
public class ClasszonePostSender extends BaseActivity {
	/**
	 * Id passed to showDialog; onCreateDialog builds the progress dialog for it, and onDestroy
	 * dismisses it by the same id.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private MyHandler handler;
	private ProgressDialog progressDialog;
	/**
	 * These progress codes are zero or negative, so they never collide with the picture numbers 1,
	 * 2, 3 and so on that SendTask also posts.
	 */
	private static final int P_BEGIN_UPLOAD_PIC = -1;// 开始上传图片
	private static final int P_UPLOAD_PIC_FAILE = -2;// 上传图片失败
	private static final int P_BEGING_SEND = -4;// 开始发送
	private static final int P_SEND_FAILE = -5;// 发送失败
	private static final int P_SEND_FINISH = -99;// 发送完毕
	private static final int P_END = 0;// 结束

	// 获取控件对象
	private ImageButton mPhotoBtn;// 拍照按钮
	private Button mSenderBtn;// 发送按钮
	private LinearLayout mImageContentLL;// 图片内容显示区域
	private GridView mImageGV;// 图片显示控件
	private MyEditText mContentEdt;// 内容输入框
	private TextView mClasszoneListText;// 班级列表文本
	private LinearLayout mClasszoneListLL;// 班级列表布局
	private TextView mAbleTypeText;// 发布到文本
	private LinearLayout mAbleTypeLL;// 发布到布局

	/**
	 * Class id passed by the caller; when set, init preselects only that class.
	 */
	private String classId;// 班级id
	private String content;// 说说内容
	/**
	 * The Intent that started this screen; the created post id is put on it and it is handed back
	 * through setResult.
	 */
	private Intent mIntent;// 启动本页面的Intent，也用作返回结果
	private ImageAdapter imageAdapter;// 适配器
	private ArrayList<String> imageUrls;// 图片地址数组 localfilepath
	/**
	 * Ids returned by the photo uploads, in upload order; null when the post has no pictures.
	 */
	private List<String> photosId;//图片id
	/**
	 * Visibility role names; starts with the public role and is replaced by the list the
	 * visibility screen returns.
	 */
	private ArrayList<String> mAbleType;// 发布到
	
	/**
	 * Both builders keep a trailing comma after each entry; the label code trims it and SendTask
	 * splits on it.
	 */
	private StringBuilder classNames;//班级名称列表
	private StringBuilder classIds;//班级id列表
	
	private DbManager dbManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.classzone_posts_sender);
		// Views must be looked up before init, because init writes the class and visibility
		// labels.
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mPhotoBtn = (ImageButton) findViewById(R.id.classzone_post_sender_photo_btn);
		mContentEdt = (MyEditText) findViewById(R.id.classzone_post_send_text_content);
		mImageContentLL = (LinearLayout) findViewById(R.id.classzone_post_send_image_content_ll);
		mSenderBtn = (Button) findViewById(R.id.classzone_post_send);
		mImageGV = (GridView) findViewById(R.id.classzone_post_send_image_content_gv);
		mClasszoneListLL = (LinearLayout) findViewById(R.id.classzone_post_send_classzone_ll);
		mClasszoneListText = (TextView) findViewById(R.id.classzone_post_send_classzone_text);
		mAbleTypeLL = (LinearLayout) findViewById(R.id.classzone_post_send_abletype_ll);
		mAbleTypeText = (TextView) findViewById(R.id.classzone_post_send_abletype_text);

	}

	private void init() {
		handler = new MyHandler(this);
		// Per-day folder under the application root for camera pictures; the date part comes from
		// Tools.convert2ShortDate of the current time.
		dirPath = BaseApplication.fileRootPath + File.separator + "camera"
				+ File.separator + "classzone" + File.separator
				+ Tools.convert2ShortDate(System.currentTimeMillis())
				+ File.separator;
		mIntent = getIntent();
		classId = mIntent.getStringExtra("classId");
		classNames = new StringBuilder();
		classIds = new StringBuilder();
		// With no class id, every class of the campus is preselected. With one, only the class
		// whose id matches is, so an unknown id leaves both builders empty.
		if (TextUtils.isEmpty(classId)) {//没有班级id
			for (Classzone classzone : BaseApplication.getCampus()
					.getClasszones()) {
					classNames.append(classzone.name).append(",");
					classIds.append(classzone.id).append(",");

			}

		} else {
			for (Classzone classzone : BaseApplication.getCampus()
					.getClasszones()) {
				if (classzone.id.equals(classId)) {
					
					classNames.append(classzone.name).append(",");
					classIds.append(classzone.id).append(",");
				}
			}

		}
		// Drops the trailing comma for display, so "A,B," shows as "A,B". The guard avoids
		// substring(0, -1) when no class was added.
		if (classNames.length() > 0) {
			mClasszoneListText.setText(classNames.substring(0, classNames.length() - 1));
		}
		dbManager = BaseApplication.getDbManager();
		mAbleType = new ArrayList<String>();
		// The default visibility is public, both in the role list sent with the post and in the
		// label.
		mAbleType.add(AbleType.Public.getName());
		mAbleTypeText.setText(AbleType.Public.getNameCN());

	}

	private void setListener() {
		mPhotoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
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
		mClasszoneListLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ClasszonePostSender.this,
						ClasszoneActivity.class);
				Bundle bundle = new Bundle();
				// Every class is passed, each wrapped in a map under the key "class". addClass
				// reads the returned list in the same shape.
				bundle.putSerializable("classList", getClassList());
				intent.putExtras(bundle);
				// Request code 6; onActivityResult hands the returned list to addClass.
				startActivityForResult(intent, 6);

			}
		});
		mAbleTypeLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClasszonePostSender.this,
						ClasszonePostAbleType.class);
				Bundle bundle = new Bundle();
				// The current roles are passed so the screen can show them; its answer comes back
				// under request code 5.
				bundle.putStringArrayList("roles", mAbleType);
				intent.putExtras(bundle);
				startActivityForResult(intent, 5);

			}
		});
		mImageGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 查看大图
				Intent intent = new Intent(ClasszonePostSender.this,
						ImageViewPagerDelete.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("dataList", imageUrls);
				// The viewer opens at the tapped position and may return a shorter list under
				// "dataList" for request code 9.
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				intent.putExtras(bundle);
				startActivityForResult(intent, 9);

			}
		});

	}

	/**
	 * Returns an empty list, not null, when the campus has no classes.
	 */
	private LinkedList<Map<String, Classzone>> getClassList() {
		List<Classzone> classes = BaseApplication.getCampus()
				.getClasszones();
		LinkedList<Map<String, Classzone>> classList = new LinkedList<Map<String, Classzone>>();
		if (classes != null && classes.size() > 0) {
			Map<String, Classzone> classmap;
			for (Classzone cls : classes) {
				classmap = new HashMap<String, Classzone>();
				classmap.put("class", cls);
				classList.add(classmap);
			}
		}
		return classList;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS:
				// Built the first time showDialog(DIALOG_PROGRESS) runs. MyHandler writes to
				// progressDialog, so onPreExecute must show the dialog before any progress code is
				// handled.
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置风格为旋转轮
				progressDialog.setMessage("开始发送班级动态......");
				progressDialog.setIndeterminate(true); // 设置进度条是否为不明确模式
				// Only MyHandler dismisses the dialog, so the user cannot leave it while SendTask
				// runs.
				progressDialog.setCancelable(false); // 设置进度条是否可以按退回键取消
				dialog = progressDialog;
				break;
			default:
				break;
		}
		return dialog;
	}

	private void send() {

		Editable contentEditable = mContentEdt.getText();
		if (contentEditable != null) {
			content = contentEditable.toString();
		}

		// A post needs at least one picture or some text; either one alone is enough.
		if ((imageUrls == null || imageUrls.size() == 0)
				&& TextUtils.isEmpty(content)) {
			Toast.makeText(this, "请输入您这一刻的想法或上传想分享的图片",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// A new task is created for every send, because an AsyncTask instance can be executed only
		// once.
		new SendTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 4 is a camera shot, 5 the visibility screen, 6 the class list, 7 the
		// multi-picture picker and 9 the image viewer.
		switch (requestCode) {
			case 4:// 拍一张图片返回处理
				if (resultCode == Activity.RESULT_OK) {

					showImage(data);
				}

				break;
			case 5:
				// Runs for any result code; addAbleType does nothing when no Intent comes back.
				addAbleType(data);
				break;
			case 6:
				if (resultCode == Activity.RESULT_OK) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						@SuppressWarnings("unchecked")
						List<Map<String, Classzone>> classList = (List<Map<String, Classzone>>) bundle
								.get("classList");
						// Replaces the current class selection with the returned list.
						addClass(classList);
					}

				}
				break;
			case 7:// 多选图片返回处理
				if (resultCode == Activity.RESULT_OK) {

					showMutilImage(data);
				}
				break;
			case 9:

				// Runs for any result code, so the viewer's returned list always replaces the
				// shown pictures.
				afreshShowImage(data);

				break;
			default:
				break;
		}

	}

	@Override
	public void btnCamera(View view) {
		// Nine pictures is the cap across camera shots and picker selections.
		if (imageUrls != null && imageUrls.size() >= 9) {
			Toast.makeText(this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
			return;
		}
		if (imageUrls != null) {
			// Remaining free slots, e.g. 7 pictures leave picCount at 2. While imageUrls is still
			// null, picCount keeps its current value.
			picCount = 9 - imageUrls.size();
		}
		super.btnCamera(view);

	}

	private void addClass(List<Map<String, Classzone>> classList) {
		if (classList != null && classList.size() > 0) {
			// The old selection is cleared only when the returned list is non-empty, so an empty
			// return keeps the previous classes.
			classNames.delete(0, classNames.length());
			classIds.delete(0, classIds.length());
			for (Map<String, Classzone> map : classList) {
				classNames.append(map.get("class").name).append(",");
				classIds.append(map.get("class").id).append(",");
			}
			mClasszoneListText.setText(classNames.substring(0, classNames.length() - 1));
		}

	}

	private void addAbleType(Intent data) {
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				mAbleType = bundle.getStringArrayList("roles");
			}
			StringBuilder roleName = new StringBuilder();
			boolean isPublic = false;
			// If any returned role is the public one, the label shows only the public name; e.g.
			// two roles plus public show just public.
			for (String role : mAbleType) {
				if (role.equals(AbleType.Public.getName())) {
					isPublic = true;
				}
				roleName.append(AbleType.getRole(role).getNameCN()).append(",");
			}
			if (isPublic) {
				mAbleTypeText.setText(AbleType.Public.getNameCN());
			} else {
				if (roleName.length() > 0) {
					mAbleTypeText.setText(roleName.substring(0,
							roleName.length() - 1));
				}

			}
		}

	}

	private void showImage(Intent data) {
		// The first added picture reveals the picture area.
		if (mImageContentLL.getVisibility() == View.GONE) {
			mImageContentLL.setVisibility(View.VISIBLE);
		}
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}

		// The adapter is created once, on the first picture, and bound to imageUrls; later
		// pictures are added through it.
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.download_image_icon)
					.showImageForEmptyUri(R.drawable.download_image_icon)
					.showImageOnFail(R.drawable.image_download_fail_icon)
					.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
			imageAdapter = new ImageAdapter(this, imageUrls, options, null);
			mImageGV.setAdapter(imageAdapter);
		}
		Bundle bundle = data.getExtras();
		String path = "";
		if (bundle != null) {
			path = bundle.getString("path");
		}
		String url = "file://" + path;

		// The position equals the current size, so the picture is appended at the end.
		imageAdapter.add(imageUrls.size(), url);
		imageAdapter.notifyDataSetChanged();
		computeHeight();
	}

	private void showMutilImage(Intent data) {
		if (mImageContentLL.getVisibility() == View.GONE) {
			mImageContentLL.setVisibility(View.VISIBLE);
		}
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}

		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.download_image_icon)
					.showImageForEmptyUri(R.drawable.download_image_icon)
					.showImageOnFail(R.drawable.image_download_fail_icon)
					.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
			imageAdapter = new ImageAdapter(this, imageUrls, options, null);
			mImageGV.setAdapter(imageAdapter);
		}
		ArrayList<String> pathList = new ArrayList<String>();
		ArrayList<String> urlList = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			pathList = bundle.getStringArrayList("selectedPic");
		}
		String url = "";
		for (String path : pathList) {
			url = "file://" + path;
			urlList.add(url);
		}

		// The whole batch is appended after the existing pictures.
		imageAdapter.addAll(imageUrls.size(), urlList);
		imageAdapter.notifyDataSetChanged();
		computeHeight();
	}

	/**
	 * 设置图片框高度
	 */
	private void computeHeight() {

		ViewGroup.LayoutParams layoutParams = mImageGV.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		//图片高为80
		int h = 80;
		int totalPadding = 4;// 上下左右padding
		int rowNum = 3;//每行图片数
		int height = 0;
		int num = 0;
		// Rows are the picture count divided by three, rounded up: 4 pictures give 1 row plus 1
		// for the remainder, so 2 * 80 + 4 = 164 dp.
		num = imageUrls.size() / rowNum;
		//判断是否刚好占满
		if (imageUrls.size() % rowNum != 0) {
			num = num + 1;
		}
		height = num * h + totalPadding;

		// 从dp转换为pixel
		layoutParams.height = Tools.dp2px(this, height);
		// Tools.dp2px turns the dp height into pixels for the layout.
		mImageGV.setLayoutParams(layoutParams);
	}

	/**
	 * 销毁前的处理
	 */
	@Override
	protected void onDestroy() {

		// Dismissed only while it is showing, so a screen closed before or after sending does not
		// touch the dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			dismissDialog(DIALOG_PROGRESS);
		}
		super.onDestroy();
	}

	/**
	 * 处理返回按钮
	 */
	@Override
	public void back(View v) {

		// 判断是否未发送内容，是的话提示用户是否真的退出
		if (mSenderBtn.isEnabled()) {
			Intent intent = new Intent(ClasszonePostSender.this,
					ConfirmDialog.class);
			intent.putExtra("title", "班级动态");
			startActivityForResult(intent, 8);
		} else {
			finish();
		}
	}

	/**
	 * 捕获返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed (true is returned) and follows the same rule as the back
		// button; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			// 判断是否未发送内容，是的话提示用户是否真的退出
			if (mSenderBtn.isEnabled()) {
				Intent intent = new Intent(ClasszonePostSender.this,
						ConfirmDialog.class);
				intent.putExtra("title", "班级动态");
				startActivityForResult(intent, 8);
			} else {
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 重新显示图片,用未删除之前的图片覆盖
	 * 
	 * @param data
	 */
	private void afreshShowImage(Intent data) {
		ArrayList<String> images = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			images = bundle.getStringArrayList("dataList");
		}
		// An empty returned list means every picture was deleted, so the area is hidden and
		// imageUrls is cleared in place.
		if (images == null || images.size() == 0) {
			mImageContentLL.setVisibility(View.GONE);
			imageUrls.clear();
		} else {
			// The list is replaced only when its size changed, so a return with the same count is
			// treated as no change.
			if (images.size() != imageUrls.size()) {
				imageUrls = images;

				imageAdapter.setData(imageUrls);
				imageAdapter.notifyDataSetChanged();
				computeHeight();
			}

		}

	}

	private class SendTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the main thread before doInBackground starts posting progress
			// codes.
			showDialog(DIALOG_PROGRESS);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 每次发送前重置结果标识
			isUploaded = true;
			success = true;
			photosId = null;
			// Pictures are uploaded first because the post needs their ids; any failed upload
			// stops the task before a post is created.
			if (imageUrls != null && imageUrls.size() > 0) {// 有图片时，先上传图片
				handler.sendEmptyMessage(P_BEGIN_UPLOAD_PIC);
				photosId = new ArrayList<String>();
				PhotosAPI photosAPI = new PhotosAPI(BaseApplication
						.getCampus().getAccessToken());
				for (int i = 0; i < imageUrls.size(); i++) {
					// Posts the one-based picture number, e.g. the second picture posts 2 and the
					// dialog reads that picture 2 is uploading.
					handler.sendEmptyMessage(i + 1);
					photosAPI.uploadPhoto(new RequestListener() {

						@Override
						public void onIOException(IOException e) {
							isUploaded = false;

							MyLog.e("CAMPUS", "上传图片失败", e);

						}

						@Override
						public void onError(CampusException e) {
							isUploaded = false;

							MyLog.e("CAMPUS",
									"上传图片失败:http status code="
											+ e.getStatusCode(), e);

						}

						@Override
						public void onComplete(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// A response without an id adds an empty string, so photosId still
								// gets one entry for that picture.
								photosId.add(jsonObject.optString("id", ""));// 图片id

							} catch (JSONException e) {
								MyLog.e("CAMPUS", "json解析失败", e);
							}

						}
					}, imageUrls.get(i).replaceFirst("file://", ""), BaseApplication
							.getCampus().getPhoneAlbum(), "说说");
					// isUploaded is read right after the call, so a failure is seen only if the
					// listener ran before uploadPhoto returned.
					if (isUploaded == false) {
						handler.sendEmptyMessage(P_UPLOAD_PIC_FAILE);
						return null;
					}
				}
			}
			// 开始发送带图片id的消息
			ClasszonesAPI classzonesAPI = new ClasszonesAPI(BaseApplication.getCampus().getAccessToken());
			// 添加默认的内容
			if (TextUtils.isEmpty(content)) {
				// A picture-only post is sent with this default text.
				content = "分享照片";
			}
			handler.sendEmptyMessage(P_BEGING_SEND);
			// String.split drops trailing empty strings, so "a,b," yields two ids, not three.
			String[] classArray = classIds.toString().split(",");
			for(String currentClassId : classArray){
				// Each class gets its own post with the same text, roles and photo ids. The loop
				// stops at the first failure, so posts already created for earlier classes remain.
				classzonesAPI.createPost(requestListener, currentClassId, content,
						mAbleType, photosId);// 班级动态id
				if (success == false) {
					handler.sendEmptyMessage(P_SEND_FAILE);
					return null;
				} 
			}
			// P_SEND_FINISH dismisses the dialog, then P_END returns the result and closes the
			// screen.
			handler.sendEmptyMessage(P_SEND_FINISH);
			handler.sendEmptyMessage(P_END);
			return null;
		}

	}

	/**
	 * Both flags are set by request listeners while SendTask runs and are read after each call and
	 * by MyHandler on P_END.
	 */
	private boolean isUploaded = true;// 标识图片上传是否成功
	private boolean success = true;

	/**
	 * One listener shared by every createPost call, so success and the "id" extra reflect all
	 * classes posted so far.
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

			MyLog.e("CAMPUS",
					"创建说说失败:http status code=" + e.getStatusCode(), e);
		}

		@Override
		public void onComplete(String response) {

			try {
				JSONObject jsonObject = new JSONObject(response);
				ClasszonePost classzonePost = new ClasszonePost();
				classzonePost.id = jsonObject.optString("id", "");
				classzonePost.classId = jsonObject.optString("classzone_id",
						"");
				classzonePost.message = jsonObject.toString();
				classzonePost.createTime = Long.parseLong(jsonObject
						.optString("created_at", ""));
				classzonePost.updateTime = Long.parseLong(jsonObject
						.optString("updated_at", ""));
				classzonePost.comments = jsonObject
						.optString("comments", "");
				classzonePost.likes = jsonObject.optString("likes", "");
				classzonePost.photos = jsonObject.optString(
						"photos", "");
				// Each completed post overwrites this extra, so with several classes the id of the
				// last post created is returned.
				mIntent.putExtra("id", classzonePost.id);
				// The created post is also saved through the application's DbManager.
				dbManager.newClasszonePost(classzonePost);
			} catch (JSONException e) {
				// A response that is not valid JSON counts as a failed send, which stops the loop
				// in SendTask.
				success = false;
				MyLog.e("CAMPUS", "json解析失败", e);
			}

		}
	};

	/**
	 * Turns the codes SendTask posts into dialog text, toasts and the final result, getting the
	 * activity through getOuter.
	 */
	private static class MyHandler extends BaseHandler<ClasszonePostSender> {

		public MyHandler(ClasszonePostSender activity) {
			super(activity);

		}

		@Override
		public void handleMessage(Message msg) {

			ClasszonePostSender activity = getOuter();

			// Positive codes are picture numbers; zero and negative codes are the named progress
			// steps.
			if (msg.what >= 1) {
				activity.progressDialog.setMessage("正在上传第" + msg.what
						+ "张图片...");
			} else {
				switch (msg.what) {
					case P_BEGIN_UPLOAD_PIC:
						activity.progressDialog.setMessage("正在上传图片......");
						break;
					case P_UPLOAD_PIC_FAILE:
						activity.progressDialog.setMessage("图片上传失败...");
						// After a failure the dialog is dismissed but the screen stays open, so
						// the user can send again.
						activity.progressDialog.dismiss();
						Toast.makeText(activity, "图片上传失败，请检查网络",
								Toast.LENGTH_SHORT).show();
						break;
					case P_BEGING_SEND:
						activity.progressDialog.setMessage("开始发送班级动态");
						break;
					case P_SEND_FAILE:
						activity.progressDialog.setMessage("校园动态发送失败...");
						activity.progressDialog.dismiss();
						Toast.makeText(activity, "校园动态发送失败，请检查网络",
								Toast.LENGTH_SHORT).show();
						break;
					case P_SEND_FINISH:
						activity.progressDialog.setMessage("发送完毕");
						activity.progressDialog.dismiss();
						break;
					case P_END:
						// P_END is posted only after every post call returned; success is checked
						// again before the result is set and the screen finishes.
						if (activity.success) {

							activity.setResult(Activity.RESULT_OK,
									activity.mIntent);

							activity.finish();
						}
						break;

				}

			}
		}
	}
}

/*
 * Lets the user write a titled album post with up to nine photos, a visibility role and a
 * category, then sends it to the server and stores a copy in the local database. onCreate wires
 * views, reads the launching intent (camera or gallery images, user id, and an optional article id
 * that loads an existing post for editing) and attaches click handlers. Child activities return
 * through onActivityResult to update images, role or category. send() validates the form and
 * starts SendTask, which uploads each local photo, creates or changes the article and reports
 * progress to MyHandler through integer message codes.
 */
package cn.com.ixvivo.campus.user;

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
import cn.com.ixvivo.campus.Constants;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.PersonalAPI;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MyAlbumSender extends BaseActivity {

	private GridView mPhotos;

	private LinearLayout mPhotosLL;

	private LinearLayout mViewAbleLL;

	private LinearLayout mViewTypeLL;

	private ImageButton mPhotoBtn;

	private TextView mViewAble;

	private TextView mViewType;

	private MyEditText mContent;

	private MyEditText mTitle;

	private Button mSendBtn;

	private Intent mIntent;

	private MyHandler handler;

	private ProgressDialog progressDialog;

	/**
	 * Request code for the category picker; visibility uses 5, the image viewer 9, the
	 * back-confirm dialog 8, and single or multiple image picks return as 4 and 7.
	 */
	private static final int REQUEST_TYPE = 10000;

	private static final int DIALOG_PROGRESS = 0;

	private String mAbleType;

	private String mCategoryName;
	private int mCategory;

	/**
	 * Taken from the intent, or the signed-in campus user when the extra is missing or 0.
	 */
	private int userId;
	/**
	 * Both flags are reset at the start of each SendTask run and cleared by any failing upload or
	 * request callback.
	 */
	private boolean isUploaded = true;
	private boolean success = true;
	private boolean isToChild;

	private ArrayList<String> imageUrls;
	/** 保存上传到校园头上后的图片id */
	private List<String> photosId;
	/** 保存图片地址 */
	private List<String> imgTagUrls;
	/** 提交到服务器的照片格式 */
	private JSONStringer photos;
	private DbManager dbManager;
	private MyAlbum myAlbum;
	private ImageAdapter imageAdapter;
	private HashMap<String, String> urlToPhotoJson;
	private String content_not_img;
	private String title;
	private String content;
	private String articleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_album_sender);

		findViewById();

		init();

		setListener();
	}

	private void findViewById() {
		mPhotoBtn = (ImageButton) findViewById(R.id.my_album_sender_photo_btn); 
		mContent = (MyEditText) findViewById(R.id.my_album_send_text_content);
		mPhotos = (GridView) findViewById(R.id.my_album_send_image_content_gv);
		mViewAble = (TextView) findViewById(R.id.my_album_send_abletype_text);
		mSendBtn = (Button) findViewById(R.id.my_album_send);
		mPhotosLL = (LinearLayout) findViewById(R.id.my_album_send_image_content_ll);
		mViewAbleLL = (LinearLayout) findViewById(R.id.my_album_send_abletype_ll);
		mTitle = (MyEditText) findViewById(R.id.my_album_send_title);
		mViewType = (TextView) findViewById(R.id.my_album_type_text);
		mViewTypeLL = (LinearLayout) findViewById(R.id.my_album_type_ll);

	}

	private void init() {

		handler = new MyHandler(this);
		dbManager = BaseApplication.getDbManager();
		dirPath = BaseApplication.fileRootPath + File.separator + "camera" + File.separator + "myalbum" + File.separator + Tools.convert2ShortDate(System.currentTimeMillis())
				+ File.separator;

		mAbleType = MyAlbumAbleType.AnyBody.getName();
		mViewAble.setText(MyAlbumAbleType.AnyBody.getNameCN());

		// A picture from the camera arrives as a single "path" extra; otherwise a "selectedPic"
		// list of gallery files is expected.
		mIntent = getIntent();
		Bundle bundle = mIntent.getExtras();
		boolean isCamera = bundle.getBoolean("isCamera", false);
		if (isCamera) {
			showImage(bundle);
		} else {
			showMultiImage(bundle);
		}

		userId = bundle.getInt(Constants.KEY_USER_ID, 0);
		if (userId == 0) {
			userId = Integer.parseInt(BaseApplication.getCampus().getUserId());
		}
		
		isToChild = bundle.getBoolean("toChild", false);
		
		// A non-empty article id means an existing post is being edited, so its fields are filled
		// from the local database and SendTask later calls changeArticle instead of createArticle.
		articleId = bundle.getString("cn.com.ixvivo.SELECTARTICLEID");
		if(!TextUtils.isEmpty(articleId)){
			myAlbum = dbManager.getMyAlbumById(articleId);
			if(myAlbum != null){
				mTitle.setText(myAlbum.title);
				mContent.setText(myAlbum.message);
				// The stored category is a JSON array string such as ["Trip"]; stripping brackets
				// and quotes leaves Trip for display and resending.
				mCategoryName = myAlbum.category.replace("[", "").replace("]", "").replace("\"", "");
				// Set to -1 rather than left at 0 so that send() accepts the category loaded from
				// the post without the user choosing one again.
				mCategory = -1;
				mViewType.setText(mCategoryName);
				try {
					JSONArray photos = new JSONArray(myAlbum.photos);
					if(photos.length() > 0){
						photosId = new ArrayList<String>();
						imgTagUrls = new ArrayList<String>();
						imageUrls = new ArrayList<String>();
						urlToPhotoJson = new HashMap<String, String>(); 
						for (int i = 0; i < photos.length(); i++) {
							// Each array element holds a "photo" value that is itself a JSON
							// string; its sizes.full URL becomes the grid item, and the raw string
							// is kept in urlToPhotoJson so SendTask can resend it without
							// uploading again.
							String objStr = photos.getJSONObject(i).getString("photo");
							JSONObject obj = new JSONObject(objStr);
							imageUrls.add(obj.getJSONObject("sizes").getString("full"));
							urlToPhotoJson.put(obj.getJSONObject("sizes").getString("full"), objStr);
						}
						showImage();
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "获取日志的相片信息失败", e);
				}
			}
		}
	}

	private void setListener() {

		mPhotoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnCamera(v);
			}
		});

		mViewAbleLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAlbumSender.this, MyAlbumAbleTypeSelect.class);
				Bundle bundle = new Bundle();
				bundle.putString("role", mAbleType);
				intent.putExtras(bundle);
				startActivityForResult(intent, 5);
			}
		});

		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});

		mPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyAlbumSender.this, ImageViewPagerDelete.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("dataList", imageUrls);
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				intent.putExtras(bundle);
				startActivityForResult(intent, 9);
			}
		});

		mViewTypeLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAlbumSender.this, MyAlbumType.class);
				intent.putExtra("category", mCategory);
				intent.putExtra("toChild", isToChild);
				startActivityForResult(intent, REQUEST_TYPE);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:

			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("准备发送......");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			return progressDialog;
		}

		return null;
	}

	/**
	 * Checks run in order: a title is required, then either text or at least one image, then a
	 * category (mCategory is 0 until one is picked, unless an edited post loaded one); only when
	 * all pass does SendTask start.
	 */
	private void send() {
		Editable titleEditable = mTitle.getText();
		Editable contentEditable = mContent.getText();
		if(contentEditable != null){
			content = contentEditable.toString();
		}
		if(titleEditable != null){
			title = titleEditable.toString();
		}
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(this, "请输入标题", Toast.LENGTH_LONG).show();
		} else if ((imageUrls == null || imageUrls.size() == 0) && TextUtils.isEmpty(content)) {
			Toast.makeText(MyAlbumSender.this, "请输入内容或上传图片", Toast.LENGTH_LONG).show();
		} else if(mCategory == 0 || TextUtils.isEmpty(mCategoryName)){
			Toast.makeText(MyAlbumSender.this, "请选择分类", Toast.LENGTH_LONG).show();
		}else {
			new SendTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				showImage(bundle);
			}
			break;
		case 5:
			addAbleType(data);
			break;
		case 9:
			afreshShowImage(data);
			break;
		case REQUEST_TYPE:
			addType(data);
			break;
		case 7:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				showMultiImage(bundle);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * If the picker returns an intent without extras, the previous role is kept and only its label
	 * is refreshed.
	 */
	private void addAbleType(Intent data) {
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null)
				mAbleType = bundle.getString("role");
			mViewAble.setText(MyAlbumAbleType.getRole(mAbleType).getNameCN());
		}
	}

	private void addType(Intent data) {
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null){
				mCategory = bundle.getInt("category");
				mCategoryName = bundle.getString("categoryName");
			}
			mViewType.setText(mCategoryName);
		}
	}

	@Override
	public void btnCamera(View view) {
		// Nine is the limit; with 6 images already chosen, picCount becomes 9 - 6 = 3 before the
		// inherited picker is opened.
		if(imageUrls != null && imageUrls.size() >= 9){
			Toast.makeText(MyAlbumSender.this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
		}else{
			if (imageUrls != null) {
				picCount = 9 - imageUrls.size();
			}
			super.btnCamera(view);
		}
	}

	private void showImage(Bundle data) {
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}

		// The adapter is built once on the imageUrls list and reused by the two other image
		// methods, which each create it only if it is still null.
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.download_image_icon)
					.showImageForEmptyUri(R.drawable.download_image_icon).showImageOnFail(R.drawable.image_download_fail_icon).cacheInMemory().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			imageAdapter = new ImageAdapter(this, imageUrls, options, null);
			mPhotos.setAdapter(imageAdapter);
		}

		if (data != null) {
			String path = data.getString("path");
			if (!TextUtils.isEmpty(path)) {
				String url = "file://" + path;
				// Inserting at the current size appends the new picture to the end of the grid.
				imageAdapter.add(imageUrls.size(), url);
				imageAdapter.notifyDataSetChanged();
			}
		}
		computeHeight();
		if (imageUrls.size() > 0)
			mPhotosLL.setVisibility(View.VISIBLE);
	}

	private void showMultiImage(Bundle data) {
		ArrayList<String> files = new ArrayList<String>();
		// Without extras the empty list is used and nothing is added; a bundle without
		// "selectedPic" yields null and the whole block is skipped.
		if (data != null) {
			files = data.getStringArrayList("selectedPic");
		}
		if (files != null) {
			ArrayList<String> urls = new ArrayList<String>();
			for (String file : files) {
				urls.add("file://" + file);
			}

			if (imageUrls == null) {
				imageUrls = new ArrayList<String>();
			}

			if (imageAdapter == null) {
				DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.download_image_icon)
						.showImageForEmptyUri(R.drawable.download_image_icon).showImageOnFail(R.drawable.image_download_fail_icon).cacheInMemory().cacheOnDisc()
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				imageAdapter = new ImageAdapter(this, imageUrls, options, null);
				mPhotos.setAdapter(imageAdapter);
			}

			imageAdapter.addAll(imageUrls.size(), urls);
			imageAdapter.notifyDataSetChanged();
			computeHeight();
			if (imageUrls.size() > 0)
				mPhotosLL.setVisibility(View.VISIBLE);
		}

		return;
	}

	/**
	 * Used after an edited post's photo URLs were loaded into imageUrls; it only refreshes the
	 * grid and does nothing when the list is null or empty.
	 */
	private void showImage() {
		if (imageUrls != null && imageUrls.size() >0) {
			if (imageAdapter == null) {
				DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.download_image_icon)
						.showImageForEmptyUri(R.drawable.download_image_icon).showImageOnFail(R.drawable.image_download_fail_icon).cacheInMemory().cacheOnDisc()
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				imageAdapter = new ImageAdapter(this, imageUrls, options, null);
				mPhotos.setAdapter(imageAdapter);
			}
			imageAdapter.notifyDataSetChanged();
			computeHeight();
			if (imageUrls.size() > 0)
				mPhotosLL.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * The grid shows three images per row, each row 80 dp, plus 4 dp; for 7 images the rows are 7
	 * / 3 = 2 plus one for the remainder, so the height is 3 * 80 + 4 = 244 dp, converted to
	 * pixels.
	 */
	private void computeHeight() {
		ViewGroup.LayoutParams params = mPhotos.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int row = imageUrls.size() / 3;
		if (imageUrls.size() % 3 != 0)
			row++;

		params.height = Tools.dp2px(this, row * 80 + 4);
		mPhotos.setLayoutParams(params);
	}
	/**
	 * While the send button is enabled, leaving goes through a confirmation activity started with
	 * request code 8; otherwise the screen simply finishes.
	 */
	@Override
	public void back(View v){
		if(mSendBtn.isEnabled()){
			Intent intent = new Intent(this, ConfirmDialog.class);
			intent.putExtra("title", "");
			startActivityForResult(intent, 8);
		}else{
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled the same way as back(View) and consumed by returning true; other keys go
		// to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mSendBtn.isEnabled()){
				Intent intent = new Intent(this, ConfirmDialog.class);
				intent.putExtra("title", "");
				startActivityForResult(intent, 8);
			}else{
				finish();
			}
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The image viewer returns the remaining "dataList"; an empty or missing list hides the grid
	 * and clears all images, a list of a different length replaces the data, and a list of the
	 * same length leaves the grid unchanged.
	 */
	private void afreshShowImage(Intent data) {
		ArrayList<String> files = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			files = bundle.getStringArrayList("dataList");
		}
		if(files == null || files.size() == 0){
			mPhotosLL.setVisibility(View.GONE);
			imageUrls.clear();
		}else if(files.size() != imageUrls.size()){
			imageUrls = files;
			imageAdapter.setData(files);
			imageAdapter.notifyDataSetChanged();
			computeHeight();
		}
	}

	private static class MyHandler extends BaseHandler<MyAlbumSender> {
		public MyHandler(MyAlbumSender t) {
			super(t);
		}

		@Override
		public void handleMessage(Message msg) {
			MyAlbumSender outer = getOuter();

			// Positive codes are the 1-based index of the photo being uploaded; zero and negative
			// codes mark the other stages sent by SendTask.
			if (msg.what >= 1) {
				outer.progressDialog.setMessage("正在上传第" + msg.what + "张图片...");
			} else {
				switch (msg.what) {

				case -1:
					outer.progressDialog.setMessage("开始上传图片......");
					break;
				// -2 comes from SendTask when any photo upload failed; the dialog is closed and
				// the task stops before the article is sent.
				case -2:

					outer.progressDialog.setMessage("图片上传失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "图片上传失败，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case -4:
					outer.progressDialog.setMessage("开始发送");
					break;
				case -5:
					outer.progressDialog.setMessage("发送失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case -99:
					outer.progressDialog.setMessage("发送完毕");
					outer.progressDialog.dismiss();
					break;
				// Sent right after -99 only on success; the screen returns RESULT_OK with its
				// launching intent and closes.
				case 0:
					if (outer.success){
						outer.setResult(RESULT_OK, outer.mIntent);
						outer.finish();
					}
					break;
				}
			}
		}
	}

	/**
	 * Shared by createArticle and changeArticle; any error clears success, which SendTask checks
	 * after the call to choose between the -5 and -99/0 messages.
	 */
	RequestListener requestListener = new RequestListener() {

		@Override
		public void onIOException(IOException e) {
			success = false;
			MyLog.e("CAMPUS", "上传我的教案失败", e);
		}

		@Override
		public void onError(CampusException e) {
			success = false;
			MyLog.e("CAMPUS", "上传我的教案失败:http status code=" + e.getStatusCode(), e);
		}

		// Stores the server's copy as a new local MyAlbum, keeping the text without image tags and
		// the photo array taken out of the {"photos":[...]} object SendTask built.
		@Override
		public void onComplete(String response) {
			try {
				JSONObject object = new JSONObject(response);
				MyAlbum myAlbum = new MyAlbum();
				myAlbum.id = object.getString("id");
				myAlbum.personid = String.valueOf(userId);
				myAlbum.message = content_not_img;
				myAlbum.createTime = object.optLong("created_at", 0);
				myAlbum.updateTime = object.optLong("updated_at", 0);
				myAlbum.date = Tools.convert2String(myAlbum.createTime);
				myAlbum.title =object.optString("title", "");
				myAlbum.category = object.optString("category", "");
				if(photos != null){
					myAlbum.photos = new JSONObject(photos.toString()).getJSONArray("photos").toString();
				}else{
					myAlbum.photos = "[]";
				}
				dbManager.newMyAlbum(myAlbum);
			} catch (JSONException e) {
				success = false;
				MyLog.e("CAMPUS", "上传我的教案失败:json解析失败", e);
			}
		}
	};

	/**
	 * Runs the upload and send steps off the main thread and reports each stage to MyHandler by
	 * message code; the progress dialog shown in onPreExecute stays up until a -2, -5 or -99
	 * message closes it.
	 */
	private class SendTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			isUploaded = true;
			success = true;

			try {
				// 上传文案之前先把图片上传到校园头上
				if (imageUrls != null && imageUrls.size() > 0) {
					// Builds {"photos":[{"photo":"<photo json>"}, ...]}, one entry per image in
					// grid order, with each photo's JSON stored as a string value.
					photos = new JSONStringer();
					photos.object();
					photos.key("photos");
					photos.array();
					photosId = new ArrayList<String>();

					imgTagUrls = new ArrayList<String>();

					PhotosAPI api = new PhotosAPI(BaseApplication.getCampus().getAccessToken());

					for (int i = 0; i < imageUrls.size(); i++) {

						handler.sendEmptyMessage(1 + i);
						photos.object();
						photos.key("photo");
						// Photos already on the server (only those loaded from an edited post)
						// reuse their stored JSON and id instead of being uploaded again.
						if(imageUrls.get(i).startsWith("http:")){
							String photo = urlToPhotoJson.get(imageUrls.get(i));
							String id = new JSONObject(photo).getString("id");
							photos.value(photo);
							photosId.add(id);
							imgTagUrls.add(imageUrls.get(i));
						}else{
						// The listener writes the value for the "photo" key opened just above, so
						// this code needs uploadPhoto to call its listener before it returns and
						// before endObject closes the entry.
						api.uploadPhoto(new RequestListener() {

							@Override
							public void onIOException(IOException e) {
								isUploaded = false;
								MyLog.e("CAMPUS", "上传图片失败", e);
							}

							@Override
							public void onError(CampusException e) {
								isUploaded = false;
								MyLog.e("CAMPUS", "上传图片失败:http status code=" + e.getStatusCode(), e);
							}

							@Override
							public void onComplete(String response) {
								try {
									photos.value(response);
									JSONObject object = new JSONObject(response);
									photosId.add(object.optString("id", ""));
									imgTagUrls.add(object.getJSONObject("sizes").optString("full", ""));
								} catch (JSONException e) {
									isUploaded = false;
									MyLog.e("CAMPUS", "json解析失败", e);
								}
							}
						}, imageUrls.get(i).replaceFirst("file://", ""), BaseApplication.getCampus().getPhoneAlbum(), "日志");
						}
						photos.endObject();
					}

					photos.endArray();
					photos.endObject();

					// Any failed upload stops the task here; the article is not created or
					// changed.
					if (!isUploaded) {
						handler.sendEmptyMessage(-2);

						return null;
					}
				}
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "json解析失败", e);
			}
			handler.sendEmptyMessage(-4);

			PersonalAPI personalAPI = new PersonalAPI(BaseApplication.getCampus().getAccessToken());
			// A post with images but no text gets the default text "分享照片".
			if(TextUtils.isEmpty(content)){
				content = "分享照片";
			}
			// The plain text is kept for the local record, while the server copy gets one img tag
			// per uploaded photo appended, for example text plus <img src='URL'></img> for each
			// image.
			content_not_img = content;
			if (imgTagUrls != null && imgTagUrls.size() > 0) {
				for (String url : imgTagUrls) {
					content += "<img src='" + url + "'></img>";
				}
			}
			if(myAlbum != null){
				// Editing updates the local record right away, wrapping the category back into the
				// ["name"] form that init strips when loading it.
				personalAPI.changeArticle(requestListener, userId, title, content, mAbleType, mCategoryName, photosId,myAlbum.id);
				myAlbum.title = title;
				myAlbum.message = content_not_img;
				myAlbum.category = "[\"" +mCategoryName + "\"]";
				if(photos != null){
					try {
						myAlbum.photos = new JSONObject(photos.toString()).getJSONArray("photos").toString();
					} catch (JSONException e) {
						MyLog.e("CAMPUS", "json解析失败", e);
					}
				}else{
					myAlbum.photos = "[]";
				}
				dbManager.newMyAlbum(myAlbum);
			}else{
				personalAPI.createArticle(requestListener, userId, title, content, mAbleType, mCategoryName, photosId);
			}

			// success reflects requestListener's callbacks, so this check also needs the article
			// call to finish its callback before returning.
			if (!success) {
				handler.sendEmptyMessage(-5);
			} else {
				handler.sendEmptyMessage(-99);
				handler.sendEmptyMessage(0);// 上传成功
			}

			return null;
		}

	}
	@Override
	public void onDestroy() {
		// A dialog still showing while the activity is destroyed is dismissed first.
		if(progressDialog != null && progressDialog.isShowing()){
			this.dismissDialog(DIALOG_PROGRESS);
		}
		super.onDestroy();
	}
}

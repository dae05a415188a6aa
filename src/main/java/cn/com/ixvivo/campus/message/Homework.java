/*
 * Lets the user compose a homework or notice message with optional text and up to nine photos,
 * then send it to chosen classes. onCreate binds the views, builds a class grid in code, and picks
 * the title and hint from the "MultimediaMsgType" intent extra. The listeners, onActivityResult
 * and the show methods keep the shared imageUrls list, the ImageAdapter and the grid height in
 * step. Sending validates input on the UI thread; a background Runnable then uploads photos,
 * creates one notice per class, stores the results through DbManager and sends a JPush message,
 * reporting each stage to MyHandler by message code. The draft text and image paths are kept in
 * activity preferences across onPause and onResume, and are cleared on destroy after a successful
 * send.
 */
package cn.com.ixvivo.campus.message;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.classzones.ClasszoneActivity;
import cn.com.ixvivo.campus.classzones.ClasszoneAdapter2;
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.jpush.ContentType;
import cn.com.ixvivo.campus.jpush.ErrorCode;
import cn.com.ixvivo.campus.jpush.JPushAPI;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.JPushMessage;
import cn.com.ixvivo.campus.jpush.MsgType;
import cn.com.ixvivo.campus.jpush.ReceiverType;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;

public class Homework extends BaseActivity{
	
	/**
	 * Created by onCreateDialog the first time DIALOG_PROGRESS is shown; MyHandler rewrites its
	 * message and dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Server ids collected from each upload response and passed to createNotice; replaced with a
	 * new list at the start of every send run.
	 */
	private List<String> photosId;
	/**
	 * Preference key for the draft image URLs, stored as one string joined by '#'.
	 */
	private static final String CONTENT_IMAGE_KEY = "content_image";
	private static final int DIALOG_PROGRESS = 0;
	private TextView mTitle;
	private MyEditText mEditText;
	private GridView mClasszonesGridView;
	/**
	 * Preference key for the draft text typed in mEditText.
	 */
	private static final String CONTENT_TEXT_KEY = "content_text";
	private LinearLayout mImageGridViewLL;
	private LinearLayout classListLL;
	private ImageButton mPhotoBtn;
	private Button mSendBtn;
	/**
	 * Width of one class cell in dp; init converts it to pixels in columnWidth_px, and the class
	 * grid width is always the item count times that value.
	 */
	private static final int COLUMNWIDTH_DP = 112;
	private static int columnWidth_px;
	private GridView mImageGV;
	/**
	 * Resolved from the intent extra; it decides the title, the hint, the type string and title
	 * sent to the server, and the progress text.
	 */
	private MultimediaMsg.MsgType mMultimediaMsgType;
	private MyHandler handler;
	private ImageAdapter imageAdapter;
	/**
	 * Receives the "full" size URL of each uploaded photo during a send run.
	 */
	private ArrayList<String> imageUploadedUrls;
	private ArrayList<String> imageUrls;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework);
		// Views must be bound before init, because init adds the class grid to classListLL and
		// sets text on mTitle and mEditText.
		findViewById();
		init();
		setListener();
	}
	
	private void findViewById() {
		classListLL = (LinearLayout) findViewById(R.id.homework_class_gridview_parent);
		mPhotoBtn = (ImageButton) findViewById(R.id.homework_photo_btn);
		mSendBtn = (Button) findViewById(R.id.homework_send_btn);
		mTitle = (TextView) findViewById(R.id.homework_title);
		mEditText = (MyEditText)findViewById(R.id.homework_sendmessage);
		mImageGridViewLL = (LinearLayout) findViewById(R.id.homework_send_image_content_ll);
		mImageGV = (GridView) findViewById(R.id.homework_send_image_content_gv);
	}
	
	private void init(){
		handler = new MyHandler(this);
		// The screen width becomes the initial width of the class grid's layout params.
		int screenWidth_px = this.widthPixels();
		// Sets dirPath to a per-day folder, camera/homework/<short date>/, under the application
		// file root.
		dirPath = BaseApplication.fileRootPath + File.separator + "camera" + File.separator + "homework"+File.separator+
				Tools.convert2ShortDate(System.currentTimeMillis())+File.separator;
		Drawable transparent = new ColorDrawable(Color.TRANSPARENT);
		// The class grid is built in code: fixed column width with AUTO_FIT columns, and a
		// transparent selector so taps show no highlight.
		mClasszonesGridView = new GridView(this);
		columnWidth_px = Tools.dp2px(this, COLUMNWIDTH_DP);
		mClasszonesGridView.setColumnWidth(columnWidth_px);
		mClasszonesGridView.setNumColumns(GridView.AUTO_FIT);
		mClasszonesGridView.setGravity(Gravity.CENTER);
		mClasszonesGridView.setSelector(transparent);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth_px, ViewGroup.LayoutParams.WRAP_CONTENT);
		mClasszonesGridView.setLayoutParams(params);
		classListLL.addView(mClasszonesGridView);
		// Must run after columnWidth_px is set and the grid is added, since it sizes the grid from
		// that width.
		this.initClassListView();
		// Falls back to HOMEWORK when the extra is absent; a type other than HOMEWORK or NOTICE
		// keeps the layout's own title and hint.
		int multimediaMsgType = this.getIntent().getIntExtra("MultimediaMsgType", MultimediaMsg.MsgType.HOMEWORK.getValue());
		mMultimediaMsgType = MultimediaMsg.MsgType.getMsgType(multimediaMsgType);
		if(mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.HOMEWORK.getValue()){
			mTitle.setText(R.string.homework);
			mEditText.setHint(R.string.hint_homework);
		}else if(mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.NOTICE.getValue()){
			mTitle.setText(R.string.notice);
			mEditText.setHint(R.string.hint_notice);
		}
		Intent refresh = new Intent(JPushConfig.REFRESH_UI);
		this.sendBroadcast(refresh);
	}
	
	private void setListener(){
		mPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The nine-photo limit is checked here and again in btnCamera.
				if(imageUrls != null && imageUrls.size() >= 9){
					Toast.makeText(Homework.this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
					return;
				}else{
					Homework.this.btnCamera(v);
				}
			}
		});
		
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Homework.this.sendHomework();
			}
		});
		
		// Tapping a thumbnail opens ImageViewPagerDelete on the whole list at that position under
		// request 9; afreshShowImage applies the list that comes back.
		mImageGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Homework.this, ImageViewPagerDelete.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("dataList", imageUrls);
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				intent.putExtras(bundle);
				Homework.this.startActivityForResult(intent, 9);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// A spinning, indeterminate dialog that Back cannot cancel, so the user waits until
		// MyHandler dismisses it.
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
			progressDialog.setMessage("准备发送......");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
			dialog = progressDialog;
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 4 brings one photo path in "path", 7 a list in "selectedPic", 6 classes
		// picked in ClasszoneActivity, and 9 the list left in the image viewer; only 9 is handled
		// whatever the result code.
		switch (requestCode) {
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				this.showImage(data);
			}
			break;
		case 7:
			if (resultCode == Activity.RESULT_OK) {
				this.showMutilImage(data);
			}
			break;
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					@SuppressWarnings("unchecked")
					List<Map<String, Classzone>> classList = (List<Map<String, Classzone>>) (bundle
							.get("classList"));
					this.addClass(classList);
				}
			}
			break;
		case 9:
			this.afreshShowImage(data);
			break;
		}
	}
	
	@Override
	public void btnCamera(View view) {
		if(imageUrls != null && imageUrls.size() >= 9){
			Toast.makeText(this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
			return;
		}
		// Hands the base class the number of slots left, e.g. six photos picked gives picCount 3;
		// while imageUrls is null, picCount keeps its prior value.
		if(imageUrls != null){
			picCount = 9 - imageUrls.size();
		}
		super.btnCamera(view);
	}
	
	private void showImage(Intent data){
		mImageGridViewLL.setVisibility(View.VISIBLE);
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.download_image_icon)// 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.download_image_icon)// 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.image_download_fail_icon)// 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory()// 设置下载的图片是否缓存在内存中
					.cacheOnDisc()// 设置下载的图片是否缓存在SD卡中
					.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
					.build();// 构建完成
			imageAdapter = new ImageAdapter(this, imageUrls,options,null);
			mImageGV.setAdapter(imageAdapter);
		}
		
		Bundle bundle= data.getExtras();
		String path = "";
		if(bundle != null){
			path = bundle.getString("path");
		}
		String url = "file://"+path;
		imageAdapter.add(imageUrls.size(), url);
		imageAdapter.notifyDataSetChanged();
		this.computeHeight();
	}
	
	/**
	 * Takes ready-made URLs; used for request 7 and to restore the saved draft in onResume.
	 */
	private void showMutilImage(ArrayList<String> urls){
		if (mImageGridViewLL.getVisibility() == View.GONE) {
			mImageGridViewLL.setVisibility(View.VISIBLE);
		}
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
		}
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.download_image_icon)// 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.download_image_icon)// 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.image_download_fail_icon)// 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory()// 设置下载的图片是否缓存在内存中
					.cacheOnDisc()// 设置下载的图片是否缓存在SD卡中
					.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
					.build();// 构建完成
			imageAdapter = new ImageAdapter(this, imageUrls,options,null);
			mImageGV.setAdapter(imageAdapter);
		}
		imageAdapter.addAll(imageUrls.size(), urls);
		imageAdapter.notifyDataSetChanged();
		this.computeHeight();
	}
	
	private void showMutilImage(Intent data){
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> urls = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			files = bundle.getStringArrayList("selectedPic");
		}
		for (String file : files) {
			urls.add("file://" + file);
		}
		this.showMutilImage(urls);
		
	}
	
	/**
	 * Sizes the image grid for three per row: rows are rounded up and each row takes 80dp plus
	 * 4dp. E.g. 7 images gives 2 rows with remainder 1, so 3 rows and 244dp.
	 */
	private void computeHeight(){
		ViewGroup.LayoutParams params = mImageGV.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int row = imageUrls.size() / 3;
		if (imageUrls.size() % 3 != 0) {
			row++;
		}
		params.height = Tools.dp2px(this, (row * 80 + 4));
		mImageGV.setLayoutParams(params);
	}
	
	@Override
	protected void onDestroy() {
		// Wipes every preference of this activity, draft text and images alike, only after a
		// successful send; otherwise the draft survives for the next visit.
		if (success) {
			this.getPreferences(MODE_PRIVATE).edit().clear()
					.commit();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			this.dismissDialog(DIALOG_PROGRESS) ;
		}
		super.onDestroy();
		
	}
	
	/**
	 * Opens ClasszoneActivity with the classes not yet in the grid; the picked ones come back
	 * under request 6 to addClass(List).
	 */
	public void addClass(View view)
	{
		Intent intent = new Intent(this, ClasszoneActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("classList",
				this.getUnSelectedClass());
		intent.putExtras(bundle);
		this.startActivityForResult(intent, 6);
	}
	
	/**
	 * Set at send time and read by sendThread for the per-class notices and the push step.
	 */
	List<Map<String, Classzone>> classList;
	private MultimediaMsg homeworkMsg;
	/**
	 * Set true by a notice callback or by MyHandler on message 0; onDestroy reads it to decide
	 * whether to clear the draft.
	 */
	private boolean success = false;
	private void sendHomework(){
		ClasszoneAdapter2 classAdapter = (ClasszoneAdapter2) mClasszonesGridView
				.getAdapter();
		// Takes the adapter's own data list, not a copy, so it holds exactly the classes shown in
		// the grid.
		classList = classAdapter.data;
		if(classList.size() == 0){
			Toast.makeText(this, "请先选择班级", Toast.LENGTH_LONG).show();
			return;
		}
		String textContext = "";
		Editable textContextEditable = mEditText.getText();
		if(textContextEditable != null){
			textContext = textContextEditable.toString();
		}
		if ((imageUrls == null || imageUrls.size() == 0)
				&& TextUtils.isEmpty(textContext)) {
			Toast.makeText(this, "请输入作业信息或者您可以拍下作业信息的照片", Toast.LENGTH_LONG).show();
			return;
		}
		// The local id and times set here are later overwritten with server values in the
		// createNotice callback.
		this.homeworkMsg = new MultimediaMsg();
		homeworkMsg.id = Tools.uid();
		homeworkMsg.type = Sms.Type.SEND.getValue();
		homeworkMsg.msgtype = this.mMultimediaMsgType.getValue();
		long currentTime = System.currentTimeMillis();
		homeworkMsg.time = String.valueOf(currentTime);
		homeworkMsg.date = Tools.convert2String(currentTime);
		homeworkMsg.belong = String.valueOf(BaseApplication.getCampus()
				.getUserId());
		// Joins the class ids and names, e.g. ids 12 and 15 give
		// "productclasszone_12,productclasszone_15". The substring drops the trailing comma, which
		// is safe because classList was checked to be non-empty.
		StringBuilder classId = new StringBuilder();
		StringBuilder className = new StringBuilder();
		for(Map<String, Classzone> map : classList){
			Classzone sc = map.get("class");
			classId.append("productclasszone_").append(sc.id).append(",");
			className.append(sc.name).append(",");
		}
		homeworkMsg.linkman = classId.substring(0, classId.length()-1);
		homeworkMsg.linkman_name = className.substring(0, className.length()-1);
		if (!TextUtils.isEmpty(textContext)) {
			homeworkMsg.content_text = textContext;
		}
		Intent intent = new Intent(JPushConfig.REFRESH_UI);
		this.sendBroadcast(intent);
		// The dialog is shown before the thread starts, so progressDialog exists when MyHandler
		// first updates it.
		this.showDialog(DIALOG_PROGRESS);
		new Thread(sendThread).start();
	}
	
	/**
	 * Reset to true at each run; any upload callback that fails sets it false.
	 */
	boolean isUploaded = true;
	/**
	 * Builds one JSON object in jsonStr, of the form
	 * {"photos":[{small,medium,large,full},...],"text":...}, and reuses it for the stored message,
	 * the Sms record and the push body.
	 */
	private Runnable sendThread = new Runnable() {
		@Override
		public void run() {
			try {
				photosId = new ArrayList<String>();
				isUploaded = true;
				final DbManager dbManager = BaseApplication.getDbManager();
				final JSONStringer jsonStr = new JSONStringer();
				jsonStr.object();
				if (homeworkMsg != null) {
					if (imageUrls != null && imageUrls.size() > 0) {
						imageUploadedUrls = new ArrayList<String>();
						// Message -1 switches the dialog to the upload-starting text.
						handler.sendEmptyMessage(-1);
						jsonStr.key("photos");
						jsonStr.array();
						PhotosAPI api = new PhotosAPI(BaseApplication
								.getCampus().getAccessToken());
						int i = 0;
						for (String url : imageUrls) {
							// The pre-increment numbers photos from 1; MyHandler treats any code
							// of 1 or more as the photo being uploaded.
							handler.sendEmptyMessage(++i);
							api.uploadPhoto(new RequestListener() {
								@Override
								public void onIOException(IOException e) {
									isUploaded = false;
									MyLog.e("CAMPUS", "上传图片失败", e);
								}

								@Override
								public void onError(CampusException e) {
									isUploaded = false;
									MyLog.e("CAMPUS", "上传图片失败:http status code="+e.getStatusCode(), e);
								}

								@Override
								public void onComplete(String response) {
									try {
										JSONObject photoJson = new JSONObject(
												response);
										// An id missing from the response is recorded as an empty
										// string.
										photosId.add(photoJson.optString("id",""));
										JSONObject sizesJson = new JSONObject(
												photoJson.getString("sizes"));
										// Each uploaded photo adds one object holding its four
										// size URLs to the open "photos" array.
										jsonStr.object();
										jsonStr.key("small");
										jsonStr.value(sizesJson
												.getString("small"));
										jsonStr.key("medium");
										jsonStr.value(sizesJson
												.getString("medium"));
										jsonStr.key("large");
										jsonStr.value(sizesJson
												.getString("large"));
										jsonStr.key("full");
										jsonStr.value(sizesJson
												.getString("full"));
										jsonStr.endObject();
										imageUploadedUrls.add(sizesJson
												.getString("full"));
									} catch (JSONException e) {
										isUploaded = false;
										MyLog.e("CAMPUS", "json解析失败", e);
									}

								}

							}, url.replaceFirst("file://", ""), BaseApplication
									.getCampus().getPhoneAlbum(),
									mMultimediaMsgType.getName());
							// The flag is read as soon as uploadPhoto returns; if it is false the
							// run sends -98 and stops, so no notice is created.
							if (!isUploaded) {
								success = false;
								handler.sendEmptyMessage(-98);
								return;
							}
						}

						jsonStr.endArray();
					}
					// Empty text falls back to the current date, a space and the type name, so the
					// text branch below is always taken.
					if (TextUtils.isEmpty(homeworkMsg.content_text)) {
						homeworkMsg.content_text = Tools.convert2String(System
								.currentTimeMillis())
								+ " "
								+ mMultimediaMsgType.getName();
					}
					if (!TextUtils.isEmpty(homeworkMsg.content_text)) {
						jsonStr.key("text");
						jsonStr.value(homeworkMsg.content_text);
						// Closes the root object; jsonStr is complete from here on and is parsed
						// or copied whole below.
						jsonStr.endObject();
						ClasszonesAPI classzonesAPI = new ClasszonesAPI();
						String type = "";
						String title = "";
						// Maps the message type to the server type string and a title of the date
						// plus the type name; any other type leaves both empty.
						if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.HOMEWORK
								.getValue()) {
							type = "homework";
							title = Tools.convert2String(System
									.currentTimeMillis())
									+ " "
									+ MultimediaMsg.MsgType.HOMEWORK.getName();
						} else if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.NOTICE
								.getValue()) {
							type = "notice";
							title = Tools.convert2String(System
									.currentTimeMillis())
									+ " "
									+ MultimediaMsg.MsgType.NOTICE.getName();
						}
						// Message -4 switches the dialog text to sending this type.
						handler.sendEmptyMessage(-4);
						// One createNotice call per class. Each callback overwrites the shared
						// homeworkMsg with the server's id, created_at and title, then stores a
						// MultimediaMsg for that class.
						for (Map<String, Classzone> map : classList) {
							final Classzone sc = map.get("class");
							classzonesAPI.createNotice(new RequestListener() {

								@Override
								public void onComplete(String response) {
									try {
										// Expects the response to carry the created notice at
										// notices[0].notice.
										JSONObject notice = new JSONObject(response).getJSONArray("notices")
												.getJSONObject(0).getJSONObject("notice");
										homeworkMsg.id = notice.optString("id", "");
										homeworkMsg.time = notice
												.optString("created_at", "");
										homeworkMsg.date = Tools
												.convert2String(notice.optLong(
														"created_at", 0));
										// content_video is filled with the notice title returned
										// by the server.
										homeworkMsg.content_video = notice
												.optString("title", "");
										JSONObject jsonObj = new JSONObject(
												jsonStr.toString());
										if (jsonObj.has("photos")) {
											homeworkMsg.content_photo = jsonObj
													.getString("photos");
										}
										homeworkMsg.read = 1;
										homeworkMsg.classId = sc.id;
										homeworkMsg.className = sc.name;
										dbManager.newMultimediaMsg(homeworkMsg);
										success = true;
									} catch (JSONException e) {
										MyLog.e("CAMPUS",
												"发送班级通知/作业json解析失败", e);
									}

								}

								@Override
								public void onIOException(IOException e) {
									success = false;
									MyLog.e("CAMPUS",
											"发送班级通知/作业失败", e);
								}

								@Override
								public void onError(CampusException e) {
									success = false;
									MyLog.e("CAMPUS",
											"发送班级通知/作业失败", e);
								}

							}, sc.id, type, homeworkMsg.content_text, "",
									title, photosId);
							// If success was not set by the time createNotice returns, the run
							// reports -97 and skips the remaining classes.
							if (!success) {
								handler.sendEmptyMessage(-97);
								return;
							}
						}
					}
					// The Sms record stores the whole JSON under the comma-joined class tags; its
					// time is parsed from homeworkMsg.time, which holds the server's created_at
					// after the notice callbacks.
					final Sms sms = new Sms();
					sms.linkman = homeworkMsg.linkman;
					sms.linkman_name = homeworkMsg.linkman_name;
					sms.type = Sms.Type.SEND.getValue();
					sms.time = Long.parseLong(homeworkMsg.time);
					sms.content = jsonStr.toString();
					sms.read = true;
					sms.belong = String.valueOf(BaseApplication.getCampus()
							.getUserId());
					sms.uid = homeworkMsg.id;
					sms.content_type = mMultimediaMsgType.getValue();
					dbManager.newSms(sms);
					// Pushes to the tag value made of the class tags, with the JSON as the custom
					// message body and the user id as its title.
					if (classList != null && classList.size() > 0) {
						JPushMessage jpushMessage = new JPushMessage();
						jpushMessage.receiverType = ReceiverType.Tag.getValue();
						jpushMessage.receiverValue = homeworkMsg.linkman;
						jpushMessage.msgType = MsgType.CustomMessage.getValue();
						JPushMessage.CustomMessage msgContent = new JPushMessage.CustomMessage();
						msgContent.message = jsonStr.toString();
						msgContent.title = String.valueOf(BaseApplication
								.getCampus().getUserId());
						msgContent.content_type = ContentType.SimpleText.name();
						jpushMessage.customMessage = msgContent;
						jpushMessage.uid = sms.uid;

						// Extras repeat the Sms uid, content type and send time so the receiving
						// side can identify the message.
						JSONStringer extra = new JSONStringer();
						try {
							extra.object();
							extra.key("jpush_message_uid");
							extra.value(sms.uid);
							extra.key("jpush_message_content_type");
							extra.value(sms.content_type);
							extra.key("jpush_message_send_time");
							extra.value(sms.time);
							extra.endObject();
							jpushMessage.customMessage.extras = extra.toString();
						} catch (JSONException e) {
							MyLog.e("CAMPUS", "构建 json字符串失败", e);
						}
						// A push failure is only logged and does not change success; errcode
						// NOERROR marks the stored Sms as sent.
						JPushAPI.sendMsg(jpushMessage, new RequestListener() {

							@Override
							public void onIOException(IOException e) {
								MyLog.e("CAMPUS", "发送消息失败", e);

							}

							@Override
							public void onError(CampusException e) {
								MyLog.e("CAMPUS", "发送消息失败", e);

							}

							@Override
							public void onComplete(String response) {
								try {
									JSONObject json = new JSONObject(response);
									int errcode = json.optInt("errcode");
									ErrorCode code = ErrorCode
											.getErrorCode(errcode);
									if (code.value() == ErrorCode.NOERROR
											.value()) {
										dbManager.updateSmsSendState(sms.uid,
												Sms.SendState.Success.getValue());
									}
								} catch (JSONException e) {
									MyLog.e("CAMPUS", "发送消息 json解析失败",
											e);
								}
							}
						});
					}

				}
				// On success, -99 dismisses the dialog and 0 then finishes the activity.
				if (!success) {
					handler.sendEmptyMessage(-97);
				} else {
					handler.sendEmptyMessage(-99);
					handler.sendEmptyMessage(0);
				}
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "json解析失败", e);
			}

		}
	};
	
	/**
	 * Sets the grid width to item count times column width, e.g. three classes take three 112dp
	 * cells in pixels.
	 */
	private void initClassListView() {
		ClasszoneAdapter2 adapter = new ClasszoneAdapter2(this);

		int width = adapter.data.size() * columnWidth_px;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mClasszonesGridView.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		params.width = width;
		mClasszonesGridView.setLayoutParams(params);

		mClasszonesGridView.setAdapter(adapter);
		mClasszonesGridView.setOnItemClickListener(new ClassItemClickListener());
	}
	
	/**
	 * Tapping a class removes it from the selection and shrinks the grid width to match the new
	 * count.
	 */
	class ClassItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ClasszoneAdapter2 sca = (ClasszoneAdapter2) mClasszonesGridView
					.getAdapter();
			sca.data.remove(position);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mClasszonesGridView.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			params.width = sca.data.size() * columnWidth_px;
			mClasszonesGridView.setLayoutParams(params);
			sca.notifyDataSetChanged();
		}

	}
	
	/**
	 * Inserts the picked classes before the last existing item, or at index 0 when the grid is
	 * empty. E.g. with 3 items they go in at index 2, then the width is recomputed.
	 */
	private void addClass(List<Map<String, Classzone>> classList) {
		if (classList == null || classList.size() == 0) {
			return;
		}
		ClasszoneAdapter2 adapter = (ClasszoneAdapter2) mClasszonesGridView
				.getAdapter();
		int count = adapter.data.size();
		int i = 0;
		if (count > 0) {
			i = count - 1;
		}
		adapter.data.addAll(i, classList);
		int width = adapter.data.size() * columnWidth_px;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mClasszonesGridView
				.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		params.width = width;
		mClasszonesGridView.setLayoutParams(params);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Wraps each of the user's campus classes in a map under the key "class", the shape the
	 * adapter and ClasszoneActivity use; returns an empty list when there are none.
	 */
	private LinkedList<Map<String, Classzone>> getClassList() {
		List<Classzone> classes = BaseApplication.getCampus().getClasszones();
		LinkedList<Map<String, Classzone>> classList = new LinkedList<Map<String, Classzone>>();
		if (classes == null || classes.size() <= 0) {
			return classList;
		}

		Map<String, Classzone> map;
		for (Classzone cls : classes) {
			map = new HashMap<String, Classzone>();
			map.put("class", cls);
			classList.add(map);
		}
		return classList;
	}
	
	/**
	 * Returns all campus classes minus those whose "class" entry equals a selected one, as decided
	 * by Classzone.equals.
	 */
	private ArrayList<Map<String, Classzone>> getUnSelectedClass() {
		ClasszoneAdapter2 adapter = (ClasszoneAdapter2) mClasszonesGridView
				.getAdapter();
		List<Map<String, Classzone>> selectedList = adapter.data;
		ArrayList<Map<String, Classzone>> rtv = new ArrayList<Map<String, Classzone>>();
		rtv.addAll(this.getClassList());
		Iterator<Map<String, Classzone>> it = rtv.iterator();
		Map<String, Classzone> next;
		while (it.hasNext()) {
			next = it.next();
			for (Map<String, Classzone> selected : selectedList) {
				if (next.get("class").equals(selected.get("class"))) {
					it.remove();
					break;
				}
			}
		}
		return rtv;
	}
	
	/**
	 * Holds the activity weakly and applies progress codes posted by sendThread on the main
	 * thread: codes of 0 or below are stages, higher codes are photo numbers.
	 */
	private static class MyHandler extends Handler{
		private WeakReference<Homework> mOuter; 
		
		public MyHandler(Homework activity) {
			mOuter = new WeakReference<Homework>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final Homework outer = mOuter.get();
			if (msg.what < 1) {
				switch (msg.what) {
				case -1:
					outer.progressDialog.setMessage("开始上传图片......");
					break;
				// Marks success, asks other screens to refresh and finishes; onDestroy then clears
				// the saved draft.
				case 0:
					outer.success = true;
					Intent refresh = new Intent(JPushConfig.REFRESH_UI);
					outer.sendBroadcast(refresh);
					outer.finish();
					break;
				case -99:
					outer.progressDialog.setMessage("发送完毕");
					outer.progressDialog.dismiss();
					break;
				case -97:
					outer.progressDialog.setMessage("发送失败，请检查网络是否正常");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "发送失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
					break;
				case -98:
					outer.progressDialog.setMessage("图片上传失败，请检查网络是否正常");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "图片上传失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
					break;
				case -4:
					outer.progressDialog.setMessage("开始发送"+outer.mMultimediaMsgType.getName());
					break;
				}
			} else {
				outer.progressDialog.setMessage("正在上传第" + msg.what + "张图片...");
			}
		};
	}
	
	/**
	 * Reads the full display width in pixels from the default display metrics.
	 */
	private int widthPixels() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	@Override
	public void back(View v) {
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the send button enabled opens ConfirmDialog titled with the type name under
		// request 8; otherwise the activity finishes. The key counts as handled in both cases.
		boolean bActive = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSendBtn.isEnabled()) {
				Intent intent = new Intent(this, ConfirmDialog.class);
				intent.putExtra("title",
						mMultimediaMsgType.getName());
				this.startActivityForResult(intent,
						8);
			} else {
				this.finish();
			}
		} else {
			bActive = super.onKeyDown(keyCode, event);
		}
		return bActive;
	}
	
	/**
	 * Applies the list left in the image viewer: an empty or missing list hides the grid, empties
	 * imageUrls and blanks the stored image draft.
	 */
	private void afreshShowImage(Intent data) {
		ArrayList<String> files = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			files = bundle.getStringArrayList("dataList");
		}
		if (files == null || files.size() == 0) {
			mImageGridViewLL.setVisibility(View.GONE);
			imageUrls.removeAll(imageUrls);
			this.getPreferences(MODE_PRIVATE).edit()
					.putString(CONTENT_IMAGE_KEY, "").commit();
		} else {
			// A list of the same size is treated as unchanged; otherwise it replaces imageUrls and
			// the adapter data, and the height is recomputed.
			if(files.size() != imageUrls.size()){
				imageUrls = files;
				imageAdapter.setData(files);
				imageAdapter.notifyDataSetChanged();
				this.computeHeight();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		this.getPreferences(MODE_PRIVATE).edit()
				.putString(CONTENT_TEXT_KEY, mEditText.getText().toString())
				.commit();
		if (imageUrls != null && imageUrls.size() > 0) {
			StringBuilder paths = new StringBuilder();
			for (int i = 0; i < imageUrls.size(); i++) {
				paths.append(imageUrls.get(i));
				if (i < imageUrls.size() - 1) {
					paths.append("#");
				}
			}
			this.getPreferences(MODE_PRIVATE).edit()
					.putString(CONTENT_IMAGE_KEY, paths.toString()).commit();
		}
		
	}
	
	/**
	 * Restores the text on every resume, but rebuilds images only while imageUrls is null, so a
	 * later resume does not add the same photos twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String content_text = this.getPreferences(MODE_PRIVATE).getString(
				CONTENT_TEXT_KEY, "");
		mEditText.setText(content_text);
		String content_image = this.getPreferences(MODE_PRIVATE).getString(
				CONTENT_IMAGE_KEY, "");
		if (!TextUtils.isEmpty(content_image) && imageUrls == null) {
			String[] paths = content_image.split("#");
			ArrayList<String> imagesPath = new ArrayList<String>();
			for (int i = 0; i < paths.length; i++) {
				imagesPath.add(paths[i]);
			}
			this.showMutilImage(imagesPath);
		}
	}
}

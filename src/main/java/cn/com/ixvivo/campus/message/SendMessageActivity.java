/*
 * Lets the user compose a homework or a notice (chosen by the "MultimediaMsgType" intent extra)
 * from text and photos, pick one or more classes, and send it. Tapping send validates the input on
 * the UI thread, then send() runs on a new thread: it uploads each photo, creates one notice per
 * selected class, stores the result locally as a MultimediaMsg and an Sms, and pushes a JPush
 * custom message tagged with the class ids. The worker reports to MyHandler on the UI thread
 * through integer codes: positive values are the index of the photo being uploaded, negative
 * values are stages or failures, and 0 closes the screen. The fields success and isUploaded are
 * shared by the worker thread and the request callbacks, and they decide which code gets posted.
 */
package cn.com.ixvivo.campus.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.classzones.ClasszonesAdapter;
import cn.com.ixvivo.campus.classzones.SendHomeworkImageAdapter;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.jpush.ContentType;
import cn.com.ixvivo.campus.jpush.ErrorCode;
import cn.com.ixvivo.campus.jpush.JPushAPI;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.db.entity.JPushMessage;
import cn.com.ixvivo.campus.jpush.MsgType;
import cn.com.ixvivo.campus.jpush.ReceiverType;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.ClasszonesAPI;
import cn.com.ixvivo.campus.sdk.android.api.PhotosAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.ImageViewPagerDelete;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 发布作业/通知
 *
 */
public class SendMessageActivity extends BaseActivity {

	/**
	 * Used as the number of class cells per grid row when a count is turned into rows: 7 classes
	 * give 7/3 = 2 full rows plus 1 for the remainder, so 3 rows.
	 */
	private static final int GRIDE_CLASSZONE_ROW_NUM = 3;
	/**
	 * Number of image cells per row, used the same way in computeHeight.
	 */
	private static final int GRIDE_IMAGE_ROW_NUM = 3;
	private ImageButton mPhotoButton;
	private Button mSendButton;
	private GridView mClasszonesGridView;
	private GridView mImageGV;
	private MyEditText mEditText;
	TextView mTitle;

	private ClasszonesAdapter mClasszonesAdapter;

	private SendHomeworkImageAdapter imageAdapter;

	private ProgressDialog progressDialog;

	private MyHandler mHandler;
	/**
	 * Written by the worker thread and the request callbacks and read after each createNotice call
	 * and at the end of send(). false makes the worker post -97 and true makes it post -99 and
	 * then 0. Handler code 0 also sets it to true.
	 */
	public boolean  success;
	
	private MultimediaMsg.MsgType mMultimediaMsgType;//消息类型，具体类型见该类定义
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.send_homework);


		initView();
		setListener();
		intData();
		mHandler = new MyHandler();
		// Without the extra the screen defaults to HOMEWORK.
		int msgType = getIntent().getIntExtra("MultimediaMsgType", MultimediaMsg.MsgType.HOMEWORK.getValue());
		mMultimediaMsgType = MultimediaMsg.MsgType.getMsgType(msgType);
		
		// Any other type keeps the title and hint from the layout.
		if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.HOMEWORK.getValue()) {
			mTitle.setText(R.string.homework);
			mEditText.setHint(R.string.hint_homework);
		} else if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.NOTICE.getValue()) {
			mTitle.setText(R.string.notice);
			mEditText.setHint(R.string.hint_notice);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop(); 
	}

	@Override
	protected void onDestroy() {
		// A showing dialog is dismissed before destruction so its window is not leaked. Nulling it
		// makes MyHandler drop later non-zero codes from a worker that is still running.
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 4 returns one photo under "path" and code 7 returns several under "selectedPic".
		// Results for code 9 from the image viewer are not handled here.
		switch (requestCode) {
		case 4:
			if(resultCode == Activity.RESULT_OK){
				showImage(data);
			}
			break;

		case 7:
			if(resultCode == Activity.RESULT_OK){
				showMutilImage(data);
			}
			
		default:
			break;
		}
	}

	private void initView() {
		mPhotoButton = (ImageButton) findViewById(R.id.homework_photo_btn);
		mSendButton = (Button) findViewById(R.id.homework_send_btn);
		mClasszonesGridView = (GridView) findViewById(R.id.classzones_grid);
		mEditText = (MyEditText) findViewById(R.id.homework_sendmessage);
		mTitle = (TextView) findViewById(R.id.homework_title);
		mImageGV = (GridView) findViewById(R.id.homework_send_image_content_gv);
		// Reads the class list straight from the application because the adapter is only created
		// later in intData().
		computeClassZoneGridHeight();

	    // Created once and reused: sendHomework() shows it and MyHandler updates and dismisses it.
	    progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("准备发送......");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

	}

	private void setListener() {
		mPhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				btnCamera(v);
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				sendHomework();
			}
		});
		
		
		// Opens the viewer on the current image list at the tapped position. The cast only works
		// if getImageUrls() returns an ArrayList at runtime.
		mImageGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent imageIntent = new Intent(SendMessageActivity.this, ImageViewPagerDelete.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("dataList", (ArrayList<String>)imageAdapter.getImageUrls());
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				imageIntent.putExtras(bundle);
				startActivityForResult(imageIntent, 9);
			}
		});
	}

	private List<Classzone> getClasszones() {
		return BaseApplication.getCampus().getClasszones();
	}

	private void intData() {
		// Sets the inherited dirPath field to a folder for each day, for example
		// <root>/camera/homework/<short date>/.
		dirPath = new StringBuilder(String.valueOf(BaseApplication.fileRootPath))
				.append(File.separator).append("camera").append(File.separator)
				.append("homework").append(File.separator)
				.append(Tools.convert2ShortDate(System.currentTimeMillis())).append(File.separator).toString();
		
		mClasszonesAdapter = new ClasszonesAdapter(this, getClasszones());
		mClasszonesGridView.setAdapter(mClasszonesAdapter);
		
		
		
		
		imageAdapter = new SendHomeworkImageAdapter(this);
		mImageGV.setAdapter(imageAdapter);
		
		
	}

	@Override
	public void back(View v) {
		back();
	}




	private void back() {

			// Asks for confirmation when either adapter reports items and otherwise closes at
			// once.
			if (mClasszonesAdapter.getCount()>0||imageAdapter.getCount()>0) {
				showExitDialog();
			}else{
				finish();
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean rc;
		// Repeats are ignored, so holding the back key opens only one dialog.
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			rc = true;
		} else {
			rc = super.onKeyDown(keyCode, event);
		}

		return rc;
	}

	
	@Override
	public void btnCamera(View view) {
		
		// Nine images is the cap. With 4 already added, picCount becomes 5 so the inherited picker
		// allows at most 5 more.
		if(imageAdapter.getImageUrls().size()>=9){
			Toast.makeText(this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
		}else{
			picCount = 9 - imageAdapter.getImageUrls().size();
			super.btnCamera(view);
		}
		
	}
	
	
	private void showImage(Intent data) {
		Bundle bundle = data.getExtras();
		String path = "";
		if (bundle != null) {
			path = bundle.getString("path");
		}
		path = "file://" + path;
		imageAdapter.add(path);
		Log.d("liuy", "imageAdapter size:"+imageAdapter.getImageUrls().size());
		imageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 根据图片数量计算gridview高度
	 * @param view
	 * @param size
	 */
	private void computeHeight(View view, int size){
		
		// The params are read from the given view, but the result is applied to mImageGV.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Rows are rounded up: 5 images give 1 full row plus 1, so 2 rows and a height of 2*80+4 =
		// 164 dp.
		int rowNum = size/GRIDE_IMAGE_ROW_NUM;
		if(size%GRIDE_IMAGE_ROW_NUM != 0 ){
			rowNum++;
		}
		layoutParams.height = Tools.dp2px(this, rowNum * 80 + 4);
		mImageGV.setLayoutParams(layoutParams);
	}
	
	private void computeClassZoneGridHeight(){
		ViewGroup.LayoutParams layoutParams = mClasszonesGridView.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int size = getClasszones().size();
		int rowNum = size/GRIDE_CLASSZONE_ROW_NUM ;
		if(size%GRIDE_CLASSZONE_ROW_NUM != 0 ){
			rowNum++;
		}
		// The height is only overridden above three rows. For example 10 classes give 4 rows and
		// 4*74+4 = 300 dp, while up to 9 classes keep the layout's own height.
		if(rowNum > 3)
		layoutParams.height = Tools.dp2px(this, rowNum * 74 + 4);
		mClasszonesGridView.setLayoutParams(layoutParams);
	}
	private void showMutilImage(Intent data){
		ArrayList<String> localImageUrls = new ArrayList<String>();
		ArrayList<String> imageUrls = new ArrayList<String>();
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			localImageUrls = bundle.getStringArrayList("selectedPic");
		}
		
		for(String url : localImageUrls){
			String imageUrl = "file://" + url;
			imageUrls.add(imageUrl);
		}
		
		showMutilImage(imageUrls);
	}
	private void showMutilImage(ArrayList<String> imageUrls) {
		imageAdapter.addAll(imageUrls);
		Log.d("liuy", "imageAdapter size:"+imageAdapter.getImageUrls().size());
		imageAdapter.notifyDataSetChanged();
	}




	
	/**
	 * Built in onCreate on the main thread, so it runs on the main looper and can touch views for
	 * the worker thread.
	 */
	class MyHandler extends Handler{
		
		
		@Override
		public void handleMessage(Message msg) {
			// Once onDestroy has nulled the dialog, only code 0 still gets through, and it
			// broadcasts and finishes.
			if(progressDialog==null&&msg.what!=0){
				return;
			}
			// Positive codes are the 1-based index of the photo now uploading, posted by the
			// upload loop.
			if(msg.what>0){
				progressDialog.setMessage("正在上传第"+msg.what+"张图片...");
			}else {
				switch (msg.what) {
				// Posted right before 0 when the whole send has succeeded.
				case -99:
					progressDialog.setMessage("发送完毕");
					progressDialog.dismiss();
					break;

				// Posted when any photo upload fails. No notice is created in that case.
				case -98:
					progressDialog.setMessage("图片上传失败，请检查网络是否正常");
					progressDialog.dismiss();
					Toast.makeText(SendMessageActivity.this,"图片上传失败，请检查网络是否正常",Toast.LENGTH_SHORT).show();
					break;

				// Posted when a class notice fails, when JSON building fails, or when success is
				// still false at the end.
				case -97:
					progressDialog.setMessage("发送失败，请检查网络是否正常");
					progressDialog.dismiss();
					Toast.makeText(SendMessageActivity.this,"发送失败，请检查网络是否正常",Toast.LENGTH_SHORT).show();
					break;

				case -4:
					
					progressDialog.setMessage("开始发送"+mMultimediaMsgType.getName());
					Toast.makeText(SendMessageActivity.this,"开始发送",Toast.LENGTH_SHORT).show();
					
					break;
				case -1:
					
					progressDialog.setMessage("开始上传图片......");
					
					break;
				// Final success step: broadcasts REFRESH_UI so listening screens reload, then
				// closes this one.
				case 0:
					success = true;
					Intent intent = new Intent(JPushConfig.REFRESH_UI);
					SendMessageActivity.this.sendBroadcast(intent);
					SendMessageActivity.this.finish();
					break;

				default:
					break;
				}
			}

		};
	}

	
	/**
	 * Holds the full-size URL of each photo uploaded in the current send. It is recreated for each
	 * send.
	 */
	private ArrayList<String>  imageUploadedUrls;
	/**
	 * Any failing upload callback clears it. The upload loop checks it after each photo.
	 */
	boolean  isUploaded = true;
	private void sendHomework(){

		// At least one class must be selected, and then text or at least one image is required.
		if(mClasszonesAdapter.getSelectClasszone().size() == 0){
			Toast.makeText(this, "请先选择班级", Toast.LENGTH_LONG).show();
		}else{
			
			String textContext = "";
			Editable textContextEditable = mEditText.getText();
			if(textContextEditable != null){
				textContext = textContextEditable.toString();
			}
			if((imageAdapter.getImageUrls() == null || imageAdapter.getImageUrls().size() == 0)&&TextUtils.isEmpty(textContext)){
				Toast.makeText(this, "请输入作业信息或者您可以拍下作业信息的照片", Toast.LENGTH_LONG).show();
			}else{
				
				final MultimediaMsg homeworkMsg = new MultimediaMsg();
				// The local id and time are replaced by the createNotice response for each class
				// that succeeds.
				homeworkMsg.id = Tools.uid();
				homeworkMsg.type = Sms.Type.SEND.getValue();
				homeworkMsg.msgtype = mMultimediaMsgType.getValue();
				
				long currentTime = System.currentTimeMillis();
				homeworkMsg.time = String.valueOf(currentTime);
				homeworkMsg.date = Tools.convert2String(currentTime); 
				homeworkMsg.belong = String.valueOf(BaseApplication.getCampus().getUserId());
				
				StringBuilder classId = new StringBuilder();
				StringBuilder className = new StringBuilder();
				for(Classzone sc :mClasszonesAdapter.getSelectClasszone()){
					// For classes 12 and 15 this builds "productclasszone_12,productclasszone_15".
					// The check above guarantees at least one class, so removing the trailing
					// comma is always in range. The same list later becomes the JPush tag value.
					classId.append("productclasszone_").append(sc.id).append(",");
					className.append(sc.name).append(",");
				}
				homeworkMsg.linkman = classId.substring(0,classId.length()-1);
				homeworkMsg.linkman_name = className.substring(0,className.length()-1);
				
				if(!TextUtils.isEmpty(textContext)){
					homeworkMsg.content_text = textContext;
				}
				Intent intent = new Intent(
						JPushConfig.REFRESH_UI);
				sendBroadcast(intent);
				// Shown on the UI thread before the worker starts. Because it cannot be cancelled,
				// it blocks further taps until a handler code dismisses it.
				progressDialog.show();
				send(homeworkMsg);

			}
			
		}
	}

	private void send(final MultimediaMsg homeworkMsg) {
		
		// Runs on its own thread, so all UI changes must go through mHandler.
		Runnable sendThread = new Runnable() {
			ArrayList<String> photosId;
			@Override
			public void run() {
				try {
					photosId = new ArrayList<String>();
					final DbManager dbManager = BaseApplication.getDbManager();
					// A single stringer builds the whole payload in order: the object opens here,
					// the upload callbacks fill the "photos" array, "text" is added, and the
					// object closes before createNotice. Steps out of order make JSONStringer
					// throw JSONException, which the outer catch turns into -97.
					final JSONStringer jsonStr = new JSONStringer();
					jsonStr.object();
					if (homeworkMsg != null) {

						if (imageAdapter.getImageUrls() != null
								&& imageAdapter.getImageUrls().size() > 0) {
							// Reset for each send because the field keeps its value from the
							// previous attempt.
							isUploaded = true;
							imageUploadedUrls = new ArrayList<String>();
							mHandler.sendEmptyMessage(-1);
							
							
							jsonStr.key("photos");
							jsonStr.array();
							PhotosAPI api = new PhotosAPI(BaseApplication
									.getCampus().getAccessToken());
							int currentImage = 0;
							for (String filePath : imageAdapter.getImageUrls()) {
								// Posts 1, 2, 3 … before each upload so the dialog shows which
								// photo is in progress.
								mHandler.sendEmptyMessage(++currentImage);
								api.uploadPhoto(new RequestListener() {

									@Override
									public void onIOException(IOException e) {
										isUploaded = false;
										MyLog.e("CAMPUS", "上传图片失败", e);
									}

									@Override
									public void onError(CampusException e) {
										isUploaded = false;
										MyLog.e("CAMPUS",
												"上传图片失败:http status code="+e.getStatusCode(), e);
									}

									@Override
									public void onComplete(String response) {
										try {
											JSONObject result = new JSONObject(response);
											// The collected photo ids are passed to every
											// createNotice call.
											photosId.add(result.optString("id", ""));
											// "sizes" arrives as a JSON string that must be parsed
											// again. Each photo becomes {small, medium, large,
											// full} in the array.
											JSONObject sizes = new JSONObject(result.getString("sizes"));
											
											jsonStr.object();
											jsonStr.key("small");
											jsonStr.value(sizes.getString("small"));
											jsonStr.key("medium");
											jsonStr.value(sizes.getString("medium"));
											jsonStr.key("large");
											jsonStr.value(sizes.getString("large"));
											jsonStr.key("full");
											jsonStr.value(sizes.getString("full"));
											jsonStr.endObject();
											imageUploadedUrls.add(sizes.getString("full"));
										} catch (JSONException e) {
											isUploaded = false;
											MyLog.e("CAMPUS", "json解析失败", e);
										}

									}
								}, filePath.replaceFirst("file://", ""), BaseApplication.getCampus().getPhoneAlbum(),mMultimediaMsgType.getName());
								// Stops at the first failure, using the flag the callbacks just
								// set.
								if(!isUploaded){
									break;
								}
							}
							// The array is closed before the failure check, so the stringer stays
							// balanced whichever way the loop ended.
							jsonStr.endArray();
							if(!isUploaded){
								success = false;
								mHandler.sendEmptyMessage(-98);
								return;
							}
						}
						
						// Without typed text, the body becomes the current date plus the type
						// name, such as "<date> homework".
						if(TextUtils.isEmpty(homeworkMsg.content_text)){
							homeworkMsg.content_text =  Tools.convert2String(System.currentTimeMillis())+" "+mMultimediaMsgType.getName();
						}
						

						if (!TextUtils.isEmpty(homeworkMsg.content_text)) {


							jsonStr.key("text");
							jsonStr.value(homeworkMsg.content_text);

							
							
							jsonStr.endObject();
							
							ClasszonesAPI classzonesAPI = new ClasszonesAPI(
									BaseApplication.getCampus().getAccessToken());
							String type = "";
							String title = "";
							// Maps the message type to the server's "homework" or "notice" type
							// and a dated title. Other types send an empty type and title.
							if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.HOMEWORK
									.getValue()) {
								type = "homework";
								title = Tools.convert2String(System.currentTimeMillis())+" "+MultimediaMsg.MsgType.HOMEWORK.getName();
							}else if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.NOTICE
									.getValue()) {
								type = "notice";
								title = Tools.convert2String(System.currentTimeMillis())+" "+MultimediaMsg.MsgType.NOTICE.getName();
							}
							mHandler.sendEmptyMessage(-4);
							// One request per selected class. Each success overwrites the shared
							// homeworkMsg with that class's id, time and class fields and stores a
							// separate row from it.
							for(final Classzone sc:mClasszonesAdapter.getSelectClasszone()){
								classzonesAPI.createNotice(new RequestListener() {
									
									@Override
									public void onIOException(IOException e) {
										success  = false;
										MyLog.e("CAMPUS", "发送班级通知/作业失败", e);
									}
									
									@Override
									public void onError(CampusException e) {
										success = false;
										MyLog.e("CAMPUS", "发送班级通知/作业失败", e);
									}
									
									@Override
									public void onComplete(String response) {
										try {
											JSONObject jsonObj = new JSONObject(response);
											homeworkMsg.id = jsonObj.optString("id", "");
											homeworkMsg.time = jsonObj.optString("created_at", "");
											homeworkMsg.date = Tools.convert2String(jsonObj.optLong("created_at", 0));
											homeworkMsg.content_video = jsonObj.optString("title", "");
											// jsonStr was closed earlier, so it parses as a
											// complete object and the photos array is copied out
											// as a string.
											JSONObject jsonObj2 = new JSONObject(jsonStr.toString());
											if(jsonObj2.has("photos")){
												homeworkMsg.content_photo = jsonObj2.getString("photos");
											}
											homeworkMsg.read = 1;
											homeworkMsg.classId = sc.id;
											homeworkMsg.className = sc.name;
											dbManager.newMultimediaMsg(homeworkMsg);
											success = true;
										} catch (JSONException e) {
											MyLog.e("CAMPUS", "发送班级通知/作业json解析失败", e);
										}
									}
								}, sc.id, type, homeworkMsg.content_text, "", title, photosId
										);
								// Stops at the first class that fails, so later classes are not
								// sent.
								if(!success){
									mHandler.sendEmptyMessage(-97);
									return;
								}
							}
						}
						// parseLong needs homeworkMsg.time to be numeric. By now it holds
						// created_at from the last class response.
						final Sms sms = new Sms();
						sms.linkman = homeworkMsg.linkman;
						sms.linkman_name = homeworkMsg.linkman_name;
						sms.type = Sms.Type.SEND.getValue();
						sms.time = Long.parseLong(homeworkMsg.time);
						sms.content = jsonStr.toString();
						sms.read = true;
						sms.belong = String.valueOf(BaseApplication.getCampus().getUserId());
						sms.uid = homeworkMsg.id;
						sms.content_type = mMultimediaMsgType.getValue();
						// The Sms is stored before the push. Its send state changes to Success
						// only when JPush answers with NOERROR.
						dbManager.newSms(sms);
						if (mClasszonesAdapter.getSelectClasszone() != null && mClasszonesAdapter.getSelectClasszone().size() > 0) {
							JPushMessage jpushMessage = new JPushMessage();
							// Addresses the push by tag, using the same comma-separated class ids
							// as linkman.
							jpushMessage.receiverType = ReceiverType.Tag.getValue();
							jpushMessage.receiverValue = homeworkMsg.linkman;
							jpushMessage.msgType = MsgType.CustomMessage.getValue();
							JPushMessage.CustomMessage customMessage = new JPushMessage.CustomMessage();
							customMessage.message = jsonStr.toString();
							// The custom message title carries the sender's user id.
							customMessage.title = String
									.valueOf(BaseApplication.getCampus().getUserId());
							customMessage.content_type = ContentType.SimpleText
									.name();
							jpushMessage.customMessage = customMessage;
							jpushMessage.uid = sms.uid;
							// The extras repeat the uid, content type and send time, so a receiver
							// can match the push to the stored Sms.
							JSONStringer jsonStringer2 = new JSONStringer();
							try {
								jsonStringer2.object();
								jsonStringer2.key("jpush_message_uid");
								jsonStringer2.value(sms.uid);

								jsonStringer2.key("jpush_message_content_type");
								jsonStringer2.value(sms.content_type);

								jsonStringer2.key("jpush_message_send_time");
								jsonStringer2.value(sms.time);

								jsonStringer2.endObject();
								jpushMessage.customMessage.extras = jsonStringer2.toString();
							} catch (JSONException e) {
								MyLog.e("CAMPUS", "构建 json字符串失败", e);
							}
							// The push result never changes success. Its failures are only logged.
							JPushAPI.sendMsg(jpushMessage,
									new RequestListener() {

										@Override
										public void onIOException(IOException e) {
											MyLog.e("CAMPUS", "发送消息失败",
													e);
										}

										@Override
										public void onError(CampusException e) {
											MyLog.e("CAMPUS", "发送消息失败",
													e);
										}

										@Override
										public void onComplete(
												String response) {
											try {
												JSONObject jsonObject = new JSONObject(response);
												int errcode = jsonObject.optInt("errcode");
												ErrorCode errorCode = ErrorCode.getErrorCode(errcode);
												if (errorCode.value() == ErrorCode.NOERROR.value()) {
													dbManager.updateSmsSendState(sms.uid,Sms.SendState.Success.getValue());
												}
											} catch (JSONException e) {
												MyLog.e("CAMPUS",
														"发送消息 json解析失败", e);
											}
										}
									});
						}
					}
					
					// The final outcome: -97 dismisses with an error, while -99 dismisses and 0
					// broadcasts and closes the screen.
					if(success==false){//如果发送失败
						mHandler.sendEmptyMessage(-97);
					}else{//如果发送成功
						mHandler.sendEmptyMessage(-99);
						mHandler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "json解析失败", e);
					success = false;
					mHandler.sendEmptyMessage(-97);
				}
			}
		};
		// Each tap on send starts a new thread.
		new Thread(sendThread).start();
	
	}

	private void showExitDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// The custom layout is set after show(), so it replaces the default content the
		// AlertDialog creates when shown.
		dialog.setContentView(R.layout.easemob_alert_dialog);
		Window window = dialog.getWindow();
		Button cancle = (Button) window.findViewById(R.id.btn_cancel);
		cancle.setVisibility(View.VISIBLE);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		TextView message = (TextView) window.findViewById(R.id.alert_message);
		message.setText("您有未发送的" + mMultimediaMsgType.getName() + "，确定退出吗？");

		TextView title = (TextView) window.findViewById(R.id.title);
		title.setVisibility(View.GONE);
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.cancel();
			}
		});

		// Confirming closes the screen without sending. Cancelling only closes the dialog.
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});
	}
}

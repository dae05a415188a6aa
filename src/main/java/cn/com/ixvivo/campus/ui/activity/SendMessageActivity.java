/*
 * Lets a teacher compose a homework or notice, pick target classes and up to nine pictures, then
 * send it and store it locally. onCreate builds the views, listeners and picture grid, then sets
 * the title and hint from the "MultimediaMsgType" extra. The class picker, album and preview
 * screens return through onActivityResult and update selectedClassList and imageUrls. sendHomework
 * validates the input, builds a MultimediaMsg and passes it to send, which runs on a background
 * task. That task uploads each picture, creates the notice, writes the results to the database and
 * reports progress to MyHandler through numbered messages.
 */
package cn.com.ixvivo.campus.ui.activity;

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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.ImageAdapter;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 教师端发送作业和通知的页面
 */
public class SendMessageActivity extends BaseActivity {
	// REQUEST CODES
	public static final int REQUEST_ADD_CLASSZONE = 0x6;
	/**
	 * Request code for the picture preview screen; its result replaces the whole picture list
	 * through showImage2.
	 */
	public static final int REQUEST_CODE_ALBUM_PREVIEW = 123;
	/**
	 * Sentinel URL for the "add picture" cell in the grid; a click on a cell whose URL equals this
	 * opens the album instead of the preview.
	 */
	public static final String ADD_PIC_URL = ImageDownloader.Scheme.DRAWABLE
			.wrap("2130837518");
	RelativeLayout selectClassLayout;
	RelativeLayout selectFeedbackLayout;
	TextView classListTextView;
	CheckBox isFeedback;
	//选择了哪些班级发通知
	ArrayList<Classzone> selectedClassList = new ArrayList<Classzone>();
	
	private MultimediaMsg.MsgType mMultimediaMsgType;
	private EditText mEditText;
	private Button mSendButton;
	private GridView mImageGV;
	// 最多可以选择的图片数量
	int picCount = 9;
	ImageAdapter imageAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Set to true by the notice listener's onComplete and by handler message 0; send reads it
	 * after createNotice to decide between messages -96/-97 and -99 plus 0.
	 */
	public boolean success;
	/**
	 * Cleared by any failure inside a photo upload listener; send reads it after each upload call
	 * and stops the loop when it is false.
	 */
	boolean isUploaded = true;
	TextView mTitle;

	private MyHandler mHandler;
	/**
	 * Local URLs of the chosen pictures, kept without the add sentinel; the adapter gets a copy
	 * with the sentinel from getListWithAdd.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();

	/**
	 * Created in onCreate, so its messages run on the thread that created the activity, letting
	 * the background send task update the dialog and finish the activity. A positive what is the
	 * number of the picture being uploaded; zero or a negative value selects a stage in the
	 * switch.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Once onDestroy has nulled the dialog, only message 0 still runs; the other messages
			// use the dialog.
			if (progressDialog == null && msg.what != 0) {
				return;
			}
			if (msg.what > 0) {
				progressDialog.setMessage("正在上传第" + msg.what + "张图片...");
			} else {
				switch (msg.what) {
				// Success: tells other screens to refresh through a REFRESH_UI broadcast, then
				// closes this screen.
				case 0:
					success = true;
					Intent intent = new Intent(JPushConfig.REFRESH_UI);
					sendBroadcast(intent);
					finish();
					break;
				case -1:
					progressDialog.setMessage("开始上传图片......");
					break;
				case -4:
					progressDialog.setMessage("开始发送"
							+ mMultimediaMsgType.getName());
					Toast.makeText(SendMessageActivity.this, "开始发送", Toast.LENGTH_SHORT)
							.show();
					break;
				case -96:
					progressDialog.dismiss();
					Toast.makeText(SendMessageActivity.this, "发送失败，请稍候重试",
							Toast.LENGTH_SHORT).show();
					break;
				// Messages -97, -98 and -99 all end the dialog; only -99 is sent on success, and
				// it is sent just before 0.
				case -97:
					progressDialog.setMessage("发送失败，请检查网络是否正常");
					progressDialog.dismiss();
					Toast.makeText(SendMessageActivity.this,
							"发送失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
					break;
				case -98:
					progressDialog.setMessage("图片上传失败，请检查网络是否正常");
					progressDialog.dismiss();
					Toast.makeText(SendMessageActivity.this,
							"图片上传失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
					break;
				case -99:
					progressDialog.setMessage("发送完毕");
					progressDialog.dismiss();
					break;
				}
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_homework);
		initView();
		setListener();
		intData();
		mHandler = new MyHandler();
		// A missing extra defaults to HOMEWORK; only HOMEWORK shows the parent feedback option,
		// and NOTICE hides it.
		int multimediaMsgType = getIntent().getIntExtra("MultimediaMsgType",
				MultimediaMsg.MsgType.HOMEWORK.getValue());
		mMultimediaMsgType = MultimediaMsg.MsgType
				.getMsgType(multimediaMsgType);
		if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.HOMEWORK
				.getValue()) {
			mTitle.setText(R.string.homework);
			mEditText.setHint(R.string.hint_homework);
			selectFeedbackLayout.setVisibility(View.VISIBLE);
		} else if (mMultimediaMsgType.getValue() == MultimediaMsg.MsgType.NOTICE
				.getValue()) {
			mTitle.setText(R.string.notice);
			mEditText.setHint(R.string.hint_notice);
			selectFeedbackLayout.setVisibility(View.GONE);
		}

		// Restores the pictures saved in onSaveInstanceState; this must come after intData, which
		// creates imageAdapter.
		if (savedInstanceState != null) {
			ArrayList<String> addList = savedInstanceState
					.getStringArrayList("selected_pic");
			// set picture back
			imageUrls.addAll(addList);
			imageAdapter.setData(getListWithAdd(imageUrls));
			imageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存启动状态
		outState.putStringArrayList("selected_pic", imageUrls);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Nulling the dialog after dismissing it makes MyHandler ignore progress and failure
		// messages that arrive after the screen is gone.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	// 获取班级的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ADD_CLASSZONE:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The picker returns the full new selection, which replaces the old list
					// rather than adding to it.
					selectedClassList = (ArrayList<Classzone>) bundle
							.get("classList");
					StringBuilder classname = new StringBuilder();
					// The break runs after index 6 has been appended, so at most seven names are
					// shown; for ten classes, the names at indexes 0 to 6 appear, joined by
					// commas.
					for (int i = 0; i < selectedClassList.size(); i++) {
						if (i == 0) {
							classname.append(selectedClassList.get(i).name);
						}
						else{
							classname.append("," + selectedClassList.get(i).name);
						}
						//最多显示七个班级名
						if (i>5)
						{
							break;
						}
					}
					classListTextView.setText(classname);
				}
			}
			break;
		case REQUEST_CODE_ALBUM_PREVIEW:
			// 最后确定选择图片
			if (resultCode == RESULT_OK) {
				// The preview screen returns the pictures still selected, so the list is replaced.
				showImage2(data);
			}
			break;
		case 123456:
			// 添加图片
			if (resultCode == RESULT_OK) {
				// Request code 123456 comes from btnCamera; the album returns only newly picked
				// pictures, so they are appended.
				showImage(data);
			}
			break;
		default:
			break;
		}
	}

	// 初始化UI
	private void initView() {
		isFeedback = (CheckBox) findViewById(R.id.checkBox1);
		mSendButton = (Button) findViewById(R.id.homework_send_btn);
		mEditText = (EditText) findViewById(R.id.homework_sendmessage);
		mTitle = (TextView) findViewById(R.id.homework_title);
		mImageGV = (GridView) findViewById(R.id.homework_send_image_content_gv);
		selectClassLayout = (RelativeLayout) findViewById(R.id.select_class);
		selectFeedbackLayout = (RelativeLayout) findViewById(R.id.select_parentfeedback);
		classListTextView = (TextView) findViewById(R.id.classlist);
		// 默认选第一个班级
		classListTextView.setText(BaseApplication.getInstance().classzones.get(0).name);
		// Expects the application's classzone list to have at least one entry; index 0 becomes
		// both the shown name and the initial selection.
		selectedClassList.add(BaseApplication.getInstance().classzones.get(0));

		// Created once and reused for every send; it cannot be cancelled, so it closes only
		// through handler messages or onDestroy.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("准备发送......");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
	}

	private void setListener() {
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendHomework();
			}
		});

		selectClassLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击选择按钮跳转到班级选择页面
				Intent intent = new Intent(SendMessageActivity.this,
						ClasszoneSelectClassActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("classList", BaseApplication.getInstance().classzones);
				bundle.putSerializable("selectedclassList", selectedClassList);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_ADD_CLASSZONE);
			}
		});

		mImageGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter data includes the add sentinel, so the position maps straight to
				// either a picture or the add cell.
				String url = (String) imageAdapter.getData().get(position);
				if (url.equals(ADD_PIC_URL)) {
					// 添加图片
					btnCamera();
				} else {
					// 预览图片
					Intent intent = new Intent(SendMessageActivity.this,
							AlbumImageViewPagerActivity.class);
					// The same list is passed as both the pages and the selection, and MAXNUM
					// equals its size, so the preview can only keep or remove pictures.
					intent.putStringArrayListExtra("page_images", imageUrls);
					intent.putStringArrayListExtra("selected_images",
							imageUrls);
					intent.putExtra("page_indicator", position);
					intent.putExtra("MAXNUM", imageUrls.size());
					startActivityForResult(intent,
							REQUEST_CODE_ALBUM_PREVIEW);
				}
			}
		});
	}

	/**
	 * Returns the classzones from the campus object; the picker and default selection use
	 * BaseApplication.getInstance().classzones instead.
	 */
	private List<Classzone> getClasszones() {
		return BaseApplication.getCampus().getClasszones();
	}

	private void intData() {
		isFeedback.setChecked(true);
		imageAdapter = new ImageAdapter(this, getListWithAdd(imageUrls));
		mImageGV.setAdapter(imageAdapter);
	}

	/**
	 * Appends the add-picture entry to the end of the url list while fewer
	 * than 9 pictures are selected.
	 */
	private ArrayList<String> getListWithAdd(ArrayList<String> data) {
		// Works on a copy, so adding the sentinel never changes imageUrls; for 3 pictures it
		// returns 4 entries with the sentinel last.
		ArrayList<String> result = new ArrayList<String>(data);
		if (data.size() < 9) {
			result.add(ADD_PIC_URL);
		} else {
			// With 9 or more pictures there is no add cell, and the list passed in is returned
			// itself instead of a copy.
			result = data;
		}
		return result;
	}

	@Override
	public void back(View v) {
		back();
	}

	private void back() {
		// Closes at once when nothing was typed and no picture is chosen; otherwise it asks for
		// confirmation first.
		if (TextUtils.isEmpty(mEditText.getText()) && imageUrls.size() <= 0) {
			finish();
		} else {
			showExitDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// A repeat count of zero handles only the first press, so holding the key does not open
		// the dialog again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 按下返回键的检查
			back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void btnCamera() {
		// 跳转到选择相册的
		// 修改图片数量，超出9张时，不能再进行添加
		picCount = 9 - imageUrls.size();
		// maxnum is how many more pictures fit; with 4 chosen, picCount is 9 - 4 = 5.
		Intent intent = new Intent(SendMessageActivity.this,
				AlbumActivity.class);
		intent.putExtra("maxnum", picCount);
		startActivityForResult(intent, 123456);
	}

	private void showImage(Intent data) {
		// Appends to the list that is already there, and getListWithAdd decides whether the add
		// cell is still shown.
		ArrayList<String> addList = data.getExtras().getStringArrayList(
				"selected_pic");
		imageUrls.addAll(addList);
		imageAdapter.setData(getListWithAdd(imageUrls));
		imageAdapter.notifyDataSetChanged();
	}

	private void showImage2(Intent data) {
		// Replaces the list object itself, so later sends and previews use what the preview
		// returned.
		imageUrls = data.getExtras().getStringArrayList("selected_pic");
		imageAdapter.setData(getListWithAdd(imageUrls));
		imageAdapter.notifyDataSetChanged();
	}

	private void sendHomework() {
		// Sending needs at least one class, which also keeps the substring calls below from
		// running on an empty builder.
		if (selectedClassList.size() == 0)
		{
			Toast.makeText(this, "请先选择班级", Toast.LENGTH_LONG).show();
			return;
		}
		Editable textContextEditable = mEditText.getText();
		String textContext = "";
		if (textContextEditable != null) {
			textContext = textContextEditable.toString();
		}
		// A message must have text, a picture, or both.
		if (imageUrls.size() == 0 && TextUtils.isEmpty(textContext)) {
			Toast.makeText(this, "请输入作业信息或者您可以拍下作业信息的照片",
					Toast.LENGTH_LONG).show();
			return;
		} else {
			MultimediaMsg homeworkMsg = new MultimediaMsg();
			homeworkMsg.id = Tools.uid();
			homeworkMsg.type = Sms.Type.SEND.getValue();
			homeworkMsg.msgtype = mMultimediaMsgType.getValue();
			long currentTime = System.currentTimeMillis();
			homeworkMsg.time = String.valueOf(currentTime);
			homeworkMsg.date = Tools.convert2String(currentTime);
			// 这条消息属于谁
			homeworkMsg.belong = String.valueOf(BaseApplication
				.getCampus().getUserId());

			StringBuilder classId = new StringBuilder();
			StringBuilder className = new StringBuilder();
			for (Classzone sc : selectedClassList) {
				classId.append("productclasszone_" + sc.id + ",");
				className.append(sc.name + ",");
			}
			//classId格式为：productclasszone_84,productclasszone_90
			homeworkMsg.linkman = classId.substring(0, classId.length() - 1);
			// Each id and name is followed by a comma, and the last character is cut off; classes
			// 84 and 90 give "productclasszone_84,productclasszone_90".
			homeworkMsg.linkman_name = className.substring(0,
					className.length() - 1);

			if (!TextUtils.isEmpty(textContext)) {
				homeworkMsg.content_text = textContext;
			}
			Intent intent = new Intent(JPushConfig.REFRESH_UI);
			sendBroadcast(intent);
			progressDialog.show();
			// The progress dialog is shown before the background task starts, so the handler's
			// setMessage calls always have a visible dialog to update.
			send(homeworkMsg);
		}

	}

	/**
	 * 发送通知
	 * 
	 * @param homeworkMsg
	 */
	private void send(final MultimediaMsg homeworkMsg) {
		// Builds one JSON object with a "photos" array of size URLs and a "text" field. The photo
		// listeners and the notice listener all write into the same jsonStr and photosId that this
		// task uses.
		Runnable sendThread = new Runnable() {
			private ArrayList<String> photosId;

			@Override
			public void run() {
				try {
					// 每次发送前重置上传状态
					isUploaded = true;
					// photosId collects the server id of each uploaded picture, in upload order,
					// and is passed to createNotice.
					photosId = new ArrayList<String>();
					DbManager dbManager = BaseApplication.getDbManager();
					JSONStringer jsonStr;
					jsonStr = new JSONStringer();
					jsonStr.object();
					if (null != homeworkMsg) {
						if (null != imageUrls && imageUrls.size() > 0) {
							// Message -1 and then one message per picture (1, 2, 3, ...) drive the
							// progress text in MyHandler.
							mHandler.sendEmptyMessage(-1);
							jsonStr.key("photos");
							jsonStr.array();
							PhotosAPI photosAPI = new PhotosAPI();
							int index = 0;
							for (String imageUrl : imageUrls) {
								// 更新上传进度
								mHandler.sendEmptyMessage(++index);
									photosAPI.uploadPhoto(
											new RequestListener() {
												@Override
												public void onIOException(
														IOException e) {
													isUploaded = false;
													Log.e(
															BaseApplication.LOG_TAG,
															"上传图片失败", e);
												}

												@Override
												public void onError(
														CampusException e) {
													isUploaded = false;
													Log.e(
															BaseApplication.LOG_TAG,
															"上传图片失败:http status code="
																	+ e.getStatusCode(),
															e);
												}

												@Override
												public void onComplete(
														String responseBody) {
													JSONObject obj;
													try {
														obj = new JSONObject(
																responseBody);
														photosId.add(obj.optString(
																"id", ""));
														JSONObject sizes = new JSONObject(obj
																		.getString("sizes"));
														// Each successful upload adds one object with the
														// small, medium, large and full URLs to the open
														// "photos" array.
														jsonStr.object();
														jsonStr.key("small");
														jsonStr.value(sizes
																.getString("small"));
														jsonStr.key("medium");
														jsonStr.value(sizes
																.getString("medium"));
														jsonStr.key("large");
														jsonStr.value(sizes
																.getString("large"));
														jsonStr.key("full");
														jsonStr.value(sizes
																.getString("full"));
														jsonStr.endObject();
													} catch (JSONException e) {
														isUploaded = false;
														Log.e(BaseApplication.LOG_TAG,
																"json解析失败", e);
													}
												}
											}, imageUrl.replaceFirst("file://", ""),
									                BaseApplication.getCampus().getPhoneAlbum(),
										       mMultimediaMsgType.getName());

								// A failed upload sends -98 and returns before any notice is
								// created or saved.
								if (isUploaded) {
								} else {
									success = false;
									mHandler.sendEmptyMessage(-98);
									return;
								}
							}
							jsonStr.endArray();

						}

						// 解析完图片后，发送文字等
						if (TextUtils.isEmpty(homeworkMsg.content_text)) {
							// With no text typed, the text becomes the current time string plus
							// the type name, so the notice always has content.
							homeworkMsg.content_text = Tools
									.convert2String(System.currentTimeMillis())
									+ " " + mMultimediaMsgType.getName();
						}
						
						if (!TextUtils.isEmpty(homeworkMsg.content_text)) {
							jsonStr.key("text");
							jsonStr.value(homeworkMsg.content_text);
							// This endObject closes the top-level object opened before the photos,
							// so jsonStr.toString() is complete only from here on.
							jsonStr.endObject();

							ClasszonesAPI mApiProvider = new ClasszonesAPI();
							String type = "";
							String title="";
							// The API type string and the title come from the message type; any
							// other type leaves both empty.
							if (mMultimediaMsgType.getValue()==MultimediaMsg.MsgType.HOMEWORK.getValue()){
								type="homework";
								title = Tools.convert2String(System.currentTimeMillis())
										+ " " + MultimediaMsg.MsgType.HOMEWORK.getName();
							}
							else if (mMultimediaMsgType.getValue()==MultimediaMsg.MsgType.NOTICE.getValue()){
								type="notice";
								title = Tools.convert2String(System.currentTimeMillis())
										+ " " + MultimediaMsg.MsgType.NOTICE.getName();
							}
							mHandler.sendEmptyMessage(-4);
							mApiProvider.createNotice(
									new RequestListener() {
										@Override
										public void onIOException(
												IOException e) {
											success = false;
											Log.e(BaseApplication.LOG_TAG,
													"发送班级通知/作业失败", e);
										}

										@Override
										public void onError(
												CampusException e) {
											success = false;
											Log.e(BaseApplication.LOG_TAG,
													"发送班级通知/作业失败", e);
										}

										@Override
										public void onComplete(
												String responseBody) {
											try {
												JSONObject json = new JSONObject(
														responseBody);
												// The server returns one notice per selected class.
												// Each one overwrites the id and time fields of
												// homeworkMsg and is saved as its own database row,
												// with photos taken from the finished jsonStr.
												JSONArray ls = json.getJSONArray("notices");
												for (int i = 0; i < ls.length(); i++) 
												{
													JSONObject notice = ls.getJSONObject(i).getJSONObject("notice");
													homeworkMsg.id = notice.optString("id", "");
													homeworkMsg.time = notice.optString("created_at","");
													homeworkMsg.date = Tools.convert2String(notice.optLong("created_at", 0L));
													homeworkMsg.content_video = notice .optString("title", "");
													JSONObject jsonObj = new JSONObject(jsonStr.toString());
													if (jsonObj.has("photos")) 
													{
														homeworkMsg.content_photo = jsonObj.getString("photos");
													}
													homeworkMsg.read = 1;
													homeworkMsg.classId = notice.optString("ownable_id", "");
													homeworkMsg.className = (String) BaseApplication.getInstance().getClasszonesHashMap().get(homeworkMsg.classId);
													dbManager.newMultimediaMsg(homeworkMsg);
												}
												success = true;
											} catch (JSONException e) {
												Log.e(BaseApplication.LOG_TAG,
														"发送班级通知/作业json解析失败",
														e);
											}

										}
									}, selectedClassList,
									 type,
									 homeworkMsg.content_text, "", title, photosId,
									 isFeedback.isChecked());
							// Read right after createNotice returns, so a success set by the
							// listener during that call lets the task go on to save the Sms.
							if (!success) {
								mHandler.sendEmptyMessage(-96);
								return;
							}
						}
						// A single Sms row records the send for all classes, holding the full JSON
						// as its content.
						Sms sms = new Sms();
						sms.linkman = homeworkMsg.linkman;
						sms.linkman_name = homeworkMsg.linkman_name;
						sms.type = Sms.Type.SEND.getValue();
						// homeworkMsg.time may by now hold the server created_at value, which must
						// parse as a long here.
						sms.time = Long.parseLong(homeworkMsg.time);
						sms.content = jsonStr.toString();
						sms.read = true;
						sms.belong = String.valueOf(BaseApplication
								.getCampus().getUserId());
						sms.uid = homeworkMsg.id;
						sms.content_type = mMultimediaMsgType.getValue();

						dbManager.newSms(sms);
					}
					if (!success) {
						mHandler.sendEmptyMessage(-97);
					} else {
						mHandler.sendEmptyMessage(-99);
						mHandler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					// JSON errors from building jsonStr end up here and are reported as a network
					// failure.
					Log.e(BaseApplication.LOG_TAG, "json解析失败", e);
					mHandler.sendEmptyMessage(-97);
				}
			}
		};
		// Runs the task off the UI thread; all UI changes go through mHandler.
		RunAsyTask.executeRunable(sendThread);
	}

	// 返回时，询问是否确定要退出
	private void showExitDialog() {
		// The dialog layout comes from Tools.showDialog; the title is hidden and the cancel button
		// is made visible, and OK closes this screen without sending.
		final AlertDialog dialog = Tools.showDialog(SendMessageActivity.this);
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
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SendMessageActivity.this.finish();
			}
		});
	}
}

/*
 * Publishes a user's work for one activity: text, a log type chosen from a spinner, and up to nine
 * photos. GetAlbumTypeTask loads the log types into the spinner, and photo picks come back through
 * onActivityResult into imageUrls, which the grid shows. When the user sends, SendTask uploads
 * each photo in turn and collects the returned ids. It then creates the post through ActiveAPI
 * with the shared requestListener. The background work reports each stage to MyHandler by message
 * code, and the handler updates or closes the progress dialog on the UI thread and finishes with
 * the new post's id once everything succeeds.
 */
package cn.com.ixvivo.campus.active;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.ActiveAPI;
import cn.com.ixvivo.campus.sdk.android.api.PersonalAPI;
import cn.com.ixvivo.campus.sdk.android.api.PhotosAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.user.MyAlbumTypeModel;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyEditText;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveContentSenderActivity extends BaseActivity {
	/**
	 * Dialog id passed to showDialog/onCreateDialog for the spinner shown while sending.
	 */
	private static final int DIALOG_PROGRESS = 1;
	/**
	 * Stage codes for MyHandler are zero or negative, so they never clash with the positive photo
	 * numbers (1, 2, ...) sent during upload.
	 */
	private static final int P_END = 0;
	private static final int P_BEGIN_UPLOAD_PIC = -1;
	private static final int P_UPLOAD_PIC_FAILE = -2;
	private static final int P_BEGING_SEND = -4;
	private static final int P_SEND_FAILE = -5;
	private static final int P_SEND_FINISH = -99;

	private MyEditText mContentText;
	private Spinner mLogType;
	/**
	 * Server ids of the uploaded photos; stays null when the post has no photos.
	 */
	private List<String> photosId;
	private ImageButton mPhotoBtn;
	private Button mSendBtn;
	private GridView mPhotoGV;
	private LinearLayout mPhotoLL, mContentLL;
	private ImageAdapter imageAdapter;
	private ProgressDialog progressDialog;
	private String content, logType;
	private int activity_id;
	private ArrayAdapter<String> mAdapter;
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<String> imageUrls;
	/**
	 * Kept so requestListener can put the new post id on it, and MyHandler returns it as the
	 * result.
	 */
	private Intent mIntent;
	private MyHandler handler;
	/**
	 * Written by the listener callbacks during SendTask and read right after each API call to
	 * decide whether to go on.
	 */
	private boolean isUploaded = true;
	private boolean success = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_content_sender);
		// Keeps the keyboard closed when the screen opens, even though the content field is there.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Views must be looked up before init(), which attaches the spinner adapter to mLogType.
		findViewById();
		init();

		setListener();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("发布活动作品......");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user cannot dismiss it by hand while the upload is still
			// running.
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Dismissing a dialog that is still showing keeps it from outliving the activity's window.
		if (progressDialog != null && progressDialog.isShowing())
			dismissDialog(DIALOG_PROGRESS);
		super.onDestroy();
	}

	/**
	 * find view by id
	 */
	private void findViewById() {
		mContentText = (MyEditText) findViewById(R.id.active_content_text);
		mLogType = (Spinner) findViewById(R.id.active_content_log);
		mPhotoBtn = (ImageButton) findViewById(R.id.active_content_sender_photo_btn);
		mSendBtn = (Button) findViewById(R.id.active_content_send);
		mPhotoGV = (GridView) findViewById(R.id.active_content_image);
		mPhotoLL = (LinearLayout) findViewById(R.id.active_content_image_content_ll);
		mContentLL = (LinearLayout) findViewById(R.id.active_content_ll);
	}

	/**
	 * init value
	 */
	private void init() {
		// Builds a capture folder under the app root at camera/activity/<short date of now>/.
		dirPath = BaseApplication.fileRootPath + File.separator + "camera" + File.separator + "activity"
				+ File.separator + Tools.convert2ShortDate(System.currentTimeMillis()) + File.separator;

		// Created here on the UI thread, so its messages are handled on the main looper even when
		// sent from SendTask.
		handler = new MyHandler(this);
		mIntent = getIntent();
		// Defaults to 0 when the caller passes no activity id.
		activity_id = getIntent().getIntExtra("activity_id", 0);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLogType.setAdapter(mAdapter);
		// Starts with an empty spinner, which fills in when the categories arrive.
		new GetAlbumTypeTask().execute();
	}

	/**
	 * set listener
	 */
	private void setListener() {
		mLogType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Also fires for the first item once the adapter gets data, so logType is set
				// without the user touching the spinner.
				logType = mAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mPhotoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnCamera(v);
			}
		});

		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});

		mContentLL.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the content area hides the keyboard; returning false lets the touch
				// still reach the views.
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(mContentText.getWindowToken(), 0);
				return false;
			}
		});
	}

	/**
	 * Get album type task
	 */
	private class GetAlbumTypeTask extends AsyncTask<Void, Void, LinkedList<MyAlbumTypeModel>> {
		@Override
		protected LinkedList<MyAlbumTypeModel> doInBackground(Void... params) {
			// Filled by the listener and returned right after getCategories, so the result holds
			// data only if the listener has already run by then.
			final LinkedList<MyAlbumTypeModel> result = new LinkedList<MyAlbumTypeModel>();
			PersonalAPI api = new PersonalAPI(BaseApplication.getCampus().getAccessToken());
			api.getCategories(new RequestListener() {

				@Override
				public void onIOException(IOException e) {
					MyLog.e("CAMPUS", "获取日志类型失败", e);
				}

				@Override
				public void onError(CampusException e) {
					MyLog.e("CAMPUS", "获取日志类型失败", e);
				}

				@Override
				public void onComplete(String response) {
					try {
						JSONObject object;
						MyAlbumTypeModel model;
						// Expects {"tag_categories":[{"tag_category":{id,name,system}}, ...]}; a
						// parse error keeps any models added before it.
						JSONArray jsonArray = new JSONObject(response).getJSONArray("tag_categories");
						for (int i = 0; i < jsonArray.length(); i++) {
							object = jsonArray.getJSONObject(i).getJSONObject("tag_category");
							model = new MyAlbumTypeModel();
							model.id = object.getInt("id");
							model.name = object.getString("name");
							model.system = object.getBoolean("system");
							result.add(model);
						}
					} catch (JSONException e) {
						MyLog.e("CAMPUS", "获取日志类型失败", e);
					}
				}
			}, BaseApplication.getCampus().getGuid());
			return result;
		}

		@Override
		protected void onPostExecute(LinkedList<MyAlbumTypeModel> result) {
			// Only names go into the spinner, so logType holds the category name, not its id.
			for (MyAlbumTypeModel type : result)
				list.add(type.name);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 发送
	 */
	private void send() {
		Editable contentEditable = mContentText.getText();
		if (contentEditable != null)
			content = contentEditable.toString();

		// Content is checked first, so an empty text and a missing log type together give only the
		// content message.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "请输入活动作品内容", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(logType)) {
			Toast.makeText(this, "请选择要同步到日志的类型", Toast.LENGTH_SHORT).show();
		} else {
			new SendTask().execute();
		}
	}

	class SendTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Flags and ids are reset on every run, so a failed earlier send does not affect a
			// retry.
			isUploaded = true;
			success = true;
			photosId = null;
			// 上传图片
			if (imageUrls != null && imageUrls.size() > 0) {
				// Each photo then gets message i + 1, so the dialog counts from 1; for three
				// photos the codes are -1, 1, 2, 3.
				handler.sendEmptyMessage(P_BEGIN_UPLOAD_PIC);
				photosId = new ArrayList<String>();
				PhotosAPI api = new PhotosAPI(BaseApplication.getCampus().getAccessToken());
				for (int i = 0; i < imageUrls.size(); i++) {
					handler.sendEmptyMessage(i + 1);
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
								JSONObject object = new JSONObject(response);
								photosId.add(object.optString("id", ""));
							} catch (JSONException e) {
								MyLog.e("CAMPUS", "json解析失败", e);
							}
						}
					}, imageUrls.get(i).replaceFirst("file://", ""), BaseApplication.getCampus().getPhoneAlbum(), "说说");
					// 上传失败，退出
					if (!isUploaded) {
						// Stops at the first failed photo and never creates the post; ids gathered
						// so far are dropped on the next run.
						handler.sendEmptyMessage(P_UPLOAD_PIC_FAILE);
						return null;
					}
				}
			}
			// 发送文字描述
			ActiveAPI api = new ActiveAPI(BaseApplication.getCampus().getAccessToken());
			// photosId is null here when no photos were picked, and the list of ids otherwise.
			handler.sendEmptyMessage(P_BEGING_SEND);
			api.createActiveContent(activity_id, content, logType, photosId, false, requestListener);
			// success is read right after the call, so it shows the result only if requestListener
			// has already run by then.
			if (!success) {
				handler.sendEmptyMessage(P_SEND_FAILE);
			} else {
				// FINISH closes the dialog before END sets the result and closes the screen, so
				// the order of these two messages matters.
				handler.sendEmptyMessage(P_SEND_FINISH);
				handler.sendEmptyMessage(P_END);
			}

			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 4 is a camera shot and gives one path; code 7 is a gallery pick and gives a
		// list.
		case 4:// 拍照返回
			if (resultCode == RESULT_OK)
				showImage(data);
			break;
		case 7:// 从图库里选择照片返回
			if (resultCode == RESULT_OK)
				showMutilImage(data);
			break;
		// Code 9 handles the edited photo list whatever the result code is.
		case 9:
			afreshShowImage(data);
			break;

		default:
			break;
		}
	}

	@Override
	public void btnCamera(View view) {
		// Caps the total at nine photos across camera and gallery picks.
		if (imageUrls != null && imageUrls.size() >= 9) {
			Toast.makeText(this, "最多选择9张照片", Toast.LENGTH_SHORT).show();
		} else {
			// Tells the picker how many more it may take; with 4 photos already chosen, picCount
			// becomes 5.
			if (imageUrls != null)
				picCount = 9 - imageUrls.size();
			super.btnCamera(view);
		}
	}

	/**
	 * 选择照片或拍照后显示在网格上
	 * 
	 * @param data
	 */
	private void showImage(Intent data) {
		if (mPhotoLL.getVisibility() == View.GONE)
			mPhotoLL.setVisibility(View.VISIBLE);
		if (imageUrls == null)
			imageUrls = new ArrayList<String>();
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.download_image_icon)
					.showImageForEmptyUri(R.drawable.download_image_icon)
					.showImageOnFail(R.drawable.image_download_fail_icon).cacheInMemory().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			imageAdapter = new ImageAdapter(this, imageUrls, options, null);
			mPhotoGV.setAdapter(imageAdapter);
		}

		String path = "";
		Bundle b = data.getExtras();
		if (b != null) {
			path = b.getString("path");
		}
		String url = "file://" + path;
		// New photos go at the end, after the existing ones.
		imageAdapter.add(imageUrls.size(), url);
		imageAdapter.notifyDataSetChanged();
		computeHeight();
	}

	private void showMutilImage(Intent data) {
		if (mPhotoLL.getVisibility() == View.GONE)
			mPhotoLL.setVisibility(View.VISIBLE);
		if (imageUrls == null)
			imageUrls = new ArrayList<String>();
		if (imageAdapter == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.download_image_icon)
					.showImageForEmptyUri(R.drawable.download_image_icon)
					.showImageOnFail(R.drawable.image_download_fail_icon).cacheInMemory().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			imageAdapter = new ImageAdapter(this, imageUrls, options, null);
			mPhotoGV.setAdapter(imageAdapter);
		}

		ArrayList<String> temporaryPath = new ArrayList<String>();
		ArrayList<String> top = new ArrayList<String>();

		Bundle b = data.getExtras();
		if (b != null) {
			temporaryPath = b.getStringArrayList("selectedPic");
		}
		for (String path : temporaryPath) {
			top.add("file://" + path);
		}

		imageAdapter.addAll(imageUrls.size(), top);
		imageAdapter.notifyDataSetChanged();

		computeHeight();
	}

	/**
	 * 重新加载grid
	 * 
	 * @param data
	 */
	private void afreshShowImage(Intent data) {
		ArrayList<String> topList = new ArrayList<String>();
		Bundle b = data.getExtras();
		if (b != null) {
			topList = b.getStringArrayList("dataList");
		}
		// No photos left: hides the grid and empties the list.
		if (topList == null || topList.size() == 0) {
			mPhotoLL.setVisibility(View.GONE);
			imageUrls.clear();
		} else if (topList.size() != imageUrls.size()) {
			imageUrls = topList;
			imageAdapter.setData(topList);
			imageAdapter.notifyDataSetChanged();
			computeHeight();
		}
	}

	private void computeHeight() {
		ViewGroup.LayoutParams params = mPhotoGV.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Three images per row, rounded up; for 5 images, 5/3 = 1 plus 1 for the remainder gives 2
		// rows, so the height is 2*80+4 = 164dp.
		int row = imageUrls.size() / 3;
		if (imageUrls.size() % 3 != 0)
			row += 1;
		params.height = Tools.dp2px(this, row * 80 + 4);
		mPhotoGV.setLayoutParams(params);
	}

	/**
	 * Shared by every SendTask run; each failure path sets success to false, and the result goes
	 * through mIntent and the local database.
	 */
	RequestListener requestListener = new RequestListener() {

		@Override
		public void onIOException(IOException e) {
			success = false;
			MyLog.e("CAMPUS", "发布作品失败", e);
		}

		@Override
		public void onError(CampusException e) {
			success = false;
			MyLog.e("CAMPUS", "发布作品失败:http status code=" + e.getStatusCode(), e);
		}

		@Override
		public void onComplete(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				// A reply with an "error" key counts as a failure even though the request itself
				// worked.
				if (obj.has("error")) {
					success = false;
					return;
				}
				Gson gson = new Gson();
				ActivePost post = gson.fromJson(response, ActivePost.class);
				// The photos field is kept as its raw JSON text in photosStr, next to what Gson
				// has mapped.
				post.photosStr = new JSONObject(response).getString("photos");
				// The caller receives the new post's id through the result intent that is set on
				// P_END.
				mIntent.putExtra("id", post.id);
				BaseApplication.getDbManager().saveActivePost(post);
			} catch (JSONException e) {
				success = false;
				MyLog.e("CAMPUS", "发布活动作品json解析失败", e);
			}
		}
	};

	private static class MyHandler extends Handler {
		private WeakReference<ActiveContentSenderActivity> mOuter;

		public MyHandler(ActiveContentSenderActivity activity) {
			mOuter = new WeakReference<ActiveContentSenderActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActiveContentSenderActivity outer = mOuter.get();
			// Values below 1 are stage codes; any value of 1 or more is the number of the photo
			// being uploaded.
			if (msg.what < 1) {
				switch (msg.what) {
				case P_BEGIN_UPLOAD_PIC: // 开始上传图片
					outer.progressDialog.setMessage("开始上传图片......");
					break;
				case P_UPLOAD_PIC_FAILE: // 图片上传失败
					outer.progressDialog.setMessage("图片上传失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "图片上传失败，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case P_BEGING_SEND: // 开始上传活动作品
					outer.progressDialog.setMessage("开始发布活动作品");
					break;
				case P_SEND_FAILE: // 活动作品上传失败
					outer.progressDialog.setMessage("活动作品发布失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "活动作品发布失败，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case P_SEND_FINISH: // 发送完毕
					outer.progressDialog.setMessage("发送完毕");
					outer.progressDialog.dismiss();
					break;
				case P_END: // 返回
					// END is only sent after a success, and the check keeps the screen open if
					// success has changed by the time the message is handled.
					if (outer.success) {
						outer.setResult(RESULT_OK, outer.mIntent);
						outer.finish();
					}
					break;

				default:
					break;
				}
			} else {
				// Shows progress as "uploading photo N", where N is the position counted from 1.
				outer.progressDialog.setMessage("正在上传第" + msg.what + "张图片...");
			}
		}
	}
}

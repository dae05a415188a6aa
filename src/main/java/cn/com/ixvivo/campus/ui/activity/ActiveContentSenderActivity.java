/*
 * Composes a post for one activity: the user writes text, picks a log type from a dialog and
 * attaches images shown in a grid, with the album picker limited to nine images in total. SendTask
 * then uploads each image, collects the returned photo ids and creates the post. Background
 * progress reaches the UI only as message codes posted to MyHandler, which updates the shared
 * progress dialog and closes the screen. SendTask, the upload listener and requestListener pass
 * results through the isUploaded, success and photosId fields, so each step reads the flags set by
 * the callback before it.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.ActivePost;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ActiveAPI;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.ImageAdapter;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveContentSenderActivity extends BaseActivity {

	private final static int DIALOG_PROGRESS = 0x01;

	public final static int REQUEST_CODE_ALBUM_PREVIEW = 123;
		
	/**
	 * URI of the add-image tile, used as a sentinel entry in the grid data and recognised by
	 * equality in the item click listener; it is added only to the adapter's copy, not to
	 * imageUrls, so it is never uploaded.
	 */
	public static final String ADD_PIC_URL = ImageDownloader.Scheme.DRAWABLE.wrap("2130837518");
	
	private EditText mContentText;
	private GridView mPhotoGV;
	private TextView mLogType;
	private Button mSendBtn;
	private RelativeLayout selectTypeLayout;
	
	private Intent mIntent;
	
	
	/**
	 * Labels offered by the type dialog; the chosen one becomes logType, whose default equals the
	 * first label.
	 */
	String[] typeArray = new String[4]; 
	
	private ProgressDialog progressDialog;
	
	private String content;
	
	private int activity_id;
	
	private String logType = "心情随笔";
	
	/**
	 * Local image URIs the user has chosen, in upload order, kept apart from the adapter data,
	 * which may end with ADD_PIC_URL.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();
	
	/**
	 * Server ids of uploaded photos, in upload order; it stays null when no images are attached,
	 * and that null is what createActiveContent receives.
	 */
	private List<String> photosId;
	
	private ImageAdapter imageAdapter;
	
	/**
	 * Written by the network callbacks and read by SendTask right after each call; SendTask resets
	 * both flags before every attempt.
	 */
	private boolean isUploaded = true;
	
	private boolean success = true;
	
	protected int picCount=9;
	
	private MyHandler handler;
	
	/**
	 * All phase codes are below 1 so that positive message values can carry the 1-based number of
	 * the image being uploaded.
	 */
	private final static int P_BEGIN_UPLOAD_PIC = -1;
	private final static int P_UPLOAD_PIC_FAILE = -2;
	private final static int P_END = 0;
	
	private final static int P_BEGING_SEND = -4;
	private final static int P_SEND_FAILE = -5;
	private final static int P_SEND_FINISH = -99;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_content_sender);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		findViewById();
		
		init();
		setListener();
		// Restoring runs after init so the adapter already exists; the saved list is rebuilt into
		// grid data with the add tile.
		if (savedInstanceState != null) {
			ArrayList<String> addList = savedInstanceState.getStringArrayList("selected_pic");
			imageUrls.addAll(addList);
			imageAdapter.setData(getListWithAdd(imageUrls));
			imageAdapter.notifyDataSetChanged();
		}
	}	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList("selected_pic", imageUrls);
	    super.onSaveInstanceState(outState);
	   
    }


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("发布活动作品......");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null&& progressDialog.isShowing()) {
			dismissDialog(DIALOG_PROGRESS);
		}
		super.onDestroy();
	}

	private void findViewById() {
		selectTypeLayout = (RelativeLayout)findViewById(R.id.select_type);
		mContentText = (EditText) findViewById(R.id.active_content_text);
		mLogType = (TextView) findViewById(R.id.active_content_log);
		mSendBtn = (Button) findViewById(R.id.active_content_send);
		mPhotoGV = (GridView) findViewById(R.id.active_content_image);
	}

	private void init() {
		handler = new MyHandler(this);
		mIntent = getIntent();
		activity_id = getIntent().getIntExtra("activity_id", 0);
		typeArray[0] = "心情随笔";
		typeArray[1] = "我的推荐";
		typeArray[2] = "教学分享";
		typeArray[3] = "家长学校";
		imageAdapter = new ImageAdapter(this, getListWithAdd(imageUrls));
		mPhotoGV.setAdapter(imageAdapter);
	}

	/**
	 * Copies data and appends the add tile while fewer than nine images are chosen, e.g. three
	 * URIs give four grid entries with the tile last; at nine or more the list itself is returned
	 * with no tile, so nothing more can be added from the grid.
	 */
	private ArrayList<String> getListWithAdd(ArrayList<String> data) {
		ArrayList<String> result = new ArrayList<String>(data);
		if (data.size()<9) {
			result.add(ADD_PIC_URL);
		}else {
			result = data;
		}
		return result;
	}
	
	private void setListener() {

		mSendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    send();
			}
		});
		
		mPhotoGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tile opens the album picker; a real image opens the preview pager at the
				// tapped position, where the user may deselect images.
				if (imageAdapter.getData().get(position).equals(ADD_PIC_URL)) {
					btnCamera();
				}else {
					Intent intent = new Intent(ActiveContentSenderActivity.this, AlbumImageViewPagerActivity.class);
					intent.putStringArrayListExtra("page_images", imageUrls);
					intent.putStringArrayListExtra("selected_images", imageUrls);
					intent.putExtra("page_indicator", position);
					intent.putExtra("MAXNUM", imageUrls.size());
					startActivityForResult(intent, REQUEST_CODE_ALBUM_PREVIEW);
				}
			}
		});
		
		selectTypeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLogType.performClick();
				AlertDialog.Builder builder = new AlertDialog.Builder(ActiveContentSenderActivity.this);
				builder.setTitle("选择日志类型");
				builder.setItems(typeArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logType = typeArray[which];
						mLogType.setText(typeArray[which]);
					}
				});
				builder.show();
			}
			
		});
	}

	private void send() {
		Editable contentEditable = mContentText.getText();
		if (contentEditable != null) {
			content = contentEditable.toString();
		}
		// Empty text shows a toast and stops before any upload starts.
		if(TextUtils.isEmpty(content)){
			Toast.makeText(this, "请输入活动作品内容", Toast.LENGTH_SHORT).show();
			return;
		}
		RunAsyTask.executeAsyncTask(new SendTask(), new Void[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code used by btnCamera for the album picker.
		case 123456:
			if (resultCode == Activity.RESULT_OK) {
				showImage(data);
			}
			break;
		case REQUEST_CODE_ALBUM_PREVIEW:
			if (resultCode == Activity.RESULT_OK) {
				showImage2(data);
			}
			break;
		default:
			break;
		}
	}

	public void btnCamera() {
		// The picker is allowed only the remaining slots, e.g. with four images chosen it may
		// return five more.
		picCount=9-imageUrls.size();
		Intent intent = new Intent(this, AlbumActivity.class);
		intent.putExtra("maxnum", picCount);
		startActivityForResult(intent, 123456);
	}
	/**
	 * Appends the picker's selection to the current images and rebuilds the grid.
	 */
	private void showImage(Intent data) {
		ArrayList<String> addList = data.getExtras().getStringArrayList("selected_pic");
		imageUrls.addAll(addList);
		imageAdapter.setData(getListWithAdd(imageUrls));
		imageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the whole list with the preview's selection, which drops any images deselected
	 * there.
	 */
	private void showImage2(Intent data) {
		imageUrls = data.getExtras().getStringArrayList("selected_pic");
		imageAdapter.setData(getListWithAdd(imageUrls));
		imageAdapter.notifyDataSetChanged();
	}

	class SendTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// a previous failed attempt must not make this one fail
			isUploaded = true;
			success = true;
			photosId = null;
			// Images are uploaded one at a time; message i + 1 shows the 1-based image number,
			// e.g. the third image posts 3.
			if (imageUrls != null && imageUrls.size() > 0) {
				handler.sendEmptyMessage(P_BEGIN_UPLOAD_PIC);
				photosId = new ArrayList<String>();
				PhotosAPI api = new PhotosAPI();
				for (int i = 0; i < imageUrls.size(); i++) {
					handler.sendEmptyMessage(i + 1);
					api.uploadPhoto(new RequestListener() {

						@Override
						public void onIOException(IOException e) {
							isUploaded = false;
							Log.e(BaseApplication.LOG_TAG, "上传图片失败", e);
						}

						@Override
						public void onError(CampusException e) {
							isUploaded = false;
							Log.e(BaseApplication.LOG_TAG, "上传图片失败:http status code="+e.getStatusCode(), e);
						}

						@Override
						public void onComplete(String response) {
							try {
								JSONObject object = new JSONObject(response);
								// 图片上传成功后把返回的id放到数组中
								photosId.add(object.optString("id", ""));
							} catch (JSONException e) {
								// A parse failure is only logged, so the loop continues and this
								// photo adds no id.
								Log.e(BaseApplication.LOG_TAG, "json解析失败",e);
								
							}
						}
					}, imageUrls.get(i).replaceFirst("file://", ""), "", "说说");
					// isUploaded is read right after the call, so a failure reported during it
					// stops the loop and the post is never created.
					if (!isUploaded) {
						handler.sendEmptyMessage(P_UPLOAD_PIC_FAILE);
						return null;
					}
				}
			}
			ActiveAPI api = new ActiveAPI();
			handler.sendEmptyMessage(P_BEGING_SEND);
			api.createActiveContent(activity_id, content, logType,photosId, false, requestListener);
			if (!success) {
				handler.sendEmptyMessage(P_SEND_FAILE);
			}else {
				// FINISH dismisses the dialog before END returns RESULT_OK and closes the screen.
				handler.sendEmptyMessage(P_SEND_FINISH);
				handler.sendEmptyMessage(P_END);
			}
			return null;
		}

	}
	
	/**
	 * Outcome of post creation: an IO, HTTP or JSON failure, or an error key in the response,
	 * clears success.
	 */
	RequestListener requestListener = new RequestListener() {
		public void onIOException(IOException e) {
			success = false;
			Log.e(BaseApplication.LOG_TAG,"发布作品失败",e);
		}

		@Override
		public void onError(CampusException e) {
			success = false;
			Log.e(BaseApplication.LOG_TAG, "发布作品失败:http status code="+e.getStatusCode(),e);
		}

		@Override
		public void onComplete(String response) {
			try {
				JSONObject object = new JSONObject(response);
				if (object.has("error")) {
					success = false;
				}else {
					Gson gson = new Gson();
					ActivePost post = gson.fromJson(response, ActivePost.class);
					JSONObject obj = new JSONObject(response);
					// The raw photos field is copied into photosStr; getString throws if it is
					// absent, and that also counts as a failure.
					post.photosStr = obj.getString("photos");
					// The new post id goes back to the caller in the launching intent, set before
					// P_END passes that intent as the result.
					mIntent.putExtra("id", post.id);
					BaseApplication.getDbManager().saveActivePost(post);
				}
			} catch (JSONException e) {
				success = false;
				Log.e(BaseApplication.LOG_TAG, "发布活动作品json解析失败",e);
			}
		}
	};
	
	/**
	 * Holds the activity weakly so that pending messages do not keep it alive.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<ActiveContentSenderActivity> mOuter;
		
		public MyHandler(ActiveContentSenderActivity activity) {
			mOuter = new WeakReference<ActiveContentSenderActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActiveContentSenderActivity outer = mOuter.get();
			// Values below 1 are phase codes; anything else is the number of the image being
			// uploaded.
			if (msg.what < 1) {
				switch (msg.what) {
				case P_BEGIN_UPLOAD_PIC:
					outer.progressDialog.setMessage("开始上传图片......");
					break;
				case P_UPLOAD_PIC_FAILE:
					outer.progressDialog.setMessage("图片上传失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "图片上传失败，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case P_END:
					// END closes the screen only when the post was created.
					if (outer.success) {
						outer.setResult(Activity.RESULT_OK,outer.mIntent);
						outer.finish();
					}
					break;
				case P_BEGING_SEND:
					outer.progressDialog.setMessage("开始发布活动作品");
					break;
				case P_SEND_FAILE:
					outer.progressDialog.setMessage("活动作品发布失败...");
					outer.progressDialog.dismiss();
					Toast.makeText(outer, "活动作品发布失败，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case P_SEND_FINISH:
					outer.progressDialog.setMessage("发送完毕");
					outer.progressDialog.dismiss();
					break;
				}
			}else {
				outer.progressDialog.setMessage("正在上传第" + msg.what + "张图片...");
			}
		}	
	}
}

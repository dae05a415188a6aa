/*
 * Reports start and stop to JPush and resume and pause to Umeng analytics, and runs a shared
 * picture flow for subclasses. btnCamera opens a chooser whose answer leads to startCamera or
 * selectPicture. A camera or REQUEST_PICTURE result goes to cropImage, which opens ImageCrop under
 * FLAG_HANDLEBACK. The image path and a source type reach ImageCrop through the static fields
 * BaseApplication.mImagePath and mImageType, not through intent extras. getPicParentPath and
 * getPicAlbum scan the external image store.
 */
package cn.com.ixvivo.campus.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.chat.ChatContentPictureActivity;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BaseActivity extends Activity {
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult;
	 * FLAG_HANDLEBACK serves the same way for the crop screen, so each value must stay distinct
	 * from the others one screen uses.
	 */
	protected static final int REQUEST_EXIT = 0;
	protected static final int REQUEST_SELECT_TYPE = 1;
	protected static final int REQUEST_CAMERA = 2;
	protected static final int REQUEST_PICTURE = 3;
	protected static final int FLAG_HANDLEBACK = 4;
	protected static final int REQUEST_ADD_ABLE_TYPE = 5;
	protected static final int REQUEST_ADD_CLASSZONE = 6;
	protected static final int REQUEST_MULTIPICTURE = 7;
	protected static final int REQUEST_CONFIRM = 8;
	
	protected static final int REQUEST_BROWSE_PIC = 9;
	public static final int REQUEST_DELETE_PIC = 10;
	protected static final int REQUEST_ALBUM = 11;
	protected static final int REQUEST_DELETE_OR_EDIT = 12;
	protected static final int REQUEST_SAVA_PIC = 13;
	protected static final int REQUEST_WRITE_ACTIVE_CONTENT = 15;
 
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * These two are sent as the "sendBtnRes" and "picCount" extras by selectPicture, so a subclass
	 * changes them before that call.
	 */
	protected int sendBtnRes = R.string.gallery_pic_selecting_send;
	protected int picCount = 9;
	/**
	 * Must be set before startCamera or cropImage runs. The photo path is built by plain
	 * concatenation, so it needs a trailing separator: "/x/" plus "abc" gives "/x/abc", while "/x"
	 * gives "/xabc".
	 */
	protected String dirPath;
	
	@Override
	protected void onStart() {
		super.onStart();
		JPushInterface.activityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Either exception raised while views handle a touch is logged and swallowed, and the
		// event counts as not consumed, so the activity keeps running.
		boolean z = false;
		try {
			z = super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			MyLog.e("CAMPUS", "", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			MyLog.e("CAMPUS", "", e);
		}
		return z;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		JPushInterface.activityStopped(this);
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_SELECT_TYPE:
				// The chooser answers RESULT_OK for camera and RESULT_FIRST_USER for album. Any
				// other code does nothing.
				if (resultCode == RESULT_OK) {
					startCamera();
				} else if (resultCode == RESULT_FIRST_USER) {
					selectPicture();
				}
				break;
			case REQUEST_CAMERA:
				if (resultCode == RESULT_OK) {
					// The photo was written to the file chosen in startCamera, so the returned
					// intent is not read; type 2 uses the stored path.
					cropImage(data, 2);
				} else {
					Toast.makeText(BaseActivity.this, "取消拍照", Toast.LENGTH_SHORT).show();
				}
				break;
			case REQUEST_PICTURE:
				// A null intent is checked before the result code, since a cancelled picker can
				// return without one.
				if (data == null) {
					Toast.makeText(BaseActivity.this, "取消选择", Toast.LENGTH_SHORT).show();
				} else if (resultCode == RESULT_OK) {
					cropImage(data, 3);
				} else {
					Toast.makeText(BaseActivity.this, "获取错误", Toast.LENGTH_SHORT).show();
				}
				break;
			case REQUEST_CONFIRM:
				// An OK answer to a confirmation also closes this screen; any other answer leaves
				// it open.
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
		}
	}

	public void btnCamera(View view) {
		Intent intent = new Intent(this, ChatContentPictureActivity.class);
		startActivityForResult(intent, REQUEST_SELECT_TYPE);
	}

	protected void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String filename = Tools.uid();
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The full path goes into the static field so cropImage can find the photo after the
		// camera returns.
		BaseApplication.mImagePath = dirPath+filename;
		File file = new File(BaseApplication.mImagePath);
		// An empty file is made ahead of the camera; if that fails the error is only logged and
		// the camera still starts with this path.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				MyLog.e("CAMPUS", "创建本地文件失败", e);
			}
		}
		// EXTRA_OUTPUT makes the camera app write the full image to this file instead of returning
		// a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	protected void selectPicture() {
		Intent intent = new Intent(this, AlbumFolderActivity.class);
		intent.putExtra("picCount", picCount);
		intent.putExtra("sendBtnRes", sendBtnRes);
		startActivityForResult(intent, REQUEST_MULTIPICTURE);
	}

	/**
	 * Type 3 is an album pick whose path is looked up from the returned content Uri, and type 2 is
	 * a camera photo whose path startCamera stored. Both need mounted external storage, and any
	 * other type does nothing.
	 */
	protected void cropImage(Intent data, int type) {
		if (type == 3) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, "SD卡不可用", Toast.LENGTH_SHORT).show();
			} else {
				Uri uri = data.getData();
				String[] proj = {MediaStore.Images.Media.DATA };
				if (uri == null) {
					Toast.makeText(this, "图片未找到", Toast.LENGTH_SHORT).show();
				} else {
					// The content Uri is turned into a file path through the media store's DATA
					// column; no Uri, no cursor, no row or a null path each give the same toast.
					Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
					if (cursor != null) {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							BaseApplication.mImagePath = cursor.getString(column_index);
							if (BaseApplication.mImagePath != null) {
								// Flag 1 marks an album picture and 0 a camera photo; it is set
								// together with the path before ImageCrop starts.
								BaseApplication.mImageType = 1;
								Intent intent = new Intent(this, ImageCrop.class);
								intent.putExtra("dirPath", dirPath);
								startActivityForResult(intent, FLAG_HANDLEBACK);
							} else {
								Toast.makeText(this, "图片未找到", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(this, "图片未找到", Toast.LENGTH_SHORT).show();
						}
						cursor.close();
					} else {
						Toast.makeText(this, "图片未找到", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else if (type == 2) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, "SD卡不可用", Toast.LENGTH_SHORT).show();
			} else {
				BaseApplication.mImageType = 0;
				Intent intent = new Intent(this, ImageCrop.class);
				intent.putExtra("dirPath", dirPath);
				startActivityForResult(intent, FLAG_HANDLEBACK);
			}
		}
	}
	
	/**
	 * 获取手机所有图片所在的目录路径（去重）
	 */
	protected ArrayList<String> getPicParentPath(){
		List<String> tempPath = new ArrayList<String>();
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[]{
				MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(mImageUri, projection, null, null,  null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
		String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		File file = new File(filepath); 
		String parentPath = file.getParentFile().getAbsolutePath();
		tempPath.add(parentPath);
		cursor.moveToNext();
		}
		cursor.close();
		// The set drops repeated folders, so /a/x.jpg, /a/y.jpg and /b/z.jpg give two entries, /a
		// and /b, in no fixed order.
		HashSet<String> setPath = new HashSet<String>(tempPath);
		return new ArrayList<String>(setPath);
	}
	
	/**
	 * 按所在目录将手机图片分组为相册
	 */
	protected ArrayList<Album> getPicAlbum(){
		ArrayList<Album> albumList = new ArrayList<Album>();
		HashMap<String,Album> albumMap = new HashMap<String,Album>();
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[]{
				MediaStore.Images.Media.DATA };
		// Rows come newest first, so each album's thumb is its latest picture, and albums are
		// listed in the order of their newest picture.
		Cursor cursor = getContentResolver().query(mImageUri, projection, null, null,  MediaStore.Images.Media.DATE_ADDED+" desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
		String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		File file = new File(filepath); 
		String parentPath = file.getParentFile().getAbsolutePath();
		if(albumMap.containsKey(parentPath)){
			Album album = albumMap.get(parentPath);
			album.setCount(album.getCount()+1);
			album.getImagePathList().add(filepath);
		}else{
			Album album = new Album();
			album.setPath(parentPath);
			
			// The name is the last path segment, so /sdcard/DCIM/Camera gives Camera.
			album.setName(parentPath.substring(parentPath.lastIndexOf(File.separator)+1));
			album.setThumb(filepath);
			album.setCount(1);
			ArrayList<String> imagePathList = new ArrayList<String>();
			imagePathList.add(filepath);
			album.setImagePathList(imagePathList);
			albumList.add(album);
			albumMap.put(parentPath, album);
		}
		cursor.moveToNext();
		}
		cursor.close();
		
		return albumList;
	}
}

/*
 * Lists the device's external-storage images newest first in a grid, lets the user pick up to
 * maxnum of them, preview them or take a new photo, and returns the chosen file paths under
 * SELECTED_PIC. onCreate reads the limit and wires the views, then init sets the camera directory
 * and starts LoadPhotoAlbumTask. That task builds the folder list (only on an unfiltered load) and
 * the path list `files`, then attaches ThumbAdapter to the grid. When no folder filter is set,
 * `files` starts with a "Camera" marker entry, and grid clicks and preview indices shift around
 * it. The camera target path (dirPath + filename) is kept in the instance state so it survives the
 * activity being recreated while the camera app is open.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.FolderListAdapter;
import cn.com.ixvivo.campus.ui.adapter.ThumbAdapter;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumActivity extends BaseActivity implements ThumbAdapter.OnselectedChangeListener {
	/**图片预览界面**/
	public final int REQUEST_CODE_ALBUM_PREVIEW = 11;
	/**相机发送消息**/
	public final static int REQUEST_CAMERA = 2;
	/**加载路径**/
	public final static String LOAD_PATH = "load_path";
	/**裁剪图片**/
	public final static String CLIP_PIC = "clip_pic";
	/**文件夹相册**/
	public final static String FOLDER_NAME = "folder_name";
	/**已选择的图片**/
	public final static String SELECTED_PIC = "selected_pic";
	/**
	 * Intent extra key for the selection limit; onCreate falls back to 9 when it is absent.
	 */
	public final static String MAX_NUM = "maxnum";
	/**已经选择的图片数量**/
	public final static String SELECTED_PIC_COUNT = "selected_pic_count";
	private final static String FILE = "captureFile";
	/** 相机拍摄保存文件**/
	public final static String CAMERA_FILE = "camera_file";
	
	/**
	 * Built again on every showListPopWindow call and dismissed when a folder is picked.
	 */
	private static PopupWindow mPopWindow;
	
	private View mFooder;
	private Button backButton;
	private Button previewButton;
	private TextView titleTextView;
	private TextView mFolderSwitchTv;
	private GridView mPhotosGridView;
	private Button mFinishBtn;
	private ThumbAdapter mAdapter;
	
	// camera
	public String dirPath;
	public String filename;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Paths currently shown in the grid, in the adapter's order; index 0 holds the "Camera" marker
	 * when loadPath is empty.
	 */
	private ArrayList<String> files;		
	
	int maxnum=9;
	/**
	 * Empty or null means all photos; otherwise it is the folder path used in the LIKE filter of
	 * LoadPhotoAlbumTask.
	 */
	private String loadPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album2);
		// Read before init, because ThumbAdapter is constructed with this limit.
		maxnum=getIntent().getIntExtra(MAX_NUM, 9);
		findViewById();
		setListener();
		init();
		//恢复相机拍摄文件
		if(savedInstanceState!=null){
			dirPath = savedInstanceState.getString("dirPath");
			filename = savedInstanceState.getString("filename");
		}
	}
	
	//保持相机文件路径
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("dirPath", dirPath);
		outState.putString("filename", filename);
		super.onSaveInstanceState(outState);
	}
	
	private void findViewById() {
		mFooder = findViewById(R.id.rl_album_footer_bar);
		backButton = (Button) findViewById(R.id.back);
		titleTextView = (TextView) findViewById(R.id.title);
		previewButton = (Button) findViewById(R.id.preview);
		mPhotosGridView = (GridView) findViewById(R.id.gv_media_in_folder);
		mFinishBtn = (Button) findViewById(R.id.btn_media_finish);
		mFolderSwitchTv = (TextView) findViewById(R.id.tv_media_folder_switch);
	}// end findViewById

	private void setListener() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mFolderSwitchTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showListPopWindow();
			}
		});
		previewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mAdapter.getSelectedList().size()==0){
					Toast.makeText(AlbumActivity.this, "请先选择照片", 1000).show();
				}else{
					goPreview(mAdapter.getSelectedList(), 0);
				}
			}
		});
		mFinishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mAdapter.getSelectedList().size()==0){
					Toast.makeText(AlbumActivity.this, "请先选择照片", 1000).show();
				}else{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putStringArrayList(SELECTED_PIC, mAdapter.getSelectedList());
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		mPhotosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the marker entry at position 0 of the all-photos view has this value.
				if(files.get(position).equals("Camera")){
					startCamera();
				}else{
					// In the all-photos view the marker is stripped before preview, so grid
					// position 3 opens image index 2 of the list passed on.
					if(TextUtils.isEmpty(loadPath)){
						ArrayList<String> tmp = new ArrayList<String>();
						tmp.addAll(files);
						tmp.remove(0);
						goPreview(tmp,position-1);
						
					}else{
						goPreview(files,position);
					}
				}
			}
		});
	}// end setListener

	public void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A fresh name is taken for each capture, and the empty file is created before launch so
		// the camera app can write into it through EXTRA_OUTPUT.
		filename = Tools.uid();
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dirPath + filename);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	private void init(){
		// Builds <fileRootPath>/camera/classzone/<short date>/, so captures are grouped by day.
		dirPath = BaseApplication.getInstance().fileRootPath  //
				+ File.separator + "camera" //
				+ File.separator + "classzone" //
				+ File.separator + Tools.convert2ShortDate(System.currentTimeMillis()) //
				+ File.separator;
		mAdapter = new ThumbAdapter(this,this,maxnum);
		task = new LoadPhotoAlbumTask();
		RunAsyTask.executeAsyncTask(task);
	}
	
	/**
	 * 获取工作目录下的图片集合
	 */
	private ArrayList<String> getAlbums(Cursor cursor){
		// The same list object is reused across loads and cleared first.
		if(files==null){
			files = new ArrayList<String>();
		}else{
			files.clear();	
		}
		int count = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {
			files.add(cursor.getString(cursor.getColumnIndex(Media.DATA)));
			cursor.moveToNext();
		}

		// The cursor is closed here, so any other reading of it has to happen before this method
		// runs.
		cursor.close();
		// The camera entry appears only in the all-photos view.
		if(TextUtils.isEmpty(loadPath)){
			files.add(0,"Camera");
		}
		return files;
	}

	private ArrayList<AlbumItem> folders;
	/**
	 * Groups every image by its parent directory, once per activity because of the null check.
	 * Rows come newest first, so the first row becomes the cover of the "all" entry and the first
	 * file seen in each directory becomes that folder's cover. Example: /sdcard/DCIM/Camera/a.jpg
	 * gives folderPath /sdcard/DCIM/Camera and the name "Camera".
	 */
	private void initAlbumFolder(Cursor cursor) {
		if (folders == null) {
			folders = new ArrayList<AlbumItem>();
			HashMap<String, AlbumItem> folderMap = new HashMap<String, AlbumItem>();
			AlbumItem all = new AlbumItem();
			all.describe = "所有照片";
			all.folderPath = "";
			folders.clear();
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				String filePath = cursor.getString(cursor
						.getColumnIndex(Media.DATA));
				if (i == 0) {
					all.url =  ImageDownloader.Scheme.FILE.wrap(filePath);
				}
				all.number++;

				File file = new File(filePath);
				String folderPath = file.getParentFile().getAbsolutePath();
				if (folderMap.containsKey(folderPath)) {
					AlbumItem album = folderMap.get(folderPath);
					album.number++;
				} else {
					AlbumItem album = new AlbumItem();
					album.describe = folderPath.substring(folderPath
							.lastIndexOf(File.separator) + 1);
					album.url =  ImageDownloader.Scheme.FILE.wrap(filePath);
					album.number = 1;
					album.folderPath = folderPath;
					folderMap.put(folderPath, album);
					folders.add(album);

				}
				cursor.moveToNext();
			}
			// The "all" entry goes first with an empty folderPath; picking it clears loadPath and
			// reloads everything.
			folders.add(0, all);
		}
	}

	private View popLayout;
	private ListView lv;
	FolderListAdapter folderListAdapter;
	/**
	 * 显示弹出窗口
	 */
	public void showListPopWindow() {
		// The layout and the adapter are made once and keep pointing at the same folders list.
		if(popLayout==null){
			popLayout = View.inflate(this, R.layout.pop_album, null);
			lv =  (ListView) popLayout.findViewById(R.id.lv_pop_album);
			folderListAdapter = new FolderListAdapter(this);
			folderListAdapter.setData(folders);
		}
		lv.setAdapter(folderListAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mFolderSwitchTv.setText(folders.get(position).describe);
				// Choosing a folder reruns the load with the new filter.
				loadPath = folders.get(position).folderPath;
				task = new LoadPhotoAlbumTask();
				RunAsyTask.executeAsyncTask(task);
				mPopWindow.dismiss();
			}
		}
		);
		int h = LayoutParams.WRAP_CONTENT;
		// With more than 5 folders the height is capped at 5 rows of 64dp; at density 2.0 that is
		// 640px, and the rest scroll.
		if(folders.size()>5){
			h =(int)(64*5*getResources().getDisplayMetrics().density);
		}
		mPopWindow = new PopupWindow(popLayout, LayoutParams.MATCH_PARENT, h);
		mPopWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		mPopWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		mPopWindow.setFocusable(true);
		mPopWindow.setTouchable(true);
		//点击空白处是否消失
		mPopWindow.setOutsideTouchable(true);
		// 显示在指定控件下方
		mPopWindow.showAsDropDown(mFooder);
	}

	public class AlbumItem {
		public boolean isCheck;
		public String describe;
		public String url;
		public int number;
		public String folderPath;
	}
	
	@Override
	public void onChanged(int num) {
		mFinishBtn.setText("完成("+num+"/"+maxnum+")");
		previewButton.setText("预览("+num+"/"+maxnum+")");
	}
	
	private void goPreview(ArrayList<String> datas,int index){
		Intent intent = new Intent(AlbumActivity.this,AlbumImageViewPagerActivity.class);
		intent.putStringArrayListExtra(AlbumImageViewPagerActivity.IMAGES, datas);
		intent.putStringArrayListExtra(AlbumImageViewPagerActivity.SELECTED_IMAGES, mAdapter.getSelectedList());
		intent.putExtra(AlbumImageViewPagerActivity.INDICATOR, index);
		intent.putExtra(AlbumImageViewPagerActivity.MAXNUM, maxnum);
		startActivityForResult(intent, REQUEST_CODE_ALBUM_PREVIEW);
	}
	LoadPhotoAlbumTask task;
	/**
	 * Runs the MediaStore query off the UI thread behind a modal spinner, then attaches the
	 * results to the grid.
	 */
	class LoadPhotoAlbumTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(AlbumActivity.this);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("加载照片 ...");
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean isThereAnError = false;
			// Returning true here marks the run as failed.
			if (isCancelled()){
				return true;
			}else{
				try {
					Cursor galleryCursor;
					if(TextUtils.isEmpty(loadPath)){
						galleryCursor = MediaStore.Images.Media.query(
								getContentResolver(),
								Media.EXTERNAL_CONTENT_URI, null, null,
								Media.DATE_ADDED + " DESC");
						// Runs before getAlbums because getAlbums closes the cursor.
						initAlbumFolder(galleryCursor);
					}else{
						// The pattern %loadPath% matches any path that contains the folder path,
						// so images in its subfolders are listed too.
						String selection =  Media.DATA + " like ?";
						String[] selectionArgs = {"%"+loadPath+"%"};
						galleryCursor = MediaStore.Images.Media.query(
								getContentResolver(),
								Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs,
								Media.DATE_ADDED + " DESC");
					}
					mAdapter.setData(getAlbums(galleryCursor));
				} catch (Exception e) {
					Log.e("test", "加载错误",e);
					isThereAnError = true;
				}
				return isThereAnError;
			}
		}

		@Override
		protected void onPostExecute(Boolean isThereAnError) {
			super.onPostExecute(isThereAnError);
			if (isCancelled())
				return;
			if (isThereAnError) {
				Toast.makeText(AlbumActivity.this, "加载错误，请重试", Toast.LENGTH_SHORT).show();
			} else {
				// PauseOnScrollListener pauses image loading during scrolls and flings; the folder
				// switch is enabled only after a successful load.
				mPhotosGridView.setAdapter(mAdapter);
				mPhotosGridView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true, null));
				mFolderSwitchTv.setEnabled(true);
			}
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}// end LoadPhotoAlbumTask

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		//图片预览页发送的消息
		case REQUEST_CODE_ALBUM_PREVIEW:
			// The preview screen always returns its selection, whichever button closed it, so the
			// grid adopts it before the result code is checked.
			mAdapter.setSelectedList(data.getStringArrayListExtra(SELECTED_PIC));
			if(resultCode ==RESULT_OK){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList(SELECTED_PIC, mAdapter.getSelectedList());
				intent.putExtras(bundle);
				// A confirmed preview ends this screen too and passes the selection up.
				setResult(resultCode, intent);
				finish();
			}else if(resultCode==RESULT_CANCELED&&mAdapter!=null){
				mAdapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CAMERA:
			if(resultCode==RESULT_OK){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				ArrayList<String> addList = new ArrayList<String>();
		    	// A capture returns only the new photo's path and ignores any grid selection.
		    	addList.add(dirPath + filename);
				bundle.putStringArrayList(SELECTED_PIC, addList);
				intent.putExtras(bundle);
				setResult(resultCode, intent);
				finish();
			}
			break;
		}
	}
}

/*
 * Shows a single image whose address comes from the "imageUrl" intent extra. onCreate posts
 * message 1 so the handler shows the spinner, then starts a worker thread. The worker runs
 * doInBackground, which reads the image from the cache directory or downloads it there, stores the
 * result in mBitmap and posts message 2. On the main thread, message 2 shows either the bitmap
 * with pinch-zoom attached or a failure icon. mBitmap is shared between the two threads and is
 * read only after message 2 arrives. onDestroy releases the zoom attacher.
 */
package cn.com.ixvivo.campus.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

/**查看单张图片的界面，图片先从本地缓存读取，没有时从网络下载
 * 
 */
 
public class SimpleImageView extends BaseActivity {

	/**
	 * 展示图片的ImageView
	 */
	private ImageView mImageView;

	/**
	 * 加载图片使用的ProgressBar
	 */
	private ProgressBar mProgressBar;

	/**
	 * 图片缩放手势支持
	 */
	private PhotoViewAttacher mAttacher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_image);		
		mImageView = (ImageView) findViewById(R.id.simple_image);		
		mProgressBar = (ProgressBar) findViewById(R.id.simple_image_progressbar);
		photoUrl =this.getIntent().getStringExtra("imageUrl");
		// The handler handles this message only after onCreate returns, but it is queued before
		// message 2 can be.
		handler.sendEmptyMessage(1);
		new Thread(new Runnable() {   		
    		 @Override
    		 public void run() {  
    			 // The second argument is required: doInBackground reads params[1] outside its try
    			 // block.
    			 mBitmap = doInBackground(photoUrl,1);
    			 handler.sendEmptyMessage(2);
    		 }
    	 }).start();	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// mAttacher is set only when a bitmap actually loaded, so it stays null after a failed
		// load.
		if (null != mAttacher) {
			mAttacher.cleanup();
		}
	}
	
	private String photoUrl;
	private Bitmap mBitmap;
	/**
	 * Built during construction on the main thread, so the handler runs on that thread's looper
	 * and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 还未下载完成的时候，显示进度条
			case 1:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
				// 下载完成时，则显示ImageView，设置图片
			case 2:
				if(mBitmap == null){
					mImageView.setImageResource(R.drawable.image_download_fail_icon);		
				}else{
					mImageView.setImageBitmap(mBitmap);
					mAttacher = new PhotoViewAttacher(mImageView);
				}
				mProgressBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	
	
	protected Bitmap doInBackground(Object... params) {
		Bitmap bitmap = null;
		if(params != null && params[0] != null){

			String fileName = params[0].toString();
			String img_url = "";
			if(fileName.startsWith("http")){
				img_url = fileName;
				fileName = fileName.substring(fileName.lastIndexOf("/")+1,fileName.length());
				// Only an "=" after position 0 is stripped, so a name that begins with "=" keeps
				// it.
				if(fileName.indexOf("=")>0){
					fileName = fileName.substring(fileName.indexOf("=")+1,fileName.length());
				}
			}else{
				img_url = Campus.API_SERVER_IP+"/fileserver/file/f?fid="+fileName;
			}
			
			// 1为图片显示加载 ,2为头像显示加载
			Integer flag = Integer.parseInt(params[1].toString());

			// The literal text "null" counts as no name, just like an empty string.
			if(fileName == null || fileName.equals("")|| fileName.equals("null")){
				MyLog.d("test", "网络图片的URL地址为空");
			}else{
				MyLog.d("test", "网络图片的URL地址为："+img_url);
				File cacheDir = new File(BaseApplication.imageCache(), "");
				File file = new File(cacheDir, fileName);
				MyLog.d("test", "图片保存的目录为："+file.getPath());
				// The name comes from the URL, so a value such as "../x" could resolve outside the
				// cache; such names are rejected and nothing is read or written.
				if (!isWithinDirectory(cacheDir, file)) {
					MyLog.d("test", "图片保存的目录不在缓存目录中");
				} else if (file.exists()) {
					MyLog.d("test", "图片已在SD卡中");
					bitmap = ImageUtil.readBitMap(file.getPath());
				} else {
					// SD卡中没有的时候，判断网络中是否存在，然后从网络中加载
					try {
						MyLog.d("test", "图片不在SD卡中");
						URL url = new URL(img_url);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						// On any status other than 200 no file is created and the method returns
						// null.
						if (conn.getResponseCode() == 200) {
							InputStream is = conn.getInputStream();
							// The download streams straight into the cache file that later calls
							// check with exists().
							FileOutputStream fos = new FileOutputStream(file);
							byte[] buffer = new byte[1024];
							int len = 0;
							while ((len = is.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
							}
							is.close();
							fos.close();
							bitmap = ImageUtil.readBitMap(file.getPath());
						}
					} catch (Exception e) {
						bitmap = null;
						// Removes any partly written file so a broken download is not later
						// treated as a cache hit.
						file.delete();
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
	 * the directory path so that "/cache" does not match "/cache2/a". Any IOException counts as
	 * outside.
	 */
	private static boolean isWithinDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}

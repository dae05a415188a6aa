/*
 * Decodes the picture at the shared path in two passes: first the bounds only, to choose a
 * power-of-two sample size, then the pixels. It then cuts the centred square and writes it as a
 * JPEG with a unique name into the requested directory. The activity shows nothing and finishes at
 * once. It returns the file path on success, or a cancel when decoding or writing fails.
 */
package cn.com.ixvivo.campus.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片：把 BaseApplication.mImagePath 的图片裁成正方形，存为 dirPath 下的 JPEG，结果放在 "path" 中返回
 */
public class ImageCrop extends Activity {
	private static final int MAX_SIZE = 640;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String dirPath = getIntent().getStringExtra("dirPath");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(BaseApplication.mImagePath, options);
		int side = Math.min(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Doubles the sample size while the halved side still reaches 640. For a 3000 px short
		// side: 3000/2=1500 gives 2, 3000/4=750 gives 4, and 3000/8=375 stops, so decoding at 1/4
		// yields 750 px.
		while (side / (options.inSampleSize * 2) >= MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(BaseApplication.mImagePath, options);
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, Tools.uid() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			Intent intent = new Intent();
			intent.putExtra("path", file.getAbsolutePath());
			setResult(RESULT_OK, intent);
		} catch (IOException e) {
			MyLog.e("CAMPUS", "保存裁剪图片失败", e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

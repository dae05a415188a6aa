package cn.com.ixvivo.campus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * Decodes a picture file at 2 bytes a pixel; null when the file cannot be read.
	 */
	public static Bitmap readBitMap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the bitmap as a PNG to dir/name, creating dir when needed.
	 */
	public static void saveBitmap(String dir, Bitmap bitmap, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the bitmap to the device's picture gallery; false when it could not be stored.
	 */
	public static boolean saveBitmapToAlbum(Context context, Bitmap bitmap) {
		String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
				Tools.uid(), "");
		return url != null;
	}
}

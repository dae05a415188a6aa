package cn.com.ixvivo.campus.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Shows a local path or URL in an ImageView through the image loader, with a default image while
 * loading and on failure.
 */
public class ImageManager2 {

	private static ImageManager2 instance;

	public static ImageManager2 from(Context context) {
		if (instance == null) {
			instance = new ImageManager2();
		}
		return instance;
	}

	public void displayImage(ImageView imageView, String path, int defaultRes) {
		displayImage(imageView, path, defaultRes, 0, 0);
	}

	/**
	 * width and height (px) are the size the picture is decoded to; 0 takes the view's size.
	 */
	public void displayImage(ImageView imageView, String path, int defaultRes, int width, int height) {
		String uri = path;
		// A path without a scheme is a local file.
		if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.UNKNOWN) {
			uri = ImageDownloader.Scheme.FILE.wrap(path);
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes).cacheInMemory(true).cacheOnDisk(true).build();
		ImageSize size = width > 0 && height > 0 ? new ImageSize(width, height) : null;
		ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView), options, size, null, null);
	}
}

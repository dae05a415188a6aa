/*
 * Shows a list of image strings in a grid through the image loader with one shared option set. The
 * options give a stub image while loading and for an empty or failed URI, memory caching, EXIF
 * rotation, exact scaling and 16-bit bitmaps. Entries without a scheme are treated as file paths.
 * Drawable entries are stretched to fill the cell, while photos are centre-cropped.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.ixvivo.campus.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;

/**
 * Grid of the pictures picked for sending. Items are plain file paths or "drawable://<id>" (the
 * add button).
 */
public class ImageAdapter extends BaseAdapter {

	private ArrayList<String> imageUrls;
	private Context mContext;
	private DisplayImageOptions options;

	public ImageAdapter(Context context, ArrayList<String> imageUrls) {
		this.mContext = context;
		this.imageUrls = imageUrls;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.stub)
				.showImageForEmptyUri(R.drawable.stub)
				.showImageOnFail(R.drawable.stub)
				.cacheInMemory().considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Does not notify the view; showing the new list needs notifyDataSetChanged.
	 */
	public void setData(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	/**
	 * Returns the live list, so edits to it change the grid's data.
	 */
	public ArrayList<String> getData() {
		return this.imageUrls;
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_grid_image, parent, false);
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.image);

		String fileUrl = imageUrls.get(position);
		// A path without a scheme is a local file.
		if (ImageDownloader.Scheme.ofUri(fileUrl) == ImageDownloader.Scheme.UNKNOWN) {
			fileUrl = ImageDownloader.Scheme.FILE.wrap(fileUrl);
		}
		// Drawable tiles are stretched to the cell, while photos are cropped to keep their aspect
		// ratio.
		if (fileUrl.contains("drawable://")) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		ImageLoader.getInstance().displayImage(fileUrl, imageView, options);

		return view;
	}
}

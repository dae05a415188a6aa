/*
 * Fills a grid with images from a list of URL strings, loaded through ImageLoader with stub images
 * for the loading, empty and failed states. The constructor sizes the grid's columns from how many
 * URLs it starts with. getView gives a lone image a wrap-content cell bounded in width and height,
 * while several images each get a fixed cell.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.ixvivo.campus.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ImageAdapter2 extends BaseAdapter {

	private ArrayList<String> imageUrls;
	private Context mContext;
	private DisplayImageOptions options;

	public ImageAdapter2(Context context, ArrayList<String> imageUrls,
			GridView gridview) {
		this.mContext = context;
		this.imageUrls = imageUrls;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.stub) // Display Stub Image
				.showImageForEmptyUri(R.drawable.stub) // If Empty image found
				.showImageOnFail(R.drawable.stub) // If some error occur
				.cacheInMemory().cacheOnDisc().considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Column width is fixed here from the initial count, with dp values scaled by screen
		// density: at density 2.0 a single image gets 300 px and several get 164 px. add, addAll
		// and setData do not revisit it.
		if (imageUrls.size() == 1) {
			gridview.setColumnWidth((int) (150 * context.getResources()
					.getDisplayMetrics().density));
		} else {
			gridview.setColumnWidth((int) (82 * context.getResources()
					.getDisplayMetrics().density));
		}
	}

	/**
	 * Inserts into the list object held by the adapter, which is the same list the constructor or
	 * setData received.
	 */
	public void add(int index, String url) {
		imageUrls.add(index, url);
	}

	public void addAll(int index, ArrayList<String> urls) {
		imageUrls.addAll(index, urls);
	}

	public void setData(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public ArrayList<String> getData() {
		return this.imageUrls;
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflating with the parent and attachToRoot false keeps the item layout's params,
			// which the single-image branch below edits.
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_grid_image2, parent, false);
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.image);

		String fileUrl = imageUrls.get(position);

		// With exactly one image the cell wraps its content, and adjustViewBounds keeps the aspect
		// ratio within 150 by 400 dp.
		if (imageUrls.size() == 1) {

			ViewGroup.LayoutParams cellParams = imageView.getLayoutParams();
			cellParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			cellParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			imageView.setAdjustViewBounds(true);
			imageView.setMaxWidth((int) (150 * mContext.getResources()
					.getDisplayMetrics().density));
			imageView.setMaxHeight((int) (400 * mContext.getResources()
					.getDisplayMetrics().density));
		}
		if (fileUrl.contains("drawable://")) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		ImageLoader.getInstance().displayImage(fileUrl, imageView, options);

		return view;
	}
}

package cn.com.ixvivo.campus.classzones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.ixvivo.campus.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Grid of picture URLs. It works on the caller's own list, so add and addAll change that list too.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> imageUrls;
	private DisplayImageOptions options;
	private ImageLoadingListener listener;

	public ImageAdapter(Context context, ArrayList<String> imageUrls, DisplayImageOptions options,
			ImageLoadingListener listener) {
		this.mContext = context;
		this.imageUrls = imageUrls;
		this.options = options;
		this.listener = listener;
	}

	public void add(int index, String url) {
		imageUrls.add(index, url);
	}

	public void addAll(int index, ArrayList<String> urls) {
		imageUrls.addAll(index, urls);
	}

	public void setData(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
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
			view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_image, parent, false);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView, options, listener);
		return view;
	}
}

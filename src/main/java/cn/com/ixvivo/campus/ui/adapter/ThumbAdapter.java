/*
 * Shows album thumbnails in a grid and tracks which file paths are checked. The check box itself
 * ignores touches. Its wrapper view toggles the path in selectedList, refuses a new pick once max
 * paths are checked, and reports each new count to the listener. The camera entry gets a fixed
 * icon and no check box.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;

/**
 * Thumbnails of the album picker. The item "Camera" is the camera tile; every other item is a file
 * path that can be checked, up to max paths.
 */
public class ThumbAdapter extends BaseAdapter {

	/**
	 * Receives the number of checked paths after every toggle and after setSelectedList.
	 */
	public interface OnselectedChangeListener {
		void onChanged(int num);
	}

	private Context mContext;
	private OnselectedChangeListener listener;
	private int max;
	private ArrayList<String> data = new ArrayList<String>();
	/**
	 * The order of picking is kept, since paths are appended as they are checked.
	 */
	private ArrayList<String> selectedList = new ArrayList<String>();
	private DisplayImageOptions options;

	class ViewHolder {
		ImageView thumb;
		View checkWrap;
		CheckBox check;
	}

	public ThumbAdapter(Context context, OnselectedChangeListener listener, int max) {
		this.mContext = context;
		this.listener = listener;
		this.max = max;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.stub)
				.showImageForEmptyUri(R.drawable.stub)
				.showImageOnFail(R.drawable.stub)
				.cacheInMemory().considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setData(ArrayList<String> data) {
		this.data = data;
	}

	public ArrayList<String> getSelectedList() {
		return selectedList;
	}

	/**
	 * Replaces the selection as given and reports its size at once; rows refresh their checks only
	 * when redrawn.
	 */
	public void setSelectedList(ArrayList<String> selectedList) {
		this.selectedList = selectedList;
		// listener must not be null, here or in the click handler, because both call it without a
		// check.
		listener.onChanged(selectedList.size());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album, parent, false);
			holder.thumb = (ImageView) convertView.findViewById(R.id.imgView_media_thumb);
			holder.checkWrap = convertView.findViewById(R.id.ll_chk_media_select_wrap);
			holder.check = (CheckBox) convertView.findViewById(R.id.chk_media_select);
			// The wrap takes the clicks, so the grid still gets clicks on the picture.
			holder.check.setFocusable(false);
			holder.check.setClickable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String path = data.get(position);
		if (path.equals("Camera")) {
			holder.checkWrap.setVisibility(View.GONE);
			// A recycled cell may still be loading a photo; cancelling stops it from overwriting
			// the camera icon.
			ImageLoader.getInstance().cancelDisplayTask(holder.thumb);
			holder.thumb.setImageResource(R.drawable.ic_album_takephoto);
			return convertView;
		}
		holder.checkWrap.setVisibility(View.VISIBLE);
		// The check state is reset on every bind, since recycled cells carry the previous path's
		// state.
		holder.check.setChecked(selectedList.contains(path));
		final CheckBox check = holder.check;
		// A fresh listener on each bind captures this row's path and check box, replacing the one
		// from the cell's earlier use.
		holder.checkWrap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedList.contains(path)) {
					selectedList.remove(path);
					check.setChecked(false);
				} else if (selectedList.size() >= max) {
					Toast.makeText(mContext, "你最多只能选择" + max + "张图片", Toast.LENGTH_SHORT).show();
					return;
				} else {
					selectedList.add(path);
					check.setChecked(true);
				}
				listener.onChanged(selectedList.size());
			}
		});
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), holder.thumb, options);
		return convertView;
	}
}

/*
 * Lists album folders in a picker, one row per AlbumActivity.AlbumItem. Each row shows a cover
 * image, the folder description and the photo count followed by a unit suffix. Rows are recycled
 * through a ViewHolder kept in the view tag, and covers load through ImageLoader with its default
 * options.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FolderListAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount returns 0 before setData supplies the folder list.
	 */
	ArrayList<AlbumActivity.AlbumItem> folderList = new ArrayList<AlbumActivity.AlbumItem>();
	Context mContext;

	class ViewHolder {
		TextView number, folderName;
		ImageView imgView;
	}

	public FolderListAdapter(Context context) {
		this.mContext = context;
	}

	public void setData(ArrayList<AlbumActivity.AlbumItem> list) {
		// Replaces the list reference that getCount, getItem and getView read from then on.
		folderList = list;
	}

	@Override
	public int getCount() {
		return folderList.size();
	}

	@Override
	public Object getItem(int position) {
		return folderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id because folder items carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHorder;
		if (convertView == null) {
			viewHorder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.pop_album_item, null);
			viewHorder.imgView = (ImageView) convertView
					.findViewById(R.id.imgView_pop_album);
			viewHorder.folderName = (TextView) convertView
					.findViewById(R.id.tv_pop_album);
			viewHorder.number = (TextView) convertView
					.findViewById(R.id.tv_pop_number);
			convertView.setTag(viewHorder);
		} else {
			viewHorder = (ViewHolder) convertView.getTag();
		}
		AlbumActivity.AlbumItem item = folderList.get(position);
		// The count is concatenated into a string with a fixed suffix, so item.number is shown
		// exactly as its string form.
		viewHorder.number.setText(item.number + "张");
		viewHorder.folderName.setText(item.describe);
		ImageLoader.getInstance().displayImage(item.url, viewHorder.imgView);
		return convertView;
	}
}

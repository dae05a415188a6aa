/*
 * Adapts a list of Album objects to grid cells, one per album, inflating the album item layout and
 * filling in the name, count and cover.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.util.ArrayList;

/**
 * The albums of AlbumFolderActivity: the first picture as cover, the album name and its picture count.
 */
public class AlbumFolderGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Album> dataList;

	public AlbumFolderGridViewAdapter(Context context, ArrayList<Album> dataList) {
		this.mContext = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are; every field is rewritten below, so nothing stale
		// remains.
		if (convertView == null) {
			// Inflated without a parent, so the root's layout params come from the grid's
			// defaults.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_album_item, null);
		}
		Album album = dataList.get(position);
		((TextView) convertView.findViewById(R.id.tv_pop_album)).setText(album.getName());
		((TextView) convertView.findViewById(R.id.tv_pop_number)).setText(album.getCount() + "张");
		// Precondition: each album's image list holds at least one path, since index 0 is the
		// cover; the raw path is wrapped as a file URI for the loader.
		ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(album.getImagePathList().get(0)),
				(ImageView) convertView.findViewById(R.id.imgView_pop_album));
		return convertView;
	}
}

/*
 * Renders the category rows for MyAlbumType, one per model. Each row has a button whose background
 * marks the category matching the id given at construction. Each row also carries the category id
 * and name as keyed tags, so the activity's click handler can read them without looking up the
 * list.
 */
package cn.com.ixvivo.campus.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

import java.util.LinkedList;

public class MyAlbumTypeAdapter extends BaseAdapter {

	private Context mContext;
	private LinkedList<MyAlbumTypeModel> mData;
	private LayoutInflater mInflater;
	/**
	 * Category id chosen when the adapter was created. Nothing here updates it, so the mark stays
	 * on that id.
	 */
	private int mCurrentType;

	public MyAlbumTypeAdapter(Context context,
			LinkedList<MyAlbumTypeModel> data,int type) {
		this.mContext = context;
		this.mData = data;
		this.mCurrentType = type;
		this.mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_album_type_item, null);
			holder = new ViewHolder();
			holder.mBtn = (Button) convertView.findViewById(R.id.my_album_type_btn);
			holder.mTxt = (TextView) convertView.findViewById(R.id.my_album_type_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MyAlbumTypeModel item = mData.get(position);
		// The keyed tags are set on every bind, including recycled rows, so they match the current
		// position.
		convertView.setTag(R.id.my_album_type_btn, item.id);
		convertView.setTag(R.id.my_album_type_name, item.name);
		
		holder.mTxt.setText(item.name);
		// Only the row whose id equals mCurrentType gets the set icon; every other row gets the
		// unset icon.
		if (mCurrentType == item.id) {
			holder.mBtn.setBackgroundResource(R.drawable.brand_setting_icon);
		} else {
			holder.mBtn.setBackgroundResource(R.drawable.brand_unsetting_icon);
		}
		
		return convertView;
	}

	static class ViewHolder {
		Button mBtn;
		TextView mTxt;
	}
}

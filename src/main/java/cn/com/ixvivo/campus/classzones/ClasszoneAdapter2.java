package cn.com.ixvivo.campus.classzones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Classzone;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The classes chosen on the homework screen, one tile per class. Each entry holds its Classzone
 * under "class", as ClasszoneActivity returns them.
 */
public class ClasszoneAdapter2 extends BaseAdapter {
	public List<Map<String, Classzone>> data = new LinkedList<Map<String, Classzone>>();
	private Context mContext;

	public ClasszoneAdapter2(Context context) {
		mContext = context;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.homework_class_item, null);
		}
		((TextView) convertView.findViewById(R.id.homework_class_name)).setText(data.get(position).get("class").name);
		return convertView;
	}
}

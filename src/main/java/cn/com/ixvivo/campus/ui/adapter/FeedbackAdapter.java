/*
 * Adapts a list of Feedback records to grid cells showing each name, plus a marker visible only
 * when is_feedback is set. Cells are recycled through a ViewHolder kept in the view tag.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Feedback;

import java.util.ArrayList;

/**
 * Grid of the parents a homework went to: the name, marked when the homework is done.
 */
public class FeedbackAdapter extends BaseAdapter {

	/**
	 * Held by reference; changes to it show after notifyDataSetChanged.
	 */
	private ArrayList<Feedback> list;
	private Context mContext;

	/**
	 * Caches the two child views so findViewById runs only when a cell is first inflated.
	 */
	class ViewHolder {
		TextView name;
		View isFeedback;
	}

	public FeedbackAdapter(ArrayList<Feedback> list, Context context) {
		this.list = list;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.feedback_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.isFeedback = convertView.findViewById(R.id.is_feedback);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Feedback feedback = list.get(position);
		holder.name.setText(feedback.name);
		// INVISIBLE, not GONE, keeps the marker's space, so names stay aligned whether marked or
		// not.
		holder.isFeedback.setVisibility(feedback.is_feedback ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}

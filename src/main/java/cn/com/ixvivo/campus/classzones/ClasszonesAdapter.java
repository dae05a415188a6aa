/*
 * Shows each class as a button and tracks which classes the user has selected. Selection is kept
 * both on each Classzone through setSelect and in selectList, which getSelectClasszone hands out.
 * With a single class, that class is selected automatically and cannot be toggled.
 */
package cn.com.ixvivo.campus.classzones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.com.ixvivo.campus.R;

import java.util.ArrayList;
import java.util.List;
import cn.com.ixvivo.campus.db.entity.Classzone;

public class ClasszonesAdapter extends BaseAdapter {

	private Context mContext; // context of activity
	private List<Classzone> mList;
	private List<Classzone> selectList;

	public ClasszonesAdapter(Context context, List<Classzone> list) {
		this.mContext = context;
		this.mList = list;
		this.selectList = new ArrayList<Classzone>();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Classzone getItem(int possion) {
		return mList.get(possion);
	}

	@Override
	public long getItemId(int possion) {
		// Class ids must be numeric strings, since they are parsed as the row id.
		return Long.valueOf(mList.get(possion).id);
	}

	@Override
	public View getView(int possion, View convertView, ViewGroup parentView) {
		ViewHolder viewHolder =null;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.classzone_item, null);
			viewHolder = new ViewHolder();
			viewHolder.button = (Button) convertView
					.findViewById(R.id.school_class_name_button);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Classzone classzone = getItem(possion);
		viewHolder.button.setText(classzone.name);
		final ViewHolder holder = viewHolder;
		// The contains check keeps repeated getView calls from adding the only class twice.
		if (mList.size() == 1) {// 禁止选择
			if (!selectList.contains(classzone)) {
				selectList.add(classzone);
			}
			classzone.setSelect(true);
			setSelectButton(viewHolder.button);
		} else {
			// The listener is reset on each bind because a recycled row may show a different
			// class; the state read from the Classzone restores the button look.
			viewHolder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					if (classzone.isSelect()) {
						setUnSelectButton(holder.button);
						selectList.remove(classzone);
						classzone.setSelect(false);
					} else {
						setSelectButton(holder.button);
						selectList.add(classzone);
						classzone.setSelect(true);
					}
				}
			});
			// 因为多个班级，所以设置选择装状态
			if (classzone.isSelect()) {
				setSelectButton(viewHolder.button);
			} else {
				setUnSelectButton(viewHolder.button);
			}
		}
		return convertView;
	}

	/**
	 * 设置为已选择状态
	 * 
	 * @param button
	 *            当前按钮
	 */
	private void setSelectButton(Button button) {
		button.setBackgroundResource(R.drawable.classzone_select);
		button.setTextColor(mContext.getResources()
				.getColor(R.color.light_blue));
	}

	/**
	 * 设置为未选择状态
	 * 
	 * @param button
	 *            当前按钮
	 */
	private void setUnSelectButton(Button button) {
		button.setBackgroundResource(R.drawable.classzone_un);
		button.setTextColor(mContext.getResources().getColor(R.color.black));
	}

	class ViewHolder {
		Button button;
	}

	/**
	 * Returns the field itself, so later clicks change the list the caller holds.
	 */
	public List<Classzone> getSelectClasszone() {
		return selectList;
	}
}

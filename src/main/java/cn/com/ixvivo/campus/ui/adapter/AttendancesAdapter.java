/*
 * Shows attendance records grouped into one list row per record date. The constructor and setMsgs
 * both turn the flat list into an insertion-ordered map from record_date to that date's entries,
 * then copy its keys into an array. Position n in the list therefore means the n-th distinct date
 * in input order. getView labels each row's date and inflates one text line per attendance entry
 * into the row's container.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.util.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AttendancesAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView mDateDay;
		TextView mDateMonth;
		TextView mDateYear;
		LinearLayout mContentsLL;
	}

	private Context context;

	private LayoutInflater mInflater;

	/**
	 * mData and mDataDate must always be rebuilt together, because getView indexes the array and
	 * then looks the key up in the map.
	 */
	private LinkedHashMap<String, ArrayList<Attendance>> mData;
	private String[] mDataDate;

	public AttendancesAdapter(Context context, ArrayList<Attendance> msg) {

		this.context = context;
		mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = group(msg);
		mDataDate = new String[mData.keySet().size()];
		mData.keySet().toArray(mDataDate);
	}

	public void setMsgs(ArrayList<Attendance> msg) {

		mData = group(msg);
		mDataDate = new String[mData.keySet().size()];
		mData.keySet().toArray(mDataDate);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.attendances_item, null);

			holder = new ViewHolder();
			if (convertView != null) {
				holder.mDateDay = (TextView) convertView
						.findViewById(R.id.attendances_item_date_day);
				holder.mDateMonth = (TextView) convertView
						.findViewById(R.id.attendances_item_date_month);
				holder.mDateYear = (TextView) convertView
						.findViewById(R.id.attendances_item_date_year);
				holder.mContentsLL = (LinearLayout) convertView
						.findViewById(R.id.attendances_item_contents);
				convertView.setTag(holder);
			}

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A date equal to Tools.today() or Tools.yesterday() gets a fixed word in the day field
		// and hides the month. Otherwise the day, month and year parts are shown, and the month is
		// made visible again since a recycled row may have hidden it.
		if (mDataDate[position].equals(Tools.today())) {
			holder.mDateDay.setText("今天");
			holder.mDateMonth.setVisibility(View.GONE);
			holder.mDateYear.setVisibility(View.GONE);
		}else if (mDataDate[position].equals(Tools.yesterday())) {
			holder.mDateDay.setText("昨天");
			holder.mDateMonth.setVisibility(View.GONE);
			holder.mDateYear.setVisibility(View.GONE);
		} else {
			holder.mDateDay.setText(getDate(mDataDate[position], "day"));
			holder.mDateMonth.setText(getDate(mDataDate[position], "month")
					+ "月");
			holder.mDateMonth.setVisibility(View.VISIBLE);
			holder.mDateYear.setText(getDate(mDataDate[position], "year") + "年");
		}
		
		// Year visibility is decided here, after the branch above, and overrides it: the year is
		// hidden whenever its part equals Tools.thisYear() and shown otherwise.
		if(getDate(mDataDate[position], "year").equals(Tools.thisYear())){
			holder.mDateYear.setVisibility(View.GONE);
		}else{
			holder.mDateYear.setVisibility(View.VISIBLE);
		}

		ArrayList<Attendance> todayAlbums = mData.get(mDataDate[position]);

		// The container is cleared first because a recycled row still holds the previous date's
		// entries. Each entry then gets a freshly inflated line showing time2String followed
		// directly by type2String.
		holder.mContentsLL.removeAllViews();
		for (Attendance attendance : todayAlbums) {
			View contentRoot = mInflater.inflate(
					R.layout.attendances_item_content, null);
			TextView contentTV = (TextView) contentRoot
					.findViewById(R.id.attendances_item_content);
			contentTV.setText(attendance.time2String()+attendance.type2String());
			holder.mContentsLL.addView(contentRoot);
		}

		return convertView;
	}

	@Override
	public int getCount() {

		return mDataDate.length;
	}

	@Override
	public Object getItem(int position) {

		return mData.get(mDataDate[position]);
	}

	@Override
	public long getItemId(int position) {

		// Rows have no stable id; every position reports 0.
		return 0;
	}

	/**
	 * Groups records by record_date while keeping first-seen order for both the dates and the
	 * entries within each date. Input dated A, B, A yields keys A then B, with A holding two
	 * entries; empty input yields no rows.
	 */
	private LinkedHashMap<String, ArrayList<Attendance>> group(
			List<Attendance> target) {

		LinkedHashMap<String, ArrayList<Attendance>> rtv = new LinkedHashMap<String, ArrayList<Attendance>>();
		for (int i = 0; i < target.size(); i++) {
			Attendance attendance = target.get(i);
			if (rtv.containsKey(attendance.record_date)) {
				ArrayList<Attendance> myAttendanceList = rtv
						.get(attendance.record_date);
				myAttendanceList.add(attendance);
			} else {
				ArrayList<Attendance> myAttendanceList = new ArrayList<Attendance>();
				myAttendanceList.add(attendance);
				rtv.put(attendance.record_date, myAttendanceList);
			}
		}
		return rtv;
	}

	/**
	 * Splits the date on "-" and takes part 0, 1 or 2 for year, month or day. Only the month loses
	 * a leading zero, so a month part "05" gives "5" while a day part "09" stays "09". Any other
	 * type returns an empty string.
	 */
	private String getDate(String date, String type) {
		String rtv = "";

		if (type.equals("year")) {
			rtv = date.split("-")[0];
		} else if (type.equals("month")) {
			rtv = date.split("-")[1];
			if (rtv.startsWith("0")) {
				rtv = rtv.substring(1);
			}
		} else if (type.equals("day")) {
			rtv = date.split("-")[2];
		}
		return rtv;
	}

}

/*
 * Turns a flat list of attendance records into one list row per record_date, each showing a date
 * header and that day's entries as text lines. group builds an insertion-ordered map from date to
 * records, and mDataDate holds its keys so that a row position maps to a date. Both are rebuilt
 * whenever the constructor or setMsgs receives a list. getView reuses row views through ViewHolder
 * and fills in the entries afresh each time.
 */
package cn.com.ixvivo.campus.attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AttendancesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<Attendance> msg;// 当前考勤数据列表
    private LinkedHashMap<String, ArrayList<Attendance>> mData; // 当前考勤数据按日期分好组的列表，String为日期，ArrayList<Attendance>为当日的数据列表
    /**
     * Same order as mData's keys: row n shows date mDataDate[n], and getCount is its length.
     */
    private String[] mDataDate; // 当前考勤数据日期数组

    public AttendancesAdapter(Context context,
                            ArrayList<Attendance> msg) {
        this.context = context;
        this.mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.msg = msg;
        this.mData = group(msg);
        mDataDate = new String[mData.keySet().size()];
        mData.keySet().toArray(mDataDate);
    }


    /**
     * The caller must call notifyDataSetChanged afterwards, as refresh in Attendances does.
     */
    public void setMsgs(ArrayList<Attendance> msg) {
        this.msg = msg;
        this.mData = group(msg);
        mDataDate = new String[mData.keySet().size()];
        mData.keySet().toArray(mDataDate);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new row is inflated and its four views are cached in holder; recycled rows reuse the
        // cached holder.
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

        // A date equal to Tools.today or Tools.yesterday shows a word instead of the numeric day
        // and hides the month; any other date shows day, month and year.
        if (mDataDate[position].equals(Tools.today())) {
            holder.mDateDay.setText("今天");
            holder.mDateMonth.setVisibility(View.GONE);
            holder.mDateYear.setVisibility(View.GONE);
        } else if (mDataDate[position].equals(Tools.yesterday())) {
            holder.mDateDay.setText("昨天");
            holder.mDateMonth.setVisibility(View.GONE);
            holder.mDateYear.setVisibility(View.GONE);
        } else {
            holder.mDateDay.setText(getDate(mDataDate[position], "day"));
            holder.mDateMonth.setText(getDate(mDataDate[position], "month") + "月");
            // 复用的视图可能隐藏过月份
            holder.mDateMonth.setVisibility(View.VISIBLE);
            holder.mDateYear.setText(getDate(mDataDate[position], "year") + "年");
        }

        // Year visibility is settled here for every branch: hidden when the date's year equals
        // Tools.thisYear, shown otherwise.
        if (getDate(mDataDate[position], "year").equals(Tools.thisYear())) {
            holder.mDateYear.setVisibility(View.GONE);
        } else {
            holder.mDateYear.setVisibility(View.VISIBLE);
        }

        ArrayList<Attendance> todayAlbums = mData.get(mDataDate[position]);
        // A recycled row may still hold another date's entries, so it is cleared before adding.
        holder.mContentsLL.removeAllViews();

        for (final Attendance attendance : todayAlbums) {
            View view = mInflater.inflate(R.layout.attendances_item_content,
                    null);
            TextView text = (TextView) view
                    .findViewById(R.id.attendances_item_content);
            // Each line is the time followed by the entering or leaving wording; a record_type of
            // 1 ends in the entering text.
            text.setText(attendance.time2String() + attendance.type2String());
            holder.mContentsLL.addView(view);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return mDataDate.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the whole list for that date, not a single record.
        return mData.get(mDataDate[position]);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView mDateDay;
        TextView mDateMonth;
        TextView mDateYear;
        LinearLayout mContentsLL;
    }

    /**
     * 将考勤数据按照刷卡日期分组
     */
    private LinkedHashMap<String, ArrayList<Attendance>> group(
            List<Attendance> target) {
        // LinkedHashMap keeps dates in order of first appearance, so rows follow input order;
        // records of one date keep their relative order even when they are not adjacent in target.
        LinkedHashMap<String, ArrayList<Attendance>> rtv = new LinkedHashMap<String, ArrayList<Attendance>>();
        for (int i = 0; i < target.size(); i++) {
            Attendance attendance = target.get(i);
            if (rtv.containsKey(attendance.record_date)) {
                ArrayList<Attendance> attendances = rtv
                        .get(attendance.record_date);
                attendances.add(attendance);
            } else {
                ArrayList<Attendance> attendances = new ArrayList<Attendance>();
                attendances.add(attendance);
                rtv.put(attendance.record_date, attendances);
            }
        }
        return rtv;
    }

    /**
     * Expects three parts joined by "-": year is part 0, month is part 1 with one leading zero
     * removed (03 becomes 3), and day is part 2 unchanged (07 stays 07); an unknown type gives an
     * empty string.
     */
    private String getDate(String date, String type) {
        if (type.equals("year")) {
            return date.split("-")[0];
        } else if (type.equals("month")) {
            String tmp = date.split("-")[1];
            if (tmp.startsWith("0")) {
                tmp = tmp.substring(1);
            }
            return tmp;
        } else if (type.equals("day")) {
            return date.split("-")[2];
        }
        return "";
    }

}

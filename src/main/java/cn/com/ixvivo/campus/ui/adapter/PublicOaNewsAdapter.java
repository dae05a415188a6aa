/*
 * Shows OA news items as list rows with a title, an author and a short date, recycling rows
 * through a holder kept in the view tag.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.OANews;
import cn.com.ixvivo.campus.util.Tools;

import java.util.List;

public class PublicOaNewsAdapter extends BaseAdapter {

	private Context mContext;
	private List<OANews> mList;

	public PublicOaNewsAdapter(Context context, List<OANews> list) {
		mList = list;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// No stable ids: every row reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The fresh holder is discarded whenever a recycled view supplies its tagged one.
		OaNewsViewHolder oaView = new OaNewsViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.public_oa_news_item, null);
			oaView.title = (TextView) convertView
					.findViewById(R.id.public_oa_title);
			oaView.date = (TextView) convertView
					.findViewById(R.id.public_oa_date);
			oaView.author = (TextView) convertView
					.findViewById(R.id.public_oa_author);
			convertView.setTag(oaView);
		} else {
			oaView = (OaNewsViewHolder) convertView.getTag();
		}

		OANews oa = mList.get(position);
		oaView.title.setText(oa.getTitle());
		oaView.author.setText(oa.getAuthor());
		// createdAt is a string that must hold a decimal long, or Long.valueOf throws
		// NumberFormatException; the parsed value is formatted by Tools.convert2ShortDate2.
		String date = oa.getCreatedAt();
		oaView.date.setText(Tools.convert2ShortDate2(Long.valueOf(date)));
		return convertView;
	}

	/**
	 * Swaps the list reference read by getCount, getItem and getView.
	 */
	public void setData(List<OANews> listNews) {
		mList = listNews;
	}

	private class OaNewsViewHolder {
		TextView title;
		TextView date;
		TextView author;
	}
}

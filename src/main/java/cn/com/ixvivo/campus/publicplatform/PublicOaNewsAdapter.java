/*
 * Binds OANews items to rows that show a title and a short time string. The time comes from
 * Tools.weixinStyleShortTime applied to the stored created_at value. setData swaps the backing
 * list, and the caller must then call notifyDataSetChanged, as PublicOAMainActivity.freshData
 * does.
 */
package cn.com.ixvivo.campus.publicplatform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.Tools;

import java.util.List;

public class PublicOaNewsAdapter extends BaseAdapter {
	private List<OANews> mList;
	private Context mContext;

	public PublicOaNewsAdapter(Context context, List<OANews> list) {
		this.mList = list;
		this.mContext = context;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// On a recycled row this new holder is replaced by the one stored in the row's tag.
		OaNewsViewHolder oaView = new OaNewsViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.public_oa_news_item, null);
			oaView.title = (TextView) convertView.findViewById(R.id.public_oa_title);
			oaView.date = (TextView) convertView.findViewById(R.id.public_oa_date);
			convertView.setTag(oaView);
		} else {
			oaView = (OaNewsViewHolder) convertView.getTag();
		}
		OANews oa = mList.get(position);
		oaView.title.setText(oa.getTitle());
		// created_at is held as the decimal string of a long. Long.valueOf throws
		// NumberFormatException if it is null, empty or not numeric.
		String date = oa.getCreatedAt();
		oaView.date.setText(Tools.weixinStyleShortTime(Long.valueOf((date))));

		return convertView;
	}

	private class OaNewsViewHolder {
		TextView title;
		TextView date;
	}

	public void setData(List<OANews> listNews) {
		this.mList = listNews;
	}
}

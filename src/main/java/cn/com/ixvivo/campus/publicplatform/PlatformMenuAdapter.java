/*
 * List adapter that binds PlatformMenu items (key, name, type, url) to rows inflated from the news
 * sub-item layout. It keeps a holder object in each row's tag. The adapter reads the list given to
 * its constructor directly, so changes to that list show on the next redraw.
 */
package cn.com.ixvivo.campus.publicplatform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

import java.util.List;

public class PlatformMenuAdapter extends BaseAdapter{

	private List<PlatformMenu> mList;
	private Context mContext;
	
	public PlatformMenuAdapter(Context context,List<PlatformMenu> list){
		this.mList=list;
		this.mContext=context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public PlatformMenu getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id, so an id stays stable only while the list order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlatformMenuView pmView;
		 PlatformMenu pm = getItem(position);
		 // A fresh row gets a new holder stored as its tag; a recycled row returns its holder from
		 // the tag and skips inflation.
		 if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.public_platform_news_sub_item, null);
				pmView = new PlatformMenuView();
			
			convertView.setTag(pmView);
		}else {
			pmView = (PlatformMenuView) convertView.getTag();
		}
		
		pmView.key.setText(pm.getKey());
		pmView.name.setText(pm.getName());
		pmView.type.setText(pm.getType());
		pmView.url.setText(pm.getUrl());
		return convertView;
	}
	/**
	 * Holder for the four text views of one row.
	 */
	public class PlatformMenuView{
		TextView key;
		TextView name;
		TextView type;
		TextView url;
	}
}

/*
 * Binds a list of activities to list rows: each row shows the activity logo, loaded asynchronously
 * by Universal Image Loader, along with its title, a date range, a type label and a status line.
 * Rows are recycled through a ViewHolder stored in the view tag, so getView sets every colour,
 * icon and text in each branch to avoid showing a previous activity's state. The setters replace
 * the activity list and the unread notification list wholesale, and both are read on each getView.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.db.entity.ActiveNotification;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

/**
 * 活动管理
 */

public class ActiveAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Active> dataList;

	private ArrayList<ActiveNotification> unreadNotifications;
	
	private LayoutInflater inflater;

	private DisplayImageOptions options;
	
	public ActiveAdapter(Context context,ArrayList<Active> data){
		this.context = context;
		this.dataList= data;
		this.inflater = LayoutInflater.from(this.context);
		// Rows show default_active for an empty URL or a failed load; resetViewBeforeLoading
		// clears a recycled ImageView before loading, and RGB_565 uses two bytes per pixel instead
		// of four for ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_active)
		.showImageOnFail(R.drawable.default_active)
		.resetViewBeforeLoading()
		.cacheOnDisc()
		
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer( new FadeInBitmapDisplayer(300))
		.build();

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
		// Row ids are the activity ids, so they follow the data rather than the position.
		return dataList.get(position).id;
	}

	public void setData(ArrayList<Active> list) {
		// Only the reference is swapped; the list redraws after notifyDataSetChanged.
		this.dataList = list;
	}

	public void setUnreadNotifications(
			ArrayList<ActiveNotification> unreadNotifications) {
		this.unreadNotifications = unreadNotifications;
		
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		   // A null convertView means no recycled row is available, so the layout is inflated and
		   // its child views are cached in the holder once.
		   if (convertView == null) {
               convertView = inflater.inflate(R.layout.active_item, null);
               holder = new ViewHolder();
               holder.logo = (ImageView) convertView.findViewById(R.id.active_pic);
			   holder.title = (TextView) convertView.findViewById(R.id.active_title);
			   holder.time = (TextView) convertView.findViewById(R.id.active_time);
			   holder.type = (TextView) convertView.findViewById(R.id.active_type);
			   holder.info = (TextView)convertView.findViewById(R.id.active_info);
               convertView.setTag(holder);
         }else {
              holder = (ViewHolder) convertView.getTag();
         }
         Active active = dataList.get(position);
         int notificationCount = 0;
         if(unreadNotifications != null && unreadNotifications.size()>0){
        	 for (ActiveNotification notification : unreadNotifications) {
        		 if(notification.activity_id == active.id){
        			 notificationCount++;
        		 }
        	 }
         }
         ImageLoader.getInstance().displayImage(active.logo, holder.logo, options);
         holder.title.setText(active.title);
         
         String str = Tools.convert2CNString(active.started_at);
         // A finished_at of 0 means no end: the text becomes "永久有效" alone, dropping the start
         // date; otherwise it reads start-finish, both converted by Tools.convert2CNString.
         if(active.finished_at == 0){
        	 str = "永久有效";
         }else{
        	 long time = Long.valueOf(active.finished_at);
        	 str = str+"-"+Tools.convert2CNString(time);
         }
         holder.time.setText(str);
         holder.type.setText(active.getAType());
         
         
         
         
         if(!active.is_over){
        	 String str_info = "";
        	 // Wording by joined_count: 0 gives the "grab the sofa" line, 1 to 3 (for example 3)
        	 // gives "3人已抢先一步,赶紧去瞧瞧!", and 4 or more gives the invitation line.
        	 if(active.joined_count == 0){
        		 str_info = "活动开始啦,快来抢沙发!";
        	 }else if(active.joined_count<4){
        		 str_info = active.joined_count+"人已抢先一步,赶紧去瞧瞧!";
        	 }else{
        		 str_info = active.joined_count +"人邀请你一同参加!";
        	 }
        	 
        	 Drawable drawable = context.getResources().getDrawable(R.drawable.active_info_icon);
        	 // Icon, background and text colour are set in both branches because a recycled row
        	 // may last have shown the other state.
        	 holder.info.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        	 holder.info.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        	 holder.info.setTextColor(context.getResources().getColor(R.color.grey));
        	 holder.info.setText(str_info);
         }else{
        	 // Ended activities get no icon, a grey background and white text.
        	 String str_info = "已结束";
        	 holder.info.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        	 holder.info.setBackgroundColor(Color.GRAY);
        	 holder.info.setTextColor(context.getResources().getColor(R.color.white));
        	 holder.info.setText(str_info);
         }
		 

		return convertView;
	}

	static class ViewHolder {
		ImageView logo;
		TextView title;
		TextView time;
		 TextView type;
		TextView info;
	}
	
}

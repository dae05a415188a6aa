/*
 * Shows a list of news groups, one row per group, where each group is a list of PlatformNews
 * entries. getView inflates or reuses a row, hides every section on reuse, and writes the first
 * entry's time into the header. It then fills either the single-entry section or the
 * head-plus-subs section. Pictures load through the shared ImageLoader with options built once in
 * the constructor, and every clickable part opens PublicPlatformWebviewActivity with the entry's
 * url and title through redirectWebView.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.PlatformNews;
import cn.com.ixvivo.campus.ui.activity.PublicPlatformWebviewActivity;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 新闻播报
 * @ClassName: PublicPlatformNewsAdapter 
 *
 */
public class PublicPlatformNewsAdapter extends BaseAdapter {

	/**
	 * The outer list holds one group per row, and each inner list must hold at least one entry
	 * because getView reads index 0.
	 */
	private List<List<PlatformNews>> list;

	private Context mContext;
	
	private DisplayImageOptions displayImageOptions = null;

	public PublicPlatformNewsAdapter(Context mContext,
			List<List<PlatformNews>> list) {
		this.mContext = mContext;
		this.list = list;
		// resetViewBeforeLoading clears a recycled ImageView before its new picture arrives, so a
		// reused row does not briefly show an old picture. Images are kept in the memory and disc
		// caches and decoded as RGB_565.
		displayImageOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true).cacheOnDisc(true).cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * Starts the web view screen from the clicked view's own context, passing the entry's url and
	 * title as the "url" and "title" extras.
	 */
	private void redirectWebView(String url, String title, View view){
		Intent it = new Intent(view.getContext(), PublicPlatformWebviewActivity.class);
		it.putExtra("url", url);
		it.putExtra("title", title);
		view.getContext().startActivity(it);
	}

	@Override
	public int getCount() {
		// Counts one row per group, not one per news entry.
		return list.size();
	}

	@Override
	public List<PlatformNews> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final List<PlatformNews> pnList = getItem(position);

		PlatformNewsViewHolder pnViewHolder;

		if (convertView == null) {
			// The row is inflated with a null parent, so the inflater does not apply layout params
			// from the item root.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.public_platform_news_item, null);
			pnViewHolder = new PlatformNewsViewHolder();
			
			pnViewHolder.date = (TextView) convertView.findViewById(R.id.public_news_date);
			pnViewHolder.pic = (ImageView) convertView.findViewById(R.id.public_news_pic);
			pnViewHolder.title = (TextView) convertView.findViewById(R.id.public_news_title);
			
		    pnViewHolder.subTitle[0] = (TextView) convertView.findViewById(R.id.sub_title_1);
		    pnViewHolder.picSub[0] = (ImageView) convertView.findViewById(R.id.sub_news_pic_1);
		    pnViewHolder.subView[0] = (RelativeLayout) convertView.findViewById(R.id.sub_1);
		    
			pnViewHolder.picSub[1] = (ImageView) convertView.findViewById(R.id.sub_news_pic_2);
			pnViewHolder.subView[1] = (RelativeLayout) convertView.findViewById(R.id.sub_2);
			pnViewHolder.subTitle[1] = (TextView) convertView.findViewById(R.id.sub_title_2);
			
			pnViewHolder.subTitle[2] = (TextView) convertView.findViewById(R.id.sub_title_3);
			pnViewHolder.picSub[2] = (ImageView) convertView.findViewById(R.id.sub_news_pic_3);
			pnViewHolder.subView[2] = (RelativeLayout) convertView.findViewById(R.id.sub_3);
		    
			pnViewHolder.oneDate = (TextView) convertView.findViewById(R.id.public_news_date_one);
			pnViewHolder.oneDetail = (TextView) convertView.findViewById(R.id.public_news_detail_one);
			pnViewHolder.onePic = (ImageView) convertView.findViewById(R.id.public_news_pic_one);
			pnViewHolder.oneReadAll = (TextView) convertView.findViewById(R.id.public_news_readAll_one);
			pnViewHolder.oneTitle = (TextView) convertView.findViewById(R.id.public_news_title_one);
			
			pnViewHolder.oneNewsView = (LinearLayout) convertView.findViewById(R.id.news_one);
			pnViewHolder.moreNewsView = (LinearLayout) convertView.findViewById(R.id.news_more);
			
			convertView.setTag(pnViewHolder);
		} else {
			// A reused row keeps the visibility set for its last group, so all three sub slots and
			// both containers are hidden first. Only the parts the new group needs are shown again
			// below.
			pnViewHolder = (PlatformNewsViewHolder) convertView.getTag();
			for(int i = 0 ; i < pnViewHolder.subView.length ; i++){
				pnViewHolder.subView[i].setVisibility(View.GONE);
			}
			pnViewHolder.oneNewsView.setVisibility(View.GONE);
			pnViewHolder.moreNewsView.setVisibility(View.GONE);
		}
		
		// The header date comes from the first entry. createdAt must be a decimal number string,
		// or Long.parseLong throws NumberFormatException, and get(0) throws on an empty group.
		long time = Long.parseLong(pnList.get(0).getCreatedAt());
		pnViewHolder.date.setText(Tools.weixinStyleShortTime(time));
		
		//组装数据用于显示，每次滑过一条新闻，都会重新加载
		if(pnList.size() == 1){
			// A group of exactly one entry uses the detailed single layout, while two or more
			// entries use the head-plus-subs layout.
			pnViewHolder.oneNewsView.setVisibility(View.VISIBLE);
			setOneView(pnViewHolder,pnList.get(0));
		}else{
			pnViewHolder.moreNewsView.setVisibility(View.VISIBLE);
			for(int i = 0 ; i < pnList.size() && i <= pnViewHolder.subView.length ; i++){
				PlatformNews pn = pnList.get(i);
				if(i == 0){
					setHeadView(pnViewHolder, pn,position);
				}else{
					// Entries 1..3 go to sub slots 0..2, so a multi-entry group shows at most four
					// entries: one head and three subs. Later entries are not shown.
					setSubView(pnViewHolder, pn,i-1);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Replaces the outer list reference, so later getCount and getView calls read the new list.
	 */
	public void setData(List<List<PlatformNews>> mListNews) {
		this.list = mListNews;
	}
	
	/**
	 * Fills the head of a multi-entry group. Both the title and the picture open the entry's page,
	 * and the picture uses the first suffix helper.
	 */
	private void setHeadView(PlatformNewsViewHolder pnViewHolder,final PlatformNews pn,int position){
		pnViewHolder.title.setText(pn.getTitle());
		pnViewHolder.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				redirectWebView(pn.getUrl(), pn.getTitle(), view);
			}
		});
		String url = formatImageUriToSmall(pn.getPicUrl());
		ImageLoader.getInstance().displayImage(url, pnViewHolder.pic,displayImageOptions);
		pnViewHolder.pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				redirectWebView(pn.getUrl(), pn.getTitle(), view);
			}
		});
	}
	
	/**
	 * i is the sub slot index from 0 to 2. The whole slot block is made visible and clickable, and
	 * its picture uses the second suffix helper.
	 */
	private void setSubView(PlatformNewsViewHolder pnViewHolder,final PlatformNews pn,final int i){
		pnViewHolder.subView[i].setVisibility(View.VISIBLE);
		pnViewHolder.subTitle[i].setText(pn.getTitle());
		String url = formatImageUriToSmall2(pn.getPicUrl());
		ImageLoader.getInstance().displayImage(url, pnViewHolder.picSub[i],displayImageOptions);
		pnViewHolder.subView[i].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				redirectWebView(pn.getUrl(), pn.getTitle(), view);
			}
		});
	}
	
	/**
	 * Fills the single-entry section. The title, the description and the read-all text all open
	 * the same page, and this entry's createdAt is shown in oneDate as well as in the header.
	 */
	private void setOneView(PlatformNewsViewHolder pnViewHolder,final PlatformNews pn){

		pnViewHolder.oneTitle.setText(pn.getTitle());
		pnViewHolder.oneTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				redirectWebView(pn.getUrl(), pn.getTitle(), view);
				
			}
		});
		
		pnViewHolder.oneDetail.setText(pn.getDescription());
		pnViewHolder.oneDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				redirectWebView(pn.getUrl(), pn.getTitle(), view);
			}
		});
		
		pnViewHolder.oneReadAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				redirectWebView(pn.getUrl(), pn.getTitle(), view);
			}
		});
		
		
		long time = Long.parseLong(pn.getCreatedAt());
		pnViewHolder.oneDate.setText(Tools.weixinStyleShortTime(time));
		
		String url = formatImageUriToSmall(pn.getPicUrl());
		ImageLoader.getInstance().displayImage(url, pnViewHolder.onePic,displayImageOptions);
		pnViewHolder.onePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				redirectWebView(pn.getUrl(), pn.getTitle(), view);
			}
		});
	}
	
	/**
	 * Appends a fixed suffix to the picture URL, so "a.jpg" becomes "a.jpg!640X320". A null URL
	 * makes the StringBuilder constructor throw NullPointerException.
	 */
	private String formatImageUriToSmall(String url){
		StringBuilder sb = new StringBuilder(url);
		sb.append("!640X320");
		return sb.toString();
	}
	
	/**
	 * Works like formatImageUriToSmall but with the suffix used for sub slot pictures, so "a.jpg"
	 * becomes "a.jpg!80X80".
	 */
	private String formatImageUriToSmall2(String url){
		StringBuilder sb = new StringBuilder(url);
		sb.append("!80X80");
		return sb.toString();
	}

	/**
	 * Holds the views looked up once per inflated row and stored as its tag. The three arrays
	 * share one sub slot index, so slot i uses subTitle[i], picSub[i] and subView[i].
	 */
	public class PlatformNewsViewHolder {
		
		//头部日期
		TextView date; 
		
		//主标题图片
		ImageView pic;  
		
		//主标题标题
		TextView title;
		
		//子标题标题
		TextView[] subTitle = new TextView[3];
		
		//子标题图片
		ImageView[] picSub = new ImageView[3];
		
		//子标题块
		RelativeLayout[] subView = new RelativeLayout[3];
		
		//一篇文日期
		TextView oneDate;
		
		//一篇文详细
		TextView oneDetail;
		
		//一篇文图片
		ImageView onePic;
		
		//一篇文阅读全文
		TextView oneReadAll;
		
		//一篇文标题
		TextView oneTitle;
		
		//一篇文容器
		LinearLayout oneNewsView;
		
		//多篇文章容器
		LinearLayout moreNewsView;
	}
}

/*
 * Turns each news group from the activity's list into one list row. A group with one item uses the
 * single-item layout with title, description, date and large picture. A larger group uses the
 * multi-item layout: the first item fills the header and up to three more fill fixed sub-rows.
 * Every title, picture or sub-row opens the item's URL in PublicPlatformWebviewActivity. A view
 * holder stored as the row's tag keeps the looked-up child views, so recycled rows skip the
 * lookups.
 */
package cn.com.ixvivo.campus.publicplatform;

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
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class PublicPlatformNewsAdapter extends BaseAdapter {

	private Context mContext;
	private List<List<PlatformNews>> list;
	/**
	 * Built once and shared by every image request from this adapter. resetViewBeforeLoading keeps
	 * a recycled row from showing its previous picture while loading. RGB_565 uses 2 bytes per
	 * pixel instead of 4.
	 */
	private DisplayImageOptions displayImageOptions = null;

	public PublicPlatformNewsAdapter(Context context,
			List<List<PlatformNews>> list) {
		super();
		this.mContext = context;
		this.list = list;
		displayImageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Starts the web view screen from the clicked view's context, passing the "url" and "title"
	 * extras that screen reads.
	 */
	private void redirectWebView(String url, String title, View view) {
		Intent it = new Intent(view.getContext(),
				PublicPlatformWebviewActivity.class);
		it.putExtra("url", url);
		it.putExtra("title", title);
		view.getContext().startActivity(it);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public List<PlatformNews> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot tell groups apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlatformNewsViewHolder pnViewHolder;
		final List<PlatformNews> pnList = getItem(position);
		// A recycled row may still show another group's layout, so both layouts and all three
		// sub-rows are hidden before only the needed ones are shown again.
		if (convertView != null) {
			pnViewHolder = (PlatformNewsViewHolder) convertView.getTag();
			for (int i = 0; i < pnViewHolder.subView.length; i++) {
				pnViewHolder.subView[i].setVisibility(View.GONE);
			}
			pnViewHolder.oneNewsView.setVisibility(View.GONE);
			pnViewHolder.moreNewsView.setVisibility(View.GONE);

		} else {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.public_platform_news_item, null);
			pnViewHolder = new PlatformNewsViewHolder();
			pnViewHolder.date = (TextView) convertView
					.findViewById(R.id.public_news_date);
			pnViewHolder.pic = (ImageView) convertView
					.findViewById(R.id.public_news_pic);
			pnViewHolder.title = (TextView) convertView
					.findViewById(R.id.public_news_title);
			pnViewHolder.subTitle[0] = (TextView) convertView
					.findViewById(R.id.sub_title_1);
			pnViewHolder.picSub[0] = (ImageView) convertView
					.findViewById(R.id.sub_news_pic_1);
			pnViewHolder.subView[0] = (RelativeLayout) convertView
					.findViewById(R.id.sub_1);

			pnViewHolder.picSub[1] = (ImageView) convertView
					.findViewById(R.id.sub_news_pic_2);
			pnViewHolder.subView[1] = (RelativeLayout) convertView
					.findViewById(R.id.sub_2);
			pnViewHolder.subTitle[1] = (TextView) convertView
					.findViewById(R.id.sub_title_2);

			pnViewHolder.subTitle[2] = (TextView) convertView
					.findViewById(R.id.sub_title_3);
			pnViewHolder.picSub[2] = (ImageView) convertView
					.findViewById(R.id.sub_news_pic_3);
			pnViewHolder.subView[2] = (RelativeLayout) convertView
					.findViewById(R.id.sub_3);

			pnViewHolder.oneDate = (TextView) convertView
					.findViewById(R.id.public_news_date_one);
			pnViewHolder.oneDetail = (TextView) convertView
					.findViewById(R.id.public_news_detail_one);
			pnViewHolder.onePic = (ImageView) convertView
					.findViewById(R.id.public_news_pic_one);
			pnViewHolder.oneReadAll = (TextView) convertView
					.findViewById(R.id.public_news_readAll_one);
			pnViewHolder.oneTitle = (TextView) convertView
					.findViewById(R.id.public_news_title_one);
			pnViewHolder.oneNewsView = (LinearLayout) convertView
					.findViewById(R.id.news_one);
			pnViewHolder.moreNewsView = (LinearLayout) convertView
					.findViewById(R.id.news_more);
			convertView.setTag(pnViewHolder);

		}
		// The row date comes from the group's first item; getCreatedAt() must hold a number
		// string, or Long.parseLong throws and the row cannot be drawn.
		long createdTime = Long.parseLong(pnList.get(0).getCreatedAt());
		pnViewHolder.date.setText(Tools.weixinStyleShortTime(createdTime));

		// A one-item group uses the single-item layout; every other size uses the header plus
		// sub-rows layout.
		if (pnList.size() == 1) {
			pnViewHolder.oneNewsView.setVisibility(View.VISIBLE);
			setOneView(pnViewHolder, pnList.get(0));
		} else {
			pnViewHolder.moreNewsView.setVisibility(View.VISIBLE);
			// i runs up to subView.length (3), so at most four items are drawn. Item 0 goes in the
			// header and items 1 to 3 go in sub-slots 0 to 2, so a group of five leaves its last
			// item out.
			for (int i = 0; i < pnList.size() && i <= pnViewHolder.subView.length; i++) {
				PlatformNews pn = pnList.get(i);
				if (i == 0) {
					setHeadView(pnViewHolder, pn, position);
				} else {
					setSubView(pnViewHolder, pn, i - 1);
				}
			}
		}
		return convertView;
	}

	/**
	 * Replaces only the reference; the caller must still call notifyDataSetChanged(), as the
	 * activity's freshData() does.
	 */
	public void setData(List<List<PlatformNews>> mListNews) {
		this.list = mListNews;
	}

	/**
	 * Fills the header title and picture of a multi-item row; both open the same article.
	 */
	private void setHeadView(PlatformNewsViewHolder pnViewHolder,
			final PlatformNews pn, int position) {
		pnViewHolder.title.setText(pn.getTitle());
		pnViewHolder.title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebView(pn.getUrl(), pn.getTitle(), v);
			}
		});
		String url = formatImageUriToSmall(pn.getPicUrl());
		ImageLoader.getInstance().displayImage(url,
				pnViewHolder.pic, displayImageOptions);
		pnViewHolder.pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebView(pn.getUrl(), pn.getTitle(), v);

			}
		});

	}

	/**
	 * i is the sub-slot index (0 to 2), one less than the item's place in its group; the slot is
	 * made visible again here.
	 */
	private void setSubView(PlatformNewsViewHolder pnViewHolder,
			final PlatformNews pn, int i) {
		pnViewHolder.subView[i].setVisibility(View.VISIBLE);
		pnViewHolder.subTitle[i].setText(pn.getTitle());
		String url = formatImageUriToSmall2(pn.getPicUrl());
		ImageLoader.getInstance().displayImage(url,
				pnViewHolder.picSub[i], displayImageOptions);
		pnViewHolder.subView[i].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebView(pn.getUrl(), pn.getTitle(), v);

			}
		});
	}

	/**
	 * Fills the single-item layout; title, description, the read-all text and the picture all open
	 * the same article.
	 */
	private void setOneView(PlatformNewsViewHolder pnViewHolder,
			final PlatformNews pn) {
		pnViewHolder.oneTitle.setText(pn.getTitle());
		pnViewHolder.oneTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebView(pn.getUrl(), pn.getTitle(), v);

			}
		});
		pnViewHolder.oneDetail.setText(pn.getDescription());
		pnViewHolder.oneDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebView(pn.getUrl(), pn.getTitle(), v);

			}
		});

		pnViewHolder.oneReadAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebView(pn.getUrl(), pn.getTitle(), v);

			}
		});

		long createdTime = Long.parseLong(pn.getCreatedAt());
		pnViewHolder.oneDate.setText(Tools.weixinStyleShortTime(createdTime));
		String url = formatImageUriToSmall(pn.getPicUrl());
		ImageLoader.getInstance().displayImage(url,
				pnViewHolder.onePic, displayImageOptions);
		pnViewHolder.onePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redirectWebView(pn.getUrl(), pn.getTitle(), v);

			}
		});

	}
	
	/**
	 * Appends the suffix "!640X320" to the picture URL for the header and single-item images; the
	 * loader requests and caches that suffixed URL.
	 */
	private String formatImageUriToSmall(String uri){
		StringBuilder builder = new StringBuilder(uri);
		builder.append("!640X320");
		return builder.toString();
    }
	
	/**
	 * Same idea with "!80X80" for the small sub-row pictures.
	 */
	private String formatImageUriToSmall2(String uri){
		StringBuilder builder = new StringBuilder(uri);
		builder.append("!80X80");
		return builder.toString();
    }

	/**
	 * Child views of one row; the three arrays line up with the sub_1, sub_2 and sub_3 slots.
	 */
	public class PlatformNewsViewHolder {
		TextView date;
		ImageView pic;
		TextView title;
		LinearLayout oneNewsView;
		LinearLayout moreNewsView;
		TextView oneTitle;
		TextView oneDetail;
		ImageView onePic;
		TextView oneDate;
		TextView oneReadAll;
		TextView[] subTitle = new TextView[3];
		ImageView[] picSub = new ImageView[3];
		RelativeLayout[] subView = new RelativeLayout[3];

	}

}

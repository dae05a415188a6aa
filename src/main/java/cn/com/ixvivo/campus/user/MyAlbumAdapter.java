/*
 * Builds the rows of a list that groups a user's albums by date. Each row shows one date heading
 * and, below it, one entry view per album on that date. The map's date keys are copied, in the
 * map's iteration order, into an array so that a list position maps to a key. For each album,
 * getView uses its photos JSON to choose a text-only entry or a picture entry, and picture entries
 * hand the thumbnails to load2Pic, load3Pic or load4Pic by photo count. Each entry and thumbnail
 * gets a StudioDetailClickListener that opens the album detail screen with the album id.
 */
package cn.com.ixvivo.campus.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.AsyncImageView;
import cn.com.ixvivo.campus.util.ImageManager2;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbumAdapter extends BaseAdapter{

	/**
	 * Assigned at the start of each getView call. The load helpers also use it, so they only work
	 * after getView has set it.
	 */
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Albums grouped under date keys. The keys are expected as yyyy-MM-dd strings, which is the
	 * format getDate splits.
	 */
	private LinkedHashMap<String, ArrayList<MyAlbum>> mData;
	/**
	 * Date keys in the map's iteration order, so an index here is the list position of that date's
	 * row.
	 */
	private String[] mDataDate;
	/**
	 * Replaced for every album in getView. Each view keeps the instance it was given at that
	 * moment, so earlier entries still open their own album.
	 */
	private StudioDetailClickListener clickListener;
	/**
	 * Attached to every entry view. The entry's tag holds the album id, so the handler can tell
	 * which album was long-pressed.
	 */
	private View.OnLongClickListener longClickListener;
	/**
	 * Placeholder drawable passed to ImageManager2 for every thumbnail.
	 */
	private int defaultImage = R.drawable.friends_sends_pictures_no;
	
	public MyAlbumAdapter(Context context , LinkedHashMap<String, ArrayList<MyAlbum>> mData){
		this.mContext = context;
		this.mData = mData;
		// The key array is rebuilt from the map here and in setData. getCount uses the map size,
		// so the two agree only while the map is not changed elsewhere afterwards.
		mDataDate = new String[mData.keySet().size()];
		mData.keySet().toArray(mDataDate);
	}

	/**
	 * Swaps in new grouped data and rebuilds the key array. Refreshing the list view is left to
	 * the caller.
	 */
	public void setData(LinkedHashMap<String, ArrayList<MyAlbum>> mData){
		this.mData = mData;
		mDataDate = new String[mData.keySet().size()];
		mData.keySet().toArray(mDataDate);
	}
	
	public int getCount() {
		// One row per date key, not one row per album.
		return mData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Needs to be set before rows are built, because getView reads the field when it attaches
	 * listeners to each entry.
	 */
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		this.longClickListener = listener;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		mInflater = LayoutInflater.from(mContext);
		ViewHolder holder = null;
		// Row recycling: a new row inflates the layout and caches its views in a ViewHolder on its
		// tag, and a recycled row reads that holder back.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.my_album_item, null);
			holder = new ViewHolder();
			holder.mDateDay = (TextView)convertView.findViewById(R.id.my_album_item_date_day);
			holder.mDateMonth = (TextView)convertView.findViewById(R.id.my_album_item_date_month);
			holder.mDateYear = (TextView)convertView.findViewById(R.id.my_album_item_date_year);
			holder.mContentsLL = (LinearLayout)convertView.findViewById(R.id.my_album_item_contents);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Today and yesterday replace the full date with a word and hide month and year. Other
		// dates show day, month with 月 and year with 年, e.g. key 2014-03-05 gives 05, 3月 and
		// 2014年.
		if(mDataDate[position].equals(Tools.today())){
			holder.mDateDay.setText("今天");
			holder.mDateMonth.setVisibility(View.GONE);
			holder.mDateYear.setVisibility(View.GONE);
		}else if(mDataDate[position].equals(Tools.yesterday())){
			holder.mDateDay.setText("昨天");
			holder.mDateMonth.setVisibility(View.GONE);
			holder.mDateYear.setVisibility(View.GONE);
		}else{
			holder.mDateDay.setText(getDate(mDataDate[position], "day"));
			holder.mDateMonth.setText(getDate(mDataDate[position], "month") + "月");
			holder.mDateYear.setText(getDate(mDataDate[position], "year") + "年");
			holder.mDateMonth.setVisibility(View.VISIBLE);
		}
		
		// Runs after every branch above, so it decides the year label last: hidden when the key's
		// year equals the current year, shown otherwise.
		if(getDate(mDataDate[position], "year").equals(Tools.thisYear())){
			holder.mDateYear.setVisibility(View.GONE);
		}else{
			holder.mDateYear.setVisibility(View.VISIBLE);
		}
		
		ArrayList<MyAlbum> todayAlbums  = mData.get(mDataDate[position]);
		// A recycled row may still hold entries from a different date, so its entry container is
		// emptied before this date's albums are added.
		holder.mContentsLL.removeAllViews();
		for(MyAlbum myAlbum:todayAlbums){
			boolean isTextAlbum = true;
			View view = null;
			final String myStudioId = myAlbum.id;
			clickListener = new StudioDetailClickListener(myStudioId);
			try {
				// The photos field is a JSON array string, and an empty array makes the entry
				// text-only. A parse failure here or later in this album's step is caught below
				// and logged, and only that album is left out, because its view is added last.
				JSONArray photos = new JSONArray(myAlbum.photos);
				if(photos.length() == 0){	//纯文字相册
					isTextAlbum = true;
				}else{	//带有图片的相册
					isTextAlbum = false;
				}
				
				//判断相册是文字相册还是带有图片的相册
				if(isTextAlbum){
					view = mInflater.inflate(R.layout.my_album_item_content_text, null);
					final TextView category = (TextView)view.findViewById(R.id.my_album_item_category);
					final TextView title = (TextView)view.findViewById(R.id.my_album_item_title);
					final TextView content = (TextView)view.findViewById(R.id.my_album_item_content);
					// Quotes are stripped from the category JSON text, so ["Trip"] shows as
					// [Trip]. An empty list [] shows as a single space.
					String categoryStr = myAlbum.category.replaceAll("\"", "");
					if(categoryStr.equals("[]")){
						categoryStr = " ";
					}
		
					category.setText(categoryStr);
					content.setText(myAlbum.message);
					title.setText(myAlbum.title);
					// The album id is kept as the view tag for the long-click handler.
					view.setTag(myStudioId);
					view.setOnLongClickListener(longClickListener);
					view.setOnClickListener(clickListener);
					
					holder.mContentsLL.addView(view);
				}else{
					view = mInflater.inflate(R.layout.my_album_item_content_pic, null);
					view.setTag(myStudioId);
					view.setOnLongClickListener(longClickListener);
					
					TextView text = (TextView) view.findViewById(R.id.my_album_item_content_pic_title);
					TextView category = (TextView) view.findViewById(R.id.my_album_item_pic_category);
					final TextView photoNums = (TextView) view.findViewById(R.id.my_album_item_content_pic_num);
					String categoryStr = myAlbum.category.replaceAll("\"", "");
					if(categoryStr.equals("[]")){
						categoryStr = " ";
					}
					category.setText(categoryStr);
					if (!TextUtils.isEmpty(myAlbum.title)) {
						text.setText(myAlbum.title);
						text.setVisibility(View.VISIBLE);
					}else{
						text.setVisibility(View.GONE);
					}
					
					// Both the entry and its title open the album. The thumbnails get the same
					// listener in the code below.
					view.setOnClickListener(clickListener);
					text.setOnClickListener(clickListener);
					
					RelativeLayout photosRL = (RelativeLayout) view.findViewById(R.id.my_album_item_content_pic_rl);
					// Two and three photos have their own layouts. Four or more use load4Pic,
					// which shows only the first four while the counter shows the full count, e.g.
					// 7 photos give 共7张 and four thumbnails.
					if(photos.length() > 1){	//相册有多张图片
						photoNums.setText("共" + photos.length() + "张");
						photoNums.setVisibility(View.VISIBLE);
						switch (photos.length()) {
						case 2:
							load2Pic(photosRL , photos , clickListener);
							break;
							
						case 3:
							load3Pic(photosRL , photos , clickListener);
							break;
							
						default:
							load4Pic(photosRL , photos , clickListener);
							break;
						}
					}else{	//相册只有一张图片
						// A single photo gets one 80dp square image view, built in code and
						// cropped to fill, instead of an inflated layout.
						photoNums.setVisibility(View.GONE);
						AsyncImageView image = new AsyncImageView(mContext);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Tools.dp2px(mContext, 80), Tools.dp2px(mContext, 80));
						image.setLayoutParams(params);
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						image.setAdjustViewBounds(true);
						photosRL.addView(image);
						// Each photo element's photo field is itself a JSON string, so it is
						// parsed again to reach the medium URL under sizes.
						String photoStr = photos.getJSONObject(0).getString("photo");
						JSONObject photo = new JSONObject(photoStr);
						String imageUrl = photo.getJSONObject("sizes").getString("medium");
						ImageManager2.from(mContext).displayImage(image, imageUrl, defaultImage, Tools.dp2px(mContext, 80), Tools.dp2px(mContext, 80));
						image.setOnClickListener(clickListener);
					}
					
					holder.mContentsLL.addView(view);
				}
			} catch (JSONException e) {
				MyLog.e("CAMPUS" , "解析json失败" , e);
			}
		}
		return convertView;
	}

	//相册有两张图片
	private void load2Pic(RelativeLayout photosRL , JSONArray photos , StudioDetailClickListener clickListener) throws JSONException{
		// Inflates the two-photo layout, loads the medium URLs of photos 0 and 1 with 40 and 82 dp
		// as the sizes given to ImageManager2, and adds the layout to photosRL. It needs at least
		// two entries in photos; a missing one throws JSONException, which reaches getView.
		View view = mInflater.inflate(R.layout.my_album_item_content_pic_2, null);
		AsyncImageView image1 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_1);
		AsyncImageView image2 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_2);
		String photo1 = photos.getJSONObject(0).getString("photo");
		String photo2 = photos.getJSONObject(1).getString("photo");
		String image1Url = new JSONObject(photo1).getJSONObject("sizes").getString("medium");
		String image2Url = new JSONObject(photo2).getJSONObject("sizes").getString("medium");
		ImageManager2.from(mContext).displayImage(image1, image1Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 82));
		ImageManager2.from(mContext).displayImage(image2, image2Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 82));
	
		photosRL.addView(view);
		
		image1.setOnClickListener(clickListener);
		image2.setOnClickListener(clickListener);
	}
	
	//相册有三张图片
	private void load3Pic(RelativeLayout photosRL , JSONArray photos , StudioDetailClickListener clickListener) throws JSONException{
		// Same pattern for three photos: the first two use 40 and 40 dp as their sizes and the
		// third uses 40 and 82 dp.
		View view = mInflater.inflate(R.layout.my_album_item_content_pic_3, null);
		AsyncImageView image1 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_1);
		AsyncImageView image2 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_2);
		AsyncImageView image3 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_3);
		String photo1 = photos.getJSONObject(0).getString("photo");
		String photo2 = photos.getJSONObject(1).getString("photo");
		String photo3 = photos.getJSONObject(2).getString("photo");
		String image1Url = new JSONObject(photo1).getJSONObject("sizes").getString("medium");
		String image2Url = new JSONObject(photo2).getJSONObject("sizes").getString("medium");
		String image3Url = new JSONObject(photo3).getJSONObject("sizes").getString("medium");
		ImageManager2.from(mContext).displayImage(image1, image1Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 40));
		ImageManager2.from(mContext).displayImage(image2, image2Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 40));
		ImageManager2.from(mContext).displayImage(image3, image3Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 82));
		
		photosRL.addView(view);
		
		image1.setOnClickListener(clickListener);
		image2.setOnClickListener(clickListener);
		image3.setOnClickListener(clickListener);
	}
	
	//相册有四张或以上图片
	private void load4Pic(RelativeLayout photosRL , JSONArray photos , StudioDetailClickListener clickListener) throws JSONException{
		// Reads only indices 0 to 3, so any further photos are not shown. All four thumbnails use
		// 40 and 40 dp as their sizes.
		View view = mInflater.inflate(R.layout.my_album_item_content_pic_4, null);
		AsyncImageView image1 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_1);
		AsyncImageView image2 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_2);
		AsyncImageView image3 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_3);
		AsyncImageView image4 = (AsyncImageView) view.findViewById(R.id.my_studio_content_photo_4);
		
		String photo1 = photos.getJSONObject(0).getString("photo");
		String photo2 = photos.getJSONObject(1).getString("photo");
		String photo3 = photos.getJSONObject(2).getString("photo");
		String photo4 = photos.getJSONObject(3).getString("photo");
		String image1Url = new JSONObject(photo1).getJSONObject("sizes").getString("medium");
		String image2Url = new JSONObject(photo2).getJSONObject("sizes").getString("medium");
		String image3Url = new JSONObject(photo3).getJSONObject("sizes").getString("medium");
		String image4Url = new JSONObject(photo4).getJSONObject("sizes").getString("medium");
		
		ImageManager2.from(mContext).displayImage(image1, image1Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 40));
		ImageManager2.from(mContext).displayImage(image2, image2Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 40));
		ImageManager2.from(mContext).displayImage(image3, image3Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 40));
		ImageManager2.from(mContext).displayImage(image4, image4Url, defaultImage, Tools.dp2px(mContext, 40), Tools.dp2px(mContext, 40));
		
		photosRL.addView(view);
		
		image1.setOnClickListener(clickListener);
		image2.setOnClickListener(clickListener);
		image3.setOnClickListener(clickListener);
		image4.setOnClickListener(clickListener);
	}
	
	//从yyyy-MM-dd格式的日期中获取具体时间
	private String getDate(String strDate , String type){
		// Splits on - and returns the requested part. For 2014-03-05, year gives 2014, month gives
		// 3 with its leading zero dropped, and day gives 05 unchanged. An unknown type returns an
		// empty string, and a string with too few parts throws ArrayIndexOutOfBoundsException for
		// the missing index.
		String date = "";
		if(type.equals("year")){
			date = strDate.split("-")[0];
		}else if(type.equals("month")){
			date = strDate.split("-")[1];
			// Only one leading zero is removed, so 03 becomes 3 while 10 stays 10.
			if(date.startsWith("0")){
				date = date.substring(1);
			}
		}else if(type.equals("day")){
			date = strDate.split("-")[2];
		}
		return date;
	}
	
	/**
	 * Views of one date row, cached on the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder{
		TextView mDateDay;
		TextView mDateMonth;
		TextView mDateYear;
		LinearLayout mContentsLL;
	}
	
	/**
	 * Holds one album id. A click starts MyAlbumsDetails with that id in the id extra, using the
	 * adapter's context.
	 */
	class StudioDetailClickListener implements View.OnClickListener{
    	
    	private String studioId;
		
    	public StudioDetailClickListener(String studioId) {
			this.studioId = studioId;
		}
    	
		public void onClick(View v) {
			Intent intent = new Intent(mContext , MyAlbumsDetails.class);
			intent.putExtra("id", studioId);
			mContext.startActivity(intent);
		}
		
	}
}

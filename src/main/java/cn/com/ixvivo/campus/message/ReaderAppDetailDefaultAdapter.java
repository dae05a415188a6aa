/*
 * Binds a list of MultimediaMsg entries to list rows that show the sender's avatar and name, a
 * title, a cleaned-up text body, a grid of images and the receiving class. getView inflates or
 * reuses a row through a ViewHolder and fills it from the entry at that position. Image URLs come
 * from the img tags in content_text, or from the JSON array in content_photo when that array has
 * entries. A per-row layout listener shows the more link once the body passes 10 lines. Collapsing
 * a body sends message 4 to the handler, which scrolls listView back to that row, so setListView
 * must be called before any collapse.
 */
package cn.com.ixvivo.campus.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.ui.AsyncImageView;
import cn.com.ixvivo.campus.ui.ImageViewPager;
import cn.com.ixvivo.campus.ui.SimpleImageView;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyTextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ReaderAppDetailDefaultAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private DisplayImageOptions options;
	/**
	 * Held by reference and read by getCount, getItem and getView; setMsgs swaps it.
	 */
	private ArrayList<MultimediaMsg> msg;
	private ListView listView;
	private ImageLoadingListener listener;
	/**
	 * Position of the row whose more link was clicked last; the runnable in setSelection reads it
	 * later.
	 */
	private int currentIndex;
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public ReaderAppDetailDefaultAdapter(Context context,ArrayList<MultimediaMsg> msg) {
		this.context = context;
		this.mInflater = (LayoutInflater)this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.msg = msg;
		// Shows a placeholder while loading or when the URI is empty, and a failure icon on error;
		// images are cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.personactivity_takephoto_icon_bg)
				.showImageForEmptyUri(R.drawable.personactivity_takephoto_icon_bg)
				.showImageOnFail(R.drawable.image_download_fail_icon)
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Shared by every ImageAdapter built in getView; its only work is in onLoadingComplete.
		listener = new ImageLoadingListener(){

			@Override
			public void onLoadingCancelled(String url, View view) {
			}

			@Override
			public void onLoadingComplete(String url, View view, Bitmap bitmap) {
				//将网络图片按URL转换的文件名存入本地缓存
				if(url.startsWith("http://")){
					String fileName = Tools.url2fileName(url);
					ImageUtil.saveBitmap(BaseApplication.imageCache().getAbsolutePath(), bitmap, fileName);
				}
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}

			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}
			
		};
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must do that for the list to redraw.
	 */
	public void setMsgs(ArrayList<MultimediaMsg> msg){
		this.msg = msg;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row gets its views looked up once and stored as the tag; a recycled row reads them
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.renrentong_reader_app_item_detail_default_item,
					null);
			holder = new ViewHolder();

			if (convertView != null) {
				holder.mSender = (TextView)convertView.findViewById(R.id.renrentong_reader_app_item_detail_sender);
				holder.mReceive = (TextView)convertView.findViewById(R.id.renrentong_reader_app_item_detail_receive);
				holder.mTitle = (TextView) convertView.findViewById(R.id.renrentong_reader_app_item_detail_title);
				holder.mContent = (MyTextView) convertView.findViewById(R.id.renrentong_reader_app_item_detail_content_text);
				holder.mTime = (TextView) convertView.findViewById(R.id.renrentong_reader_app_item_detail_time);
				holder.mAvatar = (AsyncImageView)convertView.findViewById(R.id.renrentong_reader_app_item_detail_avatar);
				holder.mTitleImage = (ImageView)convertView.findViewById(R.id.renrentong_reader_app_item_detail_title_icon);
				holder.mIconImage = (ImageView)convertView.findViewById(R.id.renrentong_reader_app_item_detail_icon);
				holder.mContentTextLL = (LinearLayout)convertView.findViewById(R.id.renrentong_reader_app_item_detail_content_text_ll);
				holder.mContentImageLL =(LinearLayout)convertView.findViewById(R.id.renrentong_reader_app_item_detail_content_image_ll);
				holder.mReceiveLL = (LinearLayout)convertView.findViewById(R.id.renrentong_reader_app_item_detail_receive_ll);
				holder.mMoreTextView = (TextView) convertView.findViewById(R.id.renrentong_reader_app_item_detail_content_more);
				holder.mImageGrid = (GridView) convertView.findViewById(R.id.renrentong_reader_app_item_detail_content_image_gv);
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String url = null;
		String name = null;
		// Entries whose type equals Sms.Type.SEND use the signed-in campus user's own avatar and
		// name.
		if(msg.get(position).type == Sms.Type.SEND.getValue()){
			//我发送的
			url=BaseApplication.getCampus().getAvatarUrl();
			name=BaseApplication.getCampus().getName();
		}else{
			url = msg.get(position).content_voice;
			name= msg.get(position).linkman_name;
			// If either the avatar URL or the name is empty, both are replaced from the local
			// Friend record looked up by linkman and the current user id.
			if(TextUtils.isEmpty(url) || TextUtils.isEmpty(name)){
				Friend friend = BaseApplication.getDbManager().findFriend(msg.get(position).linkman, String.valueOf(BaseApplication.getCampus().getUserId()));
				url = friend.headurl_large;
				name = friend.name;
			}
		}
		holder.mAvatar.startLoad(url,1,R.drawable.default_avatar_shadow,96,96,5);
		holder.mSender.setText(name);
		
		//设置标题头像
		if(msg.get(position).msgtype == MultimediaMsg.MsgType.HOMEWORK.getValue()){
			holder.mTitleImage.setImageResource(R.drawable.homework);
		}else if(msg.get(position).msgtype == MultimediaMsg.MsgType.NOTICE.getValue()){
			holder.mTitleImage.setImageResource(R.drawable.notice);
		}
		
		//设置标题和正文文本内容项
		if(!TextUtils.isEmpty(msg.get(position).content_video)){
			holder.mTitle.setText(msg.get(position).content_video);
		}else{
			holder.mTitle.setText(MultimediaMsg.MsgType.getMsgType(msg.get(position).msgtype).getName());
		}
		if(!TextUtils.isEmpty(msg.get(position).content_text)){
			holder.mContentTextLL.setVisibility(View.VISIBLE);
			String content = msg.get(position).content_text;
			// The body goes through replaceEnter, then replaceBRTag, then replaceHtmlTag before it
			// is shown.
			content = Tools.replaceBRTag(Tools.replaceEnter(content));
			holder.mContent.setText(Tools.replaceHtmlTag(content));
			holder.mIconImage.setImageResource(R.drawable.reader_app_status_icon);
		}else{
			holder.mContentTextLL.setVisibility(View.GONE);
		}
		final TextView contentText = holder.mContent;
		final TextView moreText = holder.mMoreTextView;
		ViewTreeObserver observer  = holder.mContent.getViewTreeObserver(); 
		// A reused row still carries the listener from its last bind; removing it first keeps one
		// listener per row on the observer.
		if(holder.mLayoutListener != null){
			observer.removeGlobalOnLayoutListener(holder.mLayoutListener);
		}
		holder.mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				// The limit of 10 lines is the same max line count the collapse branch sets, so
				// the link stays visible while a collapsed body is truncated.
				if (contentText.getLineCount() > 10) {
					moreText.setVisibility(View.VISIBLE);
				} else {
					moreText.setVisibility(View.GONE);
				}
			}
		};
		observer.addOnGlobalLayoutListener(holder.mLayoutListener);
		// A fresh listener on each bind ties the link to the position this row now shows.
		holder.mMoreTextView.setOnClickListener(new MoreTextViewClickListener(convertView,position));
		
		final ArrayList<String> imgUrls = new ArrayList<String>();
		// Jsoup collects the src of every img tag in content_text as the default image list.
		Document doc = Jsoup.parse(msg.get(position).content_text);
		Elements imageLabel = doc.body().getElementsByTag("img");
		for(int i=0;i<imageLabel.size();i++){
			imgUrls.add(imageLabel.get(i).attr("src"));
		}
		//处理后台传入的图片信息
		if(!TextUtils.isEmpty(msg.get(position).content_photo)){
			try {
				JSONArray photoArray = new JSONArray(msg.get(position).content_photo);
				if(photoArray.length() > 0){
					imgUrls.clear();
					for(int i=0;i<photoArray.length();i++){
						// optString gives an empty string when "full" is missing, so that entry is
						// still added.
						JSONObject picJo = new JSONObject(photoArray.get(i).toString());
						imgUrls.add(picJo.optString("full"));
					}
				}
				if(imgUrls.size() > 0){
					holder.mContentImageLL.setVisibility(View.VISIBLE);
					holder.mImageGrid.setAdapter(new ImageAdapter(context,imgUrls,options,listener));
					ViewGroup.LayoutParams params = holder.mImageGrid.getLayoutParams();
					if(params == null){
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					// The grid has three columns, so the row count rounds up. For example, 4
					// images give 4/3 = 1, plus 1 for the remainder, which is 2 rows, and the
					// height is 2*80+4 = 164 dp.
					int lines = imgUrls.size() / 3;
					if(imgUrls.size() % 3 !=0 ){
						lines ++;
					}
					params.height = Tools.dp2px(context, lines * 80 + 4);
					holder.mImageGrid.setLayoutParams(params);
					params.height = Tools.dp2px(context, lines * 80 + 4);
					holder.mImageGrid.setLayoutParams(params);
					// The inner position is the tapped cell, not the list row. The pager gets the
					// full URL list and that index.
					holder.mImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Intent intent = new Intent(context,ImageViewPager.class);
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", imgUrls);
							bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
						
					});
					holder.mIconImage.setImageResource(R.drawable.reader_app_photo_icon);
				}else{
					holder.mContentImageLL.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "json解析失败", e);
			}
		}else{
			// With no content_photo, the URLs from the img tags fill the grid in the same way as
			// above.
			if(imgUrls.size() > 0){
				holder.mContentImageLL.setVisibility(View.VISIBLE);
				holder.mImageGrid.setAdapter(new ImageAdapter(context,imgUrls,options,listener));
				ViewGroup.LayoutParams params = holder.mImageGrid.getLayoutParams();
				if(params == null){
					params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				int lines = imgUrls.size() / 3;
				if(imgUrls.size() % 3 !=0 ){
					lines ++;
				}
				params.height = Tools.dp2px(context, lines * 80 + 4);
				holder.mImageGrid.setLayoutParams(params);
				params.height = Tools.dp2px(context, lines * 80 + 4);
				holder.mImageGrid.setLayoutParams(params);
				holder.mImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(context,ImageViewPager.class);
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", imgUrls);
						bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
					
				});
				holder.mIconImage.setImageResource(R.drawable.reader_app_photo_icon);
			}else{
				holder.mContentImageLL.setVisibility(View.GONE);
			}
		}
		
		// The receiving class is shown only when className is non-empty and the user's role string
		// contains the teacher role name.
		if(!TextUtils.isEmpty(msg.get(position).className) && BaseApplication.getCampus().getRole().contains(Role.Teacher.getName())){
			holder.mReceiveLL.setVisibility(View.VISIBLE);
			holder.mReceive.setText("【接收班级】" + msg.get(position).className);
		}else{
			holder.mReceiveLL.setVisibility(View.GONE);
		}
		// time must hold epoch milliseconds as a decimal string; Long.parseLong throws
		// NumberFormatException on anything else.
		holder.mTime.setText(Tools.weixinStyleTime(Long.parseLong(msg.get(position).time)));
		return convertView;
	}

	@Override
	public int getCount() {
		return msg.size();
	}

	@Override
	public Object getItem(int position) {
		return msg.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
	
	/**
	 * Keeps the row view and the position from bind time, and reads the ViewHolder from the row's
	 * tag at click time.
	 */
	class MoreTextViewClickListener implements View.OnClickListener{
		
		View convertView;
		int position;
		MoreTextViewClickListener(View convertView,int position){
			this.convertView = convertView;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			// Recorded before the toggle so that a collapse scrolls back to this row.
			currentIndex = position;
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder != null) {
				TextView more = (TextView) view;
				// The link's own text is the state. "显示更多" expands the body to unlimited lines;
				// any other text collapses it to 10 lines and asks the handler to scroll.
				if (more.getText().equals("显示更多")) {
					holder.mContent.setMaxLines(Integer.MAX_VALUE);
					more.setText("收起");
				} else {
					holder.mContent.setMaxLines(10);
					more.setText("显示更多");
					handler.sendEmptyMessage(4);
				}
			}
		}
		
	}
	
	/**
	 * Opens SimpleImageView for a single image, passing its URL under the "imageUrl" extra.
	 */
	class ImageClickListener implements View.OnClickListener{
		
		private String imageUrl;
		
		public ImageClickListener(String imageUrl){
			this.imageUrl = imageUrl;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(context,SimpleImageView.class);
			intent.putExtra("imageUrl", imageUrl);
			context.startActivity(intent);
		}
		
	}
	
	/**
	 * Caches the row's views plus the layout listener currently attached, so the next bind can
	 * detach it.
	 */
	private class ViewHolder {
		private ImageView mTitleImage;
		private AsyncImageView mAvatar;
		private TextView mSender;
		private TextView mReceive;
		private TextView mTitle;
		private MyTextView mContent;
		private TextView mTime;
		private LinearLayout mContentTextLL;
		private ImageView mIconImage;
		private TextView mMoreTextView;
		private LinearLayout mContentImageLL;
		private GridView mImageGrid;
		private LinearLayout mReceiveLL;
		private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	}
	
	/**
	 * Posted rather than run directly, so the scroll happens in a later turn of the handler's
	 * queue, after the current message is handled.
	 */
	private void setSelection(){
		handler.post(new Runnable(){

			@Override
			public void run() {
				listView.setSelection(currentIndex);
			}
			
		});
	}
	
	/**
	 * Built with no Looper argument, so it binds to the thread that creates the adapter. Only what
	 * == 4 does anything.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 4:
				setSelection();
				break;
			default:
				break;
			}
		}
		
	};
}

/*
 * Binds activity posts to list rows: author avatar and role badge, relative time, text with smiley
 * images, an optional photo grid, the names of people who liked the post, and its comments. Photo,
 * like and comment data arrive as JSON strings on each ActivePost and are parsed inside getView on
 * every bind. Clicks are handled outside the adapter: the owner sets listeners through the
 * setters, and getView attaches them and stores the row position, or a comment id, in view tags
 * keyed by resource ids so a handler can find which post or comment was touched. A listener set
 * after a row is bound reaches that row only when it is bound again.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.ActivePost;
import cn.com.ixvivo.campus.db.entity.Photos;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.ui.widget.MyTextView;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动管理
 */

public class ActiveContentAdapter extends BaseAdapter{
	
	/**
	 * The constructor overwrites this with the list it is given.
	 */
	public ArrayList<ActivePost> data = new ArrayList<ActivePost>();
	private Context mContext;
	private LayoutInflater mInflater;
	private SmileyParser mParser;
 	
	 private DisplayImageOptions avatarOptions;
	 
	 private View.OnClickListener  mMoreClickListener;
	 
	public ActiveContentAdapter( Context c,ArrayList<ActivePost> data) {
		mContext = c;
		this.data=data;
		mInflater = LayoutInflater.from(mContext);
		 // Avatars fall back to default_avatar_shadow for an empty URL or a failed load.
		 avatarOptions = new DisplayImageOptions.Builder()
	        .showImageForEmptyUri(R.drawable.default_avatar_shadow)
	        .showImageOnFail(R.drawable.default_avatar_shadow)
	        .resetViewBeforeLoading()
	        .cacheOnDisc()
	        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .displayer(new FadeInBitmapDisplayer(300))
	        .build();
	        // init is called with this context before getInstance, so the parser is ready for
	        // addSmileySpans in getView.
	        SmileyParser.init(mContext);
	        mParser = SmileyParser.getInstance();
	}
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Row ids are post ids, independent of position.
		return data.get(position).id;
	}
	public void setData(ArrayList<ActivePost> list) {
		// Only the reference changes; notifyDataSetChanged is needed for the list to redraw.
		this.data = list;
	}
	private AdapterView.OnItemClickListener mImageItemClickListener;//图片区域的点击事件
	public void setImageItemClickListener(AdapterView.OnItemClickListener l){
		mImageItemClickListener =l;
	}
	public void setMoreClickListener(View.OnClickListener listener) {
		this.mMoreClickListener = listener;
	}
	
	
	private View.OnClickListener mDeleteClickListener;//删除点击事件
	 public void setDeleteClickListener(View.OnClickListener listener) {
			this.mDeleteClickListener = listener;
		}
	 
	private View.OnClickListener mCommentBtnClickListener;//评论按钮的点击监听事件
	public void setCommentBtnClickListener(View.OnClickListener listener) {
		this.mCommentBtnClickListener = listener;
	}
	
	
	private View.OnClickListener mLikeBtnClickListener;//点赞按钮的点击监听事件
	public void setLikeBtnClickListener(View.OnClickListener listener) {
		this.mLikeBtnClickListener = listener;
	}
	
	private View.OnLongClickListener mDeleteCommentClickListener;//删除评论
	public void setDeleteCommentClickListener(View.OnLongClickListener listener) {
		this.mDeleteCommentClickListener = listener;
	} 
	
	 public static class ViewHolder{
		public  ImageView mAvatar;
		public TextView mName,mTime,mMoreTextView,mDeleteTextView,mLikesName;
		public  MyTextView mContentText;
		public  GridView  mImageGrid  ;
		public  TextView  mLikeClickArea,mCommentClickArea;//点赞、评论
		public View mDivider;//点赞列表、评论列表之间的线
		public LinearLayout  mCommentLL;
		public LinearLayout mCommentListLL;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder=null;
		  if(convertView==null){
			  mHolder = new ViewHolder();
	        	
	        	 convertView = mInflater.inflate(R.layout.active_posts_item, null);
	        	 mHolder.mAvatar =(ImageView) convertView.findViewById(R.id.active_post_avatar);
	        	 mHolder.mName= (TextView) convertView.findViewById(R.id.active_post_name);
	        	 mHolder.mTime = (TextView) convertView.findViewById(R.id.active_post_time);
	        	 mHolder.mLikesName = (TextView) convertView.findViewById(R.id.active_post_likes_name); 
	        	 mHolder.mMoreTextView = (TextView) convertView.findViewById(R.id.active_post_more_info_tv);
	        	 mHolder.mDeleteTextView = (TextView) convertView.findViewById(R.id.active_post_delete);
	        	 mHolder.mContentText =  (MyTextView) convertView.findViewById(R.id.active_post_content_text);
	        	 mHolder.mDivider = convertView.findViewById(R.id.active_post_likes_divider_comment);
	        	 mHolder.mCommentLL = (LinearLayout) convertView.findViewById(R.id.active_post_comment_ll);
	        	 mHolder.mCommentListLL = (LinearLayout) convertView.findViewById(R.id.active_post_comment_list_ll);
	        	
	        	 mHolder.mImageGrid = (GridView)convertView.findViewById(R.id.active_post_content_image_gv);
	        	 mHolder.mLikeClickArea =(TextView) convertView.findViewById(R.id.active_post_like_clickarea);
	        	 mHolder.mCommentClickArea =(TextView) convertView.findViewById(R.id.active_post_comment_clickarea); 
	        	 convertView.setTag(mHolder);
		  }else{
			  mHolder = (ViewHolder) convertView.getTag();
		  }
		  //赞和评论区域记录所在位置
		  mHolder.mCommentClickArea.setTag(R.id.active_post_comment_clickarea,
	        			position);
		  // The key must be an application resource id; handlers read the position back with
		  // getTag using the same id.
		  mHolder.mLikeClickArea.setTag(R.id.active_post_like_clickarea,
	        			position);
			// Listeners are read from the fields on every bind, so each row gets whatever the
			// setters held at that moment.
			mHolder.mCommentClickArea.setOnClickListener(mCommentBtnClickListener);
			mHolder.mLikeClickArea.setOnClickListener(mLikeBtnClickListener);
		  try {
			ActivePost  item =(ActivePost) getItem(position);
			ImageLoader.getInstance().displayImage(item.author.avatar, mHolder.mAvatar, avatarOptions);
			mHolder.mName.setText(item.author.name);
			// Role names are compared with the author's role string; an unmatched role clears the
			// badge so a recycled row does not keep another author's icon.
			if(Role.Teacher.getName().equals(item.author.role)){
				mHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.teacher), null);
			}else if(Role.Family.getName().equals(item.author.role)){
				mHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.family), null);
			}else if(Role.Student.getName().equals(item.author.role)){
				mHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.student), null);
			}else{
				mHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			mHolder.mTime.setText(Tools.notDateTime(item.created_at));
			// fromHtml followed by toString strips markup to plain text; Tools.replaceHtmlTag runs
			// on that before addSmileySpans adds the smiley spans.
			String  text=Html.fromHtml(item.text).toString();
			mHolder.mContentText.setText(mParser.addSmileySpans(
	                Tools.replaceHtmlTag(text), 15f, 15f));
			Drawable drawable;
			 // getLikedId returns the current user's like id or -1, so only a positive id counts
			 // as liked and selects zan0.
			 if(getLikedId(item)  > 0){
				drawable	 = mContext.getResources().getDrawable(R.drawable.zan0);
			 }else{
				 drawable	 = mContext.getResources().getDrawable(R.drawable.zan1);
			 }
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// minimum size first; without bounds the icon would not appear.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mHolder.mLikeClickArea.setCompoundDrawables(drawable, null, null, null);
			   // 设置删除 
			mHolder.mDeleteTextView.setTag(R.id.active_post_delete, position);
        	// The delete view is shown and wired only for the current user's own posts; the
        	// position tag above lets its handler find the post.
        	if(item.author.id == Integer.valueOf(BaseApplication.getCampus().getUserId())){//是自己发的动态
        		mHolder.mDeleteTextView.setVisibility(View.VISIBLE);
        		mHolder.mDeleteTextView.setOnClickListener(mDeleteClickListener);
        	}else{
        		mHolder.mDeleteTextView.setVisibility(View.GONE);
        	}
        	
    		final  TextView contentText = mHolder.mContentText;
    		final TextView moreText = mHolder.mMoreTextView;
    		contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {//监听整个视图的加载 
				
				@Override
				public void onGlobalLayout() {
					// Line count is known only after layout, so the check waits for a global
					// layout and removes the listener first so it runs once per bind. More than 10
					// lines shows the more link: 12 lines shows it, 10 hides it.
					contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if(contentText.getLineCount()>10){
						moreText.setVisibility(View.VISIBLE);
					}else{
						moreText.setVisibility(View.GONE);
					}
				}
			});
        	
			mHolder.mMoreTextView.setTag(R.id.active_post_more_info_tv, position);
			
			mHolder.mMoreTextView.setOnClickListener(mMoreClickListener);
			
        	// photosStr is a JSON array; each element is mapped with Gson to Photos and its
        	// full-size URL collected. An empty string or an empty array hides the grid.
        	if(!TextUtils.isEmpty(item.photosStr)){	
        		JSONArray array = new JSONArray(item.photosStr);
        		if(array.length()>0){
        			mHolder.mImageGrid.setVisibility(View.VISIBLE);
        			 final  ArrayList<String> origin_photos =  new ArrayList<String>();
        			 Gson gson=new Gson();
            		 for(int i=0;i<array.length();i++){
            			 Photos  p= gson.fromJson(array.getString(i), Photos.class);
            			 origin_photos.add(p.photo.sizes.full);
            		 }
            		 // A new ImageAdapter2 is made on every bind, and the grid's tag holds the
            		 // post position for mImageItemClickListener.
            		 ImageAdapter2 adapter = new ImageAdapter2(mContext,origin_photos,mHolder.mImageGrid);
            		 mHolder.mImageGrid.setAdapter(adapter);
            		 mHolder.mImageGrid.setTag(R.id.active_post_content_image_gv, position);
            		 mHolder.mImageGrid.setOnItemClickListener(mImageItemClickListener);
        		}else{
        			mHolder.mImageGrid.setVisibility(View.GONE);
        		}
        			
        	}else{
        		mHolder.mImageGrid.setVisibility(View.GONE);
        	}
        	
        	//点赞和评论
        	if(JSONUtils.isJSONObjectArray(item.comment_str) || JSONUtils.isJSONObjectArray(item.like_str)){
        		// The whole like and comment area shows when either list is a JSON object array;
        		// the branches below then show or hide each part.
        		mHolder.mCommentLL.setVisibility(View.VISIBLE);
        		StringBuilder builder = null;
        		if(JSONUtils.isJSONObjectArray(item.like_str)){
        			JSONArray   likeArray = new JSONArray(item.like_str);
        			
        			builder=new StringBuilder();
        			for(int i=0;i<likeArray.length();i++){
        				JSONObject  object = likeArray.getJSONObject(i);
        				JSONObject  like= new JSONObject( object.optString("like", ""));
        				JSONObject author = new JSONObject(like.optString("author", ""));
        				// Names are joined with a trailing comma that substring removes: likes
        				// from A and B give "A,B". Each entry's like and author are re-parsed from
        				// their string forms.
        				builder.append(author.optString("name", ""));
        				builder.append(",");
        			}
        			mHolder.mLikesName.setVisibility(View.VISIBLE);
        			mHolder.mLikesName.setText(builder.substring(0, builder.length()-1));
        			if(JSONUtils.isJSONObjectArray(item.comment_str)){
        				// The divider between likes and comments is shown only when both exist.
        				mHolder.mDivider.setVisibility(View.VISIBLE);
        			}else{
        				mHolder.mDivider.setVisibility(View.GONE);
        			}
        			// The like label shows the count when there are likes and "赞" otherwise.
        			mHolder.mLikeClickArea.setText(""+ likeArray.length());
        		}else{
        			mHolder.mLikesName.setVisibility(View.GONE);
        			mHolder.mLikeClickArea.setText("赞");
        		}
        		if(JSONUtils.isJSONObjectArray(item.comment_str)){
        			mHolder.mCommentListLL.setVisibility(View.VISIBLE);
        			// A recycled row still holds the previous post's comment views, so they are
        			// removed before new ones are added.
        			mHolder.mCommentListLL.removeAllViews();
         			//评论
        			JSONArray   commentArray = new JSONArray(item.comment_str);
        			for(int i=0;i<commentArray.length();i++){
        				JSONObject object =commentArray.getJSONObject(i);
        				JSONObject  comment = new JSONObject( object.optString("comment", ""));
        				String commentText = comment.optString("text", "");
        				JSONObject author = new JSONObject( comment.optString("author", ""));
        				
        				
        				TextView  commentTV = new TextView(mContext);
        				StringBuilder contentBuilder =new StringBuilder();
        				// Each comment becomes one TextView built from HTML: the author's name in
        				// blue, then a colon and the text in grey, with smiley spans added after
        				// fromHtml.
        				contentBuilder.append("<html><font color='#40b6e6'>");
        				contentBuilder.append(author.optString("name","")).append("</font>");
        				contentBuilder.append("<font color='#737373'>").append(":").append(commentText).append("</font></html>");
        				CharSequence cs = mParser.addSmileySpans(Html.fromHtml(contentBuilder.toString()), 15f, 15f);
        				commentTV.setText(cs);
        				commentTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        				commentTV.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
        				mHolder.mCommentListLL.addView(commentTV);	
        				// Only the current user's comments get the long-click listener; the tags
        				// give the handler the post position and the comment id, which is 0 when
        				// absent.
        				if(author.optInt("id") == Integer.valueOf(BaseApplication.getCampus().getUserId())){//删除自己的评论
        		        	  comment = new JSONObject(object.optString("comment",""));
        		        	  int comment_id = comment.optInt("id",0);
        		        	  commentTV.setTag(R.id.active_post_comment_ll, position);//动态的position
        		        	  commentTV.setTag(R.id.active_post_comment_list_ll,comment_id);
        		          	  commentTV.setOnLongClickListener(mDeleteCommentClickListener);
            			}
        		          	  
        			}
        			mHolder.mCommentClickArea.setText(""+commentArray.length());
        		}else{
        			mHolder.mCommentClickArea.setText("评论");
        			mHolder.mCommentListLL.setVisibility(View.GONE);
        		}
            	
        	}else{
        		// With neither likes nor comments the area is hidden and both labels are reset,
        		// since a recycled row may show another post's counts.
        		mHolder.mCommentLL.setVisibility(View.GONE);
        		mHolder.mCommentClickArea.setText("评论");
       		 mHolder.mLikeClickArea.setText("赞");
        	}
			
		} catch (JSONException e) {
			// A JSON error anywhere stops binding at that point; views not yet reached keep what
			// the recycled row last showed.
			Log.e(BaseApplication.LOG_TAG, "解析活动内容的图片json数组失败",e);
		}
		  
		
		  
		return convertView;

		
		
	}
	
	/**
	 * Scans like_str for an entry whose author id equals the current user's id and returns that
	 * like's id. It returns -1 when the post is null, has no such like, or parsing fails. Example:
	 * with likes by users 5 and 9 and current user 9, it returns the second like's id.
	 */
	private int getLikedId(ActivePost p) {
		int likedId  = -1;
		if(null !=p){
			JSONObject  object;
			try {
				if(JSONUtils.isJSONObjectArray(p.like_str)){
					JSONArray   likeArray = new JSONArray(p.like_str);
					for(int i=0;i<likeArray.length();i++){
						object =likeArray.getJSONObject(i);
						JSONObject   liked = object.optJSONObject("like");
						if(liked.has("author") &&liked.getJSONObject("author").optInt("id") == Integer.valueOf(BaseApplication.getCampus().getUserId())){//我的点赞
							likedId = liked.optInt("id",-1);
				    		 break;
						}
					}
				}
			} catch (JSONException e) {
             Log.e(BaseApplication.LOG_TAG,"json解析失败", e);
			}
			
		}
		return likedId;
	}
}

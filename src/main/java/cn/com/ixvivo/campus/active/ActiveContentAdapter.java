/*
 * Binds a list of activity posts into feed rows: author avatar, name with a role badge, relative
 * time, text with smileys, a photo grid, and a box of liker names and comments. Each row is
 * inflated once from active_posts_item and then reused through a ViewHolder kept in the view's
 * tag, so every bind step sets both the shown and the hidden state of its views. Clicks are not
 * handled here. The host passes listeners through the setters, and getView attaches them to row
 * views after storing the row position as a tag keyed by a view id, so a listener can read that
 * tag to find the post. Photo, like and comment data arrive as JSON strings on each post and are
 * parsed again on every bind.
 */
package cn.com.ixvivo.campus.active;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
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
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyTextView;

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
 * Adapter whose rows are ActivePost entries in data; item ids are the posts' own id values.
 */
public class ActiveContentAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Public and replaced outright by setData; after a replacement or edit the owning list needs
	 * notifyDataSetChanged, which setData does not call.
	 */
	public ArrayList<ActivePost> data = new ArrayList<ActivePost>();
	private DisplayImageOptions avatarOptions;
	private SmileyParser mParser;
	public ActiveContentAdapter(Context context,ArrayList<ActivePost> data){
		mContext=context;
		this.data=data;
		mInflater = LayoutInflater.from(context);
		// Avatars show the default avatar for an empty or failed URI, are cleared before loading
		// so a recycled row does not flash the previous author's face, are cached on disk, are
		// decoded as RGB_565 and fade in over 300 ms.
		avatarOptions = new DisplayImageOptions.Builder()
		   .showImageForEmptyUri(R.drawable.default_avatar_shadow)
		   .showImageOnFail(R.drawable.default_avatar_shadow)
		   .resetViewBeforeLoading()
		   .cacheOnDisc()
		   .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		   .bitmapConfig(Bitmap.Config.RGB_565)
		   .displayer(new FadeInBitmapDisplayer(300))
		   .build();
		// The smiley parser is initialised with this context before the shared instance is fetched
		// and kept for building emoji spans.
		SmileyParser.init(context);
		mParser=SmileyParser.getInstance();
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).id;
	}
	public void setData(ArrayList<ActivePost> data){
		this.data=data;
	}
	/**
	 * The listeners below are stored as given and attached in getView; one set after rows are
	 * bound reaches only rows bound afterwards, and a listener still null when a row binds leaves
	 * that view without a handler.
	 */
	private AdapterView.OnItemClickListener mImageItemClickListener;
	public void setImageItemClickListener(AdapterView.OnItemClickListener imageItemListener){
		mImageItemClickListener=imageItemListener;
	}
	private View.OnClickListener mMoreClickListener;
	public void setMoreClickListener(View.OnClickListener moreListener){
		mMoreClickListener=moreListener;
	}
	private View.OnClickListener mDeleteClickListener;
	public void setDeleteClickListener(View.OnClickListener deleteClickListener){
		mDeleteClickListener=deleteClickListener;
	}
	private View.OnClickListener mCommentIconClickListener;
	public void setCommentIconClickListener(View.OnClickListener commentIconClickListener){
		mCommentIconClickListener=commentIconClickListener;
	}
	private View.OnClickListener mCommentBtnClickListener;
	private View.OnClickListener mLikeBtnClickListener;
	public void setCommentBtnClickListener(View.OnClickListener commentBtnClickListener){
		mCommentBtnClickListener=commentBtnClickListener;
	}
	public void setLikeBtnClickListener(View.OnClickListener likeBtnClickListener){
		mLikeBtnClickListener=likeBtnClickListener;
	}
	/**
	 * Attached only to comment views written by the logged-in user; each such view carries the row
	 * position under active_post_comment_ll and the comment id under active_post_comment_list_ll.
	 */
	private View.OnLongClickListener mDeleteCommentClickListener;
	public void setDeleteCommentClickListener(View.OnLongClickListener deleteCommentClickListener){
		mDeleteCommentClickListener=deleteCommentClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if(convertView==null){
			mViewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.active_posts_item,null);
			mViewHolder.mAvatar=(ImageView)convertView.findViewById(R.id.active_post_avatar);
			mViewHolder.mName=(TextView)convertView.findViewById(R.id.active_post_name);
			mViewHolder.mTime=(TextView)convertView.findViewById(R.id.active_post_time);
			mViewHolder.mLikesName=(TextView)convertView.findViewById(R.id.active_post_likes_name);
			mViewHolder.mLikeTextViewBtn=(TextView)convertView.findViewById(R.id.active_post_like_tv);
			mViewHolder.mCommentTextViewBtn=(TextView)convertView.findViewById(R.id.active_post_comment_tv);
			mViewHolder.mMoreTextView=(TextView)convertView.findViewById(R.id.active_post_more_info_tv);
			mViewHolder.mDeleteTextView=(TextView)convertView.findViewById(R.id.active_post_delete);
			mViewHolder.mContentText=(MyTextView)convertView.findViewById(R.id.active_post_content_text);
			mViewHolder.mDivider=convertView.findViewById(R.id.active_post_likes_divider_comment);
			mViewHolder.mCommentLL=(LinearLayout)convertView.findViewById(R.id.active_post_comment_ll);
			mViewHolder.mCommentListLL=(LinearLayout)convertView.findViewById(R.id.active_post_comment_list_ll);
			mViewHolder.mCommentContainer=(LinearLayout)convertView.findViewById(R.id.active_post_comment_container);
			mViewHolder.mImageGrid=(GridView)convertView.findViewById(R.id.active_post_content_image_gv);
			mViewHolder.mCommentIcon=(ImageView)convertView.findViewById(R.id.active_post_comment_icon);
			mViewHolder.mLikeClickArea=(LinearLayout)convertView.findViewById(R.id.active_post_like_clickarea);
			mViewHolder.mCommentClickArea=(LinearLayout)convertView.findViewById(R.id.active_post_comment_clickarea);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder=(ViewHolder)convertView.getTag();
		}
		// Positions are stored as tags keyed by view ids so one shared listener can tell which row
		// was tapped; they are rewritten on every bind because a recycled row now shows a
		// different position.
		mViewHolder.mCommentIcon.setTag(R.id.active_post_comment_icon,position);
		mViewHolder.mCommentClickArea.setTag(R.id.active_post_comment_tv,position);
		mViewHolder.mLikeClickArea.setTag(R.id.active_post_like_tv,position);
		mViewHolder.mCommentIcon.setOnClickListener(mCommentIconClickListener);
		mViewHolder.mCommentClickArea.setOnClickListener(mCommentBtnClickListener);
		mViewHolder.mLikeClickArea.setOnClickListener(mLikeBtnClickListener);
		// Everything below parses JSON; the first JSONException stops binding this row, is logged,
		// and the row is returned with whatever state its views had reached.
		try {
			ActivePost mData=data.get(position);
			ImageLoader.getInstance().displayImage(mData.author.avatar, mViewHolder.mAvatar, avatarOptions);
			mViewHolder.mName.setText(mData.author.name);
			// Role names are compared to the author's role string; an unknown or null role clears
			// the end drawable, which matters for recycled rows that showed a badge before.
			if(Role.Teacher.getName().equals(mData.author.role)){
				Drawable teacher_drawable = mContext.getResources().getDrawable(R.drawable.teacher);
				mViewHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null, null,teacher_drawable,null);
			}else if(Role.Family.getName().equals(mData.author.role)){
				Drawable family_drawable = mContext.getResources().getDrawable(R.drawable.family);
				mViewHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null,null,family_drawable,null);
			}else if(Role.Student.getName().equals(mData.author.role)){
				Drawable student_drawable = mContext.getResources().getDrawable(R.drawable.student);
				mViewHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null,null,student_drawable,null);
			}else{
				mViewHolder.mName.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
			}
			mViewHolder.mTime.setText(Tools.notDateTime(mData.created_at));
			// Post text is rendered from HTML, reduced to a plain string, passed through
			// Tools.replaceHtmlTag, then given smiley spans at 15 by 15.
			mViewHolder.mContentText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html.fromHtml(mData.text).toString()),15,15));
			mViewHolder.mDeleteTextView.setTag(R.id.active_post_delete,position);
			TextView contentText=mViewHolder.mContentText;
			TextView moreText=mViewHolder.mMoreTextView;
			// Ownership is decided by comparing the author id to the logged-in user id from
			// BaseApplication; only the author sees the delete action.
			boolean isMine=mData.author.id==BaseApplication.getCampus().getUserId();
			if(isMine){
				mViewHolder.mDeleteTextView.setVisibility(View.VISIBLE);
				mViewHolder.mDeleteTextView.setOnClickListener(mDeleteClickListener);
			}else{
				mViewHolder.mDeleteTextView.setVisibility(View.GONE);
			}
			// The line count is known only after layout, so the check waits for the next global
			// layout and removes its own listener on the first call; more than 10 lines shows the
			// more link, 10 or fewer hides it.
			contentText.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener(){

						@Override
						public void onGlobalLayout() {
							contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							int lineCount=contentText.getLineCount();
							if(lineCount>10){
								moreText.setVisibility(View.VISIBLE);
							}else{
								moreText.setVisibility(View.GONE);
							}
						}
				
			});
			mViewHolder.mMoreTextView.setTag(R.id.active_post_more_info_tv,position);
			mViewHolder.mMoreTextView.setOnClickListener(mMoreClickListener);
			
			// photosStr is a JSON array whose items are strings, each parsed by Gson into Photos;
			// a null or empty string, or an empty array, hides the grid.
			if(!TextUtils.isEmpty(mData.photosStr)){
				JSONArray array=new JSONArray(mData.photosStr);
				if(array.length()>0){
					mViewHolder.mImageGrid.setVisibility(View.VISIBLE);
					ArrayList<String> thumb_photos=new ArrayList<String>();
					ArrayList<String> origin_photos=new ArrayList<String>();
					Gson gson=new Gson();
					for(int i=0;i<array.length();i++){
						// The medium size feeds the grid thumbnails, and the full size is gathered
						// alongside in the same order.
						Photos photos=gson.fromJson(array.getString(i), Photos.class);
						thumb_photos.add(photos.photo.sizes.medium);
						origin_photos.add(photos.photo.sizes.full);
					}
					// A fresh ImageAdapter is built on each bind and holds only the thumbnail
					// URLs.
					ImageAdapter imageAdapter=new ImageAdapter(mContext,thumb_photos,null,null);
					mViewHolder.mImageGrid.setAdapter(imageAdapter);
					ViewGroup.LayoutParams lp=mViewHolder.mImageGrid.getLayoutParams();
					// When the grid has no layout params yet, full width and wrapped height serve
					// as the base before the height is overridden.
					if(lp==null){
						lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);  
					}
					// grid shows three images per row, each row 80dp high
					int h = 0; 
					// Rows are the photo count divided by three, rounded up: 3 photos give 1 row,
					// 4 give 2 and 7 give 3.
					if (thumb_photos.size() % 3 == 0) {
						h = thumb_photos.size()/3;
					} else {
						h = thumb_photos.size()/3 + 1;
					}
					// Height in dp is rows times 80 plus 4, so 4 photos give 2*80+4 = 164 dp
					// before conversion by Tools.dp2px.
					lp.height=Tools.dp2px(mContext, h * 80+2*2);
					mViewHolder.mImageGrid.setLayoutParams(lp);
					// The grid's item listener gets the row position from this tag, because the
					// position it receives is the photo index within the grid.
					mViewHolder.mImageGrid.setTag(R.id.active_post_content_image_gv,position);
					mViewHolder.mImageGrid.setOnItemClickListener(mImageItemClickListener);
				}else{
					mViewHolder.mImageGrid.setVisibility(View.GONE);
				}
			}else{
				mViewHolder.mImageGrid.setVisibility(View.GONE);
			}
			// The like-and-comment box shows when either string passes
			// JSONUtils.isJSONObjectArray; the divider between likes and comments appears only
			// when both pass.
			if(JSONUtils.isJSONObjectArray(mData.comment_str) || JSONUtils.isJSONObjectArray(mData.like_str)){
				mViewHolder.mCommentLL.setVisibility(View.VISIBLE);
				if(JSONUtils.isJSONObjectArray(mData.like_str)){
					// Each like's "like" value is read as a string and parsed again, then its
					// "author" the same way, to reach "name"; a missing field yields "" and new
					// JSONObject("") throws, ending the bind.
					JSONArray likes=new JSONArray(mData.like_str);
					StringBuilder likesName=new StringBuilder();
					for(int i=0;i<likes.length();i++){
						JSONObject like=likes.getJSONObject(i);	
						JSONObject likeJson=new JSONObject(like.optString("like",""));
						JSONObject authorName=new JSONObject(likeJson.optString("author",""));
						likesName.append(authorName.optString("name", ""));
						likesName.append(",");
					}
					mViewHolder.mLikesName.setVisibility(View.VISIBLE);
					// Names are joined with a comma after each one and the last character is cut,
					// so likers A and B give "A,B," and then "A,B".
					mViewHolder.mLikesName.setText(likesName.substring(0, likesName.length()-1));
					if(JSONUtils.isJSONObjectArray(mData.comment_str)){
						mViewHolder.mDivider.setVisibility(View.VISIBLE);
					}else{
						mViewHolder.mDivider.setVisibility(View.GONE);
					}
				}else{
					mViewHolder.mLikesName.setVisibility(View.GONE);
				}
				
				if(JSONUtils.isJSONObjectArray(mData.comment_str)){
					mViewHolder.mCommentListLL.setVisibility(View.VISIBLE);
					// Old comment views are removed first because this container is reused across
					// rows and would otherwise keep comments from earlier binds.
					mViewHolder.mCommentListLL.removeAllViews();
					// Each comment is unwrapped like the likes: the "comment" value is parsed as
					// JSON for "text", and its "author" is parsed again for "name" and "id".
					JSONArray comments=new JSONArray(mData.comment_str);
					for(int j=0;j<comments.length();j++){
						JSONObject commentJson=comments.getJSONObject(j);
						JSONObject comment=new JSONObject(commentJson.optString("comment",""));
						String commentText=comment.optString("text", "");
						JSONObject commentAuthor=new JSONObject(comment.optString("author",""));
						TextView commentTv=new TextView(mContext);
						StringBuilder sb=new StringBuilder();
						// The author name and the colon-prefixed text get separate colours through
						// Html.fromHtml, and smiley spans are laid over the styled result; each
						// comment becomes a new 14 dp TextView with the comment item background.
						sb.append("<html>");
						sb.append("<font color='#576b95'>").append(commentAuthor.optString("name","")).append("</font>");
						sb.append("<font color='#737373'>").append(":").append(commentText).append("</font>");
						sb.append("</html>");
						commentTv.setText(mParser.addSmileySpans(Html.fromHtml(sb.toString()),15,15));
						commentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
						commentTv.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
						mViewHolder.mCommentListLL.addView(commentTv);
						// Only comments whose author id matches the logged-in user become
						// long-clickable; optInt reads a missing author id as 0, and a missing
						// comment id is also taken as 0.
						if(commentAuthor.optInt("id")==BaseApplication.getCampus().getUserId()){
							JSONObject comment2=new JSONObject(commentJson.optString("comment",""));
							int commentId=comment2.optInt("id",0);
							commentTv.setTag(R.id.active_post_comment_ll,position);
							commentTv.setTag(R.id.active_post_comment_list_ll,commentId);
							commentTv.setOnLongClickListener(mDeleteCommentClickListener);
						}
					}
				}else{
					mViewHolder.mCommentListLL.setVisibility(View.GONE);
				}
			}else{
				mViewHolder.mCommentLL.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			MyLog.e("CAMPUS", "解析活动内容的图片json数组失败", e);
		}	
		return convertView;
	}
	/**
	 * Holds the row's child views, found once at inflation so later binds skip findViewById.
	 */
	static class ViewHolder{
		ImageView mAvatar;
		TextView mName;
		TextView mTime;
		TextView mLikesName;
		TextView mLikeTextViewBtn;
		TextView mCommentTextViewBtn;
		TextView mMoreTextView;
		TextView mDeleteTextView;
		MyTextView mContentText;
		GridView mImageGrid;
		View mDivider;
		LinearLayout mCommentLL;	//被点赞 和发表评论的进行显示
		LinearLayout mCommentListLL;
		LinearLayout mCommentContainer;
		ImageView mCommentIcon;
		LinearLayout mLikeClickArea;
		LinearLayout mCommentClickArea;
	}

}

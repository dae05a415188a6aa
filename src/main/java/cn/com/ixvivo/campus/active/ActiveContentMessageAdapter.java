/*
 * Binds notification rows about a single activity: who acted, whether it was a comment or a like,
 * when, and a preview of the post it targeted. Notifications come through the constructor and the
 * posts they may refer to through setPost, which must be called before the list first draws
 * because getView walks that list for each row. The preview is matched by post id and shows the
 * post's first photo if it has any, otherwise its text.
 */
package cn.com.ixvivo.campus.active;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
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

public class ActiveContentMessageAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<ActiveNotification> data;
	private LayoutInflater mInflater;
	/**
	 * Options for the post preview photo fall back to default_active for an empty or failed URI;
	 * avatarOptions differs only in using the default avatar.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions avatarOptions;
	private SmileyParser mParser;

	public ActiveContentMessageAdapter(Context context,ArrayList<ActiveNotification> data){
		mContext=context;
		this.data=data;
		mInflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
		   .showImageForEmptyUri(R.drawable.default_active)
		   .showImageOnFail(R.drawable.default_active)
		   .resetViewBeforeLoading()
		   .cacheOnDisc()
		   .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		   .bitmapConfig(Bitmap.Config.RGB_565)
		   .displayer(new FadeInBitmapDisplayer(300))
		   .build();
		avatarOptions = new DisplayImageOptions.Builder()
		   .showImageForEmptyUri(R.drawable.default_avatar_shadow)
		   .showImageOnFail(R.drawable.default_avatar_shadow)
		   .resetViewBeforeLoading()
		   .cacheOnDisc()
		   .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		   .bitmapConfig(Bitmap.Config.RGB_565)
		   .displayer(new FadeInBitmapDisplayer(300))
		   .build();
		SmileyParser.init(mContext);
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
	/**
	 * Searched linearly in getView; the first post whose id equals a notification's target_id
	 * supplies that row's preview.
	 */
	private ArrayList<ActivePost> posts;
	public void setPost(ArrayList<ActivePost> posts){
		this.posts=posts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if(convertView==null){
			mViewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.active_post_message_item,null);
			mViewHolder.mAvatar=(ImageView)convertView.findViewById(R.id.active_post_comment_author_avatar);
			mViewHolder.mPostPhoto=(ImageView)convertView.findViewById(R.id.active_post_message_post_photo);
			mViewHolder.mName=(TextView)convertView.findViewById(R.id.active_post_comment_name);
			mViewHolder.mText=(TextView)convertView.findViewById(R.id.active_post_comment_text);
			mViewHolder.mTime=(TextView)convertView.findViewById(R.id.active_post_comment_time);
			mViewHolder.mPostText=(TextView)convertView.findViewById(R.id.active_post_message_post_text);
			mViewHolder.mLikeIcon=(ImageView)convertView.findViewById(R.id.active_post_like_icon);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder=(ViewHolder)convertView.getTag();
		}
		ActiveNotification mData=data.get(position);
		ImageLoader.getInstance().displayImage(mData.author_avatar, mViewHolder.mAvatar, avatarOptions);
		mViewHolder.mName.setText(mData.author_name);
		// Only the exact type string for a comment on activity content shows the comment text and
		// hides the like icon; any other type is shown as a like, and a null type throws here.
		if(mData.type.equals("Notifications::CommentOnActivityContent")){
			// Comment text goes through the same HTML-to-plain-text and 15 by 15 smiley path as
			// post text.
			mViewHolder.mText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html.fromHtml(mData.comment_text).toString()),15,15));
			mViewHolder.mText.setVisibility(View.VISIBLE);
			mViewHolder.mLikeIcon.setVisibility(View.GONE);
		}else{
			mViewHolder.mText.setVisibility(View.GONE);
			mViewHolder.mLikeIcon.setVisibility(View.VISIBLE);
		}
		mViewHolder.mTime.setText(Tools.notDateTime(mData.created_at));
		// One Gson instance serves the loop and is used only when a matching post has photos.
		Gson gson=new Gson();
		for(ActivePost post:posts){
			if(post.id==mData.target_id){
				try {
					// photosStr is a JSON array of strings; the first is parsed into Photos and
					// its large size is shown, hiding the text preview.
					JSONArray photos=new JSONArray(post.photosStr);
					if(photos.length()>0){
						Photos photo=gson.fromJson(photos.getString(0), Photos.class);
						ImageLoader.getInstance().displayImage(photo.photo.sizes.large, mViewHolder.mPostPhoto, options);
						mViewHolder.mPostPhoto.setVisibility(View.VISIBLE);
						mViewHolder.mPostText.setVisibility(View.GONE);
					}else{
						mViewHolder.mPostText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html.fromHtml(post.text).toString()),15,15));
						mViewHolder.mPostPhoto.setVisibility(View.GONE);
						mViewHolder.mPostText.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					mViewHolder.mPostText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html.fromHtml(post.text).toString()),15,15));
					mViewHolder.mPostPhoto.setVisibility(View.GONE);
					mViewHolder.mPostText.setVisibility(View.VISIBLE);
				}
				// The loop stops at the first match; if no post matches, both preview views keep
				// the state from this row's previous bind.
				break;
			}
		}
		return convertView;
	}
	/**
	 * Child views are looked up once per inflated row and reused through the row's tag.
	 */
	static class ViewHolder{
		ImageView mAvatar;
		ImageView mPostPhoto;
		TextView mName;
		TextView mText;
		ImageView mLikeIcon;
		TextView mTime;
		TextView mPostText;
	}
}

/*
 * Binds activity notifications into list rows, recycling row views through a ViewHolder stored as
 * the view tag. Each row shows the author's avatar and name, a relative time, and either the
 * comment text or a like icon depending on the notification type. It also shows a preview of the
 * post, taken from the JSON in activity_content. Images load through the shared ImageLoader using
 * display options held by BaseApplication, and text passes through SmileyParser so emoticon codes
 * become image spans.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.ActiveNotification;
import cn.com.ixvivo.campus.db.entity.Photos;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveContentMessageAdapter extends BaseAdapter {

	/**
	 * Backing list; setData swaps this reference, and getCount, getItem, getItemId and getView all
	 * read it by position.
	 */
	private ArrayList<ActiveNotification> data;
	private LayoutInflater mInflater;
	private DisplayImageOptions options;
	private DisplayImageOptions avatarOptions;
	private SmileyParser mParser;
	private Context mContext;

	public ActiveContentMessageAdapter(Context context,
			ArrayList<ActiveNotification> data) {
		mContext=context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
		options=BaseApplication.displayImageOptions;
		avatarOptions=BaseApplication.avatarOptions;
		// SmileyParser.init runs before getInstance so the parser instance exists before getView
		// uses it.
		SmileyParser.init(mContext);
		mParser = SmileyParser.getInstance();
	}
	
	public void setData(ArrayList<ActiveNotification> data) {
		this.data = data;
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

		// Row id is the notification's own id, not its position.
		return data.get(position).id;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows reuse the holder
		// taken from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.active_post_message_item,
					null);
			holder.mAvatar = ((ImageView) convertView
					.findViewById(R.id.active_post_comment_author_avatar));
			holder.mPostPhoto = ((ImageView) convertView
					.findViewById(R.id.active_post_message_post_photo));
			holder.mName = ((TextView) convertView
					.findViewById(R.id.active_post_comment_name));
			holder.mText = ((TextView) convertView
					.findViewById(R.id.active_post_comment_text));
			holder.mTime = ((TextView) convertView
					.findViewById(R.id.active_post_comment_time));
			holder.mPostText = ((TextView) convertView
					.findViewById(R.id.active_post_message_post_text));
			holder.mLikeIcon=(ImageView)convertView
					.findViewById(R.id.active_post_like_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ActiveNotification activeNotification=data.get(position);
		ImageLoader.getInstance().displayImage(
				activeNotification.author_avatar, holder.mAvatar,avatarOptions);
		holder.mName.setText(activeNotification.author_name);
		// Only the comment notification type shows comment text; every other type shows the like
		// icon instead. Both branches set both visibilities, so a recycled row never keeps the
		// previous row's state.
		if(activeNotification.type.equals("Notifications::CommentOnActivityContent")){
			// A null comment becomes empty text. The HTML is decoded by Html.fromHtml, flattened
			// with toString and passed through Tools.replaceHtmlTag, then given 15 by 15 smiley
			// spans.
			holder.mText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html
					.fromHtml(
							activeNotification.comment_text == null ? ""
									: activeNotification.comment_text)
									.toString()), 15,
									15));
			holder.mText.setVisibility(View.VISIBLE);
			holder.mLikeIcon.setVisibility(View.GONE);
		}else{
			holder.mText.setVisibility(View.GONE); 
			holder.mLikeIcon.setVisibility(View.VISIBLE);
		}
		holder.mTime.setText(Tools.notDateTime(activeNotification.created_at));
		Gson mGson = new Gson();
		// Both preview views start hidden so a recycled row shows nothing stale until a branch
		// below picks one.
		holder.mPostPhoto.setVisibility(View.GONE);
		holder.mPostText.setVisibility(View.GONE);
		try {
			// activity_content is read as a JSON object with a "photos" array. When the array has
			// entries, only the first is parsed with Gson and its large size is shown; otherwise
			// the "text" field is decoded like the comment and shown.
			JSONObject json = new JSONObject(activeNotification.activity_content);
			JSONArray photos = json.getJSONArray("photos");
			if (photos.length() > 0) {
				Photos photo = mGson.fromJson(photos.getString(0), Photos.class);
				ImageLoader.getInstance().displayImage(photo.photo.sizes.large,
						holder.mPostPhoto, options);
				holder.mPostPhoto.setVisibility(View.VISIBLE); 
				holder.mPostText.setVisibility(View.GONE);
			} else {
				holder.mPostText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html
						.fromHtml(
								json.getString("text"))
								.toString()), 15,
								15));
				holder.mPostPhoto.setVisibility(View.GONE);
				holder.mPostText.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			holder.mPostPhoto.setVisibility(View.GONE);
			holder.mPostText.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView mAvatar;
		ImageView mPostPhoto;
		TextView mName;
		TextView mText;
		TextView mTime;
		TextView mPostText;
		ImageView mLikeIcon;
	}

}

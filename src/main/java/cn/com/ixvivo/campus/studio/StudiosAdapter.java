/*
 * Binds a list of Studio posts to list rows and fills each row from JSON text held in the post.
 * The post's message string supplies the author, avatar, body text and time. Its likes, comments
 * and photos strings are JSON arrays, and each is parsed again on every bind. Each row keeps its
 * child views in a ViewHolder stored as the row's tag, and later updates read it back from there.
 * A Handler uses message codes 1 to 4 to redraw the likes or comments of the row at currentIndex,
 * or to scroll back to it, so setListView must be called before any such message arrives.
 */
package cn.com.ixvivo.campus.studio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.http.api.PostsAPI;
import cn.com.ixvivo.campus.ui.AsyncImageView;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudiosAdapter extends BaseAdapter {
	
	/**
	 * Backing list for the adapter. The constructor replaces it with the caller's list, so addItem
	 * and addItemEnd change that same list, and the caller has to refresh the list view
	 * afterwards.
	 */
	public ArrayList<Studio> data = new ArrayList<Studio>();
	private LayoutInflater mInflater;
	private Context mContext;
	private View mLastView;
	/**
	 * Set to -1 in the constructor so that it matches no real row until it is assigned.
	 */
	private int mLastPosition;
	private PostsAPI postsApi;
	/**
	 * Only handler message 3 reads this window, and it dismisses it only while it is showing.
	 */
	private PopupWindow mInputCommentWindow;
	private DisplayImageOptions options;
	private SmileyParser mParser;
	private ImageLoadingListener listener;
	
	public StudiosAdapter(Context context, ArrayList<Studio> data) {
        this.mContext = context;
        this.data = data;
        this.mLastPosition = -1;
        this.postsApi = new PostsAPI();
		// init runs before getInstance so that the shared parser exists when it is fetched.
		SmileyParser.init(context);
        mParser = SmileyParser.getInstance();
        
        // Both a missing URI and a load in progress show the download icon, and a failed load
        // shows the fail icon. RGB_565 stores 2 bytes per pixel instead of 4, which halves the
        // memory used by decoded thumbnails.
        this.options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.download_image_icon)
				.showImageForEmptyUri(R.drawable.download_image_icon)
				.showImageOnFail(R.drawable.image_download_fail_icon)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
        this.listener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {}
				
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
				
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				if(imageUri.startsWith("http://")){//只将网络图像保存到磁盘
					String filename = Tools.url2fileName(imageUri);
					ImageUtil.saveBitmap(BaseApplication.imageCache().getAbsolutePath(), bitmap, filename);
				}
			}
				
			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
		};
	}
	
	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * updateLikes, updateComments and setSelection all read this list, so it must be set before
	 * the handler gets a message.
	 */
	private ListView listView;
	public void setListView(ListView listView){
		this.listView = listView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mInflater = LayoutInflater.from(mContext);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.studios_item, null);
			holder = new ViewHolder(); 
			if(convertView != null) {
				holder.mAvatar = (AsyncImageView)convertView.findViewById(R.id.studios_avatar);
				holder.mName = ((TextView)convertView.findViewById(R.id.studios_name));
				holder.mContentText = ((TextView)convertView.findViewById(R.id.studios_content_text));
				holder.mMoreTextView = ((TextView)convertView.findViewById(R.id.with_info_tv));
				holder.mTime = ((TextView)convertView.findViewById(R.id.studios_time));
				holder.mLikesName = ((TextView)convertView.findViewById(R.id.studios_likes_name));
				holder.mCommentIcon = (ImageView)convertView.findViewById(R.id.studios_comment_icon);
				holder.mImageGrid = (GridView)convertView.findViewById(R.id.studios_content_image_gv);
				holder.mCommentListLL = (LinearLayout)convertView.findViewById(R.id.studios_comment_list_ll);
				
				holder.mCommentLL = (LinearLayout)convertView.findViewById(R.id.studios_comment_ll);//点赞评论区域
				holder.mLikeLL = (LinearLayout)convertView.findViewById(R.id.studios_like_ll);
				holder.mDivider = convertView.findViewById(R.id.studios_likes_divider_comment);
				
				holder.mCommentContainer = (LinearLayout)convertView.findViewById(R.id.studios_comment_container);
				holder.mCommentContainerComment = (LinearLayout)convertView.findViewById(R.id.studios_container_comment_li);
				holder.mCommentContainerLike = (LinearLayout)convertView.findViewById(R.id.studios_container_like_li);
				holder.mLikeTextView = ((TextView)convertView.findViewById(R.id.studios_like_tv));
				// The holder is attached once, when the row is inflated. A recycled row gets it
				// back at the else branch, and the click listener and the update methods read it
				// the same way.
				convertView.setTag(holder);
			}
		} else {  
            holder = (ViewHolder) convertView.getTag();  
        }  
		
		Studio si = this.data.get(position);
		String birefPost = si.message;
		// The regex matches a literal backslash followed by n, the escaped newline form inside the
		// JSON text, and turns it into <br/>. For example {"text":"a\nb"} becomes
		// {"text":"a<br/>b"}, and Html.fromHtml later renders that as a line break.
		birefPost = birefPost.replaceAll("\\\\n", "<br/>");
		try {
			JSONObject json = new JSONObject(birefPost);
			JSONObject authorJson = json.optJSONObject("author");
			String avatar = authorJson.optString("avatar", "");
			String avatarBigUrl = null;
			// The avatar can be a nested JSON object held as a string, in which case its medium
			// entry is used, or a plain URL, which is used as it is.
			if (avatar.startsWith("{")) {
				JSONObject avatarJsonObj = new JSONObject(avatar);
				avatarBigUrl = avatarJsonObj.optString("medium", "");
			} else {
				avatarBigUrl = avatar;
			}
			holder.mAvatar.startLoad(avatarBigUrl, 1, R.drawable.default_avatar_shadow,96,96,0);
			holder.mName.setText(authorJson.optString("name", ""));
			// The body passes through several steps: it is rendered from HTML, turned back into a
			// string, run through replaceHtmlTag, and then given smiley spans at size 15.
			holder.mContentText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html.fromHtml(json.optString("text", "")).toString()), 15f, 15f));
			try {
				// created_at must be a numeric string. If it is missing, empty or not a number,
				// parseLong throws and the time is left blank.
				holder.mTime.setText(Tools.notDateTime(Long.parseLong(json.optString("created_at", ""))));
			} catch (NumberFormatException e) {
				holder.mTime.setText("");
			}
			
			//更多按钮的实现
			final TextView contentText = holder.mContentText;
			final TextView moreText = holder.mMoreTextView;
			// The line count is only known after layout, so it is read in a global layout
			// listener. The listener removes itself on its first call, so it runs once per bind.
			// The more button shows only when the text has more than 10 lines.
			contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if(contentText.getLineCount() > 10) {
						moreText.setVisibility(View.VISIBLE);
					} else {
						moreText.setVisibility(View.GONE);
					}
				}
			});
			// A new listener is made on each bind, so a recycled row acts on its current position
			// and not on an earlier one.
			holder.mMoreTextView.setOnClickListener(new MoreTextViewClickListener(convertView, position));
			
			// The like and comment block is shown when at least one of the two arrays has entries.
			if(JSONUtils.isJSONObjectArray(data.get(position).comments) || JSONUtils.isJSONObjectArray(data.get(position).likes)) {
				holder.mCommentLL.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				if(JSONUtils.isJSONObjectArray(data.get(position).likes)) {//喜欢列表处理
					JSONArray likeJsonArrays = new JSONArray(data.get(position).likes);
					for(int i=0; i<likeJsonArrays.length(); i++) {
						JSONObject json2 = likeJsonArrays.getJSONObject(i);
						// The like and author values are read as strings and parsed again as JSON
						// objects.
						JSONObject json3 = new JSONObject(json2.optString("like", ""));
						JSONObject json4 = new JSONObject(json3.optString("author", ""));
						sb.append(json4.optString("name", "")).append(",");
					}
					holder.mLikeLL.setVisibility(View.VISIBLE);//显示喜欢区域
					// Each name is followed by a comma, and the last character is cut off. For
					// example, two likes by A and B give "A,B," and then "A,B".
					holder.mLikesName.setText(sb.substring(0, sb.length() - 1));
					// The divider between likes and comments appears only when both are present.
					if(JSONUtils.isJSONObjectArray(data.get(position).comments)) {//如果下面还有评论了，显示分割线，否则就不显示
						holder.mDivider.setVisibility(View.VISIBLE);
					} else {
						holder.mDivider.setVisibility(View.GONE);
					}
				} else {
					holder.mLikeLL.setVisibility(View.GONE);//隐藏喜欢区域
				}
				
				if(JSONUtils.isJSONObjectArray(data.get(position).comments)) {//评论列表处理
					holder.mCommentListLL.setVisibility(View.VISIBLE);
					// Comment views added for the post this row showed before it was recycled are
					// cleared first.
					holder.mCommentListLL.removeAllViews();
					JSONArray commentJsonArrays = new JSONArray(data.get(position).comments);
					for(int i=0; i<commentJsonArrays.length(); i++) {
						JSONObject commentItem = commentJsonArrays.getJSONObject(i);
						String comment = commentItem.optString("comment", "");
						JSONObject commentJson = new JSONObject(comment);
						String commentText = commentJson.optString("text", "");
						// The author comes from the same comment object that supplied the text.
						JSONObject authorJson2 = new JSONObject(commentItem.optString("comment", ""));
						JSONObject authorJson3 = new JSONObject(authorJson2.optString("author", ""));
						
						TextView commentTextView = new TextView(mContext);
						StringBuilder sb2 = new StringBuilder();
						// The result is the author name in blue, then a colon and the comment text
						// in grey, with smileys added, for example "Li:hello".
						sb2.append("<html><font color='#576b95'>").append(authorJson3.optString("name", "")).append("</font>");
						sb2.append("<font color='#737373'>").append(":").append(commentText).append("</font></html>");
						commentTextView.setText(mParser.addSmileySpans(Html.fromHtml(sb2.toString()), 15f, 15f));
						commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
						commentTextView.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
						holder.mCommentListLL.addView(commentTextView);
					}
				}else {
					holder.mCommentListLL.setVisibility(View.GONE);
				}
			} else {
				holder.mCommentLL.setVisibility(View.GONE);
			}
			
			//显示照片
			if (JSONUtils.isJSONObjectArray(data.get(position).photos)) {
				holder.mImageGrid.setVisibility(View.VISIBLE);
				JSONArray photoJsonArrays = new JSONArray(data.get(position).photos);
				final ArrayList<String> mediumPhotoUrls = new ArrayList<String>();
				final ArrayList<String> largePhotoUrls = new ArrayList<String>();
				for(int i = 0; i < photoJsonArrays.length(); i++) {
					JSONObject photoItem = photoJsonArrays.getJSONObject(i);
					JSONObject photoJson = photoItem.optJSONObject("photo");
					String localMediumPhotoUrl = BaseApplication.imageCache().getAbsolutePath() + File.separator
							+ Tools.url2fileName(photoJson.optJSONObject("sizes").optString("medium", "")) + ".jpg";
					String localLargePhotoUrl = BaseApplication.imageCache().getAbsolutePath() + File.separator
							+ Tools.url2fileName(photoJson.optJSONObject("sizes").optString("full", "")) + ".jpg";
					if(new File(localMediumPhotoUrl).exists()) {
						mediumPhotoUrls.add("file://"+localMediumPhotoUrl);
					} else {
						mediumPhotoUrls.add(photoJson.optJSONObject("sizes").optString("medium", ""));
					}
					if(new File(localLargePhotoUrl).exists()) {
						largePhotoUrls.add("file://"+localLargePhotoUrl);
					} else {
						largePhotoUrls.add(photoJson.optJSONObject("sizes").optString("full", ""));
					}
				}
				holder.mImageGrid.setAdapter(new ImageAdapter(mContext, mediumPhotoUrls, options, listener));
				ViewGroup.LayoutParams params = holder.mImageGrid.getLayoutParams();
				if(params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				//此处计算高度
				int row = (photoJsonArrays.length() / 3);
				if(photoJsonArrays.length() % 3 != 0) {//非整除 多一行
					row++;
				}
				int childHeight = 80;//dp
				int gridHeight = Tools.dp2px(mContext, row * childHeight + 2 * 2);
				params.height = gridHeight;
				holder.mImageGrid.setLayoutParams(params);
				
				// Tapping a photo opens ImageViewPager. The extras carry the full-size URL list
				// and the index that was tapped, under these two keys.
				holder.mImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(mContext, ImageViewPager.class);
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", largePhotoUrls);
						bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
			} else {
				holder.mImageGrid.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			MyLog.e("CAMPUS", "班级动态信息json解析失败", e);
		}
		// The row position is stored on the comment icon under this id key.
		holder.mCommentIcon.setTag(R.id.schoolzone_post_likes_divider_comment, position);
		return convertView;
	}
	
	/**
	 * Shared between the click listener, which writes it, and the handler cases, which use it as
	 * the data index to redraw or scroll to.
	 */
	private int currentIndex;
	class MoreTextViewClickListener implements View.OnClickListener{
		View convertView;
		int position;
		MoreTextViewClickListener(View convertView, int position) {
			this.convertView = convertView;
			this.position = position;
		}
		@Override
		public void onClick(View view) {
			currentIndex = position;
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder != null) {
				TextView textView = (TextView) view;
				// The button's current text decides the action. "显示更多" expands the body to
				// unlimited lines, and any other text collapses it back to 10.
				if(textView.getText().equals("显示更多")) {
					holder.mContentText.setMaxLines(Integer.MAX_VALUE);
					textView.setText("收起");
				} else {
					holder.mContentText.setMaxLines(10);
					textView.setText("显示更多");
					// Collapsing makes the row shorter, so message 4 scrolls the list back to this
					// row.
					handler.sendEmptyMessage(4);
				}
			}
		}
	}
	
	private void closeCommentContainer(View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if(holder != null) {
			holder.mCommentContainer.setVisibility(View.GONE);
		}
	}
	
	//刷新最新的点赞列表
	private void updateLikes(int viewIndex) {
		// The child index is the data index plus 1, minus the first visible position. This assumes
		// list positions run one ahead of data indexes, as they would with one header view. For
		// example, viewIndex 5 with first visible 3 gives child 3. A row that is off screen gives
		// null, and its new data appears at the next getView.
		int firstpos = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(viewIndex + 1 - firstpos);
        if(view == null) {
        	return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        
        StringBuilder sb = new StringBuilder();
        // When there are no likes, the like area and divider are hidden, and the whole block is
        // hidden as well if there are no comments.
        if(!JSONUtils.isJSONObjectArray(data.get(viewIndex).likes)) {//取消了赞，判断评论是否为空
        	holder.mDivider.setVisibility(View.GONE);
        	holder.mLikeLL.setVisibility(View.GONE);
        	if(!JSONUtils.isJSONObjectArray(data.get(viewIndex).comments)) {//此时假如下面没有评论，就把整个评论布局隐藏了
				holder.mCommentLL.setVisibility(View.GONE);
        	}
        }	else {
    		JSONArray likeJsonArrays;
			try {
				likeJsonArrays = new JSONArray(data.get(viewIndex).likes);
				for(int i=0; i<likeJsonArrays.length(); i++) {
					JSONObject json2 = likeJsonArrays.getJSONObject(i);
					JSONObject json3 = new JSONObject(json2.optString("like", ""));
					JSONObject json4 = new JSONObject(json3.optString("author", ""));
					sb.append(json4.optString("name", "")).append(",");
				}
				// The names are rebuilt in the same way as in getView, and the trailing comma is
				// removed.
				holder.mCommentLL.setVisibility(View.VISIBLE);
				holder.mLikeLL.setVisibility(View.VISIBLE);
				if(JSONUtils.isJSONObjectArray(data.get(viewIndex).comments)) {
					holder.mDivider.setVisibility(View.VISIBLE);
				}
				holder.mLikesName.setText(sb.substring(0, sb.length() - 1));
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "学校动态信息json解析失败", e);
			}
        }
        view.setTag(holder);
	}
	
	//刷新最新的评论列表
	private void updateComments(int viewIndex) {
		int firstpos = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(viewIndex + 1 - firstpos);
        if(view == null) {
        	return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        try {
			// When the post has no likes, the like area and divider are hidden before the comment
			// views are rebuilt.
			if(!JSONUtils.isJSONObjectArray(data.get(viewIndex).likes)) {//当此条动态无喜欢时，隐藏喜欢区域和分割线
				holder.mDivider.setVisibility(View.GONE);
	        	holder.mLikeLL.setVisibility(View.GONE);
			}
			if(JSONUtils.isJSONObjectArray(data.get(viewIndex).comments)) {
				holder.mCommentListLL.setVisibility(View.VISIBLE);
				// Old comment views are removed so that the new list replaces them and is not
				// appended to them.
				holder.mCommentListLL.removeAllViews();
				JSONArray commentJsonArrays = new JSONArray(data.get(viewIndex).comments);
				for(int i=0; i<commentJsonArrays.length(); i++) {
					JSONObject json = commentJsonArrays.getJSONObject(i);
					String comment = json.optString("comment", "");
					JSONObject commentJson = new JSONObject(comment);
					String commentText = commentJson.optString("text", "");
					JSONObject authorJson2 = new JSONObject(json.optString("comment", ""));
					JSONObject authorJson3 = new JSONObject(authorJson2.optString("author", ""));
					
					
					TextView commentTextView = new TextView(mContext);
					StringBuilder sb2 = new StringBuilder();
					sb2.append("<html><font color='#576b95'>").append(authorJson3.optString("name", "")).append("</font>");
					sb2.append("<font color='#737373'>").append(":").append(commentText).append("</font></html>");
					commentTextView.setText(mParser.addSmileySpans(Html.fromHtml(sb2.toString()), 15f, 15f));
					commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
					commentTextView.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
					holder.mCommentListLL.addView(commentTextView);
				}
			}else {
				holder.mCommentListLL.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			MyLog.e("CAMPUS", "学校动态 回复 json解析失败", e);
		}
	}
	
	/**
	 * When a different position is tapped, the comment container of the last row the user used is
	 * closed, if it is still open.
	 */
	public void changeViewVisable(int currentPosition) {
		if(mLastView != null) {//上次点赞或评论的View存在--可能已被销毁
			if(currentPosition != mLastPosition) {//最后一次点击的不是当前View
				ViewHolder holder = (ViewHolder) mLastView.getTag();
				if(holder.mCommentContainer.getVisibility() == View.VISIBLE) {
					holder.mCommentContainer.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Returns null when the likes string is not an array of objects or cannot be parsed.
	 */
	private JSONArray getCurrentPostLikes(int position) {
		Studio currentPost = data.get(position);
		JSONArray likesArray = null;
		try {
			if(JSONUtils.isJSONObjectArray(currentPost.likes)) {
				likesArray = new JSONArray(currentPost.likes);
			}
		} catch (JSONException e) {
			MyLog.e("CAMPUS", "解析喜欢json操作失败！", e);
		}
		return likesArray;
	}
	
	//判断之前是否"喜欢"过了
	private boolean isLiked(Studio currentPost) {
		try {
			if(currentPost != null) {
				if(JSONUtils.isJSONObjectArray(currentPost.likes)) {
					JSONArray likesArray = new JSONArray(currentPost.likes);
					for(int i=0; i<likesArray.length(); i++) {
						JSONObject json2 = likesArray.getJSONObject(i);
						JSONObject likeJson = json2.optJSONObject("like");
						if(likeJson.has("author")) {
							JSONObject authorJson = likeJson.optJSONObject("author");
							if(authorJson.has("id")) {
								if(authorJson.optString("id").equals(String.valueOf(BaseApplication.getCampus().getUserId()))) {
									return true;
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			MyLog.e("CAMPUS", "json解析失败", e);
		}
		return false;
	}
	
	/**
	 * New items go to the front, so the newest post shows first. addItemEnd appends to the end
	 * instead.
	 */
	public void addItem(Studio item) {
		data.add(0, item);
	}
	
	public void addItemEnd(Studio item) {
		data.add(item);
	}
	
	
	private void setSelection() {
		// Posting to the handler delays the scroll until the current message and any pending
		// layout work have finished.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				listView.setSelection(currentIndex);
			}
		});
	}
	
	/**
	 * Created without a Looper argument, so the handler runs on the thread that built the adapter.
	 * Codes 1 and 2 redraw likes. Code 3 closes the comment input window, redraws comments and
	 * scrolls. Code 4 only scrolls.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://更新喜欢
				updateLikes(currentIndex);
				break;
			case 2://喜欢列表刷新
				updateLikes(currentIndex);
				break;
			case 3://评论更新成功
				if(mInputCommentWindow != null && mInputCommentWindow.isShowing()) {
					mInputCommentWindow.dismiss();
				}
				updateComments(currentIndex);
				setSelection();
				break;
			case 4://收起内容后定位到当前条目
				setSelection();
				break;
			}
		}
		
	};
	
	/**
	 * Holds a row's child views so that findViewById runs once per inflated row and not on every
	 * bind.
	 */
	static class ViewHolder {
		AsyncImageView mAvatar;
		TextView mName;
		TextView mTime;
		TextView mContentText;
		GridView mImageGrid;
		LinearLayout mCommentListLL;
		ImageView mCommentIcon;
		TextView mLikesName;
		LinearLayout mCommentLL;//评论点赞整个区域
		LinearLayout mLikeLL;//点赞布局
		View mDivider;//点赞评论中间的分割线
		
		LinearLayout mCommentContainer;//点击icon后出现的评论布局容器
		LinearLayout mCommentContainerComment;
		LinearLayout mCommentContainerLike;
		TextView mLikeTextView;
		TextView mMoreTextView;
	}
	
}

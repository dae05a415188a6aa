/*
 * A ListView adapter that shows class-zone posts: author, text, photo grid, likes and comments,
 * and lets the user like, comment on and delete posts and comments. Each row is filled from a JSON
 * string in its post, with the likes, comments and photos kept as separate JSON array strings.
 * Like, comment and delete requests run on new threads through PostsAPI. Their callbacks write the
 * result into both `data` and DbManager, then send a numbered message to `handler`, which redraws
 * the affected row on the thread that created the adapter. Shared state such as `currentIndex` is
 * set before each request so that the handler knows which row to refresh.
 */
package cn.com.ixvivo.campus.classzones;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.jpush.ContentType;
import cn.com.ixvivo.campus.jpush.ErrorCode;
import cn.com.ixvivo.campus.jpush.JPushAPI;
import cn.com.ixvivo.campus.db.entity.JPushMessage;
import cn.com.ixvivo.campus.jpush.MsgType;
import cn.com.ixvivo.campus.jpush.ReceiverType;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.PostsAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.ui.ImageViewPager;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyTextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * setListView must be called before any like, comment or delete finishes, because the handler
 * cases and updateLikes/updateComments read listView with no null check.
 */
public class ClasszonePostsAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The list given to the constructor is used directly, not copied. Background callbacks change
	 * its entries' likes and comments, and the delete path removes entries, so the caller and the
	 * adapter share it.
	 */
	public ArrayList<ClasszonePost> data = new ArrayList<ClasszonePost>();
	private DisplayImageOptions options;
	private DisplayImageOptions avatarOptions;
	
	private ListView listView;
	private ImageLoadingListener listener;
	private DbManager dbManager;
	private PostsAPI postsApi;
	/**
	 * Set by each click listener before its request starts. The handler then refreshes and scrolls
	 * to this row, so a second tap on another row before the first reply arrives moves the target
	 * row.
	 */
	private int currentIndex; //当前点击的item下标
	private ProgressDialog progressDialog;
	private SmileyParser mParser;
	
	/**
	 * Together with mLastPosition this tracks the row whose like/comment panel was opened last, so
	 * changeViewVisable can close that panel when another row's icon is tapped.
	 */
	private View mLastView; // 上次点击的那个view
	private int mLastPosition;
	/**
	 * Kept as a field so that message 3, sent after a comment is stored, can dismiss the input
	 * popup opened by CommentClickListener.
	 */
	private PopupWindow mInputCommentWindow;
	
	/**
	 * Built with the no-argument constructor, so the handler is bound to the looper of the thread
	 * that creates the adapter. Worker threads send messages here so that all view changes happen
	 * on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 喜欢
				updateLikes(currentIndex);
				break;
			case 2:// 取消喜欢 操作成功
				updateLikes(currentIndex);
				break;
			case 3:// 评论
				if (mInputCommentWindow != null && mInputCommentWindow.isShowing()) {
					mInputCommentWindow.dismiss();
				}
				updateComments(currentIndex);
				setSelection();
				break;
			case 4: // 展开或隐藏更多
				setSelection();
				break;
			case 5:// 刷新界面
				notifyDataSetChanged();
				setSelection();
				break;
			case 6://删除开始
				// The dialog is created lazily on the first delete and reused afterwards, so
				// messages 7 and 8 only dismiss a dialog that message 6 has already shown.
				createDialog();
				progressDialog.show();
				break;
			case 7://删除成功
				Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 8://删除失败
				Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			}
		};
	};
	
	/**
	 * Only a non-cancelable spinner is built here; the caller shows it.
	 */
	private void createDialog(){
		if(progressDialog==null){
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在删除...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
	}
	
	/**
	 * The scroll is posted rather than run inline, so it happens on a later turn of the handler's
	 * queue. That is after the message that asked for it, such as the refresh in case 5, has
	 * finished.
	 */
	private void setSelection() {
		handler.post(new Runnable(){
			@Override
			public void run() {
				listView.setSelection(currentIndex);
			}
		});
	}
	
	/**
	 * Row positions of -1 mean no comment panel has been opened yet. SmileyParser is initialised
	 * here before getInstance, because getView and updateComments use mParser for every text they
	 * render.
	 */
	public ClasszonePostsAdapter(Context context, ArrayList<ClasszonePost> data, DbManager dbManager, PostsAPI postsApi) {
		this.mContext = context;
		this.data = data;
		this.dbManager = dbManager;
		this.postsApi = postsApi;
		this.mLastPosition = -1;
		SmileyParser.init(mContext);
		mParser = SmileyParser.getInstance();
		//universal 初始化
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.personactivity_takephoto_icon_bg)
		.showImageForEmptyUri(R.drawable.personactivity_takephoto_icon_bg)
		.showImageOnFail(R.drawable.image_download_fail_icon)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Avatars use their own options: the view is reset before loading, the image is sampled
		// down, it fades in over 300 ms and it is cached on disc only. Post photos use `options`,
		// which shows a stub while loading and caches in memory as well.
		avatarOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_avatar_shadow)
        .showImageOnFail(R.drawable.default_avatar_shadow)
        .resetViewBeforeLoading()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300))
        .build();
		
		// This listener is passed only to the photo grids' ImageAdapter; avatars are loaded
		// without it.
		listener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
				if (url.startsWith("http://")) {
					String fileName = Tools.url2fileName(url);
					ImageUtil.saveBitmap(BaseApplication.imageCache().getAbsolutePath(), loadedImage, fileName);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	/**
	 * Every row reports id 0, so the list cannot tell rows apart by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// CommentClickListener inflates its popup with mInflater, so it relies on getView having
		// set this field first.
		mInflater = LayoutInflater.from(mContext);
		ViewHolder holder;
		// A new row is inflated once and its views are cached in a ViewHolder stored as the row's
		// tag. Recycled rows reuse that holder, so every visibility set below must be set again on
		// each bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.classzone_posts_item, null);
			holder = new ViewHolder();
			if (convertView != null) {
				holder.mAvatar = (ImageView)convertView.findViewById(R.id.classzone_post_avatar);
				holder.mName = (TextView)convertView.findViewById(R.id.classzone_post_name);
				holder.mContentText = (MyTextView)convertView.findViewById(R.id.classzone_post_content_text);
				holder.mMoreTextView = (TextView)convertView.findViewById(R.id.with_info_tv);
				holder.mTime = (TextView)convertView.findViewById(R.id.classzone_post_time);
				holder.mLikesName = (TextView)convertView.findViewById(R.id.classzone_post_likes_name);
				holder.mCommentIcon = (ImageView)convertView.findViewById(R.id.classzone_post_comment_icon);
				holder.mImageGrid = (GridView)convertView.findViewById(R.id.classzone_post_content_image_gv);
				holder.mCommentListLL = (LinearLayout)convertView.findViewById(R.id.classzone_post_comment_list_ll);
				holder.mCommentLL = (LinearLayout) convertView.findViewById(R.id.classzone_post_comment_ll);
				holder.mLikeLL = (LinearLayout)convertView.findViewById(R.id.classzone_post_like_ll);
				holder.mDivider = convertView.findViewById(R.id.classzone_post_likes_divider_comment);
				holder.mCommentContainer = (LinearLayout)convertView.findViewById(R.id.classzone_post_comment_container);
				holder.mCommentContainerComment = (LinearLayout) convertView.findViewById(R.id.classzone_post_container_comment_li);
				holder.mCommentContainerLike = (LinearLayout) convertView.findViewById(R.id.classzone_post_container_like_li);
				holder.mLikeTextView = (TextView) convertView.findViewById(R.id.classzone_post_like_tv);
				holder.mRole = (ImageView)convertView.findViewById(R.id.classzone_post_role);
				holder.mDeleteTextView = (TextView)convertView.findViewById(R.id.classzone_post_delete);
				convertView.setTag(holder);
			}
		}  else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The message string holds the whole post as JSON. It is parsed fresh on each bind.
		String message = data.get(position).message;
		// In Java this regex matches a literal backslash followed by n, which is replaced with an
		// HTML line break before parsing.
		message = message.replaceAll("\\\\n","<br/>");
		// New listeners are attached on every bind, so a recycled row always carries the position
		// it is bound to now.
		holder.mCommentIcon.setOnClickListener(new CommentIconClickListener(convertView, position));
		holder.mCommentContainerComment.setOnClickListener(new CommentClickListener(convertView, position));
		holder.mCommentContainerLike.setOnClickListener(new CommentLikeClickListener(convertView, position));
		
		try {
			// Every JSONException from here down is caught at the end of the method. A bad post
			// therefore stops the binding partway and leaves the later parts of the row as the
			// recycled view had them.
			JSONObject messageJson = new JSONObject(message);
			JSONObject author = messageJson.optJSONObject("author");
			String avatar = author.optString("avatar", "");
			String avatarUrl = "";
			// The avatar field is either a plain URL or a JSON object given as a string. In the
			// second case its medium entry is used, and an empty string is used if that entry is
			// missing.
			if (avatar.startsWith("{")) {
				avatarUrl = new JSONObject(avatar).optString("medium", "");
			} else {
				avatarUrl = avatar;
			}
			//删除动态
			if(author.optInt("id")==BaseApplication.getCampus().getUserId()){
				holder.mDeleteTextView.setVisibility(View.VISIBLE);
				holder.mDeleteTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(mContext).setTitle("删除动态").setMessage("确定删除？").setPositiveButton("是", new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  // The network call runs on a new thread, while all UI changes come
							  // back through handler messages.
							  new Thread(new Runnable() {
									@Override
									public void run() {
										// Message 6 shows the progress dialog before the request
										// starts, and message 7 or 8 dismisses it.
										handler.sendEmptyMessage(6);
										postsApi.deletePost(new RequestListener() {
											@Override
											public void onIOException(IOException e) {
												handler.sendEmptyMessage(8);
												MyLog.e("CAMPUS", "删除动态操作失败！", e);
											}
											
											@Override
											public void onError(CampusException e) {
												handler.sendEmptyMessage(8);
												MyLog.e("CAMPUS", "删除动态操作失败！", e);
											}
											
											@Override
											public void onComplete(String response) {
												MyLog.i("CAMPUS", "删除动态:" + response);
												try {
													JSONObject json = new JSONObject(response);
													boolean status = json.optBoolean("status", false);
													if(status){
														// The row index is remembered so that message 5's
														// setSelection scrolls to where the deleted post
														// was.
														currentIndex = position;
														dbManager.deleteClasszonePost(data.get(position).id);
														// The list entry is removed on the handler's thread,
														// not on this callback's thread. Because it is
														// queued before messages 7 and 5 on the same
														// handler, the removal runs before the toast and the
														// refresh.
														handler.post(new Runnable() {
															@Override
															public void run() {
																data.remove(position);
																notifyDataSetChanged();
															}
														});
														handler.sendEmptyMessage(7);
														handler.sendEmptyMessage(5);
													} else {
														handler.sendEmptyMessage(8);
													}
												} catch (JSONException e) {
													handler.sendEmptyMessage(8);
													MyLog.e("CAMPUS", "删除动态操作失败！", e);
												}
											}
										}, data.get(position).id);
									}
								}).start();
						  }
						}).setNegativeButton("否", null).show();
					}
				});
			}else{
				holder.mDeleteTextView.setVisibility(View.GONE);
			}
			
			
			
			// A missing or empty avatar URL shows the avatar options' default image.
			ImageLoader.getInstance().displayImage(avatarUrl,
						holder.mAvatar, avatarOptions);
			
			holder.mName.setText(author.optString("name", ""));
			String text = messageJson.optString("text", "");
		
			// The text is passed through Tools.replaceEnter and Tools.replaceBRTag, then
			// Html.fromHtml, then Tools.replaceHtmlTag. The smiley parser then turns it into spans
			// with images sized 15 by 15.
			text = Tools.replaceEnter(text);
			text = Tools.replaceBRTag(text);
			
			holder.mContentText.setText(mParser.addSmileySpans(Tools.replaceHtmlTag(Html.fromHtml(text).toString()),
					15, 15));
			
			// created_at comes as a string, is parsed as a long and is formatted by
			// Tools.notDateTime.
			holder.mTime.setText(Tools.notDateTime(Long.parseLong(messageJson.optString("created_at", ""))));
			
			// Only the Family, Student and Teacher role names get an icon. An empty or unknown
			// role hides the icon.
			String role = author.optString("role_name", "");
			if (!TextUtils.isEmpty(role)) {
				if (role.equals(Role.Family.getName())) {
					holder.mRole.setImageResource(R.drawable.family);
				} else if (role.equals(Role.Student.getName())) {
					holder.mRole.setImageResource(R.drawable.student);
				} else if (role.equals(Role.Teacher.getName())) {
					holder.mRole.setImageResource(R.drawable.teacher);
				} else {
					holder.mRole.setVisibility(View.GONE);
				}
			} else {
				holder.mRole.setVisibility(View.GONE);
			}
			
			final TextView contentText = holder.mContentText;
			final TextView moreText = holder.mMoreTextView;
			// The line count is known only after layout, so the check waits for the first global
			// layout. It then removes itself so that it runs once per bind. For example, text that
			// wraps to 12 lines shows the more label, and 10 lines does not.
			contentText.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if (contentText.getLineCount() > 10) {
						moreText.setVisibility(View.VISIBLE);
					} else {
						moreText.setVisibility(View.GONE);
					}
				}
			});
			
			holder.mMoreTextView.setOnClickListener(new MoreTextViewClickListener(convertView, position));
			
			//如果没有喜欢和评论， comment布局隐藏起来
			if (!JSONUtils.isJSONObjectArray(data.get(position).comments) && !JSONUtils.isJSONObjectArray(data.get(position).likes)) {
				holder.mCommentLL.setVisibility(View.GONE);
			} else {
				holder.mCommentLL.setVisibility(View.VISIBLE);
				//显示赞
				if (JSONUtils.isJSONObjectArray(data.get(position).likes)) {
					JSONArray likes = new JSONArray(data.get(position).likes);
					JSONObject likeJson = null;
					JSONObject likeAuthor = null;
					// Names are joined with a trailing comma that the substring then drops. For
					// example, likers A and B build "A,B," and show "A,B". Each like's own author
					// is nested as a JSON string inside the like object.
					StringBuilder likesName = new StringBuilder();
					for (int i = 0; i < likes.length(); i++) {
						likeJson = likes.getJSONObject(i);
						likeAuthor = new JSONObject(new JSONObject(likeJson.optString("like", "")).optString("author", ""));
						likesName.append(likeAuthor.optString("name", ""));
						likesName.append(",");
					}
					holder.mLikeLL.setVisibility(View.VISIBLE);
					holder.mLikesName.setText(likesName.substring(0, likesName.length() - 1));
					//如果有喜欢有评论，显示分隔符
					if (JSONUtils.isJSONObjectArray(data.get(position).comments)) {
						holder.mDivider.setVisibility(View.VISIBLE);
					} else {
						holder.mDivider.setVisibility(View.GONE);
					}
				} else {
					holder.mLikeLL.setVisibility(View.GONE);
				}
				//显示回复
				if (JSONUtils.isJSONObjectArray(data.get(position).comments)) {
					holder.mCommentListLL.setVisibility(View.VISIBLE);
					holder.mCommentListLL.removeAllViews();
					// Old comment views are removed first because the holder may come from a
					// recycled row. The list is then rebuilt, one TextView per comment.
					JSONArray comments = new JSONArray(data.get(position).comments);
					JSONObject commentJson = null;
					for (int i = 0; i < comments.length(); i++) {
						commentJson = comments.getJSONObject(i);
						String content = new JSONObject(commentJson.optString("comment", "")).optString("text", "");
						JSONObject commentAuthor = new JSONObject(new JSONObject(commentJson.optString("comment", "")).optString("author", ""));
						//评论列表以文本形式插入view里面，需要特殊处理下评论点击事件
						TextView textView = new TextView(mContext);
						// Each comment becomes one HTML snippet: the author name in one colour,
						// then a colon and the text in a grey colour. Smiley spans are applied
						// after Html.fromHtml.
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("<html><font color='#576b95'>");
						stringBuilder.append(commentAuthor.optString("name", "")).append("</font>");
						stringBuilder.append("<font color='#737373'>").append(":").append(content).append("</font></html>");
						textView.setText(mParser.addSmileySpans(Html.fromHtml(stringBuilder.toString()), 15, 15));
						textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						textView.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
						holder.mCommentListLL.addView(textView);
						// 是自己发表的评论，给评论加上点击删除事件
						if (commentAuthor.optInt("id") == BaseApplication.getCampus().getUserId()) {
							int commentId = new JSONObject(commentJson.optString("comment", "")).optInt("id", 0);
							textView.setOnClickListener(new CommentDeleteClickListener(commentId, position));
						}
					}
				} else {
					holder.mCommentListLL.setVisibility(View.GONE);
				}
			}
			
			
			//显示图片
			if (JSONUtils.isJSONObjectArray(data.get(position).photos)) {
				holder.mImageGrid.setVisibility(View.VISIBLE);
				
				JSONArray photos = new JSONArray(data.get(position).photos);
				JSONObject jsonObj = null;
				JSONObject photoJson = null;
				ArrayList<String> mediumPhotoUrls = new ArrayList<String>();
				final ArrayList<String> imageUrls = new ArrayList<String>();
				//本地图片文件名称
				String localMediumPhotoUrl;
				String localLargePhotoUrl;
				// Both URL lists are filled in the same order as the photos array, so a grid index
				// is also an index into imageUrls.
				for (int i = 0; i < photos.length(); i++) {
					jsonObj = photos.getJSONObject(i);
					photoJson = jsonObj.optJSONObject("photo");
					
					//中等图urls
					localMediumPhotoUrl = BaseApplication.imageCache().getAbsolutePath() + File.separator + Tools.url2fileName(photoJson.optJSONObject("sizes").optString("medium", "")) + ".jpg";
					//大图urls
					localLargePhotoUrl = BaseApplication.imageCache().getAbsolutePath() + File.separator + Tools.url2fileName(photoJson.optJSONObject("sizes").optString("full", "")) + ".jpg";
					
					//如果中等图没有缓存
					if (!new File(localMediumPhotoUrl).exists()) {
						// If there is no cached medium file, the remote medium URL is loaded. The
						// listener then saves it, so later binds can find it on disk.
						mediumPhotoUrls.add(photoJson.optJSONObject("sizes").optString(
								"medium", ""));
					} else {
						mediumPhotoUrls.add("file://"+localMediumPhotoUrl);
					}
					
					//如果大图没有缓存
					if (!new File(localLargePhotoUrl).exists()) {
						imageUrls.add(photoJson.optJSONObject("sizes").optString("full", ""));
					} else {
						imageUrls.add("file://"+localLargePhotoUrl);
					}
				}
				// The grid gets a new ImageAdapter on every bind, using the post-photo options and
				// the caching listener.
				holder.mImageGrid.setAdapter(new ImageAdapter(mContext, mediumPhotoUrls, options, listener));
				
				//重新设置图片列表高度
				ViewGroup.LayoutParams params = holder.mImageGrid.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				
				// The grid is sized to three columns of 80 dp rows, with ceiling division plus 4
				// dp. For example, 5 photos give 5/3 = 1 with remainder 2, so 2 rows and a height
				// of 2*80+4 = 164 dp.
				int rowCount = photos.length() / 3;
				if (photos.length() % 3 != 0) {
					rowCount++;
				}
				int singleImageHeight = 80;
				params.height = Tools.dp2px(mContext, rowCount * singleImageHeight + 4 );
				holder.mImageGrid.setLayoutParams(params);
				// Inside onItemClick, `position` is the tapped photo's index in the grid, not the
				// row position. It becomes the starting page of the pager.
				holder.mImageGrid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(mContext, ImageViewPager.class);
						Bundle bundle = new Bundle();
						// The pager receives the full-size URL list and the start index under
						// these two extra keys, so the reading side must use the same keys.
						bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", imageUrls);
						bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
			} else {
				holder.mImageGrid.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// Only JSON errors are caught here; the row is returned partly filled.
			MyLog.e("CAMPUS", "班级动态信息json解析失败", e);
		}

		// The row position is also stored on the comment icon, using the divider's id as the tag
		// key.
		holder.mCommentIcon.setTag(R.id.classzone_post_likes_divider_comment, position);
		return convertView;
	}
	
	/**
	 * Closes the like/comment panel of the given row, when that row carries a ViewHolder tag.
	 */
	private void closeCommentContainer(View convertView) {
	    ViewHolder holder = (ViewHolder)convertView.getTag();
	    if (holder != null) {
    		holder.mCommentContainer.setVisibility(View.GONE);
	    }
	}
	
    private void updateLikes(int currentPosition) {
        int first = listView.getFirstVisiblePosition();
        // The child index is the adapter position plus one, minus the first visible list position.
        // This fits a list with exactly one row ahead of the adapter rows. Rows off screen are
        // skipped, because getChildAt returns null for rows that are not laid out.
        View view = listView.getChildAt(currentPosition+1-first);
        if (view == null) {
            return;
        }
        // A row that is on screen was built by getView, so its tag is a ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();

        // Without likes, the divider and the likes row are hidden. The whole block is hidden only
        // if there are no comments either, so a post with comments keeps its comment list.
        if (!JSONUtils.isJSONObjectArray(data.get(currentPosition).likes)) {
            holder.mDivider.setVisibility(View.GONE);
            holder.mLikeLL.setVisibility(View.GONE);
            // 没有评论和喜欢，那么comment布局隐藏起来
            if (!JSONUtils.isJSONObjectArray(data.get(currentPosition).comments)) {
                holder.mCommentLL.setVisibility(View.GONE);
            }
        } else {
            try {
                JSONArray likes = new JSONArray(data.get(currentPosition).likes);
                JSONObject likeJson = null;
                JSONObject likeAuthor = null;
                StringBuilder likesName = new StringBuilder();
                for (int i = 0; i < likes.length(); i++) {
                    likeJson = likes.getJSONObject(i);
                    likeAuthor = new JSONObject(new JSONObject(likeJson.optString("like", "")).optString("author", ""));
                    likesName.append(likeAuthor.optString("name", ""));
                    likesName.append(",");
                }
                // The likes string is rebuilt the same way as in getView, by joining names and
                // dropping the last comma.
                holder.mCommentLL.setVisibility(View.VISIBLE);
                holder.mLikeLL.setVisibility(View.VISIBLE);
                if (JSONUtils.isJSONObjectArray(data.get(currentPosition).comments)) {
                    holder.mDivider.setVisibility(View.VISIBLE);
                }
                holder.mLikesName.setText(likesName.substring(0, likesName.length() - 1));
            } catch (JSONException e) {
                MyLog.e("CAMPUS", "班级动态信息json解析失败", e);
            }
        }
        // This stores the same holder again; the holder's views were changed in place.
        view.setTag(holder);
    }
	
	/**
	 * Called for message 3, after a comment is added or the comment list is fetched again. It
	 * redraws only the comment part of the visible row at currentPosition.
	 */
	private void updateComments(int currentPosition) {
	    int first = listView.getFirstVisiblePosition();
	    // This uses the same child lookup as updateLikes: adapter position plus one, minus the
	    // first visible list position. Rows off screen are skipped.
	    View view = listView.getChildAt(currentPosition+1-first);
	    if (view == null) {
	        return;
	    }
        ViewHolder holder = (ViewHolder) view.getTag();
        // The comment views are rebuilt with the same rules as in getView, including the delete
        // click on the user's own comments.
        try {
        //如果没有喜欢，隐藏分隔线和喜欢布局
        if(!JSONUtils.isJSONObjectArray(data.get(currentPosition).likes)){
            holder.mDivider.setVisibility(View.GONE);
            holder.mLikeLL.setVisibility(View.GONE);
        }
        
        //显示评论
        if (JSONUtils.isJSONObjectArray(data.get(currentPosition).comments)) {
            // The block is shown whenever comments exist, even if the likes part was hidden above.
            holder.mCommentLL.setVisibility(View.VISIBLE);
            holder.mCommentListLL.setVisibility(View.VISIBLE);
            holder.mCommentListLL.removeAllViews();
            JSONArray comments = new JSONArray(data.get(currentPosition).comments);
            JSONObject commentJson = null;
            // An array that parses but is empty hides the comment list, the same as no comments at
            // all.
            if (comments.length() > 0) {
                for (int i = 0; i < comments.length(); i++) {
                    commentJson = comments.getJSONObject(i);
                    String content = new JSONObject(commentJson.optString("comment", "")).optString("text", "");
                    JSONObject commentAuthor = new JSONObject(new JSONObject(commentJson.optString("comment", "")).optString("author", ""));
                    
                    TextView textView = new TextView(mContext);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("<html><font color='#576b95'>");
                    stringBuilder.append(commentAuthor.optString("name", "")).append("</font>");
                    stringBuilder.append("<font color='#737373'>").append(":").append(content).append("</font></html>");
                    
                    textView.setText(mParser.addSmileySpans(Html.fromHtml(stringBuilder.toString()), 15, 15));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
                    holder.mCommentListLL.addView(textView);
                   
                    // 是自己发表的评论，给评论加上点击删除事件
                    if (commentAuthor.optInt("id") == BaseApplication.getCampus().getUserId()) {
                        int commentId = new JSONObject(commentJson.optString("comment", "")).optInt("id", 0);
                        textView.setOnClickListener(new CommentDeleteClickListener(commentId, currentPosition));
                    }
                }
            } else {
                holder.mCommentListLL.setVisibility(View.GONE);
            }
        } else {
            holder.mCommentListLL.setVisibility(View.GONE);
        }
        } catch (JSONException e) {
            MyLog.e("CAMPUS", "班级动态 回复 json解析失败", e);
        }
	}
	
	/**
	 * 改变动态评论布局的显示和隐藏
	 *
	 * @param position 当前点击的item下标
	 */
	public void changeViewVisable(int position) {
	    // The first visit does nothing because mLastView is still null. A tap on the same row does
	    // nothing here, so the caller's toggle alone decides that row's panel.
	    if (mLastView != null && position != mLastPosition) {
	        ViewHolder holder = (ViewHolder) mLastView.getTag();
	        if (holder.mCommentContainer.getVisibility() == View.VISIBLE) {
	            holder.mCommentContainer.setVisibility(View.GONE);
	        }
	    }
	}
	
	/**
	 * Returns the likes as a parsed array, or null when the post has no object array of likes or
	 * the likes fail to parse. The like path treats null as a first like and the unlike path skips
	 * the request.
	 */
	private JSONArray getCurrentPostLikes(int position) {
	    ClasszonePost currentPost = data.get(position);
	    JSONArray likesArray = null;
	    try {
    	    if (JSONUtils.isJSONObjectArray(currentPost.likes)) {
    	            likesArray = new JSONArray(currentPost.likes);
    	    }
	    } catch (JSONException e) {
            MyLog.e("CAMPUS", "解析喜欢json操作失败！", e);
	    }
	    return likesArray;
	}
	
	/**
	 * 当前用户是否已喜欢该动态
	 */
	private boolean isLiked(ClasszonePost currentPost) {
	    try {
	        if (currentPost != null && JSONUtils.isJSONObjectArray(currentPost.likes)) {
	            JSONArray likesArray = new JSONArray(currentPost.likes);
	            for (int i = 0; i < likesArray.length(); i++) {
	                JSONObject like = likesArray.getJSONObject(i).optJSONObject("like");
	                if (like.has("author")) {
	                    JSONObject author = like.optJSONObject("author");
	                    if (author.has("id") && author.optString("id").equals(String.valueOf(BaseApplication.getCampus().getUserId()))) {
	                        return true;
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
	 * New posts go to the front and older posts to the end. Neither method notifies the list, so
	 * the caller must call notifyDataSetChanged.
	 */
	public void addItem(ClasszonePost post){
		data.add(0, post);
	}
	public void addItemEnd(ClasszonePost post){
		data.add(post);
	}
	
	
	/**
	 * Holds one row's views, found once when the row is inflated. It is read back through the row
	 * tag by the click listeners, updateLikes and updateComments.
	 */
	static class ViewHolder {
		ImageView mAvatar; // 头像
		TextView mName; // 名字
		MyTextView mContentText; //文本内容
		TextView mMoreTextView; //显示更多
		TextView mTime; //时间
		TextView mLikesName; //喜欢名称s
		TextView mDeleteTextView;//删除
		ImageView mCommentIcon; //评论icon
		GridView mImageGrid; //图片网格列表
		LinearLayout mCommentListLL; //评论列表
		LinearLayout mCommentLL; //喜欢，评论LinearLayout
		LinearLayout mLikeLL;//喜欢布局 
		View mDivider; // 分隔布局
		LinearLayout mCommentContainer; // 包含评论和喜欢的一个布局
		LinearLayout mCommentContainerComment; // 包含评论文字一行
		LinearLayout mCommentContainerLike; // 包含喜欢文字的布局
		TextView mLikeTextView; // 喜欢文字textView
		ImageView mRole; // 角色Icon
	}
	
	/**
	 * Each instance is bound to the row view and position of the bind that created it.
	 */
	class MoreTextViewClickListener implements OnClickListener  {
	    View convertView;
	    int position;
	    
	    MoreTextViewClickListener(View convertView, int position) {
	        this.convertView = convertView;
	        this.position = position;
	    }
	    
	    @Override
	    public void onClick(View v) {
	        // currentIndex is set so that collapsing can scroll the list back to this row through
	        // message 4.
	        currentIndex = position;
	        ViewHolder holder = (ViewHolder) convertView.getTag();
	        if (holder != null) {
    	        TextView more = (TextView) v;
                // The state is read from the label text itself. Expanding removes the line limit,
                // and collapsing restores 10 lines, the same limit the layout check uses to show
                // the label.
                if (more.getText().equals("显示更多")) {
                    holder.mContentText.setMaxLines(Integer.MAX_VALUE);
                    more.setText("收起");
                } else {
                    holder.mContentText.setMaxLines(10);
                    more.setText("显示更多");
                    // Only collapsing scrolls back, because the row may shrink enough to move the
                    // post out of view.
                    handler.sendEmptyMessage(4);
                }
	        }
	    }
	}

	/**
	 * Toggles the row's like/comment panel. The like label is chosen first, from whether the user
	 * has already liked the post.
	 */
	class CommentIconClickListener implements OnClickListener {
	    View convertView;
	    int position;

	    CommentIconClickListener(View convertView, int position) {
	        this.convertView = convertView;
	        this.position = position;
	    }

	    @Override
	    public void onClick(View view) {
	        ViewHolder holder = (ViewHolder) convertView.getTag();
	        if (holder != null) {
	            // 改变是评论还是喜欢
	            if (isLiked(data.get(position))) {
	                holder.mLikeTextView.setText(mContext.getString(R.string.sns_has_liked));
	            } else { // 没有喜欢
	                holder.mLikeTextView.setText(mContext.getString(R.string.sns_like));
	            }
	            // The toggle happens before changeViewVisable, so when the same row is tapped
	            // again its panel simply closes.
	            if (holder.mCommentContainer.getVisibility() == View.GONE) {
	                holder.mCommentContainer.setVisibility(View.VISIBLE);
	            } else {
	                holder.mCommentContainer.setVisibility(View.GONE);
	            }
	            // This must run before mLastPosition and mLastView are updated, because it
	            // compares against the previous row. For example, with row 2 open, tapping row 5
	            // closes row 2's panel, opens row 5's, and then records row 5.
	            changeViewVisable(position);
	            mLastPosition = position;
	            mLastView = convertView;
	        }
	    }
	}

	/**
	 * Opens a popup for writing a comment. On send, it posts the comment and, in parallel, a push
	 * message to the post's author.
	 */
	class CommentClickListener implements OnClickListener {
	    View convertView;
	    int position;
	    
	    CommentClickListener(View convertView, int position) {
	        this.convertView = convertView;
	        this.position = position;
	    }
	    @Override
	    public void onClick(View view) {
            // The panel is closed first so that only the input popup stays on screen.
            closeCommentContainer(convertView);
	        // A new popup is inflated on each tap and replaces the one held in
	        // mInputCommentWindow, which message 3 later dismisses.
	        final View mInputCommentDialog = mInflater.inflate(R.layout.classzone_post_input_comment_dialog, null);
	        final EditText mCommentEdt = (EditText)mInputCommentDialog.findViewById(R.id.classzone_post_comment_input_content);
	        final Button sendBtn = (Button)mInputCommentDialog.findViewById(R.id.classzone_post_comment_send);
	        // The popup is full width and made focusable so the EditText can take input. It is
	        // anchored at the top-left of the window that holds the row.
	        mInputCommentWindow = new PopupWindow(mInputCommentDialog, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	        mInputCommentWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mInputCommentWindow.setFocusable(true);
            mInputCommentWindow.showAtLocation(convertView, Gravity.TOP | Gravity.LEFT, 0, 0);
            // 输入框出现后延迟弹出软键盘
            new Timer().schedule(new TimerTask() {  
                // This runs on the Timer's own thread, 500 ms after the popup is shown, so that
                // the keyboard is requested once the EditText is in place.
                public void run() {  
                    InputMethodManager inputManager = (InputMethodManager)mCommentEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                    inputManager.showSoftInput(mCommentEdt, 0);  
                }  
            }, 500);
	        
	        // The send button follows the text: it is disabled whenever the field becomes empty
	        // and enabled otherwise.
	        mCommentEdt.addTextChangedListener(new TextWatcher() {
                            
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = mCommentEdt.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        sendBtn.setEnabled(false);
                    } else {
                        sendBtn.setEnabled(true);
                    }
                }
                            
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                            
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
	        
	        sendBtn.setOnClickListener(new OnClickListener() {
                            
                @Override
                public void onClick(View v) {
                	// The row is recorded before the request, so that message 3 redraws and
                	// scrolls to it.
                	currentIndex = position;
                	final String commentContent = mCommentEdt.getText().toString();
                	//发表回复
                	new Thread(new Runnable() {
						@Override
						public void run() {
							// A failed request is only logged; the popup stays open and no message
							// is sent.
							postsApi.comment(new RequestListener() {
								@Override
								public void onIOException(IOException e) {
									MyLog.e("CAMPUS", "发布评论操作失败！", e);
								}
								
								@Override
								public void onError(CampusException e) {
									MyLog.e("CAMPUS", "发布评论操作失败！", e);
								}
								
								@Override
								public void onComplete(String response) {
									// The existing comments are read from the database copy of the
									// post, not from `data`. The new comment is appended there,
									// and the result is written to both.
									ClasszonePost post = dbManager.getClasszonePost(data.get(position).id);
									try {
										JSONArray comments = null;
										if (JSONUtils.isJSONObjectArray(post.comments)) {
											comments = new JSONArray(post.comments);
										} else {
											comments = new JSONArray();
										}
										JSONObject resObj = new JSONObject(response);
										// The server response is wrapped as {"comment": response},
										// which is the shape getView expects for each entry of the
										// comments array.
										JSONStringer json = new JSONStringer();
										json.object();
										json.key("comment");
										json.value(resObj);
										json.endObject();
										comments.put(new JSONObject(json.toString()));
										//更新评论
										dbManager.updateClasszonePostComments(data.get(position).id, comments.toString()); //这里会更新某一条动态的评论源数据
										//同样的，数据会更新到data中
										data.get(position).comments = comments.toString();
										// Message 3 dismisses the popup, redraws this row's
										// comments and scrolls to it.
										handler.sendEmptyMessage(3);
									} catch (JSONException e) {
										MyLog.e("CAMPUS", "发表回复json解析失败！", e);
									}
								}
							}, data.get(position).id, commentContent);
						}
					}).start();
                	// The push runs on a second thread started right away. It does not wait for
                	// the comment request and is sent even if that request fails.
                	new Thread(new Runnable() {
						@Override
						public void run() {
							JPushMessage jpushMessage = new JPushMessage();
					        jpushMessage.receiverType = ReceiverType.Alias.getValue();
					        //获取这一条动态的发布人id
					        String linkman = "";
					        try {
								// The receiver is the post author's alias. If the author id cannot
								// be read, linkman stays empty and the alias is just the prefix.
								linkman = new JSONObject(data.get(position).message).getJSONObject("author").getString("id");
							} catch (JSONException e1) {
								MyLog.e("CAMPUS", "推送班级动态评论消息 json解析失败", e1);
							}
					        jpushMessage.receiverValue = "productuserid_" + linkman;//动态发布人id
					        jpushMessage.msgType = MsgType.CustomMessage.getValue();
					        JPushMessage.CustomMessage msgContent = new JPushMessage.CustomMessage();
					        //comments
					        msgContent.message = commentContent;
					        //评论人id
					        msgContent.title = String.valueOf(BaseApplication.getCampus().getUserId());
					        msgContent.content_type = ContentType.SimpleText.name();
					        jpushMessage.customMessage = msgContent;
					        // The same uid is set on the message and in its extras, under
					        // jpush_message_uid.
					        jpushMessage.uid = Tools.uid();
					    
					        //Make extras json string
					        JSONStringer extra = new JSONStringer();
					        try {
					            extra.object();
					            
					            extra.key("jpush_message_uid");
					            extra.value(jpushMessage.uid);
					            
					            extra.key("jpush_message_content_type");
					            extra.value(MultimediaMsg.MsgType.CLASSZONES.getValue());
					            
					            extra.key("jpush_message_send_time");
					            extra.value(System.currentTimeMillis());
					            
					            extra.endObject();
					            jpushMessage.customMessage.extras = extra.toString();
					        } catch (JSONException e) {
					            MyLog.e("CAMPUS", "构建 json字符串失败", e);
					        }
					        // The push result is only logged. Success means the errcode maps to
					        // NOERROR, and a missing errcode reads as 0.
					        JPushAPI.sendMsg(jpushMessage, new RequestListener() {
								@Override
								public void onIOException(IOException e) {
									MyLog.e("CAMPUS", "发送消息失败", e);
								}
								
								@Override
								public void onError(CampusException e) {
									MyLog.e("CAMPUS", "发送消息失败", e);
								}
								
								@Override
								public void onComplete(String response) {
									try {
										JSONObject jsonObj = new JSONObject(response);
										// optInt returns 0 when errcode is missing, and that value
										// is then passed to ErrorCode.getErrorCode.
										int errorcode = jsonObj.optInt("errcode");
										ErrorCode errorCode = ErrorCode.getErrorCode(errorcode);
										if (errorCode.value() == ErrorCode.NOERROR.value()) {
											MyLog.i("CAMPUS", "推送班级动态评论成功");
										}
									} catch (JSONException e) {
										MyLog.e("CAMPUS", "发送消息 json解析失败", e);
									}
								}
							});
						}
					}).start();
                }
            });
	    }
	}

	/**
	 * Likes or unlikes the post, depending on whether the user's like is already in the post's
	 * likes.
	 */
	class CommentLikeClickListener implements OnClickListener {
	    View convertView;
	    int position;
	    
	    CommentLikeClickListener(View convertView, int position) {
	        this.convertView = convertView;
	        this.position = position; 
	    }
	    
        @Override
        public void onClick(View v) {
            // The panel is closed and the row recorded before the thread starts, so message 1 or 2
            // refreshes this row.
            closeCommentContainer(convertView);
            currentIndex = position;

            // The liked check and the JSON work run on the worker thread, against `data` as it is
            // when the thread starts.
            new Thread(new Runnable() {
					@Override
					public void run() {
						//如果是已经喜欢的，那么就是取消喜欢
						if(isLiked(data.get(position))){
							// The user's own like is found by author id. Both its server id, for
							// the request, and its array index, for local removal, are kept.
							final JSONArray likesArray = getCurrentPostLikes(position);
				            if (likesArray != null) {
	            	            // If no matching like is found, index stays -1 and likeId stays
	            	            // empty.
	            	            int index = -1;
	            	            String likeId = "";
	            	            try {
	            	                JSONObject like;
	            	                    for (int i = 0; i < likesArray.length(); i++) {
	            	                        like = likesArray.getJSONObject(i).optJSONObject("like");
	                	                    if (like.has("author")) {
       	                                        JSONObject author = new JSONObject(like.optString("author"));
	                	                        if (author.has("id") && author.optString("id").equals(String.valueOf(BaseApplication.getCampus().getUserId()))) {
	                	                            likeId = like.optString("id");
	                	                            index = i;
	                	                            break;
	                	                        }
	                	                    }
	                	            }
	            	            } catch (JSONException e) {
	            	                MyLog.e("CAMPUS", "取消喜欢 json解析失败！", e);
	            	            }
	            	            // Copied into a final local so the request callback can use it.
	            	            final int selfLikeIndex = index;
				                //取消喜欢，传递likeId
				                postsApi.deleteLike(new RequestListener() {
	            		        
	            		            @Override
	            		            public void onIOException(IOException e) {
	            		                MyLog.e("CAMPUS", "取消喜欢操作失败！", e);
	            		            }
	            		            
	            		            @Override
	            		            public void onError(CampusException e) {
	            		                MyLog.e("CAMPUS", "取消喜欢操作失败！", e);
	            		            }
	            		            
	            		            @Override
	            		            public void onComplete(String response) {
	            		                //移除删除返回的元素
	            		                if (selfLikeIndex > -1) {
	            		                    JSONArray newArray = JSONUtils.removeJSONObject(likesArray, selfLikeIndex);
	            		                    data.get(position).likes = newArray.toString();
	            		                    dbManager.updateClasszonePostLikes(data.get(position).id, newArray.toString()); //这里会更新某一条动态的喜欢源数据
	            		                }
	            		                // Message 2 redraws the likes of the row at currentIndex.
	            		                handler.sendEmptyMessage(2);
	            		            }
	            		        }, data.get(position).id, likeId);
	            		 }
							
						}else{//喜欢
							// The new like is appended locally as {"like": response}, matching the
							// shape isLiked and getView read.
							postsApi.like(new RequestListener() {
		    		        
					            @Override
					            public void onIOException(IOException e) {
					                MyLog.e("CAMPUS", "喜欢说说操作失败！", e);
					            }
					            
					            @Override
					            public void onError(CampusException e) {
					                MyLog.e("CAMPUS", "喜欢说说操作失败！", e);
					            }
					            
					            @Override
					            public void onComplete(String response) {
					                try {
					                    // The likes are read again here, in the callback, so the
					                    // new entry is added to the list as it is when the reply
					                    // arrives.
					                    JSONArray likesArray = getCurrentPostLikes(position);
					                    //如果是第一次喜欢，那么直接创建一个JSONArray
					                    if (likesArray == null) {
					                        likesArray = new JSONArray();
					                    }
					                    // If the response is not valid JSON, the like is not
					                    // stored locally, but message 1 still redraws the row from
					                    // the unchanged data.
					                    JSONObject jsonObj = new JSONObject(response);
					                    JSONStringer json = new JSONStringer();
					                    json.object();
					                    json.key("like");
					                    json.value(jsonObj);
					                    json.endObject();
					                    likesArray.put(new JSONObject(json.toString()));
					                    //更新likeArray
					                    data.get(position).likes = likesArray.toString();
					                    dbManager.updateClasszonePostLikes(data.get(position).id, likesArray.toString()); //这里会更新某一条动态的喜欢源数据
					                } catch (JSONException e) {
					                    MyLog.e("CAMPUS", "喜欢说说json解析失败！", e);
					                }
					                handler.sendEmptyMessage(1);
					            }
					        }, data.get(position).id);
						}
						
					}
				}).start();
            
            
        }
    }

	/**
	 * Returning true marks the long press as handled.
	 */
	class ContentOnLongClickListener implements OnLongClickListener {
	    @Override
	    public boolean onLongClick(View v) {
	        return true;
	    }
	}

	/**
	 * Deletes one of the user's own comments after a confirmation dialog, then reloads the post's
	 * comments.
	 */
	class CommentDeleteClickListener implements OnClickListener {
	    
	    int commentId;
	    int position;
	    public CommentDeleteClickListener(int commentId, int position) {
	        this.commentId = commentId;
	        this.position = position;
	    }
	    @Override
	    public void onClick(View view) {
	        // The request runs only when the user confirms. The negative button just closes the
	        // dialog.
	        new AlertDialog.Builder(mContext).setTitle("删除评论").setMessage("确定删除？").setPositiveButton("是", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
            	  // Both requests run on this one thread: the delete first, then, only if it
            	  // reports success, the fetch.
            	  new Thread(new Runnable() {
				@Override
				public void run() {
					postsApi.deleteComment(new RequestListener() {
						@Override
						public void onIOException(IOException e) {
							MyLog.e("CAMPUS", "删除动态评论操作失败！", e);
						}
						
						@Override
						public void onError(CampusException e) {
							MyLog.e("CAMPUS", "删除动态评论操作失败！", e);
						}
						
						@Override
						public void onComplete(String response) {
							MyLog.i("CAMPUS", "删除动态评论:" + response);
							try {
								JSONObject json = new JSONObject(response);
								// A missing status reads as false, so nothing changes locally
								// unless the server confirms the delete.
								boolean status = json.optBoolean("status", false);
								if(status){//删除评论到此完毕，下面要获取所有的评论内容，并保存，更新界面
									/**获取所有的动态评论，并保存更新界面*/
									currentIndex = position;
									// Instead of removing the comment locally, the full comment
									// list is fetched again and its comments value replaces the
									// stored string.
									postsApi.getMoreComments(new RequestListener() {
										@Override
										public void onIOException(IOException e) {
											MyLog.e("CAMPUS", "获取动态评论操作失败！", e);
										}
										
										@Override
										public void onError(CampusException e) {
											MyLog.e("CAMPUS", "获取动态评论操作失败！", e);
										}
										
										@Override
										public void onComplete(String response) {
											MyLog.i("CAMPUS", "动态评论:" + response);
											try {
												JSONObject json = new JSONObject(response);
												// The comments value is stored as the raw string
												// from the response. An empty string, when the key
												// is missing, makes the row show no comments.
												String comments = json.optString("comments", "");
												//替换成网络获取的源数据
												dbManager.updateClasszonePostComments(data.get(position).id, comments); //这里会更新某一条动态的评论源数据
												data.get(position).comments = comments;
												handler.sendEmptyMessage(3);
											} catch (JSONException e) {
												MyLog.e("CAMPUS", "获取动态评论操作失败！", e);
											}
										}
									}, data.get(position).id);
								}
							} catch (JSONException e) {
								MyLog.e("CAMPUS", "删除动态评论操作失败！", e);
							}
						}
					}, commentId);
				}
            	  }).start();
              }
            }).setNegativeButton("否", null).show();
	    }
	}
}

/*
 * Shows school-zone posts in a ListView, one row per SchoolzonePost, and handles deleting, liking
 * and commenting on them. Each post's message, likes, comments and photos fields hold JSON text,
 * which getView parses every time it binds a row. Row click listeners start background threads
 * that call PostsAPI. Their callbacks update the in-memory post and the DbManager copy, then send
 * numbered messages to the handler, which redraws the visible row or the whole list and scrolls
 * back to it. The shared currentIndex field carries the affected row from a click or callback to
 * the handler, so it is set before the message is sent. setListView must be called before any
 * refresh or scroll reaches the handler.
 */
package cn.com.ixvivo.campus.schoolzones;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.PostsAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.ui.widget.MyTextView;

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

public class SchoolzonePostsAdapter extends BaseAdapter {
	
	/**
	 * Backing list of posts. The constructor replaces this initial empty list with the caller's
	 * list, so the caller and the adapter hold the same list object, and removals here change the
	 * caller's list too.
	 */
	public ArrayList<SchoolzonePost> data = new ArrayList<SchoolzonePost>();
	private LayoutInflater mInflater;
	/**
	 * Comment input popup. A new one is built on each comment click, and it is dismissed when
	 * message 3 arrives after a successful post.
	 */
	private PopupWindow mInputCommentWindow;
	private DisplayImageOptions options;
	/**
	 * Saves each http-loaded photo into the image cache directory, so a later getView can find it
	 * on disk.
	 */
	private ImageLoadingListener listener;
	private DisplayImageOptions avatarOptions;
	
	/**
	 * Data index of the post last acted on. Click handlers and network callbacks on worker threads
	 * write it, and the handler reads it to pick which row to refresh and where to scroll.
	 */
	private int currentIndex;
	private Context mContext;
	/**
	 * Row whose action container was opened last, together with its position. The position starts
	 * at -1, meaning no row yet; changeViewVisable uses both to close the previous row's
	 * container.
	 */
	private View mLastView;
	private int mLastPosition;
	private PostsAPI postsApi;
	private SmileyParser mParser;
	private ListView listView;
	/**
	 * Created lazily by createDialog when message 6 arrives, then reused for later deletions.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the adapter. Worker threads use it to reach the UI. Messages 1 and 2 mean a like changed, 3
	 * means comments changed, 4 means a post was collapsed, 5 means a post was removed, 6 shows
	 * the delete progress dialog, and 7 and 8 report the delete result.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 点击喜欢时，更新显示是否喜欢信息
				updateLikes(currentIndex);
				break;
			case 2:// 点击取消喜欢时，更新显示是否喜欢信息
				updateLikes(currentIndex);
				break;
			case 3:// 发表评论
				if (mInputCommentWindow != null
						&& mInputCommentWindow.isShowing()) {
					mInputCommentWindow.dismiss();
				}
				updateComments(currentIndex);
				setSelection();
				break;
			case 4:// 收起动态点击显示更多后更新位置到上次位置
				setSelection();
				break;
			case 5:// 删除动态更新数据
				notifyDataSetChanged();
				setSelection();
				break;
			case 6:
				// The dialog is created here rather than in the worker thread that sends message
				// 6, because dialogs must be built and shown on the UI thread.
				createDialog();
				progressDialog.show();
				break;
			case 7:
				Toast.makeText(mContext, "删除成功",
						Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 8:
				Toast.makeText(mContext, "删除失败",
						Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Initialises the smiley parser and builds two image option sets, one for photos and one for
	 * avatars. It also builds the listener that writes downloaded photos to the disk cache.
	 */
	public SchoolzonePostsAdapter(Context context, ArrayList<SchoolzonePost> data) {
		mContext = context;
		this.data = data;
		mLastPosition = -1;
		postsApi = new PostsAPI();
		SmileyParser.init(context);
		mParser = SmileyParser.getInstance();
		
		// Photo options use placeholder images for loading, empty-URI and failure cases, and cache
		// in memory and on disk. They decode as RGB_565, two bytes per pixel instead of four for
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.personactivity_takephoto_icon_bg)
		.showImageForEmptyUri(R.drawable.personactivity_takephoto_icon_bg)
		.showImageOnFail(R.drawable.image_download_fail_icon).cacheInMemory()
		.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		// resetViewBeforeLoading clears a recycled row's previous avatar before the new one loads,
		// and the 300 ms fade-in is applied when it appears.
		avatarOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_avatar_shadow)
		.showImageOnFail(R.drawable.default_avatar_shadow)
		.resetViewBeforeLoading().cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300)).build();
		listener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String url, View view, Bitmap bitmap) {
				if (url.startsWith("http://")) {
					String fileName = Tools.url2fileName(url);
					ImageUtil.saveBitmap(BaseApplication.imageCache()
							.getAbsolutePath(), bitmap, fileName);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
	}
	
	/**
	 * Builds the dialog once only. It is not cancelable, so the user cannot dismiss it; it stays
	 * up until message 7 or 8 dismisses it.
	 */
	private void createDialog(){
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在删除...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Posts the scroll instead of doing it at once. The scroll then runs after the current handler
	 * message finishes, for example after notifyDataSetChanged in message 5.
	 */
	private void setSelection() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(currentIndex);
			}
		});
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
		// Returns 0 for every row, so rows are told apart only by position.
		return 0;
	}
	
	/**
	 * Must be set before any handler message arrives, because updateLikes, updateComments and
	 * setSelection all use listView without a null check.
	 */
	public void setListView(ListView listView){
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stored in a field because CommentClickListener inflates its popup with it. That listener
		// is only attached here, so the inflater is always set before it is used.
		mInflater = LayoutInflater.from(mContext);
		ViewHolder holder = null;
		// View-holder pattern: child views are looked up once when a row is inflated and cached in
		// its tag. Recycled rows reuse the cached views, so every field below must be reset for
		// the new post.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.schoolzone_posts_item,
					null);
			holder = new ViewHolder();
			if (convertView != null) {
				holder.mAvatar = (ImageView) convertView
						.findViewById(R.id.schoolzone_post_avatar);
				holder.mName = (TextView) convertView
						.findViewById(R.id.schoolzone_post_name);
				holder.mContentText = (MyTextView) convertView
						.findViewById(R.id.schoolzone_post_content_text);
				holder.mMoreTextView = (TextView) convertView
						.findViewById(R.id.with_info_tv);
				holder.mTime = (TextView) convertView
						.findViewById(R.id.schoolzone_post_time);
				holder.mLikesName = (TextView) convertView
						.findViewById(R.id.schoolzone_post_likes_name);
				holder.mCommentIcon = (ImageView) convertView
						.findViewById(R.id.schoolzone_post_comment_icon);
				holder.mImageGrid = (GridView) convertView
						.findViewById(R.id.schoolzone_post_content_image_gv);
				holder.mCommentListLL = (LinearLayout) convertView
						.findViewById(R.id.schoolzone_post_comment_list_ll);
				holder.mCommentLL = (LinearLayout) convertView
						.findViewById(R.id.schoolzone_post_comment_ll);
				holder.mLikeLL = (LinearLayout) convertView
						.findViewById(R.id.schoolzone_post_like_ll);
				holder.mDivider = convertView
						.findViewById(R.id.schoolzone_post_likes_divider_comment);
				holder.mCommentContainer = (LinearLayout) convertView
						.findViewById(R.id.schoolzone_post_comment_container);
				holder.mCommentContainerComment = (LinearLayout) convertView
						.findViewById(R.id.schoolzone_post_container_comment_li);
				holder.mCommentContainerLike = (LinearLayout) convertView
						.findViewById(R.id.schoolzone_post_container_like_li);
				holder.mLikeTextView = (TextView) convertView
						.findViewById(R.id.schoolzone_post_like_tv);
				holder.mRole = (ImageView) convertView
						.findViewById(R.id.schoolzone_post_role);
				holder.mDeleteTextView = (TextView) convertView
						.findViewById(R.id.schoolzone_post_delete);
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String message = data.get(position).message;
		// The regex matches a literal backslash followed by n, not a real newline. For example,
		// the text a\nb, with backslash and n as two characters, becomes a<br/>b before the
		// message is parsed as JSON.
		message = message.replaceAll("\\\\n", "<br/>");

		// 点击评论按钮 显示 取消喜欢 评论
		holder.mCommentIcon.setOnClickListener(new CommentIconClickListener(convertView, position));
		// 显示评论对话框
		holder.mCommentContainerComment.setOnClickListener(new CommentClickListener(convertView, position));

		holder.mCommentContainerLike.setOnClickListener(new CommentLikeClickListener(convertView, position));

		try {
			JSONObject jsonObj = new JSONObject(message);

			JSONObject authorJson = jsonObj.optJSONObject("author");
			String avatar = authorJson.optString("avatar", "");
			String avatarUrl;
			// The avatar field is either a plain URL or JSON text with size keys. In the JSON case
			// the medium size is used.
			if (avatar.startsWith("{")) {
				avatarUrl = new JSONObject(avatar).optString("medium", "");
			} else {
				avatarUrl = avatar;
			}
			// The delete action appears only when the post's author id equals the current user id,
			// which is parsed as an int. optInt returns 0 when the author has no id.
			if (authorJson.optInt("id") == Integer.parseInt(BaseApplication.getCampus().getUserId())) {
				holder.mDeleteTextView.setVisibility(View.VISIBLE);
				holder.mDeleteTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(mContext).setTitle("删除动态").setMessage("确定删除？")
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The network delete runs off the UI thread. Message 6
										// goes first so the progress dialog shows while the
										// request is in flight.
										new Thread(new Runnable() {
											@Override
											public void run() {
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
															boolean status = new JSONObject(response)
																	.optBoolean("status", false);
															if (status) {
																// Set before messages 7 and 5 so the scroll after
																// the refresh targets the deleted post's index.
																currentIndex = position;
																DbManager db = BaseApplication.getDbManager();
																db.deleteSchoolzonePost(data.get(position).id);
																// The list removal is posted to the same handler
																// before messages 7 and 5. The handler's queue
																// therefore removes the item first, then shows the
																// toast and dismisses the dialog, and only then runs
																// notifyDataSetChanged on the shortened list.
																handler.post(new Runnable() {
																	@Override
																	public void run() {
																		data.remove(position);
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
			} else {
				holder.mDeleteTextView.setVisibility(View.GONE);
			}

			ImageLoader.getInstance().displayImage(avatarUrl, holder.mAvatar,
					avatarOptions);
			holder.mName.setText(authorJson.optString("name", ""));
			// The text goes through Tools.replaceEnter and Tools.replaceBRTag, then Html.fromHtml
			// reduces it to plain text. Tools.replaceHtmlTag is applied to that plain text, and
			// finally smiley spans are added at 15 by 15.
			String text = Tools.replaceBRTag(Tools.replaceEnter(jsonObj
					.optString("text", "")));

			holder.mContentText.setText(mParser.addSmileySpans((Tools
					.replaceHtmlTag(Html.fromHtml(text).toString())), 15, 15));

			// created_at must hold a decimal long as text, which Tools.notDateTime formats for
			// display.
			holder.mTime.setText((Tools.notDateTime(Long.parseLong(jsonObj
					.optString("created_at", "")))));

			String roleName = authorJson.optString("role_name", "");
			if (!TextUtils.isEmpty(roleName)) {
				// 复用的view可能之前被隐藏
				holder.mRole.setVisibility(View.VISIBLE);
				// Three role names map to badge images. Any other non-empty role, or an empty one,
				// hides the badge.
				if (roleName.equals(Role.Family.getName())) {
					holder.mRole.setImageResource(R.drawable.family);
				} else if (roleName.equals(Role.Student.getName())) {
					holder.mRole.setImageResource(R.drawable.student);
				} else if (roleName.equals(Role.Teacher.getName())) {
					holder.mRole.setImageResource(R.drawable.teacher);
				} else {
					holder.mRole.setVisibility(View.GONE);
				}
			} else {
				holder.mRole.setVisibility(View.GONE);
			}
			final TextView contentText = holder.mContentText;
			final TextView moreText = holder.mMoreTextView;
			// The line count is only known after layout, so a one-shot layout listener removes
			// itself and then decides. For example, a post laid out on 12 lines shows the "more"
			// link, and one on 10 lines hides it.
			contentText.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							contentText.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							if (contentText.getLineCount() > 10) {
								moreText.setVisibility(View.VISIBLE);
							} else {
								moreText.setVisibility(View.GONE);
							}
						}
					});
			holder.mMoreTextView
					.setOnClickListener(new MoreTextViewClickListener(convertView, position));

			// 判断是否存在评论和喜欢。若都不存在，隐藏评论显示区域
			if (!JSONUtils.isJSONObjectArray(data.get(position).comments)
					&& !JSONUtils.isJSONObjectArray(data.get(position).likes)) {
				holder.mCommentLL.setVisibility(View.GONE);
			} else {
				holder.mCommentLL.setVisibility(View.VISIBLE);

				// likes为空，则不显示喜欢区域，否则显示喜欢者姓名。
				if (JSONUtils.isJSONObjectArray(data.get(position).likes)) {
					JSONArray likesArray = new JSONArray(
							data.get(position).likes);
					StringBuilder likesName = new StringBuilder();
					for (int i = 0; i < likesArray.length(); i++) {
						JSONObject subLikeJsonObj = likesArray
								.getJSONObject(i);

						// Each like's value is read as text and parsed again. This handles both a
						// nested object, whose optString is its JSON text, and a like stored as a
						// JSON string.
						JSONObject likeJsonObj = new JSONObject(
								subLikeJsonObj.optString("like", ""));
						JSONObject likeAuthorJsonObj = new JSONObject(
								likeJsonObj.optString("author", ""));

						likesName.append(likeAuthorJsonObj.optString("name",
								""));
						likesName.append(",");
					}
					holder.mLikeLL.setVisibility(View.VISIBLE);
					// Every name is followed by a comma, and the last comma is cut off. For
					// example, likes by A and B build "A,B," and show "A,B".
					holder.mLikesName.setText(likesName.substring(0,
							likesName.length() - 1));
					// The divider between likes and comments shows only when both are present.
					if (JSONUtils
							.isJSONObjectArray(data.get(position).comments)) {
						holder.mDivider.setVisibility(View.VISIBLE);
					} else {
						holder.mDivider.setVisibility(View.GONE);
					}
				} else {
					holder.mLikeLL.setVisibility(View.GONE);
				}

				// 显示评论内容
				if (JSONUtils
						.isJSONObjectArray(data.get(position).comments)) {
					holder.mCommentListLL.setVisibility(View.VISIBLE);
					// A recycled row may still hold the previous post's comment views, so they are
					// cleared before new ones are added.
					holder.mCommentListLL.removeAllViews();

					JSONArray commentsArray = new JSONArray(
							data.get(position).comments);
					for (int i = 0; i < commentsArray.length(); i++) {
						JSONObject subCommentJsonObj = commentsArray
								.getJSONObject(i);
						// 评论内容
						String commentContent = new JSONObject(
								subCommentJsonObj.optString("comment", ""))
								.optString("text", "");

						JSONObject commentJsonObj = new JSONObject(
								subCommentJsonObj.optString("comment", ""));
						JSONObject commentAuthorJsonObj = new JSONObject(
								commentJsonObj.optString("author", ""));
						TextView commentTextView = new TextView(mContext);

						StringBuilder sb = new StringBuilder();

						// Each comment is built as HTML: the author name in one font color, then a
						// colon and the text in another. Html.fromHtml turns it into styled text
						// before smiley spans are added.
						sb.append("<html><font color='#576b95'>");
						sb.append(
								commentAuthorJsonObj
										.optString("name", "")).append(
								"</font>");
						sb.append("<font color='#737373'>").append(":")
								.append(commentContent)
								.append("</font></html>");

						commentTextView.setText(mParser.addSmileySpans(
								Html.fromHtml(sb.toString()), 15, 15));

						commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								14);
						commentTextView
								.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
						holder.mCommentListLL.addView(commentTextView);

						// 评论发表者是用户，可以删除此条评论
						if (commentAuthorJsonObj.optInt("id") == Integer.parseInt(BaseApplication.getCampus().getUserId())) {
							int commentId = new JSONObject(
									subCommentJsonObj.optString("comment", ""))
									.optInt("id", 0);
							commentTextView
									.setOnClickListener(new CommentDeleteClickListener(
											commentId, position));
						}
					}
				} else {
					holder.mCommentListLL.setVisibility(View.GONE);
				}
			}

			// 显示图片
			if (JSONUtils.isJSONObjectArray(data.get(position).photos)) {
				holder.mImageGrid.setVisibility(View.VISIBLE);
				JSONArray photosArray = new JSONArray(
						data.get(position).photos);
				final ArrayList<String> pics = new ArrayList<String>();
				final ArrayList<String> picsurl = new ArrayList<String>();
				for (int i = 0; i < photosArray.length(); i++) {
					JSONObject subPhotoObj = photosArray
							.getJSONObject(i);
					// photo
					JSONObject photoObj = subPhotoObj
							.optJSONObject("photo");

					String cachePic =BaseApplication.imageCache()
							.getAbsolutePath()
							+ File.separator
							+ Tools.url2fileName(photoObj
									.optJSONObject("sizes")
									.optString("medium",""))
							+ ".jpg";

					String originCache = BaseApplication.imageCache()
							.getAbsolutePath()
							+ File.separator
							+ Tools.url2fileName(photoObj
									.optJSONObject("sizes")
									.optString("full",""))
							+ ".jpg";

					if (new File(cachePic).exists()) {
						pics.add("file://" + cachePic);
					} else {
						pics.add(photoObj.optJSONObject("sizes")
								.optString("medium", ""));
					}

					if (new File(originCache).exists()) {
						picsurl.add("file://" + originCache);
					} else {
						picsurl.add(photoObj.optJSONObject("sizes")
								.optString("full", ""));
					}
				}

				holder.mImageGrid.setAdapter(new ImageAdapter(mContext, pics,
						options, listener));
				ViewGroup.LayoutParams layoutParams = holder.mImageGrid
						.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				// Three photos fit per grid row, so the row count is rounded up. For example, 4
				// photos give 2 rows and a height of 80 * 2 + 4 = 164 dp.
				int line = photosArray.length() / 3;
				if (photosArray.length() % 3 != 0) {
					line = line + 1;
				}
				layoutParams.height = Tools
						.dp2px(mContext, (80 * line + 4));
				holder.mImageGrid.setLayoutParams(layoutParams);
				holder.mImageGrid
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							// The position parameter here is the tapped photo's index in the grid,
							// not the post's row. It is passed with the full-size URL list so the
							// viewer opens at that photo.
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								Intent intent = new Intent(mContext,
										ImageViewPager.class);
								Bundle bundle = new Bundle();
								bundle.putStringArrayList(
										"com.nostra13.example.universalimageloader.IMAGES",
										picsurl);
								bundle.putInt(
										"com.nostra13.example.universalimageloader.IMAGE_POSITION",
										position);
								intent.putExtras(bundle);
								mContext.startActivity(intent);
							}
						});
			} else {
				holder.mImageGrid.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			// On a parse error the remaining binding steps are skipped, and the row keeps whatever
			// was set before the failure.
			MyLog.e("CAMPUS", "班级动态信息json解析失败", e);
		}
		// Records the bound position on the comment icon under a resource-id key.
		holder.mCommentIcon.setTag(R.id.schoolzone_post_likes_divider_comment, position);
		return convertView;
	}
	/**
	 * 关闭评论区域
	 */
	private void closeCommentContainer(View convertView) {
		// A view inflated without a holder has no tag, hence the null check.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder != null) {
			holder.mCommentContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 动态列表 赞操作
	 * 
	 * @param index
	 * 0 为列表头，所以加1
	 */
	private void updateLikes(int index) {
		int firstVisiblePosition = listView
				.getFirstVisiblePosition();
		// The list has a header at position 0, so the row for data index i is child i + 1 -
		// firstVisible. For example, with firstVisible 3 and index 4, this is child 2. A row that
		// is off screen is left for getView to bind.
		View convertView = listView.getChildAt(index + 1
				- firstVisiblePosition);
		if (convertView == null) {
			return;
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// With no likes, the likes line and divider are hidden, and the whole area is also hidden
		// if there are no comments either.
		if (!JSONUtils.isJSONObjectArray(data.get(index).likes)) {
			holder.mDivider.setVisibility(View.GONE);
			holder.mLikeLL.setVisibility(View.GONE);
			if (!JSONUtils
					.isJSONObjectArray(data.get(index).comments)) {
				holder.mCommentLL.setVisibility(View.GONE);
			}
		} else {
			try {
				JSONArray array = new JSONArray(data.get(index).likes);
				StringBuilder likesName = new StringBuilder();
				for (int k = 0; k < array.length(); k++) {
					JSONObject subLikeJsonObj = array
							.getJSONObject(k);
					JSONObject likeJsonObject = new JSONObject(
							subLikeJsonObj.optString("like", ""));
					JSONObject auhorJsonObject = new JSONObject(
							likeJsonObject.optString("author", ""));
					likesName.append(auhorJsonObject.optString("name", ""));
					likesName.append(",");
				}
				// The area is shown again, since an unlike followed by a like may have hidden it.
				// The divider is shown only if comments exist.
				holder.mCommentLL.setVisibility(View.VISIBLE);
				holder.mLikeLL.setVisibility(View.VISIBLE);
				if (JSONUtils
						.isJSONObjectArray(data.get(index).comments)) {
					holder.mDivider.setVisibility(View.VISIBLE);
				}
				holder.mLikesName.setText(likesName.substring(0,
						likesName.length() - 1));
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "学校动态信息json解析失败", e);
			}
		}
		// Stores the same holder back on the row.
		convertView.setTag(holder);
	}

	/**
	 * 评论 更新显示
	 */
	private void updateComments(int index) {
		int firstVisiblePosition = listView
				.getFirstVisiblePosition();
		// Uses the same header-adjusted child index as updateLikes. A row that is off screen is
		// left for getView to rebind.
		View convertView = listView.getChildAt(index + 1
				- firstVisiblePosition);
		if (convertView == null) {
			return;
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		try {

			// Hides the likes section when there are no likes, so the comment list stands alone.
			if (!JSONUtils.isJSONObjectArray(data.get(index).likes)) {
				holder.mDivider.setVisibility(View.GONE);
				holder.mLikeLL.setVisibility(View.GONE);
			}

			if (JSONUtils
					.isJSONObjectArray(data.get(index).comments)) {
				holder.mCommentLL.setVisibility(View.VISIBLE);
				holder.mCommentListLL.setVisibility(View.VISIBLE);
				// Rebuilds the comment list from scratch from the updated comments JSON, the same
				// way getView does.
				holder.mCommentListLL.removeAllViews();

				JSONArray commentsArray = new JSONArray(
						data.get(index).comments);
				for (int i = 0; i < commentsArray.length(); i++) {
					JSONObject subCommentJsonObj = commentsArray
							.getJSONObject(i);
					// 评论内容
					String commentContent = new JSONObject(
							subCommentJsonObj.optString("comment", ""))
							.optString("text", "");

					JSONObject commentJsonObj = new JSONObject(
							subCommentJsonObj.optString("comment", ""));
					JSONObject commentAuthorJsonObj = new JSONObject(
							commentJsonObj.optString("author", ""));
					TextView commentTextView = new TextView(mContext);
					
					
					StringBuilder sb = new StringBuilder();
					
					sb.append("<html><font color='#576b95'>");
					sb.append(commentAuthorJsonObj.optString("name", ""))
							.append("</font>");
					sb.append("<font color='#737373'>").append(":")
							.append(commentContent).append("</font></html>");

					commentTextView.setText(mParser.addSmileySpans(
							Html.fromHtml(sb.toString()), 15, 15));
					commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					commentTextView
							.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
					holder.mCommentListLL.addView(commentTextView);

					// 若此条评论发布者是用户，则此条评论可以删除
					if (commentAuthorJsonObj.optInt("id") == Integer.parseInt(BaseApplication.getCampus().getUserId())) {
						int commentId = new JSONObject(
								subCommentJsonObj.optString("comment", ""))
								.optInt("id", 0);
						commentTextView
								.setOnClickListener(new CommentDeleteClickListener(
										commentId, index));
					}
				}
			} else {
				holder.mCommentListLL.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			MyLog.e("CAMPUS", "学校动态 回复 json解析失败", e);
		}
	}

	/**
	 * 控制listView 每个view的评论区域 互斥显示
	 */
	public void changeViewVisable(int position) {
		// Closes the previously opened row's action container when a different row is tapped.
		// CommentIconClickListener calls this before recording the new row, so the comparison is
		// against the previous row. For example, opening row 2 and then row 5 closes row 2.
		if (mLastView != null && position != mLastPosition) {
			ViewHolder holder = (ViewHolder) mLastView
					.getTag();
			if (holder.mCommentContainer.getVisibility() == View.VISIBLE) {
				holder.mCommentContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 取得当前消息的喜欢json对象
	 */
	private JSONArray getCurrentPostLikes(int position) {
		// Returns null when the post has no like array or parsing fails. Callers treat null as "no
		// likes data".
		SchoolzonePost post = data.get(position);
		JSONArray array = null;

		try {
			// 解析点赞信息
			if (JSONUtils.isJSONObjectArray(post.likes)) {
				array = new JSONArray(post.likes);
			}
		} catch (JSONException e) {
			MyLog.e("CAMPUS", "解析喜欢json操作失败！", e);
		}
		return array;
	}

	/**
	 * 判断post是否已经被当前用户喜欢过了
	 */
	private boolean isLiked(SchoolzonePost post) {
		// Returns true only when some like's author id, compared as text, equals the current user
		// id. A null post, a missing like array or a parse error all give false.
		try {
			if (post != null) {
				if (JSONUtils.isJSONObjectArray(post.likes)) {
					JSONArray array = new JSONArray(post.likes);
					for (int i = 0; i < array.length(); i++) {
						JSONObject like = array.getJSONObject(i)
								.optJSONObject("like");
						if (like.has("author")) {
							JSONObject author = like.optJSONObject("author");
							if (author.has("id")
									&& author.optString("id").equals(
											String.valueOf(BaseApplication.getCampus()
													.getUserId()))) {
								return true;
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

	// 添加新add的一条post到开头
	public void addItem(SchoolzonePost post) {
		// Inserts at the top without notifying. The list shows the change only after the caller
		// calls notifyDataSetChanged.
		data.add(0, post);
	}
	
	// 添加一条post到结尾
	public void addItemEnd(SchoolzonePost post){
		// Appends without notifying, like addItem.
		data.add(post);
	}

	/**
	 * Caches a row's child views in the row's tag so rebinding skips findViewById.
	 */
	static class ViewHolder {
		ImageView mAvatar;
		TextView mName;
		MyTextView mContentText;
		TextView mTime;
		TextView mMoreTextView;
		TextView mLikesName;
		ImageView mCommentIcon;
		GridView mImageGrid;
		LinearLayout mCommentListLL;
		LinearLayout mCommentLL;
		LinearLayout mLikeLL;
		LinearLayout mCommentContainer;
		LinearLayout mCommentContainerComment;
		LinearLayout mCommentContainerLike;
		View mDivider;
		TextView mLikeTextView;
		ImageView mRole;
		TextView mDeleteTextView;
	}

	/**
	 * 评论动态对话框
	 *
	 */
	class CommentClickListener implements View.OnClickListener {

		/**
		 * The row view and data index captured when getView bound this row.
		 */
		View convertView;
		int position;
		CommentClickListener(View convertView, int position) {
			this.convertView = convertView;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Closes the row's action container before opening the input popup.
			closeCommentContainer(convertView);
			View inputCommentDialog = mInflater.inflate(
					R.layout.classzone_post_input_comment_dialog, null);
			final EditText mCommentEdt = (EditText) inputCommentDialog
					.findViewById(R.id.classzone_post_comment_input_content);
			final Button sendBtn = (Button) inputCommentDialog
					.findViewById(R.id.classzone_post_comment_send);
			// The popup is full width and as tall as its content, and it is shown at the top-left
			// of the window that holds the row.
			mInputCommentWindow = new PopupWindow(inputCommentDialog,
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Gives the popup a fully transparent background drawable.
			mInputCommentWindow.setBackgroundDrawable(new ColorDrawable(0));
			// Focusable so the EditText can take keyboard input.
			mInputCommentWindow.setFocusable(true);
			mInputCommentWindow.showAtLocation(convertView, Gravity.LEFT | Gravity.TOP, 0,
					0);
			// Asks for the soft keyboard 500 ms later, after the popup has been shown, so the
			// EditText is on screen when input is requested.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager m = (InputMethodManager) mCommentEdt
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					m.showSoftInput(mCommentEdt, 0);
				}
			}, 500);
			// Enables send only while the input is non-empty, so a text that is cleared cannot be
			// sent.
			mCommentEdt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String text = mCommentEdt.getText().toString();
					if (TextUtils.isEmpty(text)) {
						sendBtn.setEnabled(false);
					} else {
						sendBtn.setEnabled(true);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// 发送评论
			sendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before the request so that message 3 refreshes and scrolls to this post.
					currentIndex = position;
					final String commentContent = mCommentEdt.getText()
							.toString();
					new Thread(new Runnable() {
						@Override
						public void run() {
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
									// Reads the stored post from the database and appends the new
									// comment to its comments. If the stored value is not a JSON
									// object array, the comment starts a new array. Both the
									// database and the in-memory post get the result.
									SchoolzonePost post = BaseApplication.getDbManager()
											.getSchoolzonePost(
													data.get(position).id);
									try {
										JSONArray array;
										if (JSONUtils
												.isJSONObjectArray(post.comments)) {
											array = new JSONArray(
													post.comments);
										} else {
											array = new JSONArray();
										}
										JSONObject obj = new JSONObject(
												response);
										// Wraps the server response as {"comment": response}, the
										// shape getView and updateComments read. For example, a
										// post with one comment ends up with two elements.
										JSONStringer j = new JSONStringer();
										j.object();
										j.key("comment");
										j.value(obj);
										j.endObject();
										array.put(new JSONObject(j.toString()));
										BaseApplication.getDbManager()
												.updateSchoolzonePostComments(
														data.get(position).id,
														array.toString());
										data.get(position).comments = array
												.toString();
										// Message 3 dismisses the popup, redraws the comment list
										// and scrolls back. On failure only a log is written and
										// the popup stays open.
										handler.sendEmptyMessage(3);

									} catch (JSONException e) {
										MyLog.e("CAMPUS", "发表回复json解析失败！", e);
									}
								}
							}, data.get(position).id, commentContent);
						}
					}).start();
				}
			});
		}
	}
	
	class CommentDeleteClickListener implements View.OnClickListener {

		/**
		 * Server id of the comment to delete, and the data index of its post.
		 */
		int commentId;
		int position;

		public CommentDeleteClickListener(int commentId, int position) {
			this.commentId = commentId;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(mContext).setTitle("删除评论").setMessage("确定删除？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Deletes on the server. When the response status is true, the full
							// comment list is fetched again rather than edited locally. A false
							// status or a failed request only logs.
							postsApi.deleteComment(new RequestListener() {
								@Override
								public void onIOException(
										IOException e) {
									MyLog.e("CAMPUS", "删除动态评论操作失败！", e);
								}
								@Override
								public void onError(
										CampusException e) {
									MyLog.e("CAMPUS", "删除动态评论操作失败！", e);
								}
								@Override
								public void onComplete(String response) {
									MyLog.i("CAMPUS", "删除动态评论:" + response);
									try {
										boolean status = new JSONObject(
												response)
												.optBoolean("status",
														false);
										if (status) {
											// Set before the refetch so that message 3 redraws
											// this post.
											currentIndex = position;
											postsApi.getMoreComments(
													new RequestListener() {
														@Override
														public void onIOException(
																IOException e) {
															MyLog.e("CAMPUS", "获取动态评论操作失败！", e);
														}
														@Override
														public void onError(
																CampusException e) {
															MyLog.e("CAMPUS", "获取动态评论操作失败！", e);
														}
														@Override
														public void onComplete(
																String response) {
															MyLog.i("CAMPUS", "动态评论:" + response);
															try {
																// The refetched comments value is stored as text in
																// both the database and memory. Message 3 then
																// redraws the list.
																String comments = new JSONObject(
																		response)
																		.optString(
																				"comments",
																				"");
																DbManager db = BaseApplication.getDbManager();
																db.updateSchoolzonePostComments(
																		data.get(position).id,
																		comments);
																data.get(position).comments = comments;
																handler.sendEmptyMessage(3);
															} catch (JSONException e) {
																MyLog.e("CAMPUS", "获取动态评论操作失败！", e);
															}
														}
													},
													data.get(position).id);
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
	
	class CommentIconClickListener implements View.OnClickListener {

		View convertView;
		int position;

		CommentIconClickListener(View convertView, int position) {
			this.convertView = convertView;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Shows "liked" or "like" on the like button, depending on whether the current user
			// already likes the post, and toggles the row's action container.
			ViewHolder holder = (ViewHolder) convertView
					.getTag();
			if (holder != null) {
				if (isLiked(data.get(position))) {
					holder.mLikeTextView.setText(mContext
							.getString(R.string.sns_has_liked));
				} else {
					holder.mLikeTextView.setText(mContext
							.getString(R.string.sns_like));
				}
				if (holder.mCommentContainer.getVisibility() == View.GONE) {
					holder.mCommentContainer.setVisibility(View.VISIBLE);
				} else {
					holder.mCommentContainer.setVisibility(View.GONE);
				}
				// Must run before mLastPosition and mLastView are updated, so that it closes the
				// previous row's container and leaves this one alone.
				changeViewVisable(position);
				mLastPosition = position;
				mLastView = convertView;
			}
		}
	}

	/**
	 * 收起更多点击事件
	 *
	 */
	class MoreTextViewClickListener implements View.OnClickListener {

		View convertView;
		int position;

		MoreTextViewClickListener(View convertView, int position) {
			this.convertView = convertView;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Recorded so that message 4 scrolls back to this post after collapsing.
			currentIndex = position;
			ViewHolder holder = (ViewHolder) convertView
					.getTag();
			if (holder != null) {
				TextView moreTextView = (TextView) v;
				// The label text decides the action. "显示更多" expands to unlimited lines, and
				// anything else collapses back to 10 lines and scrolls back to the post, so labels
				// set elsewhere must use these exact strings.
				if (moreTextView.getText().equals("显示更多")) {
					holder.mContentText.setMaxLines(Integer.MAX_VALUE);
					moreTextView.setText("收起");
				} else {
					holder.mContentText.setMaxLines(10);
					moreTextView.setText("显示更多");
					handler.sendEmptyMessage(4);
				}
			}
		}

	}//收起更多事件结束
	
	/**
	 * 喜欢说说
	 *
	 */
	class CommentLikeClickListener implements View.OnClickListener {

		View convertView;
		int position;

		CommentLikeClickListener(View convertView, int position) {
			this.convertView = convertView;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Closes the action container and records the row before going to the network.
			closeCommentContainer(convertView);
			currentIndex = position;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// isLiked decides between unliking and liking. The decision is made on the
					// worker thread from the in-memory likes.
					if (isLiked(data.get(position))) {
						// 已经被喜欢，取消喜欢操作，先取得用户自己喜欢的like_id。如果取得喜欢数据失败，则不再发送取消喜欢操作。
						final JSONArray array = getCurrentPostLikes(position);
						if (array != null) {
							String selfLikeId = "";
							int selfLikeIndex = -1;

							try {
								// like数组中如果存在author id与用户id相同的对象，即用户喜欢过此说说。则取出这个对象的id
								for (int i = 0; i < array.length(); i++) {
									JSONObject like = array.getJSONObject(i)
											.optJSONObject("like");
									if (like.has("author")) {
										// The author is parsed from text, the same way getView
										// reads likes.
										JSONObject author = new JSONObject(
												like.optString("author"));
										if (author.has("id")
												&& author
														.optString("id")
														.equals(String.valueOf(BaseApplication
																.getCampus()
																.getUserId()))) {
											selfLikeId = like
													.optString("id");
											selfLikeIndex = i;
											break;
										}
									}
								}
							} catch (JSONException e) {
								MyLog.e("CAMPUS", "取消喜欢 json解析失败！", e);
							}
							// Copied into an effectively final local so the callback below can
							// read it.
							final int selfLikeIndexTemp = selfLikeIndex;

							// When the user's like is not found, an empty like id is still sent
							// and the local array stays unchanged. Message 2 is still sent on
							// completion either way.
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
									// Removes the user's like at the recorded index, then writes
									// the result to memory and the database. For example, removing
									// index 1 from three likes leaves two.
									if (selfLikeIndexTemp > -1) {
										JSONArray newArray = JSONUtils
												.removeJSONObject(array,
														selfLikeIndexTemp);
										data.get(position).likes = newArray.toString();
										BaseApplication.getDbManager().updateSchoolzonePostLikes(
												data.get(position).id,
												newArray.toString());
									}
									handler.sendEmptyMessage(2);
								}
							}, data.get(position).id, selfLikeId);
						}
					} else {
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
									// Starts from the current likes, or from an empty array when
									// there are none. The response is appended as {"like":
									// response}, the shape getView expects.
									JSONArray array = getCurrentPostLikes(position);
									if (array == null) {
										array = new JSONArray();
									}
									JSONObject obj = new JSONObject(response);
									JSONStringer j = new JSONStringer();
									j.object();
									j.key("like");
									j.value(obj);
									j.endObject();

									array.put(new JSONObject(j.toString()));
									data.get(position).likes = array.toString();
									BaseApplication.getDbManager().updateSchoolzonePostLikes(
											data.get(position).id,
											array.toString());
								} catch (JSONException e) {
									MyLog.e("CAMPUS", "喜欢说说json解析失败！", e);
								}
								// Sent even when parsing fails, so the row is redrawn from
								// whatever likes are stored.
								handler.sendEmptyMessage(1);
							}
						}, data.get(position).id);
					}
				}
			}).start();
		}

	}
}

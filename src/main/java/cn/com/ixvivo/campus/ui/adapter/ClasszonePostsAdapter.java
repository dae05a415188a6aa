/*
 * Binds class posts to list rows, with a banner row at index 0 that pages through activity images
 * and one row per post built from the post's JSON message. Each post row lets the user like or
 * unlike it, comment on it, delete their own comments or their own post, expand long text and open
 * photos. These actions call PostsAPI, write results into both DbManager and the in-memory data
 * list, and then send integer message codes to a shared Handler. The Handler shows or dismisses
 * the shared progress dialog, closes the comment popup, refreshes the list and scrolls to
 * currentIndex. Actions therefore store the post index in currentIndex before they send a scroll
 * message.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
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
import cn.com.ixvivo.campus.db.entity.Active4Info;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.PostsAPI;
import cn.com.ixvivo.campus.ui.activity.ActiveContentActivity;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.ui.widget.AdViewPagerManager;
import cn.com.ixvivo.campus.ui.widget.AdViewPagerManager.onItemClickListener;
import cn.com.ixvivo.campus.ui.widget.MyTextView;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ClasszonePostsAdapter extends BaseAdapter {

	/**
	 * Dialog ids for createDialog. LIKE_PROGRESS_DIALOG and COMMENT_PROGRESS_DIALOG are also sent
	 * directly as handler message codes, while DELETE_DIALOG is reached through message 6, so
	 * these values must not collide with message codes 0 to 8.
	 */
	private static final int DELETE_DIALOG = 111;
	private static final int LIKE_PROGRESS_DIALOG = 222;
	private static final int COMMENT_PROGRESS_DIALOG = 333;
	private Context mContext;


	/**
	 * Backing list for all rows. setData puts an empty ClasszonePost placeholder at index 0 for
	 * the banner row, so posts start at index 1 and any insert must keep that slot.
	 */
	public ArrayList<ClasszonePost> data = new ArrayList<ClasszonePost>();
	private LayoutInflater mInflater;
	private View mLastView;
	private DbManager dbManager;
	private PostsAPI postsApi;
	private int mLastPosition;

	/**
	 * Index in data of the post last acted on. Messages 4 and 5 scroll the list to it, so each
	 * action sets it before sending either message.
	 */
	private int currentIndex;
	private SmileyParser mParser;
	private DisplayImageOptions avatarOptions;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Shared by all three progress kinds. createDialog replaces it on each show request, and
	 * messages 0, 7 and 8 dismiss whichever instance it currently holds.
	 */
	private ProgressDialog progressDialog;
	private ListView listView;
	
	private String classId;
	
    /**
     * Created lazily when row 0 is first bound and rebuilt when the activity image list changes.
     * It stays null until then, which is why the play controls check it.
     */
    private AdViewPagerManager adViewPagerManager;

	/**
	 * The list passes through setData, so the banner placeholder is prepended to a new list.
	 * SmileyParser is initialized with this context before its shared instance is taken for
	 * rendering post and comment text.
	 */
	public ClasszonePostsAdapter(Context context, ArrayList<ClasszonePost> datalist,DbManager dbManager,PostsAPI postsApi,String classid) {
		mContext = context;
		setData(datalist);
		this.dbManager=dbManager;
		this.postsApi=postsApi;
		mLastPosition=-1;
		classId=classid;
		
		SmileyParser.init(context);
		mParser = SmileyParser.getInstance();

		avatarOptions = BaseApplication.avatarOptions;
	}
	
	
	/**
	 * Builds a new list rather than altering the argument: one empty ClasszonePost followed by
	 * every given post. For example, three posts give a getCount of 4, with the posts at indexes 1
	 * to 3. The caller still has to notify the adapter.
	 */
	public void setData(ArrayList<ClasszonePost> list){
		ArrayList<ClasszonePost> temPosts = new ArrayList<ClasszonePost>();
		temPosts.add(new ClasszonePost());
		temPosts.addAll(list);
		data=temPosts;
	}
		
	/**
	 * Both play controls do nothing while adViewPagerManager is still null, for example before row
	 * 0 has been bound.
	 */
	public void resumePicPlay(){
		 if(adViewPagerManager!=null)
		       adViewPagerManager.resumePicPlay();
	}
	
	 public void stopPicPlay() {
		  if(adViewPagerManager!=null)
		       adViewPagerManager.stopPicPlay();
	 }
	 
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the adapter, and every case below runs there. Codes: 0 dismisses the spinner; 1 and
	 * 2 refresh after a like change; 3 closes the comment popup and refreshes; 4 scrolls to
	 * currentIndex; 5 refreshes then scrolls; 6 shows the delete spinner; 7 and 8 report delete
	 * success or failure; 222 and 333 show the like and comment spinners.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Assumes a show message has already created progressDialog; before that the field
				// is null.
				progressDialog.dismiss();
				break;
			case 1:
				notifyDataSetChanged();
				break;
			case 2:
				notifyDataSetChanged();
				break;
			case 3:
				// The popup exists only after a comment button was tapped, and message 3 is also
				// sent after a comment is deleted, when no popup may be open, hence both checks.
				if (mInputCommentWindow != null && mInputCommentWindow.isShowing()) {
					mInputCommentWindow.dismiss();
				}
				notifyDataSetChanged();
				break;
			case 4:
				setSelection();
				break;
			case 5:
				notifyDataSetChanged();
				setSelection();
				break;
			case 6:
				createDialog(DELETE_DIALOG);
				progressDialog.show();
				break;
			case 7:
				Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 8:
				Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;

			case LIKE_PROGRESS_DIALOG:
				createDialog(LIKE_PROGRESS_DIALOG);
				progressDialog.show();
				break;
			case COMMENT_PROGRESS_DIALOG:
				createDialog(COMMENT_PROGRESS_DIALOG);
				progressDialog.show();
				break;
			}
		}
	};
	/**
	 * Posting defers the scroll to a later turn of the handler's queue instead of running it
	 * inside the current message, so with message 5 the refresh call comes first. Requires
	 * setListView to have been called.
	 */
	private void setSelection(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(currentIndex);
			}
		});
	}
	/**
	 * Two row layouts: type 0 for the banner at position 0 and type 1 for each post. This way a
	 * recycled view handed to getView always has the layout its position expects.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		return position==0?0:1;
	}

	/**
	 * Includes the placeholder, so with no posts the count is 1 and the banner row still shows.
	 */
	@Override
	public int getCount() {
		return data.size();

	}

	@Override
	public Object getItem(int position) {
		// Position 0 returns the empty placeholder, not a real post.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever posts are inserted or removed.
		return position;
	}

	/**
	 * Needed before messages 4 or 5 are handled, since setSelection scrolls this view.
	 */
	public void setListView(ListView listView){
		this.listView=listView;
	}
	
	public void setPullToRefreshListView(PullToRefreshListView p) {
		this.pullToRefreshListView = p;
	}

	int luohaoxin=0;
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		mInflater = LayoutInflater.from(mContext);

		if (position==0) {
			ViewHolder2 holder2;
			if (convertView == null) {
				holder2 = new ViewHolder2();
				convertView = mInflater.inflate(R.layout.classzone_posts_head,null);
				convertView.setTag(holder2);
			} else {
				holder2 = (ViewHolder2) convertView.getTag();
			}
			
			// Read from the database on each bind of row 0, so a changed set of activity images is
			// picked up the next time the banner row is drawn.
			final Active4Info info = BaseApplication.getDbManager().getActiveLast4URL();
		     if(adViewPagerManager == null){
		    	holder2.mViewPager = (ViewPager)convertView.findViewById(R.id.view_pager);
		    	// 没有活动图片时显示默认图
		    	if(info.urlList.size()==0){
		    		ArrayList<String> list = new ArrayList<String>();
		    		// When there are no activity images, the pager gets one drawable-scheme entry
		    		// and no click listener, because there is no activity id to open.
		    		list.add(Scheme.DRAWABLE.wrap("2130837591"));
		    		 adViewPagerManager = new AdViewPagerManager(list, 
		    				 holder2.mViewPager,mContext);
		    	}
		    	else{
		    		 adViewPagerManager = new AdViewPagerManager(info.urlList, 
		    				 holder2.mViewPager,mContext);
		    		 // The pager position is used as an index into IDList, so IDList must line up
		    		 // with urlList entry by entry.
		    		 adViewPagerManager.setmItemClickListener(new onItemClickListener() {
						
						@Override
						public void onItemclick(int position) {
							Intent it = new Intent(mContext, ActiveContentActivity.class);
							it.putExtra("activity_id", info.IDList.get(position));
							mContext.startActivity(it);
						}
					});
		    	}
		      }
		     else{
		    	// Compares the stored and fresh URL lists element by element; a size difference or
		    	// any differing entry forces a rebuild. For example, stored [a, b] and fresh [a,
		    	// c] differ at index 1, so the loop sets needrefresh and stops.
		    	boolean needrefresh = false;
		    	if(info.urlList.size()==adViewPagerManager.getUrlList().size())
		    	for(int i=0;i<info.urlList.size();i++){
		    		if(!info.urlList.get(i).equals(adViewPagerManager.getUrlList().get(i))){
		    			needrefresh = true;
		    			break;
		    		}
		    	}
		    	else
		    		needrefresh = true;
		    	
		    	if(needrefresh){
		    		holder2.mViewPager = (ViewPager)convertView.findViewById(R.id.view_pager);
			    	if(info.urlList.size()==0){
			    		ArrayList<String> list = new ArrayList<String>();
			    		list.add(Scheme.DRAWABLE.wrap("2130837591"));
			    		// The old manager is destroyed before the field is overwritten, because
			    		// after that nothing here holds a reference to it.
			    		adViewPagerManager.destroy();
			    		 adViewPagerManager = new AdViewPagerManager(list, 
			    				 holder2.mViewPager,mContext);
			    	}
			    	else{
			    		adViewPagerManager.destroy();
			    		adViewPagerManager = new AdViewPagerManager(info.urlList, 
			    				 holder2.mViewPager,mContext);
			    		 adViewPagerManager.setmItemClickListener(new onItemClickListener() {
							
							@Override
							public void onItemclick(int position) {
								Intent it = new Intent(mContext, ActiveContentActivity.class);
								it.putExtra("activity_id", info.IDList.get(position));
								mContext.startActivity(it);
							}
						});
			    	}
		    	}
		      }
		}else{
			
		// Post rows look up their child views once per inflated layout and cache them in the
		// view's tag; recycled views reuse the cached holder.
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.classzone_posts_item, null);
			holder = new ViewHolder();
			if (convertView != null) {
				holder.mAvatar = (ImageView) convertView.findViewById(R.id.classzone_post_avatar);
				holder.mName = (TextView) convertView.findViewById(R.id.classzone_post_name);
				holder.mContentText = (MyTextView) convertView.findViewById(R.id.classzone_post_content_text);
				holder.mMoreTextView = (TextView) convertView.findViewById(R.id.with_info_tv);
				holder.mTime = (TextView) convertView.findViewById(R.id.classzone_post_time);
				holder.mLikesName = (TextView) convertView.findViewById(R.id.classzone_post_likes_name);
				holder.mImageGrid = (GridView) convertView.findViewById(R.id.classzone_post_content_image_gv);
				holder.mCommentListLL = (LinearLayout) convertView.findViewById(R.id.classzone_post_comment_list_ll);
				holder.mCommentLL = (LinearLayout) convertView.findViewById(R.id.classzone_post_comment_ll);
				holder.mLikeLL = (LinearLayout) convertView.findViewById(R.id.classzone_post_like_ll);
				holder.mDivider = convertView.findViewById(R.id.classzone_post_likes_divider_comment);
				holder.mCommentTextView = (TextView) convertView.findViewById(R.id.classzone_post_comment_tv);
				holder.mLikeTextView = (TextView) convertView.findViewById(R.id.classzone_post_like_tv);
				holder.mRole = (ImageView) convertView.findViewById(R.id.classzone_post_role);
				holder.mDeleteTextView = (TextView) convertView.findViewById(R.id.classzone_post_delete);
				
				
				holder.bottom_line = convertView.findViewById(R.id.bottom_line);
				holder.mCommentTextView.setTag(holder.bottom_line);
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String message = data.get(position).message;
		// This runs on the raw JSON text, so each two-character backslash-n escape inside a string
		// value becomes a literal <br/> tag in the parsed text. The text cleanup below then
		// handles that tag.
		message = message.replaceAll("\\\\n", "<br/>");
		
		Drawable drawable = null;
		// One icon marks a post the current user has liked and the other marks a post they have
		// not. setBounds is required because setCompoundDrawables draws a drawable only within its
		// bounds.
		if(isLiked(data.get(position))){
			drawable= mContext.getResources().getDrawable(R.drawable.zan0);
		}else{
			 drawable= mContext.getResources().getDrawable(R.drawable.zan1);
		}
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
        holder.mLikeTextView.setCompoundDrawables(drawable, null, null, null); 
		
		// New listeners are attached on every bind so they capture this bind's position and view,
		// not those of the post the recycled view showed before.
		holder.mCommentTextView.setOnClickListener(new CommentClickListener(convertView,position));
		holder.mLikeTextView.setOnClickListener(new CommentLikeClickListener(convertView,position));
		
		
		try {
			JSONObject messageJson = new JSONObject(message);
			
			JSONObject author = messageJson.optJSONObject("author");
			
			String avatar = author.optString("avatar", "");
			// The avatar field can itself be a JSON object encoded as a string; in that case its
			// "medium" entry is used as the image URL.
			if(avatar.startsWith("{")){
				avatar = new JSONObject(avatar).optString("medium", "");
			}
			// The delete link is shown only on the current user's own posts.
			if(String.valueOf(author.optInt("id")).equals(BaseApplication.getCampus().getUserId())){
				holder.mDeleteTextView.setVisibility(View.VISIBLE);
				holder.mDeleteTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(mContext)
						.setTitle("删除动态")
						.setMessage("确定删除？")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												// The delete request runs on a new thread. Message 6
												// creates and shows the spinner on the handler's
												// thread, and message 7 or 8 later dismisses it.
												handler.sendEmptyMessage(6);
												postsApi.deletePost(new RequestListener() {
													@Override
													public void onIOException(IOException e) {
														handler.sendEmptyMessage(8);
														Log.e(BaseApplication.LOG_TAG,"删除动态操作失败！",e);
													}
													@Override
													public void onError(CampusException e) {
														handler.sendEmptyMessage(8);
														Log.e(BaseApplication.LOG_TAG,"删除动态操作失败！",e);
													}
													@Override
													public void onComplete(
															String response) {
														Log.i(BaseApplication.LOG_TAG,"删除动态:"+response);
														try {
															boolean success = new JSONObject(response).optBoolean("status", false);
															if(success){
																// The post leaves the database here and the in-memory
																// list on the UI thread before messages 7 and 5, so the
																// refresh and scroll see the shortened list. Message
																// 5 scrolls to where the removed post was.
																currentIndex=position;
																dbManager.deleteClasszonePostById(data.get(position).id);
																handler.post(new Runnable() {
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
															Log.e(BaseApplication.LOG_TAG,"删除动态操作失败！",e);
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
			
			ImageLoader.getInstance().displayImage(avatar, holder.mAvatar,avatarOptions);
			holder.mName.setText(author.optString("name", ""));
			// 内容
			String text = messageJson.optString("text", "");
			text=Tools.replaceEnter(text);
			text=Tools.replaceBRTag(text);
			holder.mContentText.setText(mParser.addSmileySpans(
					Tools.replaceHtmlTag(Html.fromHtml(text).toString()), 15.0F, 15.0F));
			// created_at holds a numeric timestamp as a string; it is parsed as a long and
			// formatted by Tools.notDateTime.
			holder.mTime.setText(Tools.notDateTime(Long.parseLong(messageJson.optString("created_at", ""))));
			// 设置角色
			String role = author.optString("role_name","");
			// Only the three known role names get an icon; an empty or unrecognised role hides the
			// icon, which a recycled view may still show.
			if (!TextUtils.isEmpty(role)) {
				holder.mRole.setVisibility(View.VISIBLE);
				if (role.equals(Role.Family.getName())) {
					holder.mRole.setImageResource(R.drawable.family);
				} else if (role.equals(Role.Student.getName())) {
					holder.mRole.setImageResource(R.drawable.student);
				} else if (role.equals(Role.Teacher.getName())) {
					holder.mRole.setImageResource(R.drawable.teacher);
				}else{
					holder.mRole.setVisibility(View.GONE);
				}
			} else {
				holder.mRole.setVisibility(View.GONE);
			}
			
			final TextView contentText = holder.mContentText;
			final TextView moreText = holder.mMoreTextView;
			// The line count is known only after layout, so a global layout listener checks it and
			// removes itself on its first call. More than 10 lines shows the expand link, matching
			// the 10-line limit that MoreTextViewClickListener restores when collapsing.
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
			
			holder.mMoreTextView.setOnClickListener(new MoreTextViewClickListener(convertView,position));
			// 点赞和评论
			if (JSONUtils.isJSONObjectArray(data.get(position).comments) || JSONUtils.isJSONObjectArray(data.get(position).likes)) {
				holder.mCommentLL.setVisibility(View.VISIBLE);
			}else {
				holder.mCommentLL.setVisibility(View.GONE);
				holder.mCommentTextView.setText("评论");
				holder.mLikeTextView.setText("赞");
			}
			
			
			// 有点赞或评论时显示列表
			if (JSONUtils.isJSONObjectArray(data.get(position).comments) || JSONUtils.isJSONObjectArray(data.get(position).likes)) {
				// 点赞人数
				if (JSONUtils.isJSONObjectArray(data.get(position).likes)) {
					JSONArray likes = new JSONArray(data.get(position).likes);
					// Each like entry has the form {"like": {...}}, and its author is read from
					// the string form of that inner object. The names are joined as "Ann,Bob," and
					// the final character is cut, giving "Ann,Bob".
					StringBuilder likesName = new StringBuilder();
					for (int i = 0; i < likes.length(); i++) {
						JSONObject likeJson = likes.getJSONObject(i);
						JSONObject likeAuthor = new JSONObject(new JSONObject(likeJson.optString("like", "")).optString("author",""));
						likesName.append(likeAuthor.optString("name", ""));
						likesName.append(",");
					}
					holder.mLikeLL.setVisibility(View.VISIBLE);
					holder.mLikesName.setText(likesName.substring(0,likesName.length() - 1));
					if (JSONUtils.isJSONObjectArray(data.get(position).comments)) {
						// The divider is shown only when the post has both likes and comments.
						holder.mDivider.setVisibility(View.VISIBLE);
					} else {
						holder.mDivider.setVisibility(View.GONE);
					}
					// The like button shows the number of likes instead of its label; three likes
					// show "3".
					holder.mLikeTextView.setText(""+likes.length());
				} else {
					holder.mLikeLL.setVisibility(View.GONE);
					holder.mLikeTextView.setText("赞");
				}
				// 评论
				if (JSONUtils.isJSONObjectArray(data.get(position).comments)) {
					holder.mCommentListLL.setVisibility(View.VISIBLE);
					// Cleared before refilling, because a recycled layout would otherwise keep the
					// previous post's comment views.
					holder.mCommentListLL.removeAllViews();
					
					JSONArray comments = new JSONArray(data.get(position).comments);
					for (int i = 0; i < comments.length(); i++) {
						JSONObject commentJson = comments.getJSONObject(i);
						// Each comment entry has the form {"comment": {...}}, with the text and
						// author inside the inner object.
						String content = new JSONObject(commentJson.optString("comment", "")).optString("text", "");
						JSONObject commentAuthor = new JSONObject(new JSONObject(commentJson.optString("comment", "")).optString("author", ""));
						TextView textView = new TextView(mContext);
						StringBuilder commentText = new StringBuilder();
						// Each comment line is HTML with the author's name in blue and ": text" in
						// grey. It is converted by Html.fromHtml and then given smiley spans.
						commentText.append("<html><font color='#40b6e6'>");
						commentText.append(commentAuthor.optString("name", "")).append("</font>");
						commentText.append("<font color='#737373'>").append(":").append(content).append("</font></html>");
						textView.setText(mParser.addSmileySpans(Html.fromHtml(commentText.toString()),15.0F,15.0F));
						textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						textView.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
						holder.mCommentListLL.addView(textView);
						// Only comments written by the current user get a click handler, which
						// offers to delete that comment by its id (0 if the id is missing).
						if(String.valueOf(commentAuthor.optInt("id")).equals(BaseApplication.getCampus().getUserId())){
							int commentId=new JSONObject(commentJson.optString("comment", "")).optInt("id", 0);
							textView.setOnClickListener(new CommentDeleteClickListener(commentId,position));
						}
					}
					holder.mCommentTextView.setText(""+comments.length());
				} else {
					holder.mCommentTextView.setText("评论");
					holder.mCommentListLL.setVisibility(View.GONE);
				}
				
			}
			
			// 图片
			if (JSONUtils.isJSONObjectArray(data.get(position).photos)) {
				holder.mImageGrid.setVisibility(View.VISIBLE);
				JSONArray photos = new JSONArray(data.get(position).photos);
				ArrayList<String> imageUrls = new ArrayList<String>();
				for (int i = 0; i < photos.length(); i++) {
					JSONObject jsonObj = photos.getJSONObject(i);
					JSONObject photoJson = jsonObj.optJSONObject("photo");
					imageUrls.add(photoJson.optJSONObject("sizes").optString("full", ""));
				}
				ImageAdapter2 imageAdapter = new ImageAdapter2(mContext,imageUrls,holder.mImageGrid);
				holder.mImageGrid.setAdapter(imageAdapter);
				holder.mImageGrid.setOnItemClickListener(new ImageGridItemClickListener(imageUrls));
			} else {
				holder.mImageGrid.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			Log.e(BaseApplication.LOG_TAG, "班级动态信息json解析失败", e);
		}
		
		
		}
		return convertView;
	}

	/**
	 * Toggles a post's text between full length and 10 lines, choosing the direction from the
	 * link's current label. Collapsing shortens the row, so it sends message 4 to scroll back to
	 * this post, whose index it stored in currentIndex.
	 */
	class MoreTextViewClickListener implements OnClickListener {
		View convertView;
		int position;
		MoreTextViewClickListener(View convertView, int position){
			this.convertView=convertView;
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			currentIndex=position;
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder != null) {
				TextView more = (TextView) v;
				if (more.getText().equals("显示更多")) {
					holder.mContentText.setMaxLines(Integer.MAX_VALUE);
					more.setText("收起");
				} else {
					holder.mContentText.setMaxLines(10);
					more.setText("显示更多");
					
					handler.sendEmptyMessage(4);
				}
			}
		}
	}

	private void closeCommentContainer(View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
	}

	class ContentOnLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			return true;
		}

	}

	/**
	 * Opens ImageViewPager with every photo URL of the post and the tapped index, passed under
	 * these two bundle keys, which the receiving activity must read.
	 */
	class ImageGridItemClickListener implements OnItemClickListener {

		private ArrayList<String> imageUrls;

		ImageGridItemClickListener(ArrayList<String> imageUrls) {
			this.imageUrls = imageUrls;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(mContext, ImageViewPager.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", imageUrls);
			bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Each call builds a new non-cancelable spinner into progressDialog and returns it; the
	 * handler then shows it. Only the message text differs between ids. An unknown id returns null
	 * and leaves the field unchanged.
	 */
	protected Dialog createDialog(final int id) {
		switch (id) {
		case DELETE_DIALOG:
			progressDialog = new ProgressDialog(mContext);  
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在删除...");  
			progressDialog.setCancelable(false);
			return progressDialog;
			
		case LIKE_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(mContext);  
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在提交操作...");  
			progressDialog.setCancelable(false);
			return progressDialog;

		case COMMENT_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(mContext);  
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在提交评论...");  
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return null;
	}

	/**
	 * Opens a popup with an input box at the top-left of the window. Sending posts the comment and
	 * appends the server's reply to the post's stored comments.
	 */
	class CommentClickListener implements OnClickListener {
		int position;
		View convertView;
		CommentClickListener(View convertView , int position){
			this.convertView=convertView;
			this.position=position;
		}
		@Override
		public void onClick(View view) {

			closeCommentContainer(convertView);
			View mInputCommentDialog = mInflater.inflate(R.layout.classzone_post_input_comment_dialog, null);
			final EditText mCommentEdt = (EditText) mInputCommentDialog.findViewById(R.id.classzone_post_comment_input_content);
			final Button sendBtn = (Button) mInputCommentDialog.findViewById(R.id.classzone_post_comment_send);

			// Full width and content height. Focusable so the EditText inside can take input.
			mInputCommentWindow = new PopupWindow(mInputCommentDialog, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mInputCommentWindow.setBackgroundDrawable(new ColorDrawable(0));
			mInputCommentWindow.setFocusable(true);
			mInputCommentWindow.showAtLocation(convertView, Gravity.TOP|Gravity.LEFT, 0, 0);

			// The keyboard is requested 500 ms later from a Timer thread, after showAtLocation has
			// returned.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = 
							(InputMethodManager) mCommentEdt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(mCommentEdt, 0);
				}
			}, 500);

			// Send is enabled only while the box holds text; whether it starts disabled depends on
			// the layout.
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
					// The index and text are captured when the user taps send, before the
					// background work reads them.
					currentIndex=position;
					final String commentContent = mCommentEdt.getText().toString();
					RunAsyTask.executeRunable(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(COMMENT_PROGRESS_DIALOG);
							postsApi.comment(new RequestListener() {
								@Override
								public void onIOException(IOException e) {
									Log.e(BaseApplication.LOG_TAG,"发布评论操作失败！",e);
								}
								@Override
								public void onError(CampusException e) {
									Log.e(BaseApplication.LOG_TAG,"发布评论操作失败！",e);
								}
								@Override
								public void onComplete(String response) {
									// The current comments are read from the database copy of the
									// post rather than the list item. The new entry is appended
									// and then written to both copies.
									ClasszonePost post = dbManager.getClasszonePost(data.get(position).id);
									
									try {
										JSONArray comments;
										if (JSONUtils.isJSONObjectArray(post.comments)) {
											comments = new JSONArray(post.comments);
										} else {
											comments = new JSONArray();
										}
										JSONObject responseObj = new JSONObject(response);
										// Wraps the reply as {"comment": reply}, the same shape
										// getView reads for each comment.
										JSONStringer jsonStr = new JSONStringer();
										jsonStr.object();
										jsonStr.key("comment");
										jsonStr.value(responseObj);
										jsonStr.endObject();
										comments.put(new JSONObject(jsonStr.toString()));
										dbManager.updateClasszonePostComments(data.get(position).id,comments.toString());
										data.get(position).comments = comments.toString();
										handler.sendEmptyMessage(3);
									} catch (JSONException e) {
										Log.e(BaseApplication.LOG_TAG,"发表回复json解析失败！",e);
									}
								}
							}, data.get(position).id, commentContent);
							// Message 0 dismisses the spinner after the comment call returns.
							// Failures are only logged, so on failure the popup stays open and
							// nothing else is shown.
							handler.sendEmptyMessage(0);
						}
					});
				}
			});
		}
	}

	private void updateLikes(int index) {
		int visiblePosition = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(index + 1 - visiblePosition);
		ViewHolder holder = (ViewHolder) view.getTag();

		// 点赞人数
		if (!JSONUtils.isJSONObjectArray(data.get(index).likes)) {
			holder.mDivider.setVisibility(View.GONE);
			holder.mLikeLL.setVisibility(View.GONE);
			if (!JSONUtils.isJSONObjectArray(data.get(index).comments)) {
				holder.mCommentLL.setVisibility(View.GONE);
			}
		} else {
			try {
				JSONArray likes = new JSONArray(data.get(index).likes);
				StringBuilder likesNameText = new StringBuilder();
				for (int i = 0; i < likes.length(); i++) {
					JSONObject likeJson = likes.getJSONObject(i);
					JSONObject likeAuthor = new JSONObject(new JSONObject(likeJson.optString("like", "")).optString("author",""));
					likesNameText.append(likeAuthor.optString("name", ""));
					likesNameText.append(",");
				}
				holder.mCommentLL.setVisibility(View.VISIBLE);
				holder.mLikeLL.setVisibility(View.VISIBLE);
				if (JSONUtils.isJSONObjectArray(data.get(index).comments)) {
					holder.mDivider.setVisibility(View.VISIBLE);
				}

				holder.mLikesName.setText(likesNameText.substring(0, likesNameText.length() - 1));

			} catch (JSONException e) {
				Log.e(BaseApplication.LOG_TAG, "班级动态信息json解析失败", e);
			}
		}
		view.setTag(holder);
	}

	private void updateComments(int index) {
		int visiblePosition = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(index + 1 - visiblePosition);
		ViewHolder holder = (ViewHolder) view.getTag();

		try {
			if (!JSONUtils.isJSONObjectArray(data.get(index).likes)) {
				holder.mDivider.setVisibility(View.GONE);
				holder.mLikeLL.setVisibility(View.GONE);
			}
			if (JSONUtils.isJSONObjectArray(data.get(index).comments)) {
				holder.mCommentListLL.setVisibility(View.VISIBLE);
				holder.mCommentListLL.removeAllViews();
				JSONArray comments = new JSONArray(data.get(index).comments);
				if (comments.length() > 0) {
					for (int i = 0; i < comments.length(); i++) {
						JSONObject commentJson = comments.getJSONObject(i);
						String content = new JSONObject(commentJson.optString("comment", "")).optString("text", "");
						JSONObject commentAuthor = new JSONObject(new JSONObject(commentJson.optString("comment", "")).optString("author", ""));
						TextView textView = new TextView(mContext);
						StringBuilder commentText = new StringBuilder();
						commentText.append("<html><font color='#576b95'>");
						commentText.append(commentAuthor.optString("name", "")).append("</font>");
						commentText.append("<font color='#737373'>").append(":").append(content).append("</font></html>");
						textView.setText(mParser.addSmileySpans(Html.fromHtml(commentText.toString()),15.0F,15.0F));
						textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						textView.setBackgroundResource(R.drawable.classzone_post_comment_detail_item_bg);
						holder.mCommentListLL.addView(textView);
						if(commentAuthor.optString("id").equals(BaseApplication.getCampus().getUserId())){
							int commentId=new JSONObject(commentJson.optString("comment", "")).optInt("id", 0);
							textView.setOnClickListener(new CommentDeleteClickListener(commentId, index));
						}
					}
				} else {
					holder.mCommentListLL.setVisibility(View.GONE);
				}
			} else {
				holder.mCommentListLL.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			Log.e(BaseApplication.LOG_TAG, "班级动态 回复 json解析失败", e);
		}
	}

	/**
	 * Toggles the current user's like. If isLiked is true, it finds the user's own like in the
	 * array and deletes it by id; otherwise it sends a like and appends the reply.
	 */
	class CommentLikeClickListener implements OnClickListener {

		View convertView;
		int position;
		CommentLikeClickListener(View convertView, int position){
			this.convertView=convertView;
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			closeCommentContainer(convertView);
			currentIndex=position;
			RunAsyTask.executeRunable(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(LIKE_PROGRESS_DIALOG);
					if (isLiked(data.get(position))) {
						
						final JSONArray likesArray = getCurrentPostLikes(position);
						if (null == likesArray) {
							return;
						}
						String likeId = "";
						// The scan compares each like author's id, as a string, with the current
						// user id. The first match supplies the like id and its array index.
						int selfLikeIndex = -1;
						try {
							for (int i = 0; i < likesArray.length(); i++) {
								JSONObject likeObj = likesArray.getJSONObject(i).optJSONObject("like");
								if (likeObj.has("author")) {
									JSONObject author = new JSONObject(likeObj.optString("author"));
									if (author.has("id")) {
										if(author.optString("id").equals(String.valueOf(BaseApplication.getCampus().getUserId()))){
											likeId = likeObj.optString("id");
											selfLikeIndex = i;
											break;
										}
									}
								}
							}
						} catch (JSONException e) {
							Log.e(BaseApplication.LOG_TAG, "取消喜欢 json解析失败！", e);
						}
						final int selfLikeIndex_temp = selfLikeIndex;
						postsApi.deleteLike(new RequestListener() {
							@Override
							public void onIOException(IOException e) {
								Log.e(BaseApplication.LOG_TAG,"取消喜欢操作失败！",e);
							}
							@Override
							public void onError(CampusException e) {
								Log.e(BaseApplication.LOG_TAG,"取消喜欢操作失败！",e);
							}
							@Override
							public void onComplete(String response) {
								
								// If no own like was found, the index stays -1, the local array is
								// left as it was and only a refresh is requested. For example,
								// likes [A, me, B] with me at index 1 become [A, B].
								if (selfLikeIndex_temp >-1) {
									JSONArray newArray = JSONUtils.removeJSONObject(likesArray,selfLikeIndex_temp);
									data.get(position).likes = newArray.toString();
									dbManager.updateClasszonePostLikes(data.get(position).id, newArray.toString());
								}
								handler.sendEmptyMessage(2);
							}
						}, data.get(position).id, likeId);
						
					} else {
						
						postsApi.like(new RequestListener() {
							@Override
							public void onIOException(IOException e) {
								Log.e(BaseApplication.LOG_TAG,"喜欢说说操作失败！",e);
							}
							@Override
							public void onError(CampusException e) {
								Log.e(BaseApplication.LOG_TAG,"喜欢说说操作失败！",e);
							}
							@Override
							public void onComplete(String response) {
								try {
									// The likes are read again when the reply arrives; null means
									// there are none yet, so a new array is started.
									JSONArray likesArray = getCurrentPostLikes(position);
									if (null == likesArray) {
										likesArray = new JSONArray();
									}
									JSONObject jsonObj = new JSONObject(response);
									JSONStringer jsonStr = new JSONStringer();
									jsonStr.object();
									// Wraps the reply as {"like": reply}, the shape isLiked and
									// getView expect.
									jsonStr.key("like");
									jsonStr.value(jsonObj);
									jsonStr.endObject();
									likesArray.put(new JSONObject(jsonStr.toString()));
									data.get(position).likes = likesArray.toString();
									dbManager.updateClasszonePostLikes(data.get(position).id, likesArray.toString());
								} catch (JSONException e) {
									Log.e(BaseApplication.LOG_TAG,"喜欢说说json解析失败！",e);
								}
								handler.sendEmptyMessage(1);
							}
						}, data.get(position).id);
					}
					handler.sendEmptyMessage(0);
				}
			});
		}
	}

	/**
	 * Returns the post's likes parsed as an array. It returns null when the field is not a JSON
	 * object array or fails to parse, and callers treat null as no likes.
	 */
	private JSONArray getCurrentPostLikes(int position) {
		ClasszonePost currentPost = data.get(position);
		JSONArray likesArray = null;
		try {
			if (JSONUtils.isJSONObjectArray(currentPost.likes)) {
				likesArray = new JSONArray(currentPost.likes);
			}
		} catch (JSONException e) {
			Log.e(BaseApplication.LOG_TAG, "解析喜欢json操作失败！", e);
		}
		return likesArray;
	}

	/**
	 * True when any like's author id, as a string, equals the current user id. A null post,
	 * missing likes or a parse error give false.
	 */
	private boolean isLiked(ClasszonePost currentPost) {
		boolean result = false;
		try {
			if (null != currentPost && JSONUtils.isJSONObjectArray(currentPost.likes)) {
				JSONArray likesArray = new JSONArray(currentPost.likes);
				for (int i = 0; i < likesArray.length(); i++) {
					JSONObject like = likesArray.getJSONObject(i).optJSONObject("like");
					if (like.has("author")) {
						JSONObject author = like.optJSONObject("author");
						if (author.has("id")) {
							if (author.optString("id").equals(String.valueOf(BaseApplication.getCampus() .getUserId()))) {
								result = true;
								break;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(BaseApplication.LOG_TAG, "json解析失败", e);
		}
		return result;
	}
	
	/**
	 * Deletes one of the user's own comments after confirmation. When the server reports status
	 * true, it fetches the post's comments again instead of editing the local array. The fetched
	 * comments replace the whole field in the database and in memory, and message 3 refreshes the
	 * list. A false status does nothing more, and errors are only logged.
	 */
	class CommentDeleteClickListener implements android.view.View.OnClickListener{
		int commentId;
		int position;
		
		public CommentDeleteClickListener(int commentId ,int position) {
			this.commentId=commentId;
			this.position=position;
		}

		@Override
		public void onClick(View view) {
			new AlertDialog.Builder(mContext)
			.setTitle("删除评论")
			.setMessage("确定删除？")
			.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							RunAsyTask.executeRunable(new Runnable() {
								@Override
								public void run() {
									postsApi.deleteComment(new RequestListener() {
										@Override
										public void onIOException(IOException e) {
											Log.e(BaseApplication.LOG_TAG,"删除动态评论操作失败！",e);
										}
										@Override
										public void onError(CampusException e) {
											Log.e(BaseApplication.LOG_TAG,"删除动态评论操作失败！",e);
										}
										@Override
										public void onComplete(String response) {
											Log.i(BaseApplication.LOG_TAG,"删除动态评论:"+response);
											try {
												boolean success = new JSONObject(response).optBoolean("status", false);
												if(success){
													currentIndex=position;
													postsApi.getMoreComments(new RequestListener() {
														@Override
														public void onIOException(IOException e) {
															Log.e(BaseApplication.LOG_TAG,"获取动态评论操作失败！",e);
														}
														@Override
														public void onError(CampusException e) {
															Log.e(BaseApplication.LOG_TAG,"获取动态评论操作失败！",e);
														}
														@Override
														public void onComplete(String response) {
															Log.i(BaseApplication.LOG_TAG,"动态评论:"+response);
															try {
																// The "comments" value is stored exactly as
																// returned, replacing the previous field; if the key
																// is absent, an empty string is stored.
																String comments = new JSONObject(response).optString("comments", "");
																dbManager.updateClasszonePostComments(data.get(position).id,comments);
																data.get(position).comments = comments;
																handler.sendEmptyMessage(3);
															} catch (JSONException e) {
																Log.e(BaseApplication.LOG_TAG,"获取动态评论操作失败！",e);
															}
														}
													}, data.get(position).id);
													
												}
											} catch (JSONException e) {
												Log.e(BaseApplication.LOG_TAG,"删除动态评论操作失败！",e);
											}
										}
									}, commentId);
								}
							});

						}
					}).setNegativeButton("否", null).show();
		}
		
	}
	

	/**
	 * Child views of a post row, cached in the row's tag so getView and the listeners can reach
	 * them without looking them up again.
	 */
	static class ViewHolder {
		ImageView mAvatar;
		TextView mName;
		MyTextView mContentText;
		TextView mMoreTextView;
		TextView mTime;
		GridView mImageGrid;
		LinearLayout mCommentLL;
		LinearLayout mLikeLL;
		TextView mLikesName;
		View mDivider;
		TextView mCommentTextView;
		TextView mLikeTextView;
		LinearLayout mCommentListLL;
		ImageView mRole;
		View bottom_line;
		TextView mDeleteTextView;
	}
	
	/**
	 * Holder for the banner row; only its pager is cached.
	 */
	static class ViewHolder2{
		ViewPager mViewPager;
		
	}
    
	
	/**
	 * The comment input popup. A new one replaces it on each comment tap, and message 3 dismisses
	 * it.
	 */
	private PopupWindow mInputCommentWindow;
	/**
	 * Inserts at index 1, just after the banner placeholder, so the new post is listed first. The
	 * caller must notify the adapter.
	 */
	public void addItem(ClasszonePost post) {
		data.add(1,post);
	}
	/**
	 * Appends after the last post; the caller must notify the adapter.
	 */
	public void addItemEnd(ClasszonePost post) {
		data.add(post);
	}

}

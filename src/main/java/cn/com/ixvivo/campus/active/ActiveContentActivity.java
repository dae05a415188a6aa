/*
 * Shows the posts of one campus activity: a header with the activity's details, a pull-to-refresh
 * list of posts, and, for theme activities, a tab bar that switches between all, class-only and
 * recommended posts. freshData reads the posts for display from the local database.
 * GetActivePostsTask pulls newer or older posts from the server in the background and stores them
 * with their comments and likes, then calls freshData again when a save reported success. Like,
 * comment and delete actions run their API calls on plain threads and report back through
 * MyHandler, which shows or dismisses progress dialogs and reloads the list on the main thread.
 * State shared between these paths includes content_index, current_classzone, mLastView and the
 * likes and comments scratch strings.
 */
package cn.com.ixvivo.campus.active;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.active.ActiveContentAdapter.ViewHolder;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.ActiveAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.service.thread.GetActiveNotifications;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.ImageViewPager;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveContentActivity extends BaseActivity {

	/**
	 * Ids for the managed dialogs built in onCreateDialog. DIALOG_PROGRESS is also used as a
	 * handler message code, because deleteClickListener sends sendEmptyMessage(DIALOG_PROGRESS),
	 * and MyHandler case 1 shows this same dialog.
	 */
	private static final int DIALOG_PROGRESS = 1;
	private static final int LIKE_PROGRESS_DIALOG = 2;
	private static final int COMMENT_PROGRESS_DIALOG = 3;
	/**
	 * Number of posts asked for in each server call, for both newer and older pages; the local
	 * database reads use Integer.MAX_VALUE instead.
	 */
	private static final int PAGE_SIZE = 10;
	private PullToRefreshListView mPostsListView;

	private ArrayList<ActivePost> data;
	private ActiveContentAdapter mAdapter;

	private ImageView msgIv, logo, mRefresh;
	private TextView newMsg, title, time, type, author, join;
	private LinearLayout bottomLL;
	private RelativeLayout allLayout, classzoneLayout, recommendLayout;
	private TextView allText, classzoneText, recommendText;
	private ImageView allImageView, classzoneImageView, recommendImageView;

	/**
	 * Scroll offsets of the pull-to-refresh container, saved whenever scrolling comes to rest and
	 * reapplied with scrollTo at the end of freshData so that a reload does not jump the view.
	 */
	private int scrolledX, scrolledY;
	private int unReadCount;
	private int pageNo;
	private RotateAnimation rotateAnimation;
	private ProgressDialog progressDialog;

	/**
	 * Taken from the "activity_id" intent extra, with 0 when it is missing; every database query
	 * and API call in this class is keyed by it.
	 */
	private int activity_id;
	private int content_index = 1;// 记录当前展示的是哪个，1,全部，2班级，3推荐
	/**
	 * current_classzone is the class id sent as a filter when class posts are fetched. classIndex
	 * is the row checked in the class chooser and indexes both classNames and allClasszones.
	 */
	private int current_classzone = 0;
	private int classIndex = 0;
	/**
	 * allClasszones and classNames are filled together by getActivityClasses, so classNames[i] is
	 * the name of allClasszones.get(i); classNames stays null until a non-empty class list
	 * arrives, and until then the class tab ignores clicks.
	 */
	private ArrayList<Classzone> allClasszones;
	private String[] classNames;
	/**
	 * Scratch results written by the listeners inside getActivePostLikes and getActivePostComments
	 * and returned from there; worker threads share them, which is why both methods are
	 * synchronized.
	 */
	private String likes;
	private String comments;

	private View headerView, loadMoreView;
	private RefreshUI refreshUI;
	private DisplayImageOptions options;

	private PopupWindow mInputCommentWindow;
	/**
	 * The row view whose comment container was last toggled; commentIconClickListener tags it with
	 * its post position so that a later tap on another post can close it.
	 */
	private View mLastView;

	private MyHandler handler;

	/**
	 * Created in init on the main thread, so handleMessage runs there and may touch views. The
	 * weak reference keeps queued messages from holding the activity alive.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<ActiveContentActivity> mOuter;

		public MyHandler(ActiveContentActivity activity) {
			mOuter = new WeakReference<ActiveContentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActiveContentActivity outer = mOuter.get();
			// Codes 1, 3 and 5 open the delete, like and comment progress dialogs; 0 and -1 end a
			// post delete; 2 ends a like or unlike; 4 ends adding or deleting a comment.
			switch (msg.what) {
			case 1:
				outer.showDialog(DIALOG_PROGRESS);
				break;
			case 3:
				outer.showDialog(LIKE_PROGRESS_DIALOG);
				break;
			case 5:
				outer.showDialog(COMMENT_PROGRESS_DIALOG);
				break;
			// Sent only by the post-delete path, on a network error, a server error, a false
			// "status" or unparsable JSON.
			case -1:
				outer.dismissDialog(DIALOG_PROGRESS);
				Toast.makeText(outer, R.string.system_error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 0:
				outer.dismissDialog(DIALOG_PROGRESS);
				outer.freshData();
				Toast.makeText(outer, "删除成功", Toast.LENGTH_SHORT).show();
				break;
			// Sent once the like or unlike call has returned, whether or not it succeeded;
			// freshData then rereads whatever likes the worker stored.
			case 2:// 点赞操作刷新UI
				MyLog.i("test", "msg.obj = " + msg.obj);
				outer.freshData();
				outer.dismissDialog(LIKE_PROGRESS_DIALOG);
				break;
			// Sent after both comment creation and comment deletion; besides the reload it closes
			// the comment input popup if one is still open.
			case 4:
				MyLog.i("test", "msg.obj = " + msg.obj);
				outer.freshData();
				outer.dismissDialog(COMMENT_PROGRESS_DIALOG);
				if (outer.mInputCommentWindow != null
						&& outer.mInputCommentWindow.isShowing())
					outer.mInputCommentWindow.dismiss();
				break;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_posts);
		// The views must be looked up first because init fills the header and builds the list, and
		// setListener attaches handlers to those same views.
		findViewById();
		init();
		setListener();
	}

	/**
	 * Distinct from Activity.findViewById(int), which it calls. The header is inflated with no
	 * parent and only attached to the list later, in init.
	 */
	private void findViewById() {
		mPostsListView = (PullToRefreshListView) findViewById(R.id.active_posts_pullToRefreshListview);
		msgIv = (ImageView) findViewById(R.id.active_post_message_btn);
		bottomLL = (LinearLayout) findViewById(R.id.active_posts_bottom);
		newMsg = (TextView) findViewById(R.id.active_content_header_new_msg);
		allLayout = (RelativeLayout) findViewById(R.id.active_posts_all_tv);
		classzoneLayout = (RelativeLayout) findViewById(R.id.active_posts_classzone_tv);
		recommendLayout = (RelativeLayout) findViewById(R.id.active_posts_recommend_tv);
		allText = (TextView) findViewById(R.id.active_posts_all_tv_text);
		classzoneText = (TextView) findViewById(R.id.active_posts_classzone_text);
		recommendText = (TextView) findViewById(R.id.active_posts_recommend_text);
		allImageView = (ImageView) findViewById(R.id.active_posts_all_tv_image);
		classzoneImageView = (ImageView) findViewById(R.id.active_posts_classzone_image);
		recommendImageView = (ImageView) findViewById(R.id.active_posts_recommend_image);

		// header部分
		headerView = getLayoutInflater().inflate(R.layout.active_posts_head,
				null);
		logo = (ImageView) headerView.findViewById(R.id.active_content_header_logo);
		title = (TextView) headerView
				.findViewById(R.id.active_content_header_title);
		time = (TextView) headerView.findViewById(R.id.active_content_header_time);
		type = (TextView) headerView.findViewById(R.id.active_content_header_type);
		author = (TextView) headerView
				.findViewById(R.id.active_content_header_author);
		join = (TextView) headerView.findViewById(R.id.active_content_header_join);
		mRefresh = (ImageView) findViewById(R.id.active_post_refresh_iv);
		// footer部分
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
	}

	private void init() {
		handler = new MyHandler(this);
		// A spinner for the refresh icon: a full turn about the view's centre every 1000 ms, at
		// constant speed, repeating until onProgressUpdate clears it.
		rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000L);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		// 注册UI刷新广播
		IntentFilter intentFilter = new IntentFilter();
		// Other parts of the app can send "refresh_action_posts" to make this screen reload its
		// posts from the database; the receiver is unregistered in onDestroy.
		intentFilter.addAction("refresh_action_posts");
		refreshUI = new RefreshUI();
		registerReceiver(refreshUI, intentFilter);

		// The activity logo falls back to default_active when its URI is empty or loading fails;
		// images are cached on disc and decoded as RGB_565, which takes 2 bytes per pixel instead
		// of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_active)
				.showImageOnFail(R.drawable.default_active)
				.resetViewBeforeLoading().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		activity_id = getIntent().getIntExtra("activity_id", 0);
		Active active = BaseApplication.getDbManager().getActive(activity_id);
		if (active != null) {
			imageLoader.displayImage(active.logo, logo, options);
			title.setText(active.title);
			String timeStr = Tools.convert2CNString(active.started_at);
			// A finished_at of 0 marks an activity with no end, which is shown as permanently
			// valid. Otherwise both times are converted and joined, giving for example
			// "start-finish".
			if (active.finished_at == 0) {
				timeStr = "永久有效";
			} else {
				long finishTime = Long.valueOf(active.finished_at);
				timeStr = timeStr + "-" + Tools.convert2CNString(finishTime);
			}
			time.setText(timeStr);
			type.setText(active.getAType());
			author.setText("发布人:" + active.author.name);
			// Only a_type 2 (theme activity) shows the bottom tab bar and loads the participating
			// classes on a separate thread, because the class tab depends on them.
			if (active.a_type == 2) {
				// 主题活动
				bottomLL.setVisibility(View.VISIBLE);
				new Thread(getActivityClasses).start();
			}
		}
		// Header and footer are added before freshData calls setAdapter for the first time; on
		// older Android versions ListView throws if addHeaderView is called after an adapter is
		// set.
		ListView postsLv = mPostsListView.getRefreshableView();
		postsLv.addHeaderView(headerView);
		postsLv.addFooterView(loadMoreView);
		loadMoreView.setVisibility(View.GONE);

		// Cached posts are shown first; the task started below then adds anything newer from the
		// server.
		freshData();

		// Both broadcasts are sent after freshData has marked this activity's posts read and
		// cleared its new-content flag in the database.
		Intent intent = new Intent(JPushConfig.REFRESH_UI);
		sendBroadcast(intent);
		Intent intent11 = new Intent("refresh_actions");
		sendBroadcast(intent11);

		// Arguments are (load older, show spinner, filter by class): this fetches the newest page
		// for all classes and spins the refresh icon while it runs.
		new GetActivePostsTask().execute(false, true, false);
		// 同步该活动是否有新内容
		new GetActiveNotifications(this).execute();
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		join.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity is read again from the database on each tap so that the latest
				// is_over value is used; request code 15 makes onActivityResult reload when the
				// sender returns RESULT_OK.
				Active active = BaseApplication.getDbManager().getActive(
						activity_id);
				if (active.is_over == true) {
					Toast.makeText(ActiveContentActivity.this, "活动已经结束",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ActiveContentActivity.this,
							ActiveContentSenderActivity.class);
					intent.putExtra("activity_id", activity_id);
					startActivityForResult(intent, 15);
				}
			}
		});
		newMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 进入活动消息通知
				Intent intent = new Intent(ActiveContentActivity.this,
						ActiveContentMessageActivity.class);
				intent.putExtra("is_all", false);
				intent.putExtra("activity_id", activity_id);
				startActivity(intent);
			}
		});
		allLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the tab that is already selected does nothing, which avoids a pointless
				// reload.
				if (content_index != 1) {
					content_index = 1;
					freshData();
				}
			}
		});
		classzoneLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chooser opens with classIndex checked. Choosing the class already shown on
				// the class tab only closes the dialog; any other choice switches to the class
				// tab, records index and id, and reloads.
				if (classNames != null) {
					new AlertDialog.Builder(ActiveContentActivity.this)
							.setTitle("选择班级")
							.setSingleChoiceItems(classNames, classIndex,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											if (content_index == 2
													&& classIndex == i)
												dialogInterface.dismiss();
											else {
												content_index = 2;
												classIndex = i;
												current_classzone = Integer
														.valueOf(allClasszones
																.get(i).id);
												freshData();
												dialogInterface.dismiss();
											}

										}
									}).setNegativeButton("取消", null).show();
				}
			}
		});
		recommendLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (content_index != 3) {
					content_index = 3;
					freshData();
				}
			}
		});
		msgIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActiveContentActivity.this,
						ActiveContentMessageActivity.class);
				intent.putExtra("is_all", true);
				intent.putExtra("activity_id", activity_id);
				startActivity(intent);
			}
		});
		mPostsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (mLastView != null) {
					ViewHolder holder = (ViewHolder) mLastView.getTag();
					if (holder.mCommentContainer.getVisibility() == View.VISIBLE) {
						holder.mCommentContainer.setVisibility(View.GONE);
					}
				}
			}

		});
		mPostsListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-to-refresh asks for newer posts without the header spinner, since
						// the pull gesture shows its own indicator until onRefreshComplete.
						new GetActivePostsTask().execute(false, false, false);
					}

				});
		mPostsListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Reaching the end of the list shows the load-more footer and asks for
						// posts older than the oldest one stored; onPostExecute hides the footer
						// again.
						loadMoreView.setVisibility(View.VISIBLE);
						new GetActivePostsTask().execute(true, false, false);
					}

				});
		mPostsListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Offsets are recorded only once the list is idle, so mid-fling values are never
				// saved.
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = mPostsListView.getScrollX();
					scrolledY = mPostsListView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id is built only once by showDialog and then reused, and each build overwrites
		// progressDialog. Only the delete dialog has a message; the like and comment dialogs show
		// only the spinner. None of them can be cancelled, so they close only through MyHandler.
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在删除...");
			progressDialog.setCancelable(false);
			return progressDialog;
		case LIKE_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			return progressDialog;
		case COMMENT_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshUI);
		// progressDialog holds whichever of the three dialogs was created last; that one is
		// dismissed here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 15 is the request code used by the join button, so a post sent from the sender screen
		// appears at once.
		if (requestCode == 15 && resultCode == RESULT_OK) {
			freshData();
		}
	}

	/**
	 * 刷新数据
	 */
	private void freshData() {
		// content_index chooses the query: 1 all posts, 2 posts of current_classzone, 3
		// recommended posts; any other value falls back to all posts. The tab highlight is updated
		// to match.
		switch (content_index) {
		case 1:
			data = getData(pageNo);
			changeSelector(content_index);
			break;
		case 2:
			data = getClassData(pageNo, current_classzone);
			changeSelector(content_index);
			break;
		case 3:
			data = getRecommendData(pageNo);
			changeSelector(content_index);
			break;
		default:
			data = getData(pageNo);
			changeSelector(content_index);
			break;
		}
		// Clears the pull-to-refresh "last updated" label so that no stale time is shown.
		mPostsListView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		// 显示新消息
		unReadCount = BaseApplication.getDbManager()
				.getActiveUnreadNotificationCount(activity_id);
		BaseApplication.getDbManager().updateActivePostRead(activity_id);
		BaseApplication.getDbManager().updateActiveIsNewContent(activity_id);
		if (unReadCount > 0) {
			newMsg.setText(String.valueOf(unReadCount));
			newMsg.setVisibility(View.VISIBLE);
		} else {
			newMsg.setVisibility(View.GONE);
		}
		// The adapter and its seven row callbacks are wired only on the first call; later calls
		// swap the list and notify, which keeps the same adapter and its listeners.
		if (mAdapter == null) {
			mAdapter = new ActiveContentAdapter(ActiveContentActivity.this, data);
			mAdapter.setImageItemClickListener(mImageItemClickListener);
			mAdapter.setMoreClickListener(moreClickListener);
			mAdapter.setDeleteClickListener(deleteClickListener);
			mAdapter.setCommentIconClickListener(commentIconClickListener);
			mAdapter.setLikeBtnClickListener(likeBtnClickListener);
			mAdapter.setCommentBtnClickListener(commentBtnClickListener);
			mAdapter.setDeleteCommentClickListener(deleteCommentClickListener);
			mPostsListView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(data);
			mAdapter.notifyDataSetChanged();
		}
		// restore scrolled position
		mPostsListView.scrollTo(scrolledX, scrolledY);
	}

	/**
	 * Highlights the chosen tab's text and icon and clears the other two; values other than 1 to 3
	 * leave the selection as it was.
	 */
	private void changeSelector(int newSelector) {
		switch (newSelector) {
		case 1:
			allText.setSelected(true);
			classzoneText.setSelected(false);
			recommendText.setSelected(false);
			allImageView.setSelected(true);
			classzoneImageView.setSelected(false);
			recommendImageView.setSelected(false);
			break;
		case 2:
			allText.setSelected(false);
			classzoneText.setSelected(true);
			recommendText.setSelected(false);
			allImageView.setSelected(false);
			classzoneImageView.setSelected(true);
			recommendImageView.setSelected(false);
			break;
		case 3:
			allText.setSelected(false);
			classzoneText.setSelected(false);
			recommendText.setSelected(true);
			allImageView.setSelected(false);
			classzoneImageView.setSelected(false);
			recommendImageView.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 从数据库中获取所有数据
	 * 
	 * @param pageNo
	 * @return
	 */
	private ArrayList<ActivePost> getData(int pageNo) {
		// Integer.MAX_VALUE as page size returns every stored post of the activity in one page, as
		// in the two queries below. pageNo is never assigned in this class, so it stays 0 for all
		// three queries.
		return BaseApplication.getDbManager().getActivePosts(activity_id,
				pageNo, Integer.MAX_VALUE);
	}

	/**
	 * 从数据库中获取班级主题活动信息
	 * 
	 * @param pageNo
	 * @param classzone_id
	 * @return
	 */
	private ArrayList<ActivePost> getClassData(int pageNo, int classzone_id) {
		// When no posts of this class are cached, a fetch with the class filter is started in the
		// background; the re-read below happens before it finishes, and the task's onPostExecute
		// calls freshData again once it has saved posts.
		ArrayList<ActivePost> rtv = BaseApplication.getDbManager()
				.getClassActivePosts(activity_id, classzone_id, pageNo,
						Integer.MAX_VALUE);
		// 获取本地缓存没有该班级的数据
		if (rtv == null || rtv.size() == 0) {
			new GetActivePostsTask().execute(false, true, true);
		}
		return BaseApplication.getDbManager().getClassActivePosts(activity_id,
				classzone_id, pageNo, Integer.MAX_VALUE);
	}

	/**
	 * 从数据库中获取所有精华数据
	 * 
	 * @param pageNo
	 * @return
	 */
	private ArrayList<ActivePost> getRecommendData(int pageNo) {
		return BaseApplication.getDbManager().getRecommendActivePosts(
				activity_id, pageNo, Integer.MAX_VALUE);
	}

	/**
	 * 详细按钮
	 * 
	 * @param v
	 */
	public void activeDetail(View v) {
		Intent intent = new Intent(this, ActiveDetailActivity.class);
		intent.putExtra("activity_id", activity_id);
		startActivity(intent);
	}

	/**
	 * 获取参与活动的班级
	 */
	Runnable getActivityClasses = new Runnable() {

		@Override
		public void run() {
			ActiveAPI api = new ActiveAPI(BaseApplication.getCampus()
					.getAccessToken());
			// Runs on its own thread from init. A response without "classzones", or with an empty
			// array, leaves classNames null, so the class tab stays inert.
			api.getActiveClass(activity_id, new RequestListener() {

				@Override
				public void onIOException(IOException e) {
					MyLog.e("CAMPUS", "获取活动的参与班级信息失败", e);
				}

				@Override
				public void onError(CampusException e) {
					MyLog.e("CAMPUS", "获取活动的参与班级信息失败", e);
				}

				@Override
				public void onComplete(String response) {
					try {
						JSONObject respJson = new JSONObject(response);
						if (!respJson.has("classzones")) {
							return;
						}
						Gson gson = new Gson();
						JSONArray classzones = respJson
								.getJSONArray("classzones");
						if (classzones.length() > 0) {
							// 说明参与了活动
							classNames = new String[classzones.length()];
							allClasszones = new ArrayList<Classzone>();
							for (int i = 0; i < classzones.length(); i++) {
								// Each array element is parsed by Gson into a Classzone; its name
								// fills classNames at the same index so that the chooser rows and
								// allClasszones stay aligned.
								Classzone classzone = gson.fromJson(
										classzones.getString(i),
										Classzone.class);
								allClasszones.add(classzone);
								classNames[i] = classzone.name;
							}
						}
					} catch (JSONException e) {
						MyLog.e("CAMPUS", "解析活动的参与班级json信息失败", e);
					}
				}
			});
		}

	};

	/**
	 * Parameters are Boolean flags in the order (load older, show spinner, filter by
	 * current_classzone); a missing flag array keeps all three false. The result is true when
	 * saveActivePost returned true for at least one received post.
	 */
	class GetActivePostsTask extends AsyncTask<Boolean, Boolean, Boolean> {
		boolean exists = false;
		boolean isMaxTime = false;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean isShowProgress = false;
			boolean isGetClasszoneActive = false;
			if (params != null) {
				isMaxTime = params[0];
				isShowProgress = params[1];
				isGetClasszoneActive = params[2];
			}
			// publishProgress hands the spinner start over to onProgressUpdate on the main thread,
			// since doInBackground must not touch views.
			if (isShowProgress) {
				publishProgress(true);
			}
			ActiveAPI api = new ActiveAPI(BaseApplication.getCampus()
					.getAccessToken());
			if (!isMaxTime) {
				// 获取最新关于这个活动的主题活动
				long timeline = BaseApplication.getDbManager()
						.getActivePostLatestTime(activity_id);
				api.getActivePost(activity_id, timeline, PAGE_SIZE,
						isGetClasszoneActive ? current_classzone : null,
						new RequestListener() {

							@Override
							public void onIOException(IOException e) {
								MyLog.e("CAMPUS", "同步主题活动作品内容信息失败", e);
							}

							@Override
							public void onError(CampusException e) {
								MyLog.e("CAMPUS", "同步主题活动作品内容信息失败", e);
							}

							@Override
							public void onComplete(String response) {
								try {
									JSONObject jsonObj = new JSONObject(
											response);
									Gson gson = new Gson();
									if (jsonObj.has("activity_contents")) {
										JSONArray actives = jsonObj
												.getJSONArray("activity_contents");
										for (int i = 0; i < actives.length(); i++) {
											String activeStr = actives
													.getJSONObject(i)
													.getString(
															"activity_content");
											ActivePost post = gson.fromJson(
													activeStr, ActivePost.class);
											// The raw "photos" JSON of each post is kept as a
											// string in photosStr; mImageItemClickListener parses
											// it later to build the full-size image list.
											post.photosStr = actives
													.getJSONObject(i)
													.getJSONObject(
															"activity_content")
													.getString("photos");
											// exists is only ever set to true here, so one
											// successful save among many posts is enough for the
											// caller to reload the list.
											if (BaseApplication.getDbManager()
													.saveActivePost(post)) {
												exists = true;
											}
											// Comments and likes are fetched per post, and only
											// when the post's counts are above zero; a null result
											// (failed fetch) leaves the stored values as they
											// were.
											if (post.comments_count > 0) {
												String activeCommentLikes = getActivePostComments(post.id);
												if (activeCommentLikes != null)
													BaseApplication
															.getDbManager()
															.updateActivePostComments(
																	activeCommentLikes,
																	post.id);
											}
											if (post.likes_count > 0) {
												String activePostLikes = getActivePostLikes(post.id);
												if (activePostLikes != null)
													BaseApplication
															.getDbManager()
															.updateActivePostLikes(
																	activePostLikes,
																	post.id);
											}

										}
									}
								} catch (JSONException e) {
									MyLog.e("CAMPUS", "同步主题活动作品内容信息失败", e);
								}
							}
						});
			} else {
				// 获取更早的主题活动
				long maxTime = BaseApplication.getDbManager()
						.getActivePostOldestTime(activity_id);
				MyLog.i("test", "maxTime = " + maxTime);
				api.getOldActivePost(activity_id, maxTime, PAGE_SIZE,
						isGetClasszoneActive ? current_classzone : null,
						new RequestListener() {

							@Override
							public void onIOException(IOException e) {
								MyLog.e("CAMPUS", "同步主题活动作品内容信息失败", e);
							}

							@Override
							public void onError(CampusException e) {
								MyLog.e("CAMPUS", "同步主题活动作品内容信息失败", e);
							}

							@Override
							public void onComplete(String response) {
								try {
									JSONObject jsonObj = new JSONObject(
											response);
									Gson gson = new Gson();
									if (jsonObj.has("activity_contents")) {
										JSONArray actives = jsonObj
												.getJSONArray("activity_contents");
										for (int i = 0; i < actives.length(); i++) {
											String activeStr = actives
													.getJSONObject(i)
													.getString(
															"activity_content");
											ActivePost post = gson.fromJson(
													activeStr, ActivePost.class);
											post.photosStr = actives
													.getJSONObject(i)
													.getJSONObject(
															"activity_content")
													.getString("photos");
											if (BaseApplication.getDbManager()
													.saveActivePost(post)) {
												exists = true;
											}
											if (post.comments_count > 0) {
												String activeCommentLikes = getActivePostComments(post.id);
												if (activeCommentLikes != null)
													BaseApplication
															.getDbManager()
															.updateActivePostComments(
																	activeCommentLikes,
																	post.id);
											}
											if (post.likes_count > 0) {
												String activePostLikes = getActivePostLikes(post.id);
												if (activePostLikes != null)
													BaseApplication
															.getDbManager()
															.updateActivePostLikes(
																	activePostLikes,
																	post.id);
											}

										}
									}
								} catch (JSONException e) {
									MyLog.e("CAMPUS", "同步主题活动作品内容信息失败", e);
								}
							}
						});
			}
			// exists is read right after the API call has returned, so only saves that the
			// listener made before then count toward the result.
			return exists;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			// The true flag shows the refresh icon and starts the rotation; false stops the
			// rotation and hides the icon.
			boolean isShow = values[0];
			if (isShow) {
				mRefresh.setVisibility(View.VISIBLE);
				mRefresh.startAnimation(rotateAnimation);
			} else {
				mRefresh.clearAnimation();
				mRefresh.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The spinner is hidden and the pull indicator reset on every run, even when nothing
			// was saved. For a load-more that saved nothing, a "no more data" toast is shown.
			publishProgress(false);
			mPostsListView.onRefreshComplete();
			if (isMaxTime && !result) {
				Toast.makeText(ActiveContentActivity.this, "没有更多数据",
						Toast.LENGTH_SHORT).show();
			}
			if (result) {// 刷新UI
				freshData();
			}
			loadMoreView.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

	}

	/**
	 * 刷新UI
	 */
	private class RefreshUI extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from the database only; it does not contact the server.
			freshData();
		}
	}

	OnItemClickListener mImageItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				MyLog.i("CAMPUS",
						"active post image item click position = "
								+ parent.getTag(R.id.active_post_content_image_gv));
				// The image grid carries the index of the post it belongs to under the
				// active_post_content_image_gv tag; the clicked position is the image's index
				// inside that post.
				int postPosition = (Integer) parent
						.getTag(R.id.active_post_content_image_gv);
				ActivePost post = (ActivePost) mAdapter.getItem(postPosition);
				JSONArray array = new JSONArray(post.photosStr);
				ArrayList<String> origin_photos = new ArrayList<String>();
				Gson gson = new Gson();
				// Each element of photosStr is parsed by Gson into a Photos object, and its
				// photo.sizes.full URL is collected in photo order, so the pager opens on the same
				// image that was tapped.
				for (int i = 0; i < array.length(); i++) {
					Photos photos = gson.fromJson(array.getString(i),
							Photos.class);
					origin_photos.add(photos.photo.sizes.full);
				}
				Intent intent = new Intent(ActiveContentActivity.this,
						ImageViewPager.class);
				Bundle bundle = new Bundle();
				// The list of URLs and the start index go to ImageViewPager under these two bundle
				// keys.
				bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", origin_photos);
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "活动内容图片json解析失败", e);
			}
		}

	};

	View.OnClickListener moreClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ListView lv = mPostsListView.getRefreshableView();
			int visiblePosition = lv.getFirstVisiblePosition();
			int position = (Integer) v.getTag(R.id.active_post_more_info_tv);
			// The row view is found by its on-screen index: header count plus post position minus
			// first visible position. With 1 header, post 5 and first visible position 3, the row
			// is child 1 + 5 - 3 = 3.
			View parent = lv.getChildAt(lv.getHeaderViewsCount() + position
					- visiblePosition);
			ViewHolder holder = (ViewHolder) parent.getTag();
			if (holder != null) {
				TextView more = (TextView) v;
				// The label decides the direction: the "show more" label expands the text to
				// unlimited lines, any other label collapses it back to 10 lines and scrolls to
				// the post.
				if (more.getText().equals("显示更多")) {
					holder.mContentText.setMaxLines(Integer.MAX_VALUE);
					more.setText("收起");
				} else {
					holder.mContentText.setMaxLines(10);
					more.setText("显示更多");
					lv.setSelection(position);
				}
			}
		}

	};

	View.OnClickListener deleteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final ActiveAPI api = new ActiveAPI(BaseApplication.getCampus()
					.getAccessToken());
			// The delete button's tag holds the post position; the post is resolved now, so the
			// confirm dialog acts on that post even if the list changes.
			final int position = (Integer) v.getTag(R.id.active_post_delete);
			final ActivePost post = (ActivePost) mAdapter.getItem(position);

			new AlertDialog.Builder(ActiveContentActivity.this)
					.setTitle("删除")
					.setMessage("确定删除活动作品？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new Thread(new Runnable() {

										@Override
										public void run() {
											// Shows the delete progress dialog. On success the
											// post is removed from the local database before
											// message 0, so the reload that follows no longer
											// lists it.
											handler.sendEmptyMessage(DIALOG_PROGRESS);
											api.deleteActivePost(post.id,
													new RequestListener() {

														@Override
														public void onIOException(
																IOException e) {
															handler.sendEmptyMessage(-1);
															MyLog.e("CAMPUS",
																	"删除活动作品操作失败！",
																	e);
														}

														@Override
														public void onError(
																CampusException e) {
															handler.sendEmptyMessage(-1);
															MyLog.e("CAMPUS",
																	"删除活动作品操作失败！",
																	e);
														}

														@Override
														public void onComplete(
																String response) {
															MyLog.i("CAMPUS",
																	"删除活动作品:"
																			+ response);
															try {
																boolean success = new JSONObject(
																		response)
																		.optBoolean(
																				"status",
																				false);
																// A missing "status" key is treated as false and
																// reported through message -1 like any other
																// failure.
																if (success) {
																	BaseApplication
																			.getDbManager()
																			.deleteActivePost(
																					post.id);
																	Message msg = new Message();
																	msg.what = 0;
																	msg.obj = position;
																	handler.sendMessage(msg);
																} else {
																	handler.sendEmptyMessage(-1);
																}
															} catch (JSONException e) {
																handler.sendEmptyMessage(-1);
																MyLog.e("CAMPUS",
																		"删除活动作品操作失败！",
																		e);
															}

														}
													});
										}
									}).start();

								}
							}).setNegativeButton("否", null).show();

		}

	};

	/**
	 * Toggles the like/comment container of a post row and closes the one left open on another
	 * row.
	 */
	View.OnClickListener commentIconClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ListView lv = mPostsListView.getRefreshableView();
			int visiblePosition = lv.getFirstVisiblePosition();
			final int position = (Integer) v
					.getTag(R.id.active_post_comment_icon);
			// The previous row is closed only when it belongs to a different post; a second tap on
			// the same post falls through to the toggle below.
			if (mLastView != null
					&& position != ((Integer) mLastView
							.getTag(R.id.active_post_comment_icon)).intValue()) {
				ViewHolder holder = (ViewHolder) mLastView.getTag();
				if (holder.mCommentContainer.getVisibility() == View.VISIBLE) {
					holder.mCommentContainer.setVisibility(View.GONE);
				}
			}
			ActivePost post = (ActivePost) mAdapter.getItem(position);
			View parent = lv.getChildAt(lv.getHeaderViewsCount() + position
					- visiblePosition);
			mLastView = parent;
			// The post position is stored on the row so that the next tap can tell whether the
			// open container belongs to the same post.
			mLastView.setTag(R.id.active_post_comment_icon, position);
			ViewHolder holder = (ViewHolder) parent.getTag();
			if (holder != null) {
				// The like button text is set from getLikedId: "liked" when the current user's
				// like is found in like_str, otherwise "like".
				if (getLikedId(post) > 0) {
					holder.mLikeTextViewBtn
							.setText(getString(R.string.sns_has_liked));
				} else {
					holder.mLikeTextViewBtn
							.setText(getString(R.string.sns_like));
				}
				if (holder.mCommentContainer.getVisibility() == View.GONE) {
					holder.mCommentContainer.setVisibility(View.VISIBLE);
				} else {
					holder.mCommentContainer.setVisibility(View.GONE);
				}
			}
		}

	};

	View.OnClickListener likeBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The position comes from the like button's tag and the row is found with the same
			// header/first-visible index sum as in moreClickListener. The container is closed
			// before the request starts.
			final int position = (Integer) v.getTag(R.id.active_post_like_tv);
			ListView lv = mPostsListView.getRefreshableView();
			final int visiblePosition = lv.getFirstVisiblePosition();
			View parent = lv.getChildAt(lv.getHeaderViewsCount() + position
					- visiblePosition);
			ViewHolder holder = (ViewHolder) parent.getTag();
			if (holder != null) {
				holder.mCommentContainer.setVisibility(View.GONE);
				final ActivePost post = (ActivePost) mAdapter.getItem(position);
				final ActiveAPI api = new ActiveAPI(BaseApplication
						.getCampus().getAccessToken());
				// A positive id means the current user has already liked this post, so the tap
				// removes that like; -1 means the tap adds one.
				final int likeId = getLikedId(post);
				final Message msg = new Message();
				msg.what = 2;
				// msg.obj (the first visible position) is only logged by MyHandler. The message is
				// built once and sent by whichever thread runs, after the API call returns.
				msg.obj = visiblePosition;
				// Opens the like progress dialog; message 2, sent after the request, closes it
				// again.
				handler.sendEmptyMessage(3);
        if(likeId>0){
        	new Thread(new Runnable() {

						@Override
						public void run() {
							api.deleteLike(post.id, likeId,
									new RequestListener() {

										@Override
										public void onIOException(IOException e) {
											MyLog.e("CAMPUS", "取消赞操作失败！", e);
										}

										@Override
										public void onError(CampusException e) {
											MyLog.e("CAMPUS", "取消赞操作失败！", e);
										}

										@Override
										public void onComplete(String response) {
											try {
												boolean status = new JSONObject(
														response)
														.getBoolean("status");
												// After a confirmed removal the post's likes are
												// fetched again and stored; an empty string is also
												// stored here, so a post whose last like was removed
												// ends up with no likes.
												if (status) {
													String activePostLikes = getActivePostLikes(post.id);
													MyLog.i("test",
															"删除成功后，本活动内容的赞信息："
																	+ activePostLikes);
													if (activePostLikes != null)
														BaseApplication
																.getDbManager()
																.updateActivePostLikes(
																		activePostLikes,
																		post.id);
												}
											} catch (JSONException e) {
												MyLog.e("CAMPUS", "取消赞操作失败！",
														e);
											}
										}
									});
							handler.sendMessage(msg);
						}

					}).start();
				} else {
					new Thread(new Runnable() {

						@Override
						public void run() {
							api.likeActivePost(post.id, new RequestListener() {

								@Override
								public void onIOException(IOException e) {
									MyLog.e("CAMPUS", "赞操作失败！", e);
								}

								@Override
								public void onError(CampusException e) {
									MyLog.e("CAMPUS", "赞操作失败！", e);
								}

								@Override
								public void onComplete(String response) {
									try {
										boolean exists = new JSONObject(
												response).has("id");
										if (exists) {
											String activePostLikes = getActivePostLikes(post.id);
											// Unlike the unlike path, an empty likes string is not
											// stored here; only a successful, non-empty fetch
											// replaces the saved likes.
											if (!TextUtils
													.isEmpty(activePostLikes)) {
												BaseApplication
														.getDbManager()
														.updateActivePostLikes(
																activePostLikes,
																post.id);
											}
										}
									} catch (JSONException e) {
										MyLog.e("CAMPUS", "赞操作失败！", e);
									}
								}
							});
							handler.sendMessage(msg);
						}

					}).start();
				}

			}
		}
	};

	View.OnClickListener commentBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ListView lv = mPostsListView.getRefreshableView();
			int visiblePosition = lv.getFirstVisiblePosition();
			final int position = (Integer) v
					.getTag(R.id.active_post_comment_tv);
			final ActivePost post = (ActivePost) mAdapter.getItem(position);
			// The list scrolls so the commented post is at the top, but the row lookup below uses
			// the first visible position read before that scroll.
			lv.setSelection(lv.getHeaderViewsCount() + position);
			View parent = lv.getChildAt(lv.getHeaderViewsCount() + position
					- visiblePosition);
			ViewHolder holder = (ViewHolder) parent.getTag();
			if (holder != null) {
				holder.mCommentContainer.setVisibility(View.GONE);

				View mInputCommentDialog = LayoutInflater.from(
						ActiveContentActivity.this).inflate(
						R.layout.classzone_post_input_comment_dialog, null);
				final EditText mCommentEdt = (EditText) mInputCommentDialog
						.findViewById(R.id.classzone_post_comment_input_content);
				final Button sendBtn = (Button) mInputCommentDialog
						.findViewById(R.id.classzone_post_comment_send);

				//设置输入框为可获焦
				mInputCommentWindow = new PopupWindow(mInputCommentDialog,
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// A background drawable is set, which PopupWindow needs on older platform versions
				// to close on back or on an outside touch; setFocusable lets the EditText inside
				// receive key input.
				mInputCommentWindow.setBackgroundDrawable(new ColorDrawable(
						0x00000000));
				mInputCommentWindow.setFocusable(true);

				mInputCommentWindow.showAtLocation(parent, Gravity.LEFT
						| Gravity.TOP, 0, 0);
				// 弹出软键盘
				Timer timer = new Timer();
				// The keyboard request is delayed 500 ms so that the popup is attached and the
				// edit field can take focus first.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						((InputMethodManager) mCommentEdt.getContext()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE))
								.showSoftInput(mCommentEdt, 0);
					}
				}, 500);

				// The send button is enabled only while the field holds text, so an empty comment
				// cannot be sent once the user has typed and cleared it.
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

				sendBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final ActiveAPI api = new ActiveAPI(BaseApplication
								.getCampus().getAccessToken());
						final String commentContent = mCommentEdt.getText()
								.toString();
						// Shows the comment progress dialog; message 4, sent after the request
						// returns, closes it and the input popup and reloads the list.
						handler.sendEmptyMessage(5);
						new Thread(new Runnable() {

							@Override
							public void run() {
								final Message msg = new Message();
								msg.what = 4;
								msg.obj = position;
								api.createActivePostComment(post.id,
										commentContent, new RequestListener() {

											@Override
											public void onIOException(
													IOException e) {
												MyLog.e("CAMPUS", "发布评论操作失败！",
														e);
											}

											@Override
											public void onError(
													CampusException e) {
												MyLog.e("CAMPUS", "发布评论操作失败！",
														e);
											}

											@Override
											public void onComplete(
													String response) {
												try {
													boolean exists = new JSONObject(
															response)
															.has("id");
													// A response holding an "id" counts as a created
													// comment; the post's comments are then fetched
													// again and stored so that the reload shows the new
													// one.
													if (exists) {
														String commentStr = getActivePostComments(post.id);
														if (commentStr != null)
															BaseApplication
																	.getDbManager()
																	.updateActivePostComments(
																			commentStr,
																			post.id);
													}
												} catch (JSONException e) {
													MyLog.e("CAMPUS",
															"发表回复json解析失败！", e);
												}
											}
										});
								handler.sendMessage(msg);
							}

						}).start();
					}
				});
			}
		}
	};

	OnLongClickListener deleteCommentClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// The comment view carries two tags: the post position and the comment id to delete.
			final int position = (Integer) v
					.getTag(R.id.active_post_comment_ll);
			final int commentId = (Integer) v
					.getTag(R.id.active_post_comment_list_ll);
			final ActivePost post = (ActivePost) mAdapter.getItem(position);
			final ActiveAPI api = new ActiveAPI(BaseApplication
					.getCampus().getAccessToken());
			new AlertDialog.Builder(ActiveContentActivity.this)
					.setTitle("删除评论")
					.setMessage("确定删除？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Reuses message codes 5 and 4 from comment creation, so the
									// same progress dialog covers deletion and the reload follows
									// when the call returns.
									handler.sendEmptyMessage(5);
									new Thread(new Runnable() {

										@Override
										public void run() {
											final Message msg = new Message();
											msg.what = 4;
											msg.obj = position;
											api.deleteComment(post.id,
													commentId,
													new RequestListener() {

														@Override
														public void onIOException(
																IOException e) {
															MyLog.e("CAMPUS",
																	"删除活动作品评论操作失败！",
																	e);
														}

														@Override
														public void onError(
																CampusException e) {
															MyLog.e("CAMPUS",
																	"删除活动作品评论操作失败！",
																	e);
														}

														@Override
														public void onComplete(
																String response) {
															MyLog.i("CAMPUS",
																	"删除活动作品评论:"
																			+ response);
															try {
																boolean success = new JSONObject(
																		response)
																		.optBoolean(
																				"status",
																				false);
																// A missing "status" key counts as failure, and the
																// stored comments stay unchanged.
																if (success) {
																	String commentStr = getActivePostComments(post.id);
																	if (commentStr != null)
																		BaseApplication
																				.getDbManager()
																				.updateActivePostComments(
																						commentStr,
																						post.id);
																}
															} catch (JSONException e) {
																MyLog.e("CAMPUS",
																		"删除活动作品评论操作失败！",
																		e);
															}

														}
													});
											handler.sendMessage(msg);
										}
									}).start();
								}
							}).setNegativeButton("否", null).show();
			// Returning false leaves the long press unconsumed, so a click listener on the same
			// view may still receive the event.
			return false;
		}
	};

	/**
	 * 获取赞信息的回调
	 * 
	 * @param post_id
	 * @return
	 */
	private synchronized String getActivePostLikes(int post_id) {
		// likes is reset first so that a failed call returns null rather than a value left over
		// from an earlier post. The listener fills it while the API call runs, and synchronized
		// keeps two threads from mixing up their reset and read.
		likes = null;
		ActiveAPI api = new ActiveAPI(BaseApplication.getCampus()
				.getAccessToken());
		api.getActivePostLikes(post_id, new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "获取活动内容的赞失败！", e);
			}

			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "获取活动内容的赞失败！", e);
			}

			@Override
			public void onComplete(String response) {
				try {
					JSONObject likeResp = new JSONObject(response);
					if (likeResp.has("likes")) {
						likes = likeResp.getString("likes");
					} else {
						likes = "";
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "获取活动内容的赞失败！", e);
				}
			}
		});
		// Returns the "likes" value for this post, or "" if that key is absent, or null if the
		// call fails or the JSON does not parse.
		return likes;
	}

	/**
	 * 获取评论信息的回调
	 * 
	 * @param post_id
	 * @return
	 */
	private synchronized String getActivePostComments(int post_id) {
		// Same pattern as getActivePostLikes: comments is cleared, the listener fills it during
		// the call, and the lock keeps concurrent callers from seeing each other's result.
		comments = null;
		ActiveAPI api = new ActiveAPI(BaseApplication.getCampus()
				.getAccessToken());
		api.getActivePostComments(post_id, new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "获取活动内容的评论信息失败！", e);
			}

			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "获取活动内容的评论信息失败！", e);
			}

			@Override
			public void onComplete(String response) {
				try {
					JSONObject commentResp = new JSONObject(response);
					if (commentResp.has("comments")) {
						comments = commentResp.getString("comments");
					} else {
						comments = "";
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "获取活动内容的评论信息失败！", e);
				}
			}
		});
		// Same contract as getActivePostLikes: the comments, "" when the response has no
		// "comments" key, null on any failure.
		return comments;
	}

	/**
	 * 获取本人赞的id，只能取消本人的赞
	 * 
	 * @param post
	 * @return
	 */
	private int getLikedId(ActivePost post) {
		// Returns -1 for a null post, a like_str that is not an array of JSON objects, unparsable
		// JSON, or when no like belongs to the current user.
		if (post != null) {
			try {
				if (JSONUtils.isJSONObjectArray(post.like_str)) {
					JSONArray likesArray = new JSONArray(post.like_str);
					for (int i = 0; i < likesArray.length(); i++) {
						JSONObject liker = likesArray.getJSONObject(i)
								.optJSONObject("like");
						if (liker.has("author")) {
							// Each element is expected to hold a "like" object with an "author".
							// For example, with like_str [{"like":{"id":42,"author":{"id":7}}}]
							// and a current user id of 7, the method returns 42; for user 8 it
							// returns -1.
							if (liker.getJSONObject("author").optInt("id") == BaseApplication
									.getCampus().getUserId()) {
								return liker.optInt("id", -1);
							}
						}
					}
				}
			} catch (JSONException e) {
				MyLog.e("CAMPUS", "json解析失败", e);
			}
		}
		return -1;
	}
}

/*
 * Shows the posts of the user's classes, read from the local database ten at a time, with a class
 * filter when there is more than one class, pull-to-refresh, scroll-to-load-more and a button that
 * opens the post sender. On creation it marks class-zone messages read, broadcasts a UI refresh
 * and loads page 0 from the database. It then starts a background sync that fetches each class's
 * posts through ClasszonesAPI and stores them via DbManager. The background threads change views
 * only by posting numbered messages to MyHandler, which redraws on the UI thread. The shared field
 * classId decides every database query: a real id selects one class, while null, empty or "0"
 * selects all classes.
 */
package cn.com.ixvivo.campus.classzones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.BaseHandler;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.http.api.PostsAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.PullDownView;
import cn.com.ixvivo.campus.ui.activity.ClasszonePostSender;
import cn.com.ixvivo.campus.ui.adapter.ClasszonePostsAdapter;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;

public class ClasszonePosts extends BaseActivity implements AbsListView.OnScrollListener {
	private MyHandler handler;

	private TextView mClassName;
	private ImageView mClassSelector;
	private ListView mPostsList;
	private PullDownView mPullDownView;
	private ClasszonePostsAdapter mAdapter;
	private Button mPhotoBtn;

	private View loadMoreView;// 加载更多进度条
	/**
	 * Initial page handed to the adapter; later appends go to mAdapter.data, and freshData
	 * replaces the adapter's list rather than this one.
	 */
	private ArrayList<ClasszonePost> data;
	/**
	 * Current filter: a real class id shows one class, while null, "" or "0" makes getData and
	 * setWallpaper treat it as all classes.
	 */
	private String classId;
	/**
	 * Zero-based page of PAGE_SIZE posts last loaded; loadMore advances it and freshData resets it
	 * to 0.
	 */
	private int pageNo;
	private static final int PAGE_SIZE = 10;
	/**
	 * Index into classNames and classIds; 0 is the all-classes entry, so the dialog starts there.
	 */
	private int classIndex = 0; // 班级选择索引
	/**
	 * Built only when the user has more than one class, with slot 0 reserved for all classes;
	 * three classes give arrays of length 4, and class i sits at i + 1.
	 */
	private String[] classNames, classIds;

	private static final int REQUEST_SENDER = 100;
	/**
	 * Message code for ending the pull-down state, kept apart from the codes 0, 1, 2 and 100 that
	 * MyHandler also handles.
	 */
	private static final int ON_REFRESH_COMPLETE = 1001;
	private ImageView mRefresh;
	private RotateAnimation rotateAnimation;

	/* 页面状态 */
	private int visibleLastIndex = 0; // 最后的可视项索引

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.classzone_posts);
		// Order matters: init reads the views found here, and setListener uses the handler, class
		// arrays and adapter that init creates.
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mClassName = (TextView) findViewById(R.id.classzone_post_classname);
		mClassSelector = (ImageView) findViewById(R.id.classzone_post_class_selector);
		mPostsList = (ListView) findViewById(R.id.classzone_posts_listview);
		mPhotoBtn = (Button) findViewById(R.id.classzone_post_photo_btn);
		mPullDownView = (PullDownView) findViewById(R.id.classzone_posts_pulldownview);
		mRefresh = (ImageView) findViewById(R.id.classzone_post_refresh_iv);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
	}

	private void init() {
		handler = new MyHandler(this);

		// 设置为消息已读
		DbManager dbManager = BaseApplication.getDbManager();
		// Marks this user's class-zone messages read before the list is shown.
		dbManager.updateSmsReadState(
				String.valueOf(BaseApplication.getCampus().getUserId()),
				Sms.ContentType.Classzones.getValue());

		// 如果只有一个班级
		if (BaseApplication.getCampus().getClasszones() != null
				&& BaseApplication.getCampus().getClasszones().size() == 1) {
			mClassName.setText(BaseApplication.getCampus().getClasszones()
					.get(0).name);
		}

		// 发送广播，清除通知
		Intent refresh = new Intent(JPushConfig.REFRESH_UI);
		sendBroadcast(refresh);

		pageNo = 0;
		// With no classes at all, classId stays null, so getData falls to the all-classes branch,
		// and the post button is hidden.
		if (BaseApplication.getCampus().getClasszones() != null
				&& BaseApplication.getCampus().getClasszones().size() > 0) {
			if (BaseApplication.getCampus().getClasszones().size() == 1) {
				classId = BaseApplication.getCampus().getClasszones().get(0).id;
				mClassSelector.setVisibility(View.GONE);
			} else {
				// An empty id means all classes until the user picks one from the dialog.
				classId = "";
				mClassSelector.setVisibility(View.VISIBLE);
				List<Classzone> classzones = BaseApplication.getCampus()
						.getClasszones();
				classNames = new String[classzones.size() + 1];
				classNames[0] = "所有";
				classIds = new String[classzones.size() + 1];
				classIds[0] = "0";// 0代表所有

				for (int i = 0; i < classzones.size(); i++) {
					classNames[i + 1] = classzones.get(i).name;
					classIds[i + 1] = classzones.get(i).id;
				}
			}
		} else {
			mPhotoBtn.setVisibility(View.GONE);
		}
		// The footer is attached hidden and becomes visible only when a scroll settles at the end
		// of the list.
		mPostsList.addFooterView(loadMoreView);
		loadMoreView.setVisibility(View.GONE);

		mPullDownView.mListView = mPostsList;
		mPullDownView.init(this);
		setWallpaper();

		// 动画设置
		rotateAnimation = new RotateAnimation(0f, 359f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0,
				40);
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setDuration(500);

		PostsAPI postsApi = new PostsAPI();

		// Cached posts are read synchronously, so the list fills before the network sync started
		// below has returned anything.
		data = getData(pageNo);
		mAdapter = new ClasszonePostsAdapter(this, data,
				BaseApplication.getDbManager(), postsApi, classId);
		mAdapter.setListView(mPostsList);
		mPullDownView.setAdapter(mAdapter);
		// Runs the first sync off the UI thread; its messages 1 and 0 show the spinner and then
		// reload page 0.
		new Thread(synLastClasszonePostsThread).start();
	}

	/**
	 * Reloads the first page for the current classId and replaces the adapter's list, so any pages
	 * appended by loadMore are dropped.
	 */
	private void freshData() {
		pageNo = 0;
		// Message 2 removes the footer once a page comes back empty; it is put back here so paging
		// works again after a refresh or class change.
		if (mPostsList.getFooterViewsCount() == 0) {
			mPostsList.addFooterView(loadMoreView);
			loadMoreView.setVisibility(View.GONE);
		}
		ArrayList<ClasszonePost> newData = getData(0);
		setWallpaper();
		mAdapter.setData(newData);
		mAdapter.notifyDataSetInvalidated();
	}

	private void setWallpaper() {
		// A wallpaper is set only for a single class; choosing all classes keeps whatever
		// wallpaper was shown before.
		if (classId != null && classId.trim().length() != 0
				&& !classId.equals("0")) {
			mPullDownView.setWallpaper(BaseApplication.getCampus()
					.getClasszonesWallpaper(classId));
		}
	}

	private void setListener() {
		mClassSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Choosing an entry stores its index and posts message 100, whose handler updates
				// the title and classId and reloads.
				new AlertDialog.Builder(ClasszonePosts.this)
						.setTitle("选择班级")
						.setSingleChoiceItems(classNames, classIndex,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface, int i) {
										classIndex = i;
										dialogInterface.dismiss();
										handler.sendEmptyMessage(100);
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		// The class name opens the same dialog, but only when there is more than one class to
		// choose from.
		if (BaseApplication.getCampus().getClasszones() != null
				&& BaseApplication.getCampus().getClasszones().size() > 1) {
			mClassName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					new AlertDialog.Builder(ClasszonePosts.this)
							.setTitle("选择班级")
							.setSingleChoiceItems(classNames, classIndex,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											classIndex = i;
											dialogInterface.dismiss();
											handler.sendEmptyMessage(100);
										}
									}).setNegativeButton("取消", null).show();
				}
			});
		}

		mPostsList.setOnScrollListener(this);
		mPhotoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bntCamera();
			}
		});

		// ------拉动listview
		mPullDownView.setonRefreshListener(new PullDownView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 在此处理刷新
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						refreshClasszonesPost();
						handler.sendEmptyMessage(0);
						Message message = handler
								.obtainMessage(ON_REFRESH_COMPLETE);
						handler.sendMessage(message);
					}
				});
				thread.start();
			}
		});

	}

	/**
	 * Passes the current classId to the sender; it may be null or empty when all classes are
	 * shown.
	 */
	private void bntCamera() {
		Intent intent = new Intent(ClasszonePosts.this,
				ClasszonePostSender.class);

		intent.putExtra("classId", classId);
		startActivityForResult(intent, REQUEST_SENDER);
	}

	/**
	 * 回调函数，直接刷新UI
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SENDER:
			if (resultCode == Activity.RESULT_OK) {
				// The sender returns the new post's id; the post is read from the database by that
				// id and inserted at position 1, after the first entry, without a full reload.
				String id = data.getStringExtra("id");
				if (!TextUtils.isEmpty(id)) {
					ClasszonePost post = BaseApplication.getDbManager()
							.getClasszonePost(id);
					mAdapter.data.add(1, post);
					mAdapter.notifyDataSetInvalidated();
				}
			}
			break;
		}
	}

	/**
	 * 加载初始化数据
	 * 
	 * @param pageNo
	 *            页码
	 */
	private ArrayList<ClasszonePost> getData(int pageNo) {
		if (classId != null && classId.trim().length() != 0
				&& !classId.equals("0")) {
			return BaseApplication.getDbManager().getClasszonePosts(classId,
					pageNo, PAGE_SIZE);
		} else {
			// 为空则查所有的班级
			return BaseApplication.getDbManager().getClasszonePosts(
					BaseApplication.getCampus().getClasszones(), pageNo,
					PAGE_SIZE);
		}

	}

	/**
	 * 加载更多数据，并且追加到listView数据后面
	 * 
	 * @return 新加载的条数
	 */
	private int loadMore() {
		pageNo++;
		ArrayList<ClasszonePost> more_data = getData(pageNo);

		int count = 0;
		if (more_data != null && more_data.size() != 0) {
			mAdapter.data.addAll(more_data);
			mAdapter.notifyDataSetChanged();
			count = more_data.size();
		}
		return count;
	}

	/**
	 * 消息处理
	 */
	private static class MyHandler extends BaseHandler<ClasszonePosts> {

		public MyHandler(ClasszonePosts t) {
			super(t);
		}

		@Override
		public void handleMessage(Message msg) {
			ClasszonePosts outer = getOuter();
			switch (msg.what) {
			case 0:
				outer.mRefresh.clearAnimation();
				outer.mRefresh.setVisibility(View.GONE);
				outer.freshData();
				break;
			case 1:
				outer.mRefresh.setVisibility(View.VISIBLE);
				outer.mRefresh.startAnimation(outer.rotateAnimation);
				break;
			case 2:// 加载更多
				int more_count = outer.loadMore();

				// 更新界面
				outer.loadMoreView.setVisibility(View.GONE);

				// Removing the footer stops the end-of-list check from queuing more loads until
				// freshData adds it back.
				if (more_count == 0) { // 没有更多数据
					Toast.makeText(outer, "没有更多数据", Toast.LENGTH_SHORT).show();
					outer.mPostsList.removeFooterView(outer.loadMoreView);
				}
				break;
			case 100:
				// Index 0 is the all-classes entry; it sets classId to "" rather than classIds[0],
				// and getData treats both the same.
				if (outer.classIndex != 0) {
					outer.mClassName.setText(outer.classNames[outer.classIndex]);
					outer.classId = outer.classIds[outer.classIndex];
					outer.freshData();
				} else {
					outer.mClassName.setText(outer.getResources().getText(
							R.string.classzone_activity));
					outer.classId = "";
					outer.freshData();
				}
				break;
			case ON_REFRESH_COMPLETE:
				outer.mPullDownView.onRefreshComplete();
				break;
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * refresh latest classzone posts from api
	 */
	Runnable synLastClasszonePostsThread = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			refreshLastClasszonesPost();
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Issues one request per class and stores each returned post. It then starts
	 * synClasszonePostsThread, which runs a full sync only when the campus reports one is due.
	 */
	private void refreshLastClasszonesPost() {
		ClasszonesAPI classzonesApi = new ClasszonesAPI();
		List<Classzone> classzones = BaseApplication.getCampus()
				.getClasszones();
		if (classzones == null || classzones.size() <= 0) {
			return;
		}
		for (final Classzone classzone : classzones) {
			classzonesApi.getClasszonePosts(new RequestListener() {

				@Override
				public void onIOException(IOException e) {
					MyLog.e("CAMPUS", "同步班级动态失败", e);
				}

				@Override
				public void onError(CampusException e) {
					MyLog.e("CAMPUS", "同步班级动态失败", e);
				}

				@Override
				public void onComplete(String response) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						// Expected body: a status_messages array whose items each wrap a post
						// under status_message; a body without that key stores nothing.
						if (jsonObj.has("status_messages")) {
							JSONArray jsonArray = new JSONArray(
									jsonObj.optString("status_messages", ""));
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject messageDetail = jsonArray
										.getJSONObject(i).optJSONObject(
												"status_message");
								ClasszonePost classzonePost = new ClasszonePost();
								classzonePost.id = messageDetail.optString(
										"id", "");
								classzonePost.classId = messageDetail
										.optString("classzone_id", "");
								// 存json对象
								classzonePost.message = messageDetail
										.toString();
								classzonePost.createTime = Long
										.parseLong(messageDetail.optString(
												"created_at", ""));
								classzonePost.updateTime = Long
										.parseLong(messageDetail.optString(
												"updated_at", ""));
								classzonePost.comments = messageDetail
										.optString("comments", "");
								classzonePost.likes = messageDetail.optString(
										"likes", "");
								classzonePost.photos = messageDetail.optString(
										"photos", "");
								// 保存到数据库
								DbManager dbManager = BaseApplication
										.getDbManager();
								// Posts are skipped if the database is no longer open when the
								// response arrives.
								if (dbManager.isOpen()) {
									dbManager.newClasszonePost(classzonePost);
								}
							}
						}
					} catch (JSONException e) {
						MyLog.e("CAMPUS",
								"同步班级动态json解析失败 json str:" + response, e);
					}
				}
			}, classzone.id);
		}
		// Started after the per-class requests are issued, on its own thread.
		new Thread(synClasszonePostsThread).start();
	}

	/**
	 * refresh all classzone posts from api when a sync is due
	 */
	Runnable synClasszonePostsThread = new Runnable() {

		@Override
		public void run() {
			if (BaseApplication.getCampus().isSynPosts()) {
				refreshAllClasszonesPost();
			}
		}
	};

	/**
	 * Pull-to-refresh sync: for each class it asks only for posts after the latest stored time for
	 * that class minus 3,600,000 (an hour in milliseconds), so a latest time of 1,000,000,000
	 * sends 996,400,000. The posts are then stored the same way as in the first sync.
	 */
	private void refreshClasszonesPost() {
		ClasszonesAPI classzonesApi = new ClasszonesAPI();
		List<Classzone> classzones = BaseApplication.getCampus()
				.getClasszones();
		if (classzones == null || classzones.size() <= 0) {
			return;
		}
		for (final Classzone classzone : classzones) {
			classzonesApi
					.getClasszonePosts(
							new RequestListener() {

								@Override
								public void onIOException(IOException e) {
									MyLog.e("CAMPUS",
											"同步班级动态失败", e);
								}

								@Override
								public void onError(CampusException e) {
									MyLog.e("CAMPUS",
											"同步班级动态失败", e);
								}

								@Override
								public void onComplete(String response) {
									try {
										JSONObject jsonObj = new JSONObject(
												response);
										if (jsonObj.has("status_messages")) {
											JSONArray jsonArray = new JSONArray(
													jsonObj.optString(
															"status_messages",
															""));
											for (int i = 0; i < jsonArray
													.length(); i++) {
												JSONObject messageDetail = jsonArray
														.getJSONObject(i)
														.optJSONObject(
																"status_message");
												ClasszonePost classzonePost = new ClasszonePost();
												classzonePost.id = messageDetail
														.optString("id", "");
												classzonePost.classId = messageDetail
														.optString(
																"classzone_id",
																"");
												// 存json对象
												classzonePost.message = messageDetail
														.toString();
												classzonePost.createTime = Long
														.parseLong(messageDetail
																.optString(
																		"created_at",
																		""));
												classzonePost.updateTime = Long
														.parseLong(messageDetail
																.optString(
																		"updated_at",
																		""));
												classzonePost.comments = messageDetail
														.optString("comments",
																"");
												classzonePost.likes = messageDetail
														.optString("likes", "");
												classzonePost.photos = messageDetail
														.optString("photos", "");
												// 保存到数据库
												DbManager dbManager = BaseApplication
														.getDbManager();
												if (dbManager.isOpen()) {
													dbManager
															.newClasszonePost(classzonePost);
												}
											}
										}
									} catch (JSONException e) {
										MyLog.e("CAMPUS",
												"同步班级动态json解析失败 json str:"
														+ response, e);
									}
								}
							}, classzone.id,
							BaseApplication.getDbManager()
									.getClasszonesLatestTime(classzone.id)
									- 60 * 60 * 1000);
		}
	}

	/**
	 * refresh all classzone posts from api
	 */
	private void refreshAllClasszonesPost() {
		// Passes 0 as the since time, so each class is fetched from the start.
		ClasszonesAPI classzonesApi = new ClasszonesAPI();
		List<Classzone> classzones = BaseApplication.getCampus()
				.getClasszones();
		if (classzones == null || classzones.size() <= 0) {
			return;
		}
		for (final Classzone classzone : classzones) {
			classzonesApi
					.getClasszonePosts(
							new RequestListener() {

								@Override
								public void onIOException(IOException e) {
									MyLog.e("CAMPUS",
											"同步班级动态失败", e);
								}

								@Override
								public void onError(CampusException e) {
									MyLog.e("CAMPUS",
											"同步班级动态失败", e);
								}

								@Override
								public void onComplete(String response) {
									try {
										JSONObject jsonObj = new JSONObject(
												response);
										if (jsonObj.has("status_messages")) {
											JSONArray jsonArray = new JSONArray(
													jsonObj.optString(
															"status_messages",
															""));
											for (int i = 0; i < jsonArray
													.length(); i++) {
												JSONObject messageDetail = jsonArray
														.getJSONObject(i)
														.optJSONObject(
																"status_message");
												ClasszonePost classzonePost = new ClasszonePost();
												classzonePost.id = messageDetail
														.optString("id", "");
												classzonePost.classId = messageDetail
														.optString(
																"classzone_id",
																"");
												// 存json对象
												classzonePost.message = messageDetail
														.toString();
												classzonePost.createTime = Long
														.parseLong(messageDetail
																.optString(
																		"created_at",
																		""));
												classzonePost.updateTime = Long
														.parseLong(messageDetail
																.optString(
																		"updated_at",
																		""));
												classzonePost.comments = messageDetail
														.optString("comments",
																"");
												classzonePost.likes = messageDetail
														.optString("likes", "");
												classzonePost.photos = messageDetail
														.optString("photos", "");
												// 保存到数据库
												DbManager dbManager = BaseApplication
														.getDbManager();
												if (dbManager.isOpen()) {
													dbManager
															.newClasszonePost(classzonePost);
												}
											}
										}
										// The sync time is written inside the per-class callback,
										// so each class whose response parses updates it, and a
										// parse failure skips the update.
										BaseApplication
												.getCampus()
												.setSynPostTime(
														System.currentTimeMillis());
									} catch (JSONException e) {
										MyLog.e("CAMPUS",
												"同步班级动态json解析失败 json str:"
														+ response, e);
									}
								}
							}, classzone.id, 0);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The footer is counted among the visible rows; with 10 posts loaded, the check below
		// matches once first plus visible reaches 12.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops with the end of the list visible; the load then runs 2000
		// ms later through message 2.
		if (visibleLastIndex == mAdapter.data.size()
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loadMoreView.setVisibility(View.VISIBLE);
			// Skips queuing if a load is already pending, so repeated idle states trigger a single
			// load.
			if (!handler.hasMessages(2)) {
				handler.sendEmptyMessageDelayed(2, 2000);
			}
		}
	}
}

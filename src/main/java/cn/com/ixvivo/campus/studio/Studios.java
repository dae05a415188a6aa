/*
 * Shows a school's posts as a paged list of Studio rows read from the local database, with a
 * spinning refresh icon, pull-to-refresh, load-more on scroll, and a camera button that opens
 * SchoolzonePostSender. The network sync methods only write SchoolzonePost rows to DbManager. The
 * list changes only when the main-thread handler rereads the database: page 0 in freshData, or the
 * next page in loadMore. Background runnables reach the UI only through handler codes: 1 shows the
 * spinner, 0 hides it and reloads, ON_REFRESH_COMPLETE resets the pull-down view, and 2 loads
 * another page. pageNo is shared by freshData and loadMore.
 */
package cn.com.ixvivo.campus.studio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePost;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePostSender;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.SchoolzonesAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.PullDownView;
import cn.com.ixvivo.campus.util.MyLog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Studios extends BaseActivity implements AbsListView.OnScrollListener {

	/**
	 * Request code for SchoolzonePostSender, matched in onActivityResult.
	 */
	private static final int REQUEST_SENDER = 1;
	/**
	 * This handler code is kept apart from 0, 1 and 2, which the handler already uses.
	 */
	private static final int ON_REFRESH_COMPLETE = 1001;
	/**
	 * Rows per page passed to getSchoolzonePosts.
	 */
	private static final int PAGE_SIZE = 10;

	private PullDownView mPullDownView;
	private ListView mPostsList;
	private Button mPhotoBtn;
	private StudiosAdapter mAdapter;
	private ImageView mRefresh;
	private ArrayList<Studio> data;

	private int visibleLastIndex = 0;// 最后一个可显示item
	/**
	 * Index of the last page loaded into the list: set to 0 by init and freshData, advanced by
	 * loadMore.
	 */
	private int pageNo;

	private RotateAnimation rotateAnimation;

	private View loadMoreView;

	/**
	 * Read once in init; its string form is the key for every database query and server request
	 * here.
	 */
	private int schoolId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.studios);
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mPostsList = (ListView) findViewById(R.id.studios_listview);
		mPhotoBtn = (Button) findViewById(R.id.studios_photo_btn);
		mPullDownView = (PullDownView) findViewById(R.id.studios_pulldownview);
		mRefresh = (ImageView) findViewById(R.id.studios_refresh_iv);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
	}

	private void init() {
		Intent refresh = new Intent(JPushConfig.REFRESH_UI);
		sendBroadcast(refresh);

		pageNo = 0; // from begining
		schoolId = BaseApplication.getCampus().getSchool().schId;

		// The footer goes in before the adapter is set, since older ListView versions accept
		// footers only before setAdapter; it stays hidden until a load is queued.
		mPostsList.addFooterView(loadMoreView); // listview add more button
		loadMoreView.setVisibility(View.GONE);
		mPullDownView.mListView = mPostsList;
		mPullDownView.init(this);
		setWallpaper();

		// The icon makes a full turn about its centre every 1000 ms, repeating until handler case
		// 0 calls clearAnimation.
		rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 40);
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setDuration(500);

		// Cached posts are shown straight from the database before the network sync below starts.
		data = getData(pageNo);

		mAdapter = new StudiosAdapter(this, data);
		mAdapter.setListView(mPostsList);
		mPullDownView.setAdapter(mAdapter);

		// This is the background sync; new rows reach the list only when it sends handler message
		// 0.
		new Thread(synLastSchoolzonePostsThread).start();

	}

	private void setListener() {
		// set listener for ListView item click, then ListView will show option
		// buttons
		mPostsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the option buttons of the tapped row.
				mAdapter.changeViewVisable(position);
			}
		});

		mPostsList.setOnScrollListener(this);

		// set listener for camera button
		mPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bntCamera();
			}
		});

		// set listener for pulldaownview, and get ready for next refresh
		mPullDownView.setonRefreshListener(new PullDownView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The messages queue in order: spinner on, then the sync, then a reload on message
				// 0, then ON_REFRESH_COMPLETE, so the pull-down view resets after the reload.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						refreshSchoolzonesPost();
						handler.sendEmptyMessage(0);
						Message message = handler.obtainMessage(ON_REFRESH_COMPLETE);
						handler.sendMessage(message);
					}
				});
				thread.start();
			}
		});
	}

	/**
	 * Reads one page of this school's posts from DbManager and converts each one; the list is
	 * empty when the page has no rows.
	 */
	private ArrayList<Studio> getData(int pageNo) {
		ArrayList<Studio> studios = new ArrayList<Studio>();
		for (SchoolzonePost post : BaseApplication.getDbManager().getSchoolzonePosts(String.valueOf(schoolId), pageNo, PAGE_SIZE)) {
			studios.add(toStudio(post));
		}
		return studios;
	}

	/**
	 * Copies the shared fields; personid and title stay null.
	 */
	private Studio toStudio(SchoolzonePost post) {
		Studio studio = new Studio();
		studio.id = post.id;
		studio.message = post.message;
		studio.comments = post.comments;
		studio.likes = post.likes;
		studio.photos = post.photos;
		studio.createTime = post.createTime;
		studio.updateTime = post.updateTime;
		return studio;
	}

	/**
	 * Started once from init: it turns the spinner on, fetches the latest posts, then reloads on
	 * message 0.
	 */
	Runnable synLastSchoolzonePostsThread = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			refreshLastSchoolzonesPost();
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Timeline-based sync, started by refreshLastSchoolzonesPost on a thread of its own.
	 */
	Runnable synClasszonePostsThread = new Runnable() {
		@Override
		public void run() {
			refreshSchoolzonesPost();
		}
	};

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views; background threads must go through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mRefresh.clearAnimation();
				mRefresh.setVisibility(View.GONE);
				freshData();
				break;
			case 1:
				mRefresh.setVisibility(View.VISIBLE);
				mRefresh.startAnimation(rotateAnimation);
				break;
			case ON_REFRESH_COMPLETE:
				mPullDownView.onRefreshComplete();
				break;
			case 2:
				// loadMore returns 0 once a page is empty. Without the footer, the bottom position
				// is one lower, so visibleLastIndex no longer reaches data.size() and no further
				// load is queued.
				int more_count = loadMore();// 获取更多数据
				loadMoreView.setVisibility(View.GONE); // 添加更多设置完成，隐藏“加载更多”布局
				if (more_count == 0) {
					Toast.makeText(Studios.this, "没有更多数据", Toast.LENGTH_SHORT).show();
					mPostsList.removeFooterView(loadMoreView); // 取消“加载更多”按钮
				}
				break;
			}
		}
	};

	private void freshData() {
		pageNo = 0;
		// A footer removed after an empty page is put back, so paging works again after a refresh.
		if (mPostsList.getFooterViewsCount() == 0) {
			mPostsList.addFooterView(loadMoreView);
			loadMoreView.setVisibility(View.GONE);
		}
		ArrayList<Studio> newData = getData(0);
		setWallpaper();
		// The adapter's own list is refilled in place instead of being replaced.
		mAdapter.data.clear();
		mAdapter.data.addAll(newData);
		mAdapter.notifyDataSetInvalidated();
	}

	private void setWallpaper() {

	}

	/**
	 * load more function, called when ListView scroll to the bottom
	 * 
	 * @return number of newly loaded items
	 */
	private int loadMore() {
		// pageNo advances before the read, so the first call after init or freshData reads page 1.
		pageNo++;
		ArrayList<Studio> more_data = getData(pageNo);
		int count = 0;
		// An empty page adds nothing and returns 0, which handler case 2 treats as the end.
		if (more_data != null && more_data.size() != 0) {
			data.addAll(more_data);
			mAdapter.notifyDataSetChanged();
			count = more_data.size();
		}
		return count;
	}

	/**
	 * touch bntCamera to start sender
	 */
	private void bntCamera() {
		Intent intent = new Intent(this, SchoolzonePostSender.class);
		startActivityForResult(intent, REQUEST_SENDER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SENDER: // from SchoolzonePostSender
			// A cancelled sender adds nothing.
			if (resultCode == RESULT_OK) {
				// The post is read back from the database using the "id" extra the sender returns.
				String postId = data.getStringExtra("id");
				Studio post = toStudio(BaseApplication.getDbManager().getSchoolzonePost(postId));
				mAdapter.addItem(post);
				mAdapter.notifyDataSetInvalidated();
			}
			break;
		}
	}

	/**
	 * synchronize data newer than the latest local post from server to local db
	 */
	private void refreshSchoolzonesPost() {
		SchoolzonesAPI schoolzonesApi = new SchoolzonesAPI(BaseApplication.getCampus().getAccessToken());
		schoolzonesApi.getSchoolzonePosts(new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "同步学校动态失败", e);
			}

			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "同步学校动态失败", e);
			}

			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.has("status_messages")) {
						// The array is re-parsed from its string form; a response without
						// "status_messages" saves nothing.
						JSONArray jsonArray = new JSONArray(jsonObj.optString("status_messages", ""));
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							JSONObject messageDetail = jsonObject.optJSONObject("status_message");

							SchoolzonePost schoolzonePost = new SchoolzonePost();
							schoolzonePost.id = messageDetail.optString("id", "");
							schoolzonePost.schoolId = String.valueOf(schoolId);
							// message keeps the whole status_message JSON text; missing timestamps
							// become 0 and missing strings become empty.
							schoolzonePost.message = messageDetail.toString();
							schoolzonePost.createTime = messageDetail.optLong("created_at");
							schoolzonePost.updateTime = messageDetail.optLong("updated_at");
							schoolzonePost.comments = messageDetail.optString("comments", "");
							schoolzonePost.likes = messageDetail.optString("likes", "");
							schoolzonePost.photos = messageDetail.optString("photos", "");

							DbManager dbManager = BaseApplication.getDbManager();
							// While the database is closed, the post is dropped without any log.
							if (dbManager.isOpen()) {
								dbManager.newSchoolzonePost(schoolzonePost);
							}
						}
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "同步学校动态json解析失败", e);
				}
			}
		}, String.valueOf(schoolId),
				BaseApplication.getDbManager().getSchoolzonesLatestTime(String.valueOf(schoolId)));
	}

	/**
	 * synchronize latest data from server to local db
	 */
	private void refreshLastSchoolzonesPost() {
		SchoolzonesAPI schoolzonesApi = new SchoolzonesAPI(BaseApplication.getCampus().getAccessToken());
		// Same parsing and saving as refreshSchoolzonesPost, but this request carries no time
		// argument.
		schoolzonesApi.getSchoolzonePosts(new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				MyLog.e("CAMPUS", "同步学校动态失败", e);
			}

			@Override
			public void onError(CampusException e) {
				MyLog.e("CAMPUS", "同步学校动态失败", e);
			}

			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.has("status_messages")) {
						JSONArray jsonArray = new JSONArray(jsonObj.optString("status_messages", ""));
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							JSONObject messageDetail = jsonObject.optJSONObject("status_message");

							SchoolzonePost schoolzonePost = new SchoolzonePost();
							schoolzonePost.id = messageDetail.optString("id", "");
							schoolzonePost.schoolId = String.valueOf(schoolId);
							schoolzonePost.message = messageDetail.toString();
							schoolzonePost.createTime = messageDetail.optLong("created_at");
							schoolzonePost.updateTime = messageDetail.optLong("updated_at");
							schoolzonePost.comments = messageDetail.optString("comments", "");
							schoolzonePost.likes = messageDetail.optString("likes", "");
							schoolzonePost.photos = messageDetail.optString("photos", "");

							DbManager dbManager = BaseApplication.getDbManager();
							if (dbManager.isOpen()) {
								dbManager.newSchoolzonePost(schoolzonePost);
							}
						}
					}
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "同步学校动态json解析失败", e);
				}
			}
		}, String.valueOf(schoolId));

		// Thread.start returns at once, so neither this method nor the message 0 that follows it
		// in synLastSchoolzonePostsThread waits for the timeline sync.
		new Thread(synClasszonePostsThread).start();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 3 and visibleItemCount 9 give 10, which matches a data.size()
		// of 10 and lets onScrollStateChanged queue a load.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A load is queued only when scrolling is at rest with the bottom reached, and
		// hasMessages(2) keeps a second one from being queued during the 2000 ms wait.
		if (visibleLastIndex == data.size() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& !handler.hasMessages(2)) {
			loadMoreView.setVisibility(View.VISIBLE);
			// The footer shows during the wait; handler case 2 then loads on the main thread and
			// hides it.
			handler.sendEmptyMessageDelayed(2, 2000);// load more
		}
	}

}

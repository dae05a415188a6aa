/*
 * Shows a class-zone post feed: posts are read from the local database into a pull-to-refresh
 * list, and a background task syncs them from the server. On creation the fragment marks
 * class-zone messages as read and broadcasts a UI refresh. It then picks the first class zone,
 * fills the adapter from the database and starts a sync. The sync task stores the parsed posts in
 * the database, and on success the fragment reloads the list from the database. The fields classId
 * and pageNo are shared by the fragment, its dialogs and the task, so every path that changes the
 * class or page also restarts a sync.
 */
package cn.com.ixvivo.campus.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseFragment;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.http.api.PostsAPI;
import cn.com.ixvivo.campus.ui.activity.ActiveActivity;
import cn.com.ixvivo.campus.ui.activity.ClasszonePostSender;
import cn.com.ixvivo.campus.ui.adapter.ClasszonePostsAdapter;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentForDiscover extends BaseFragment {
	/**
	 * Holds this fragment from onActivityCreated until onDestroy and is null outside that span.
	 */
	public static FragmentForDiscover mInstance;
	// 班级动态
	private TextView mClassName;
	private ImageView mClassSelector;
	private ListView mListView;
	private ClasszonePostsAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	private ProgressBar mProgressBar;
	private ArrayList<ClasszonePost> data;
	private Button see_activeButton;
	private Button mPhotoBtn;
	private static final int PAGE_SIZE = 20;
	/**
	 * Zero-based page used for database reads; the server page sent on pull-up is pageNo+1.
	 */
	private int pageNo;
	private GetClasszonesPostTask task;
	private String classId;
	/**
	 * classNames and classIds are parallel arrays, built only when there is more than one class
	 * zone, and both dialogs index them with the same choice.
	 */
	private String[] classNames;
	private String[] classIds;
	private int classChoosedIndex = 0;
	private String TAG = FragmentForDiscover.class.getName();
	private static final int ON_REFRESH_COMPLETE = 1001;
	private static final int REQUEST_SENDER = 100;
	private int visibleLastIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_fragment_discover, container, false);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mInstance = this;
		// Views must be found before init uses them, and listeners are attached only after init
		// has created the adapter and task.
		findViewById();
		init();
		setListener();
		super.onActivityCreated(savedInstanceState);
	}

	private void findViewById() {
		mPullToRefreshListView = (PullToRefreshListView)getView().findViewById(R.id.classzone_posts_pulldownview);
		// Pulling stays disabled until a sync finishes, because onPostExecute switches the mode to
		// BOTH; this stops a gesture from starting a second task during a load.
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mProgressBar = (ProgressBar)getView().findViewById(R.id.loading_progressbar);
		mClassName = (TextView)getView().findViewById(R.id.classzone_post_classname);
		mClassSelector = (ImageView)getView().findViewById(R.id.classzone_post_class_selector);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPhotoBtn = (Button)getView().findViewById(R.id.classzone_post_photo_btn);
		see_activeButton = (Button)getView().findViewById(R.id.goto_active);
	}
	
	private void init() {
		// The user id is turned into a string to mark the stored class-zone messages as read.
		BaseApplication.getDbManager().updateSmsReadState(
			new StringBuilder(String.valueOf(BaseApplication.getCampus().getUserId())).toString(), Sms.ContentType.Classzones.getValue());
		
		if(BaseApplication.getCampus().getClasszones().size() != 0) {
			mClassName.setText(BaseApplication.getCampus().getClasszones().get(0).name);
		}
		Intent clearItent = new Intent(JPushConfig.REFRESH_UI);
		getActivity().sendBroadcast(clearItent);
		pageNo = 0;
		
		// With one zone the class selector is hidden, and with several the name and id arrays are
		// filled for the chooser. With no zones, classId stays null and the photo button is
		// hidden, so getData falls back to the paged all-class query.
		if(BaseApplication.getCampus().getClasszones()!=null&&BaseApplication.getCampus().getClasszones().size()>0){
			if (BaseApplication.getCampus().getClasszones().size() == 1) {
				classId = BaseApplication.getCampus().getClasszones().get(0).id;
				mClassSelector.setVisibility(View.GONE);
			} else {
				classId = BaseApplication.getCampus().getClasszones().get(0).id;
				mClassSelector.setVisibility(View.VISIBLE);
				int i = 0;
				List<Classzone> classzones = BaseApplication.getCampus().getClasszones();
				classNames = new String[classzones.size()];
				classIds = new String[classzones.size()];
				for (i = 0; i < classzones.size(); i++) {
					classNames[i] = classzones.get(i).name;
					classIds[i] = classzones.get(i).id;
				}
			}
		}else{
			mPhotoBtn.setVisibility(View.GONE);
		}
		
		PostsAPI classzonesAPI = new PostsAPI();
		data = getData();		
		// The adapter gets the same list, database manager and classId, and is then given both
		// list views it needs.
		mAdapter = new ClasszonePostsAdapter(getActivity(), data, BaseApplication.getDbManager(), classzonesAPI,classId);
		mListView.setAdapter(mAdapter);
		mAdapter.setListView(mListView);
		mAdapter.setPullToRefreshListView(mPullToRefreshListView);
		
		task = new GetClasszonesPostTask();
		RunAsyTask.executeAsyncTask(task);		
	}
	
	/**
	 * Starts a sync with no page string, which clears and reloads the current class's first page.
	 */
	public void freshdata2() {
		task = new GetClasszonesPostTask();
		RunAsyTask.executeAsyncTask(task);	
	}
	
	/**
	 * Re-reads the database with the current classId and pageNo and swaps the adapter's list.
	 */
	private void freshData() {
		data = getData();
		mAdapter.setData(data);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * With a null, blank or "0" classId, posts for all zones are read using pageNo and a page size
	 * of 20; otherwise every stored post of that class is returned and pageNo has no effect.
	 */
	private ArrayList<ClasszonePost> getData() {
		// 未指定班级时分页读取所有班级的动态，否则读取该班级的全部动态
		return (classId == null || classId.trim().length() == 0 || classId.equals("0")) ? BaseApplication
				.getDbManager().getClasszonePosts(
						BaseApplication.getCampus().getClasszones(),
						pageNo, PAGE_SIZE) : BaseApplication.getDbManager()
				.getAllClasszonePosts(classId);
	}

	/**
	 * The chosen classId goes to the sender screen, and its result returns through
	 * onActivityResult under REQUEST_SENDER.
	 */
	private void bntCamera() {
		Intent it = new Intent(getActivity(), ClasszonePostSender.class);
		it.putExtra("classId", classId);
		startActivityForResult(it, REQUEST_SENDER);
	}

	private void setListener() {
		mClassSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(getActivity()).setTitle("选择班级")
						.setSingleChoiceItems(classNames, classChoosedIndex,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface, int i) {
										// A choice resets paging and reloads from the database at
										// once, disables pulling and shows the spinner. It then
										// runs a first-page sync, which deletes the class's stored
										// posts before inserting the new ones.
										classChoosedIndex = i;
										dialogInterface.dismiss();
										mClassName.setText(classNames[classChoosedIndex]);
										classId = classIds[classChoosedIndex];
										pageNo = 0;
										freshData();
										mListView.setSelection(0);
										mProgressBar.setVisibility(View.VISIBLE);
										mPullToRefreshListView.setMode(Mode.DISABLED);
										
										task = new GetClasszonesPostTask(); 
										RunAsyTask.executeAsyncTask(task);
									}

								}).setNegativeButton("取消", null).show();
			}
		});		
		
		// The class name becomes a second chooser only with several zones; it does the same as the
		// selector except that it does not scroll back to the top.
		if (BaseApplication.getCampus().getClasszones()!=null&&BaseApplication.getCampus().getClasszones().size() > 1) {
			mClassName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new AlertDialog.Builder(getActivity()).setTitle("选择班级")
							.setSingleChoiceItems(classNames, classChoosedIndex,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											classChoosedIndex = i;
											dialogInterface.dismiss();
											mClassName.setText(classNames[classChoosedIndex]);
											classId = classIds[classChoosedIndex];
											pageNo = 0;
											freshData();
											mProgressBar.setVisibility(View.VISIBLE);
											mPullToRefreshListView.setMode(Mode.DISABLED);
											
											task = new GetClasszonesPostTask(); 
											RunAsyTask.executeAsyncTask(task);
										}

									}).setNegativeButton("取消", null).show();
				}
			});
		}
		
		mPhotoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bntCamera();
			}
		});
		see_activeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActiveActivity.class);
				startActivity(intent);
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down leaves pageString null, so the task treats it as a fresh first page.
				task = new GetClasszonesPostTask(); 
				RunAsyTask.executeAsyncTask(task);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// pageNo is advanced before the request, so starting from 0 it becomes 1 and
				// server page "2" is asked for. If the sync fails, onPostExecute decrements it
				// back to 0.
				pageNo++;
				task = new GetClasszonesPostTask();
				task.setPageString(String.valueOf(pageNo+1));
				RunAsyTask.executeAsyncTask(task);
			}			
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the sender's result is handled, and the list is reloaded just when the result
		// carries a non-empty "id".
		switch (requestCode) {
		case REQUEST_SENDER:
			if (resultCode == Activity.RESULT_OK) {
				String id = data.hasExtra("id") ? data.getStringExtra("id")
						: null;
				if (!TextUtils.isEmpty(id)) {
					freshData();
				}
			}
			break;
		}
	}

	@Override
	public void onResume() {
		// Picture playback in the adapter follows the fragment's visibility: it resumes here and
		// stops in onStop.
		mAdapter.resumePicPlay();
		super.onResume();
	}
	
	@Override
	public void onStop() {
		mAdapter.stopPicPlay();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Only the most recently started task is held, so that is the one cancelled.
		if(task != null) {
			task.cancel(true);
		}
		mInstance = null;
		super.onDestroy();
	}
	
	/**
	 * pageString null means a first-page refresh. result ends as "true" or "false", or stays "" if
	 * no listener callback ran. moredatasize counts the posts parsed from the response.
	 */
	class GetClasszonesPostTask extends AsyncTask<Void, Void, String> {
		String pageString = null;
		String result = "";
		int moredatasize = 0;

		public String getPageString() {
			return pageString;
		}

		public void setPageString(String pageString) {
			this.pageString = pageString;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (isCancelled()) {
				return result;
			}

			ClasszonesAPI api = new ClasszonesAPI();
			// result is read right after getClasszonePosts2 returns, so it reflects only listener
			// calls made before that point; an empty result falls into the failure branch of
			// onPostExecute.
			RequestListener listener = new RequestListener() {
				@Override
				public void onIOException(IOException e) {
					Log.e(BaseApplication.LOG_TAG, "同步班级动态失败", e);
					result = "false";
				}

				@Override
				public void onError(CampusException e) {
					result = "false";
					Log.e(BaseApplication.LOG_TAG, "同步班级动态失败", e);
				}

				@Override
				public void onComplete(String response) {
					try {
						// A first-page response deletes the class's stored posts before parsing
						// and resets pageNo, so the reload shows only fresh data.
						if(pageString==null){
							//清空数据
							BaseApplication.getDbManager().deleteClasszonePost(classId);
							pageNo = 0;
						}
						
						JSONObject jsonObj = new JSONObject(response);
						// A response without "status_messages" still counts as success with zero
						// posts; on a first page this leaves the list empty after the delete.
						if (jsonObj.has("status_messages")) {
							JSONArray json = new JSONArray(jsonObj.optString("status_messages", ""));
						
							moredatasize = json.length();
							for (int i = 0; i < moredatasize; i++) {
								JSONObject objJsonObject = json.getJSONObject(i);
								JSONObject msgJsonObject = objJsonObject.getJSONObject("status_message");
								
								ClasszonePost item = new ClasszonePost();
								item.id = msgJsonObject.optString("id", "");
								item.classId = msgJsonObject.optString("classzone_id", "");
								item.message = msgJsonObject.toString();							
								// A missing timestamp throws, which marks the whole sync as
								// failed, while the posts already inserted stay in the database.
								item.createTime = msgJsonObject.getLong("created_at");
								item.updateTime = msgJsonObject.getLong("updated_at");								
								item.comments = msgJsonObject.optString("comments", "");
								item.likes = msgJsonObject.optString("likes", "");
								item.photos = msgJsonObject.optString("photos", "");
								
								DbManager mDbManager = BaseApplication.getDbManager();
								// The post is dropped when the database is not open.
								if (mDbManager.isOpen()) {
									mDbManager.newClasszonePost(item);
								}						
															
							}
						}
						result = "true";
					} catch (JSONException e) {
						Log.e(BaseApplication.LOG_TAG, "同步班级动态json解析失败 json str:" + response, e);
						result = "false";
					}
				}
			};
			api.getClasszonePosts2(listener, classId, pageString);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (isCancelled()) {
				return;
			}			
			// A pull-up that returned zero posts only shows a "no more data" toast, and any other
			// success reloads the list from the database.
			if (result.equals("true")) {
				if(pageString != null && moredatasize == 0) {
					Toast.makeText(FragmentForDiscover.this.getActivity(), "没有更多数据了", 1000).show();
				} else {
					freshData();
				}
			} else {
				// A failed pull-up undoes the pageNo increment so the next attempt asks for the
				// same page.
				if (pageString != null) {
					pageNo--;
				}
				Toast.makeText(getActivity(), "数据刷新失败，请稍候重试", 1000)
						.show();
			}
			
			mPullToRefreshListView.onRefreshComplete();
			// Both pull directions are enabled after every finished sync, including the first one
			// after creation.
			mPullToRefreshListView.setMode(Mode.BOTH);
			//设置拖动刷新的lable
			ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
			startLabels.setRefreshingLabel("正在载入...");// 刷新时
			startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
			
			ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
			endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
			endLabels.setRefreshingLabel("正在载入...");// 刷新时
			endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示			
			mProgressBar.setVisibility(View.GONE);
			mAdapter.resumePicPlay();
			super.onPostExecute(result);
		}
	}
}

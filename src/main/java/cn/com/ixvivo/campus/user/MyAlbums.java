/*
 * Lists the signed-in user's album entries, or a child's growth record, read from the local
 * database and grouped by date, and keeps them in step with the server on background threads.
 * Worker threads post small integer messages to MyHandler, which runs on the main thread. Code 1
 * shows a spinning refresh icon, 0 hides it and reloads the list from the database, and 2 switches
 * to the child's record. In child mode the parent/child info is fetched or reused first, and only
 * then is the user id set and the album sync started. A long press opens a delete-or-edit chooser
 * whose result comes back in onActivityResult, where a confirmed delete calls the server and then
 * removes the row locally.
 */
package cn.com.ixvivo.campus.user;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.BaseHandler;
import cn.com.ixvivo.campus.Constants;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.http.api.PersonalAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.service.thread.SynMyAlbumThread;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.DeleteOrEdit;
import cn.com.ixvivo.campus.ui.PullDownView;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbums extends BaseActivity implements AbsListView.OnScrollListener {
	private static final int REQUEST_SENDER = 100;
	/**
	 * Message code for stopping the pull-down widget's loading state; it is set far above the
	 * codes 0, 1 and 2 so that they cannot clash.
	 */
	private static final int ON_REFRESH_COMPLETE = 1001;
	private PullDownView mPullDownView;
	private ImageView mRefresh;
	private ListView mListView;
	private Button mPhotoImageBtn;
	private MyAlbumAdapter mAdapter;
	private RotateAnimation rotateAnimation;
	/**
	 * Created lazily and reused, so repeated refreshes sync with the userId in effect at the first
	 * refresh.
	 */
	private SynMyAlbumThread myStudioApi;
	private MyHandler handler;
	/**
	 * Stays 0 in child mode until message 2 replaces it with the parent-info id, so the first
	 * database read in that mode uses 0.
	 */
	private int userId = 0;
	/**
	 * Set on each long press and read later by the delete and edit paths in onActivityResult; only
	 * the most recently pressed row is remembered.
	 */
	private String articleId;
	private TextView mTitleName;//成长记录标题栏
	private boolean isToChild;//查看指定孩子的成长记录
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_album);
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mListView = (ListView) findViewById(R.id.my_album_listview);
		mPullDownView = (PullDownView) findViewById(R.id.my_album_pulldownview);
		mRefresh = (ImageView) findViewById(R.id.my_album_refresh_iv);
		mPhotoImageBtn = (Button) findViewById(R.id.my_album_photo_ib);
		mTitleName=(TextView) findViewById(R.id.my_album_title_name);
	}

	private void init() {
		handler = new MyHandler(this);
		// Per-day capture directory under the app root: root/camera/myalbum/<short date of now>/,
		// with a trailing separator so a file name can be appended directly.
		dirPath = new StringBuilder(String.valueOf(BaseApplication.fileRootPath))
				.append(File.separator).append("camera").append(File.separator)
				.append("myalbum").append(File.separator)
				.append(Tools.convert2ShortDate(System.currentTimeMillis()))
				.append(File.separator).toString();
		// Full 0 to 359 degree spin around the icon's centre, one second per turn, repeated until
		// message 0 clears it.
		rotateAnimation = new RotateAnimation(0.0f, 359.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f,
				0.0f, 0.0f, 40.0f);
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setDuration(500);
		// The pull-down widget is given the list view directly, since it scrolls and refreshes
		// that list.
		mPullDownView.mListView = mListView;
		
		if(getIntent().getBooleanExtra("parent2child", false)){
			mPullDownView.setAvatarUrl(BaseApplication.getCampus().getParentAvatar());
			mPullDownView.setName(BaseApplication.getCampus().getParentName());
		}
		mPullDownView.isShowHeader(false);
		mPullDownView.init(this);
		// The first fill reads the database synchronously, before any sync thread has started.
		mAdapter = new MyAlbumAdapter(this, group(getAllMyAlbum()));
		mAdapter.setOnLongClickListener(longClickListener);
		mPullDownView.setAdapter(mAdapter);
		isToChild=getIntent().getBooleanExtra("toChild", false);
		
		// Child mode fetches parent info first and then syncs through message 2; otherwise the
		// signed-in user's id is parsed and the sync starts at once.
		if(isToChild){
			mTitleName.setText("成长记录");
			new Thread(synMyParentsThread).start();
		}else{
			userId = Integer.parseInt(BaseApplication.getCampus().getUserId());
			mTitleName.setText("家长日志");
			new Thread(synMyStudioThread).start();
		}
		
	}

	private void setListener() {
		mPhotoImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAlbums.this, MyAlbumSender.class);
				intent.putExtra(Constants.KEY_USER_ID, userId);
				intent.putExtra("toChild", isToChild);
				startActivity(intent);
			}
		});
		mListView.setOnScrollListener(this);
		mPullDownView
				.setonRefreshListener(new PullDownView.OnRefreshListener() {
					public void onRefresh() {
						// Runs the sync on this thread rather than on a new one, so the order 1,
						// sync, 0, ON_REFRESH_COMPLETE holds: the spinner shows, the data reloads,
						// and then the pull-down resets.
						Thread thread = new Thread(new Runnable() {
							public void run() {
								handler.sendEmptyMessage(1);
								refreshMyStudio();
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
	 * Calls run() directly, so the sync blocks the calling thread; callers must already be off the
	 * main thread.
	 */
	private void refreshMyStudio() {
		if (myStudioApi == null) {
			myStudioApi = new SynMyAlbumThread(this, userId);
		}
		myStudioApi.run();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent;
		switch (requestCode) {
		// A returned capture is passed on to the sender with the user id, and with isCamera set so
		// the sender knows the source.
		case FLAG_HANDLEBACK:
			if (resultCode == RESULT_OK) {
				intent = new Intent(this,
						MyAlbumSender.class);
				Bundle bundle = data.getExtras();
				bundle.putInt(Constants.KEY_USER_ID, userId);
				bundle.putBoolean("isCamera", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_SENDER);
			}
			break;
		// Result for the long-press menu: RESULT_OK asks to confirm a delete, RESULT_FIRST_USER
		// opens the sender to edit articleId.
		case REQUEST_DELETE_OR_EDIT:
			if (resultCode == RESULT_OK) {
				(new AlertDialog.Builder(this))
						.setTitle("删除")
						.setMessage("确定删除？")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The network call runs on a plain thread, so its listener
										// callbacks are not on the main thread; the list is
										// refreshed by posting 0 instead of touching views.
										new Thread(new Runnable() {
											@Override
											public void run() {
												PersonalAPI api = new PersonalAPI(
														BaseApplication
																.getCampus()
																.getAccessToken());
												api.deleteArticle(
														new RequestListener() {
															@Override
															public void onIOException(
																	IOException e) {
																MyLog.e(
																		"CAMPUS",
																		"删除日志失败",
																		e);
															}
															@Override
															public void onError(
																	CampusException e) {
																MyLog.e(
																		"CAMPUS",
																		"删除日志失败",
																		e);
															}
															@Override
															public void onComplete(
																	String response) {
																MyLog.i(
																		"CAMPUS",
																		"删除日志:"
																				+ response);
																try {
																	// The local row is deleted only when the response's
																	// "status" is true; a missing field counts as false
																	// and leaves the database unchanged.
																	boolean status = new JSONObject(
																			response)
																			.optBoolean(
																					"status",
																					false);
																	if (status) {
																		DbManager dbManager = BaseApplication.getDbManager();
																		dbManager
																				.deleteArticle(articleId);
																		handler.sendEmptyMessage(0);
																	}
																} catch (JSONException e) {
																	MyLog.e(
																			"CAMPUS",
																			"删除日志失败",
																			e);
																}
															}
														}, articleId);
											}
										}).start();
									}
								}).setNegativeButton("否", null).show();
			} else if (resultCode == RESULT_FIRST_USER) {
				 // Edit mode passes the pressed article id so the sender can load that entry
				 // instead of starting a new one.
				 intent = new Intent(this,
						MyAlbumSender.class);
				intent.putExtra(Constants.KEY_USER_ID, userId);
				intent.putExtra("toChild", isToChild);
				intent.putExtra("cn.com.ixvivo.SELECTARTICLEID", articleId);
				startActivity(intent);
			}
			break;
		// Picked pictures go to the sender the same way as a capture, but without the isCamera
		// flag.
		case REQUEST_MULTIPICTURE:

			if (resultCode == RESULT_OK) {
					intent = new Intent(this,
							MyAlbumSender.class);
					Bundle bundle = data.getExtras();
					bundle.putInt(Constants.KEY_USER_ID, userId);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_SENDER);
					break;
			}
			break;
		// Nothing to do here, because onResume reloads the list from the database anyway.
		case REQUEST_SENDER:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		freshData();// 每次回到界面时从数据库重新加载数据
	}

	/**
	 * Buckets entries by their date string while keeping input order; LinkedHashMap keeps each
	 * date at the place of its first appearance. Example: dates A, B, A give {A: [first, third],
	 * B: [second]}.
	 */
	private LinkedHashMap<String, ArrayList<MyAlbum>> group(
			List<MyAlbum> target) {
		LinkedHashMap<String, ArrayList<MyAlbum>> rtv = new LinkedHashMap<String, ArrayList<MyAlbum>>();
		for (int i = 0; i < target.size(); i++) {
			MyAlbum myAlbum = target.get(i);
			if (rtv.containsKey(myAlbum.date)) {
				ArrayList<MyAlbum> myAlbumList = rtv.get(myAlbum.date);
				myAlbumList.add(myAlbum);
			} else {
				ArrayList<MyAlbum> myAlbumList = new ArrayList<MyAlbum>();
				myAlbumList.add(myAlbum);
				rtv.put(myAlbum.date, myAlbumList);
			}
		}
		return rtv;
	}

	private ArrayList<MyAlbum> getAllMyAlbum() {
		return BaseApplication.getDbManager().getMyAlbums(userId);
	}

	/**
	 * Replaces the adapter's data with a fresh grouped read for the current userId and invalidates
	 * the list so every row is rebuilt.
	 */
	private void freshData() {
		mAdapter.setData(group(getAllMyAlbum()));
		mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Each row carries its article id as a String tag, which is what the cast relies on.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			Intent intent = new Intent(MyAlbums.this, DeleteOrEdit.class);
			// The article id travels in the row's tag; it is kept in a field because the
			// REQUEST_DELETE_OR_EDIT result comes back in onActivityResult.
			articleId=(String)v.getTag();
			startActivityForResult(intent, REQUEST_DELETE_OR_EDIT);
			return true;
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	/**
	 * Holds the activity through BaseHandler and runs on the main thread, so every view change
	 * requested by a worker thread goes through here.
	 */
	private static class MyHandler extends BaseHandler<MyAlbums> {

		public MyHandler(MyAlbums activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyAlbums outer = getOuter();
			switch (msg.what) {
			case 0:
				outer.mRefresh.clearAnimation();
				outer.mRefresh.setVisibility(View.GONE);
				outer.freshData();// 刷新列表数据
				break;
			case 1:
				outer.mRefresh.setVisibility(View.VISIBLE);
				outer.mRefresh.startAnimation(outer.rotateAnimation);
				break;
			// Switches to the child's record: takes the id and name from the stored parent info,
			// then starts the normal album sync for that id.
			case 2:
				outer.userId=BaseApplication.getCampus().getParentInfoId();
				outer.mTitleName.setText(BaseApplication.getCampus().getParentInfoName()+"的成长记录");
				new Thread(outer.synMyStudioThread).start();
				break;
			case ON_REFRESH_COMPLETE:
				outer.mPullDownView.onRefreshComplete();// 下拉控件调用此方法停止加载数据,恢复初始状态
				break;
			}
		}
	}
	
	
	Runnable synMyStudioThread=new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			refreshMyStudio();
			handler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Uses the cached parent info when it exists; otherwise it fetches it once. A failed fetch
	 * posts only 0, which stops the spinner and stays on the current user id.
	 */
	Runnable synMyParentsThread=new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
			if(TextUtils.isEmpty(BaseApplication.getCampus().getParentInfo())){
				AccountAPI api=new AccountAPI(BaseApplication.getCampus().getAccessToken());
				api.getParentsInfo(new RequestListener() {
					
					@Override
					public void onIOException(IOException e) {
						MyLog.e("CAMPUS", "获取家长/孩子信息失败",e);
						handler.sendEmptyMessage(0);
						
					}
					
					@Override
					public void onError(CampusException e) {
						MyLog.e("CAMPUS", "获取家长/孩子信息失败:"+e.getStatusCode(),e);
						handler.sendEmptyMessage(0);
						
					}
					
					@Override
					public void onComplete(String response) {
						// The raw response is stored before message 2 reads the id and name from
						// it.
						BaseApplication.getCampus().setParentInfo(response);
						
						// Message 2 is queued before 0, so the user id is switched before the list
						// is reloaded. The sync started by message 2 then posts its own 1 and 0.
						handler.sendEmptyMessage(2);
						handler.sendEmptyMessage(0);
					}
				});
			}else{
				handler.sendEmptyMessage(2);
				handler.sendEmptyMessage(0);
			}
		}
	};
}

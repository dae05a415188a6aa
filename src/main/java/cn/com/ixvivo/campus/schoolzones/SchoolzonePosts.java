/*
 * Shows the logged-in user's school posts, reading them from the local database in pages of ten
 * and filling the list adapter. Background threads fetch posts from the server through
 * SchoolzonesAPI and store each one in the database; they never touch views. They signal the UI
 * thread through MyHandler instead: message 1 shows the spinning refresh icon, and message 0 hides
 * it and reloads page 0 from the database. Scrolling to the list end queues message 2, which
 * appends the next page. A pull-down refresh also posts ON_REFRESH_COMPLETE to close the pull-down
 * header. A post written in the sender screen is added straight to the adapter on return.
 */
package cn.com.ixvivo.campus.schoolzones;

import android.app.Activity;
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
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.BaseHandler;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.SchoolzonesAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.activity.LoginActivity;
import cn.com.ixvivo.campus.ui.PullDownView;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolzonePosts extends BaseActivity implements
        AbsListView.OnScrollListener {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_SENDER = 1;

    private ListView mPostsList;
    private Button mPhotoBtn;
    private PullDownView mPullDownView;
    private ImageView mRefresh;

    private MyHandler handler;
    /**
     * Handler message code kept apart from the 0, 1 and 2 codes that MyHandler also switches on.
     */
    private static final int ON_REFRESH_COMPLETE = 1001;

    private ArrayList<SchoolzonePost> data; // 数据
    private SchoolzonePostsAdapter mAdapter;

    private RotateAnimation rotateAnimation;

    private static final int PAGE_SIZE = 10;// 每页大小
    /**
     * Zero-based page index into the database query; loadMore raises it by one and freshData
     * resets it to 0.
     */
    private int pageNo; // 页码
    private int schoolId;
    /**
     * Set by onScroll and read by onScrollStateChanged to tell whether the list end has been
     * reached.
     */
    private int visibleLastIndex = 0; // 最后的可视项索引
    private View loadMoreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a campus and school there is no schoolId to query, so the user is sent to login
        // before any layout or view is set up.
        if (BaseApplication.getCampus() == null
                || BaseApplication.getCampus().getSchool() == null) {
            loginOut();
            return;
        }

        setContentView(R.layout.schoolzone_posts);

        // The order matters: init uses the views found here, and setListener uses the handler and
        // adapter that init creates.
        findViewById();
        init();
        setListener();
    }

    private void findViewById() {
        mPostsList = (ListView) findViewById(R.id.schoolzone_posts_listview);
        mPhotoBtn = (Button) findViewById(R.id.schoolzone_post_photo_btn);
        mPullDownView = (PullDownView) findViewById(R.id.schoolzone_posts_pulldownview);
        mRefresh = (ImageView) findViewById(R.id.schoolzone_post_refresh_iv);

        loadMoreView = getLayoutInflater()
                .inflate(R.layout.load_more, null);
    }

    private void init() {
        // Built first because the sync thread started at the end of init posts to it at once.
        handler = new MyHandler(this);

        Intent refresh = new Intent(JPushConfig.REFRESH_UI);
        sendBroadcast(refresh);

        // The first page read below uses this value, and schoolId must be set before getData is
        // called.
        pageNo = 0;
        schoolId = BaseApplication.getCampus().getSchool().schId;

        // The footer is added now and hidden until a load-more is pending; freshData adds it again
        // if case 2 removed it.
        mPostsList.addFooterView(loadMoreView);// 设置列表底部视图
        loadMoreView.setVisibility(View.GONE);
        // PullDownView is given the list before its init call.
        mPullDownView.mListView = mPostsList;

        mPullDownView.isShowHeader(false);
        mPullDownView.init(this);

        setWallpaper();
        // A full turn about the icon's centre every 1000 ms, repeating without end until case 0
        // clears it.
        rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 40);
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(500);

        // The first page is read from the database on the UI thread, so the list shows stored
        // posts before any network sync finishes.
        data = getData(pageNo);
        mAdapter = new SchoolzonePostsAdapter(SchoolzonePosts.this, data);
        mAdapter.setListView(mPostsList);
        mPullDownView.setAdapter(mAdapter);

        // Syncs the latest posts off the UI thread; the handler messages inside it do all view
        // updates.
        new Thread(synLastSchoolzonePostsThread).start();
    }

    /**
     * Shows the spinner, syncs the latest posts, then sends 0 once refreshLastSchoolzonesPost
     * returns, which hides the spinner and reloads page 0 from the database.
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
     * Started at the end of refreshLastSchoolzonesPost, and runs a full sync from time 0 only when
     * the campus reports that school posts need syncing.
     */
    Runnable synClasszonePostsThread = new Runnable() {

        @Override
        public void run() {
            if (BaseApplication.getCampus().isSynSchoolPosts()) {
                refreshAllSchoolzonesPost();
            }
        }
    };

    private void setListener() {
        mPostsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Lets the adapter toggle the extra views of the tapped row.
                mAdapter.changeViewVisable(position);
            }
        });

        mPostsList.setOnScrollListener(this);

        mPhotoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bntCamera();
            }
        });

        mPullDownView.setonRefreshListener(new PullDownView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The network call runs on its own thread. The three messages are handled in the
                // order sent: spinner on, then spinner off with a reload, then the pull-down
                // header is closed.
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
     * Declared static and reaches the activity only through getOuter from BaseHandler, so every
     * case runs on the UI thread against the current fields.
     */
    static private class MyHandler extends BaseHandler<SchoolzonePosts> {

        public MyHandler(SchoolzonePosts t) {
            super(t);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolzonePosts outer = getOuter();
            switch (msg.what) {
                case 0:
                    outer.mRefresh.clearAnimation();
                    outer.mRefresh.setVisibility(View.GONE);
                    // Rebuilds the list from page 0, so posts stored by the sync appear and pageNo
                    // starts over.
                    outer.freshData();
                    break;
                case 1:
                    outer.mRefresh.setVisibility(View.VISIBLE);
                    outer.mRefresh.startAnimation(outer.rotateAnimation);
                    break;
                case 2: // 加载更多数据
                    // Runs two seconds after the scroll reached the end, while loadMoreView shows
                    // as the pending indicator.
                    int more_count = outer.loadMore();
                    outer.loadMoreView.setVisibility(View.GONE);
                    // An empty page means the end was reached, so the footer is removed and no
                    // further load-more is offered until freshData adds it back.
                    if (more_count == 0) {
                        Toast.makeText(outer, "没有更多数据", Toast.LENGTH_SHORT).show();
                        outer.mPostsList.removeFooterView(outer.loadMoreView);
                    }
                    break;
                case ON_REFRESH_COMPLETE:
                    outer.mPullDownView.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取数据
     */
    private ArrayList<SchoolzonePost> getData(int pageNo) {
        // Reads one page of PAGE_SIZE posts for this school; pageNo 2 asks for the third block of
        // ten.
        return BaseApplication.getDbManager().getSchoolzonePosts(String.valueOf(schoolId), pageNo, PAGE_SIZE);
    }

    /**
     * 刷新列表
     */
    private void freshData() {
        ArrayList<SchoolzonePost> newData = getData(0);
        pageNo = 0;
        // The footer may be missing after case 2 found no more data; it is added back hidden so
        // paging can start again.
        if (mPostsList.getFooterViewsCount() == 0) {
            mPostsList.addFooterView(loadMoreView);
            loadMoreView.setVisibility(View.GONE);
        }
        setWallpaper();
        // The adapter's list is cleared and refilled in place rather than replaced, then
        // invalidated so every row redraws.
        mAdapter.data.clear();
        mAdapter.data.addAll(newData);
        mAdapter.notifyDataSetInvalidated();
    }

    private void setWallpaper() {
    }

    /**
     * 加载更多
     *
     * @return 返回影响数据
     */
    private int loadMore() {
        int count = 0;
        // The page index moves forward even when that page turns out empty.
        pageNo++;
        ArrayList<SchoolzonePost> more_data = getData(pageNo);
        // A null or empty page adds nothing and returns 0, which tells case 2 to show the toast
        // and remove the footer.
        if (more_data != null && more_data.size() != 0) {
            data.addAll(more_data);
            mAdapter.notifyDataSetChanged();
            count = more_data.size();
        }
        return count;
    }

    private void bntCamera() {
        // 发表照片
        Intent intent = new Intent(SchoolzonePosts.this,
                SchoolzonePostSender.class);
        startActivityForResult(intent, REQUEST_SENDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Intent parameter here hides the data field, so data refers to the returned Intent
        // inside this method.
        switch (requestCode) {
            case REQUEST_SENDER:
                if (resultCode == Activity.RESULT_OK) {
                    // The sender screen returns the new post's id, and the post itself is read
                    // back from the database by that id.
                    String id = data.getStringExtra("id");
                    if (!TextUtils.isEmpty(id)) {
                        SchoolzonePost post = BaseApplication.getDbManager().getSchoolzonePost(id);
                        // Added straight to the adapter, so the new post shows without waiting for
                        // a server sync.
                        mAdapter.addItem(post);
                        mAdapter.notifyDataSetInvalidated();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Pull-down sync: asks the server for this school's posts from one hour before the newest
     * stored time. For example, if the latest stored time is 1,000,000,000,000 ms, the request
     * starts at 999,996,400,000 ms, so posts changed in that last hour are fetched again.
     */
    private void refreshSchoolzonesPost() {
        SchoolzonesAPI schoolzonesApi = new SchoolzonesAPI(BaseApplication.getCampus()
                .getAccessToken());

        schoolzonesApi
                .getSchoolzonePosts(new RequestListener() {
                                        @Override
                                        public void onComplete(String response) {
                                            try {

                                                JSONObject jsonObj = new JSONObject(response);
                                                // A reply without status_messages is ignored, so
                                                // nothing is stored.
                                                if (jsonObj.has("status_messages")) {

                                                    JSONArray jsonArray = new JSONArray(jsonObj.optString("status_messages", ""));

                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        // Each array element wraps its post under a
                                                        // status_message key.
                                                        JSONObject messageDetail = jsonArray.getJSONObject(i).optJSONObject("status_message");

                                                        SchoolzonePost schoolzonePost = new SchoolzonePost();
                                                        schoolzonePost.id = messageDetail.optString("id", "");
                                                        schoolzonePost.schoolId = String.valueOf(schoolId);
                                                        // The whole post object is stored as its JSON text,
                                                        // while comments, likes and photos are kept as raw
                                                        // JSON strings for later parsing.
                                                        schoolzonePost.message = messageDetail.toString();
                                                        // The timestamps arrive as strings and are parsed to
                                                        // long values.
                                                        schoolzonePost.createTime = Long.parseLong(messageDetail.optString("created_at", ""));
                                                        schoolzonePost.updateTime = Long.parseLong(messageDetail.optString("updated_at", ""));
                                                        schoolzonePost.comments = messageDetail.optString("comments", "");
                                                        // Store the likes list.
                                                        schoolzonePost.likes = messageDetail.optString("likes", "");
                                                        // Store the photos list.
                                                        schoolzonePost.photos = messageDetail.optString("photos", "");

                                                        DbManager dbManager = BaseApplication.getDbManager();
                                                        // Each post is written only while the database is
                                                        // open; otherwise it is dropped without notice.
                                                        if (dbManager.isOpen()) {
                                                            dbManager.newSchoolzonePost(schoolzonePost);
                                                        }
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                // A parse failure stops the loop at that element,
                                                // and the raw response is logged.
                                                MyLog.e("CAMPUS", "同步学校动态json解析失败 json str:" + response, e);
                                            }
                                        }

                                        @Override
                                        public void onIOException(IOException e) {
                                            MyLog.e("CAMPUS", "同步学校动态失败", e);
                                        }

                                        @Override
                                        public void onError(CampusException e) {
                                            MyLog.e("CAMPUS", "同步学校动态失败", e);
                                        }
                                    }, String.valueOf(schoolId),
                        BaseApplication.getDbManager().getSchoolzonesLatestTime(String.valueOf(schoolId)) - 60 * 60 * 1000
                );
    }

    /**
     * Full sync: passes 0L as the start time, so it asks for all of this school's posts, and
     * stores them the same way as the pull-down sync.
     */
    private void refreshAllSchoolzonesPost() {
        SchoolzonesAPI schoolzonesApi = new SchoolzonesAPI(BaseApplication.getCampus()
                .getAccessToken());

        schoolzonesApi.getSchoolzonePosts(new RequestListener() {
                                              @Override
                                              public void onComplete(String response) {
                                                  try {

                                                      JSONObject jsonObj = new JSONObject(response);
                                                      if (jsonObj.has("status_messages")) {

                                                          JSONArray jsonArray = new JSONArray(jsonObj.optString("status_messages", ""));

                                                          for (int i = 0; i < jsonArray.length(); i++) {
                                                              JSONObject messageDetail = jsonArray.getJSONObject(i).optJSONObject("status_message");

                                                              SchoolzonePost schoolzonePost = new SchoolzonePost();
                                                              schoolzonePost.id = messageDetail.optString("id", "");
                                                              schoolzonePost.schoolId = String.valueOf(schoolId);
                                                              schoolzonePost.message = messageDetail.toString();
                                                              schoolzonePost.createTime = Long.parseLong(messageDetail.optString("created_at", ""));
                                                              schoolzonePost.updateTime = Long.parseLong(messageDetail.optString("updated_at", ""));
                                                              schoolzonePost.comments = messageDetail.optString("comments", "");
                                                              // Store the likes list.
                                                              schoolzonePost.likes = messageDetail.optString("likes", "");
                                                              // Store the photos list.
                                                              schoolzonePost.photos = messageDetail.optString("photos", "");

                                                              DbManager dbManager = BaseApplication.getDbManager();
                                                              if (dbManager.isOpen()) {
                                                                  dbManager.newSchoolzonePost(schoolzonePost);
                                                              }
                                                          }
                                                      }

                                                      // The sync time is recorded only when the whole
                                                      // reply parsed without a JSONException; a failed
                                                      // parse leaves it unchanged.
                                                      BaseApplication.getCampus().setSynSchoolPostTime(System.currentTimeMillis());

                                                  } catch (JSONException e) {
                                                      MyLog.e("CAMPUS", "同步学校动态json解析失败 json str:" + response, e);
                                                  }
                                              }

                                              @Override
                                              public void onIOException(IOException e) {
                                                  MyLog.e("CAMPUS", "同步学校动态失败", e);
                                              }

                                              @Override
                                              public void onError(CampusException e) {
                                                  MyLog.e("CAMPUS", "同步学校动态失败", e);
                                              }
                                          }, String.valueOf(schoolId),
                0L
        );
    }

    /**
     * Startup sync: calls the API with only the school id, stores each returned post, then starts
     * synClasszonePostsThread for the optional full sync.
     */
    private void refreshLastSchoolzonesPost() {
        SchoolzonesAPI schoolzonesApi = new SchoolzonesAPI(BaseApplication.getCampus()
                .getAccessToken());

        schoolzonesApi
                .getSchoolzonePosts(new RequestListener() {
                                        @Override
                                        public void onComplete(String response) {
                                            try {

                                                JSONObject jsonObj = new JSONObject(response);
                                                if (jsonObj.has("status_messages")) {

                                                    JSONArray jsonArray = new JSONArray(jsonObj.optString("status_messages", ""));

                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject messageDetail = jsonArray.getJSONObject(i).optJSONObject("status_message");

                                                        SchoolzonePost schoolzonePost = new SchoolzonePost();
                                                        schoolzonePost.id = messageDetail.optString("id", "");
                                                        schoolzonePost.schoolId = String.valueOf(schoolId);
                                                        schoolzonePost.message = messageDetail.toString();
                                                        schoolzonePost.createTime = Long.parseLong(messageDetail.optString("created_at", ""));
                                                        schoolzonePost.updateTime = Long.parseLong(messageDetail.optString("updated_at", ""));
                                                        schoolzonePost.comments = messageDetail.optString("comments", "");
                                                        // Store the likes list.
                                                        schoolzonePost.likes = messageDetail.optString("likes", "");
                                                        // Store the photos list.
                                                        schoolzonePost.photos = messageDetail.optString("photos", "");

                                                        DbManager dbManager = BaseApplication.getDbManager();
                                                        if (dbManager.isOpen()) {
                                                            dbManager.newSchoolzonePost(schoolzonePost);
                                                        }
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                MyLog.e("CAMPUS", "同步学校动态json解析失败 json str:" + response, e);
                                            }
                                        }

                                        @Override
                                        public void onIOException(IOException e) {
                                            MyLog.e("CAMPUS", "同步学校动态失败", e);
                                        }

                                        @Override
                                        public void onError(CampusException e) {
                                            MyLog.e("CAMPUS", "同步学校动态失败", e);
                                        }
                                    }, String.valueOf(schoolId)
                );

        // Started on a new thread, so the full sync runs apart from the caller and sends no
        // spinner or reload messages.
        new Thread(synClasszonePostsThread).start();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Two less than the position just past the last visible row. onScrollStateChanged acts
        // when this equals data.size(), that is, when firstVisibleItem + visibleItemCount equals
        // data.size() + 2. For example, with 10 posts, a first visible position of 6 and 6 visible
        // rows gives 10, which matches.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 如果滚动到最后一行
        if (visibleLastIndex == data.size()
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && !handler.hasMessages(2)) {
            // The hasMessages(2) check keeps a second idle scroll from queuing another load while
            // one is pending; the 2000 ms delay keeps the footer visible before case 2 runs.
            loadMoreView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(2, 2000);

        }
    }

    private void loginOut() {
        // Clears the stored user data and closes this screen before opening login, so pressing
        // back does not return to a screen without a school.
        UserUtil.logoutClearData(this);
        finish();
        startActivity(new Intent(SchoolzonePosts.this, LoginActivity.class));
    }
}

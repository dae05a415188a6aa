/*
 * Shows one campus activity's header details and its posts, and lets the user switch between all,
 * class and recommended posts, page through them, like, comment, delete and open photos. The list
 * is always filled from the local database: GetActivePostsTask downloads a page and saves it
 * there, and then freshData reloads the rows for the current tab into the adapter. Like, comment
 * and delete actions run their network calls on background runnables, rewrite the cached post, and
 * report back to MyHandler with integer message codes. Those codes show or dismiss progress
 * dialogs and call freshData. The fields content_index, current_classzone and pageNo are shared
 * state that every tab switch, pull gesture and download task reads.
 */
package cn.com.ixvivo.campus.ui.activity;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.db.entity.ActivePost;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.Photos;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ActiveAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.ActiveContentAdapter;
import cn.com.ixvivo.campus.util.JSONUtils;
import cn.com.ixvivo.campus.util.Tools;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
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

/**
 * 活动内容。包括赞 评论 等
 */
public class ActiveContentActivity extends BaseActivity {

    // 1 为全部 2为班级 3为推荐
    private int content_index = 1;

    /**
     * Class zone id used as the filter while the class tab is active. It stays 0 until the user
     * picks a row in the class dialog, and is passed to GetActivePostsTask as a string.
     */
    private int current_classzone = 0;

    private static final int PAGE_SIZE = 10;

    private int unReadCount = 0;

    private ActiveContentAdapter mAdapter;

    private View headerView;

    private View mLastView;

    private PullToRefreshListView mPostsListView;

    private PopupWindow mInputCommentWindow;

    private RotateAnimation rotateAnimation;

    private ImageView mRefresh;

    /**
     * One-based page number, read by GetActivePostsTask at the moment the request is built. Tab
     * switches and pull-down reset it to 1, pull-up increments it, and onPostExecute steps it back
     * when an extra page comes back empty.
     */
    private int pageNo = 1;

    /**
     * Page size sent with every post request, already in string form.
     */
    private String pageSize = "10";

    /**
     * Created in init, which runs from onCreate, so it processes messages on the UI thread even
     * when background runnables send them.
     */
    private MyHandler handler;

    /**
     * Most recently started download. Each new request replaces this reference, so onDestroy can
     * cancel only the latest task.
     */
    GetActivePostsTask task;

    /**
     * Value 1 serves both as the dialog id of the "deleting" spinner and as the MyHandler message
     * code that shows it.
     */
    private static final int DIALOG_PROGRESS = 1;

    /**
     * Request code for the post-writing screen. onActivityResult reloads the list only when this
     * code comes back with RESULT_OK.
     */
    public static final int REQUEST_WRITE_ACTIVE_CONTENT = 15;

    /**
     * Holds whichever progress dialog onCreateDialog built last, so onDestroy can dismiss it if it
     * is still showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Dialog ids and message codes are separate number spaces in MyHandler. Message 3 shows this
     * dialog (id 2), and message 2 dismisses it when the like request ends.
     */
    private static final int LIKE_PROGRESS_DIALOG = 2;

    private static final int COMMENT_PROGRESS_DIALOG = 3;

    /**
     * Result slots that the request callbacks inside getActivePostLikes and getActivePostComments
     * write, and that those methods then return.
     */
    private String likes, comments;

    private DisplayImageOptions options;

    private ImageView logo;

    private TextView title, time, type, author, join;

    /**
     * Names for the class choice dialog, index-aligned with allClasszones. It stays null until a
     * non-empty class list arrives, and until then tapping the class tab does nothing.
     */
    private String[] classNames;

    /**
     * Activity whose posts are shown, read from the "activity_id" extra (0 if the extra is
     * absent). It is passed to every API call and database query, and to the screens this one
     * opens.
     */
    private int activity_id;

    private LinearLayout bottomLL;

    private ImageView msgIv;

    private RelativeLayout allLayout;

    private RelativeLayout classzoneLayout;

    private RelativeLayout recommendLayout;

    private TextView allText;

    private TextView classzoneText;

    private TextView recommendText;

    private ImageView allImageView;

    private ImageView classzoneImageView;

    private ImageView recommendImageView;

    private RefreshUI refreshUI;

    private ArrayList<Classzone> allClasszones;

    /**
     * Row checked in the class dialog, remembered across openings of the dialog.
     */
    private int classIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_posts);
        findViewById();
        init();
        setListener();
    }

    /**
     * The header is inflated without a parent and attached to the list in init. The list starts in
     * DISABLED mode, so pull gestures stay off until onPostExecute switches it to BOTH.
     */
    private void findViewById() {
        mPostsListView = (PullToRefreshListView) findViewById(R.id.active_posts_pullToRefreshListview);
        msgIv = (ImageView) findViewById(R.id.active_post_message_btn);
        bottomLL = (LinearLayout) findViewById(R.id.active_posts_bottom);

        allLayout = (RelativeLayout) findViewById(R.id.active_posts_all_tv);
        classzoneLayout = (RelativeLayout) findViewById(R.id.active_posts_classzone_tv);
        recommendLayout = (RelativeLayout) findViewById(R.id.active_posts_recommend_tv);

        allText = (TextView) findViewById(R.id.active_posts_all_tv_text);
        classzoneText = (TextView) findViewById(R.id.active_posts_classzone_text);
        recommendText = (TextView) findViewById(R.id.active_posts_recommend_text);

        allImageView = (ImageView) findViewById(R.id.active_posts_all_tv_image);
        classzoneImageView = (ImageView) findViewById(R.id.active_posts_classzone_image);
        recommendImageView = (ImageView) findViewById(R.id.active_posts_recommend_image);

        headerView = getLayoutInflater().inflate(R.layout.active_posts_head, null);
        logo = (ImageView) headerView.findViewById(R.id.active_content_header_logo);
        title = (TextView) headerView.findViewById(R.id.active_content_header_title);
        time = (TextView) headerView.findViewById(R.id.active_content_header_time);
        type = (TextView) headerView.findViewById(R.id.active_content_header_type);
        author = (TextView) headerView.findViewById(R.id.active_content_header_author);
        join = (TextView) headerView.findViewById(R.id.active_content_header_join);
        mRefresh = (ImageView) findViewById(R.id.active_post_refresh_iv);

        mPostsListView.setMode(Mode.DISABLED);
    }

    private void init() {
        handler = new MyHandler(this);

        // One full turn per second around the icon's centre, repeating forever. It spins on the
        // refresh icon while a fresh_type 1 download runs.
        rotateAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        // This receiver is registered for "refresh_action_posts" and unregistered in onDestroy.
        // Each broadcast it receives reloads the list from the database.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_action_posts");
        refreshUI = new RefreshUI();
        registerReceiver(refreshUI, intentFilter);

        // Image options for the header logo: a fallback drawable for an empty or failed URI, disc
        // caching, RGB_565 bitmaps (2 bytes per pixel instead of 4 for ARGB_8888) and a 300 ms
        // fade-in.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_active)
                .showImageOnFail(R.drawable.default_active).resetViewBeforeLoading()
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))
                .build();

        // The header comes from the cached Active row. If no row exists, the header stays blank,
        // but the posts still load.
        activity_id = getIntent().getIntExtra("activity_id", 0);
        Active active = BaseApplication.getDbManager().getActive(activity_id);

        if (active != null) {
            ImageLoader.getInstance().displayImage(active.logo, logo, options);
            title.setText(active.title);
            String timeStr = Tools.convert2CNString(active.started_at);
            // A finished_at of 0 means the activity has no end, so only the permanent-validity
            // text is shown. Otherwise the text is "start-end", with both parts formatted by
            // Tools.convert2CNString.
            if (active.finished_at == 0) {
                timeStr = "永久有效";
            } else {
                long finishTime = Long.valueOf(active.finished_at);
                timeStr = timeStr + "-" + Tools.convert2CNString(finishTime);
            }
            time.setText(timeStr);
            type.setText(active.getAType());
            author.setText("发布人:" + active.author.name);

            // Only a_type 2 activities show the bottom bar with the tabs and load their
            // participating classes. The classes are fetched on a background runnable.
            if (active.a_type == 2) {
                bottomLL.setVisibility(View.VISIBLE);
                RunAsyTask.executeRunable(getActivityClasses);
            }
        }

        // The header is added before freshData first sets the adapter, because older ListView
        // versions accept headers only before setAdapter.
        ListView postsLv = mPostsListView.getRefreshableView();
        postsLv.addHeaderView(headerView);

        // Shows cached posts at once, before any network result arrives.
        freshData();

        // Other screens are told to refresh, since freshData has just marked this activity's posts
        // as read and cleared its new-content flag.
        Intent intent1 = new Intent(JPushConfig.REFRESH_UI);
        sendBroadcast(intent1);
        Intent intent11 = new Intent("refresh_actions");
        sendBroadcast(intent11);

        // The first download keeps the default fresh_type 1, so the spinning icon shows and pull
        // gestures stay disabled until it finishes.
        task = new GetActivePostsTask();
        RunAsyTask.executeAsyncTask(task, false, true, false);
    }

    private void setListener() {
        // The Active row is re-read at click time. Only an ended activity blocks writing a post; a
        // missing row falls through to opening the sender screen.
        join.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Active active = BaseApplication.getDbManager().getActive(activity_id);
                if (active != null && active.is_over) {
                    Toast.makeText(ActiveContentActivity.this, "活动已经结束", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ActiveContentActivity.this,
                            ActiveContentSenderActivity.class);
                    intent.putExtra("activity_id", activity_id);
                    startActivityForResult(intent, REQUEST_WRITE_ACTIVE_CONTENT);
                }
            }
        });
        // Each tab handler follows the same steps: switch content_index, show that tab's cached
        // rows at once, scroll to the top, reset to page 1, and download with the default
        // fresh_type so the spinner shows. A tap on the current tab does nothing.
        allLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (content_index != 1) {
                    content_index = 1;
                    freshData();
                    // Posting defers setSelection until the list has processed the adapter change
                    // that freshData just made.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPostsListView.getRefreshableView().setSelection(0);
                        }
                    });
                    pageNo = 1;
                    task = new GetActivePostsTask();
                    RunAsyTask.executeAsyncTask(task);
                }
            }
        });
        classzoneLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until getActivityClasses has filled classNames.
                if (classNames != null) {
                    new AlertDialog.Builder(ActiveContentActivity.this).setTitle("选择班级")
                            .setSingleChoiceItems(classNames, classIndex,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Picking the class already shown only closes the
                                            // dialog. Any other pick switches tabs. For example,
                                            // picking row 2 from the all tab sets content_index 2,
                                            // classIndex 2 and current_classzone to the id of
                                            // allClasszones.get(2).
                                            if (content_index == 2 && classIndex == i) {
                                                dialogInterface.dismiss();
                                            } else {
                                                content_index = 2;
                                                classIndex = i;
                                                current_classzone = Integer
                                                        .valueOf(allClasszones.get(i).id);
                                                freshData();
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mPostsListView.getRefreshableView()
                                                                .setSelection(0);
                                                    }
                                                });
                                                pageNo = 1;
                                                task = new GetActivePostsTask();
                                                task.setClasszone_id(String
                                                        .valueOf(current_classzone));
                                                RunAsyTask.executeAsyncTask(task);
                                                dialogInterface.dismiss();
                                            }
                                        }
                                    }).setNegativeButton("取消", null).show();
                }
            }

        });
        // Same steps as the all tab, except that the task requests only recommended posts.
        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (content_index != 3) {
                    content_index = 3;
                    freshData();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPostsListView.getRefreshableView().setSelection(0);
                        }
                    });
                    pageNo = 1;
                    task = new GetActivePostsTask();
                    task.setIsrecommend(true);
                    RunAsyTask.executeAsyncTask(task);
                }
            }
        });
        // Opens the message screen for this activity with "is_all" set to true.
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

        // Both gestures use fresh_type 2, which skips the spinning icon and relies on the list's
        // own pull indicator. Each case repeats the filter of the matching tab.
        mPostsListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1. If that page is non-empty, the task wipes this
                // activity's cached posts before saving the new ones.
                pageNo = 1;
                switch (content_index) {
                case 1:
                    task = new GetActivePostsTask();
                    task.setFresh_type(2);
                    RunAsyTask.executeAsyncTask(task);
                    break;
                case 2:
                    task = new GetActivePostsTask();
                    task.setFresh_type(2);
                    task.setClasszone_id(String.valueOf(current_classzone));
                    RunAsyTask.executeAsyncTask(task);
                    break;
                case 3:
                    task = new GetActivePostsTask();
                    task.setFresh_type(2);
                    task.setIsrecommend(true);
                    RunAsyTask.executeAsyncTask(task);
                    break;
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the next page. For example, pageNo 2 becomes 3; if page 3 is
                // empty, onPostExecute sets it back to 2 and shows a toast.
                pageNo++;
                switch (content_index) {
                case 1:
                    task = new GetActivePostsTask();
                    task.setFresh_type(2);
                    RunAsyTask.executeAsyncTask(task);
                    break;
                case 2:
                    task = new GetActivePostsTask();
                    task.setFresh_type(2);
                    task.setClasszone_id(String.valueOf(current_classzone));
                    RunAsyTask.executeAsyncTask(task);
                    break;
                case 3:
                    task = new GetActivePostsTask();
                    task.setFresh_type(2);
                    task.setIsrecommend(true);
                    RunAsyTask.executeAsyncTask(task);
                    break;
                }
            }
        });
    }

    // 获取活动所含班级
    Runnable getActivityClasses = new Runnable() {
        @Override
        public void run() {
            // Runs on a background runnable started in init. The arrays are rebuilt only when the
            // response has a non-empty "classzones" array; a missing or empty array leaves the
            // previous values.
            ActiveAPI api = new ActiveAPI();
            api.getActiveClass(activity_id, new RequestListener() {
                @Override
                public void onIOException(IOException e) {
                    Log.e(BaseApplication.LOG_TAG, "获取活动的参与班级信息失败", e);
                }

                @Override
                public void onError(CampusException e) {
                    Log.e(BaseApplication.LOG_TAG, "获取活动的参与班级信息失败", e);
                }

                @Override
                public void onComplete(String response) {
                    try {
                        JSONObject respJson = new JSONObject(response);
                        if (respJson != null && respJson.has("classzones")) {
                            Gson gson = new Gson();
                            JSONArray classzones = respJson.getJSONArray("classzones");
                            if (classzones.length() > 0) {
                                // Both collections are filled at the same index, so row i of the
                                // dialog maps to allClasszones.get(i).
                                classNames = new String[classzones.length()];
                                allClasszones = new ArrayList<Classzone>();
                                for (int i = 0; i < classzones.length(); i++) {
                                    Classzone classzone = gson.fromJson(classzones.getString(i),
                                            Classzone.class);
                                    allClasszones.add(classzone);
                                    classNames[i] = classzone.name;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(BaseApplication.LOG_TAG, "解析活动的参与班级json信息失败", e);
                    }
                }
            });
        }
    };

    /**
     * 点击图片事件监听器
     */
    AdapterView.OnItemClickListener mImageItemClickListener = new AdapterView.OnItemClickListener() {
        // The grid's tag holds the index of the post in the adapter, while position is the index
        // of the tapped photo within that post.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {

                Log.i(BaseApplication.LOG_TAG,
                        "active post image item click position = "
                                + parent.getTag(R.id.active_post_content_image_gv));
                int postPosition = (Integer) parent.getTag(R.id.active_post_content_image_gv);
                ActivePost post = (ActivePost) mAdapter.getItem(postPosition);
                // photosStr is the raw "photos" JSON that the task saved. Full-size URLs are
                // collected in array order, so the tapped position points at the same photo in the
                // pager.
                JSONArray array = new JSONArray(post.photosStr);

                ArrayList<String> origin_photos = new ArrayList<String>();
                Gson gson = new Gson();

                for (int i = 0; i < array.length(); i++) {
                    Photos photos = gson.fromJson(array.getString(i), Photos.class);
                    origin_photos.add(photos.photo.sizes.full);
                }

                Intent intent = new Intent(ActiveContentActivity.this, ImageViewPager.class);
                Bundle bundle = new Bundle();
                // ImageViewPager receives the URL list and the start index under these two bundle
                // keys.
                bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES",
                        origin_photos);
                bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (JSONException e) {
                Log.e(BaseApplication.LOG_TAG, "活动内容图片json解析失败", e);
            }
        }
    };

    /**
     * 展开/收起内容
     */
    View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag gives the post's data index, and the row's child view is found from that
            // index. If no row with a holder is found, the tap does nothing.
            ListView lv = mPostsListView.getRefreshableView();
            // 当前显示的第一位sitem坐标
            int visiblePosition = lv.getFirstVisiblePosition();
            // 获取当前listview中子view的position，总的item为20，但是子item可能只有6个，则当前position为0-5，从visible开始位0
            // 则visible+position-visible获取的就是子item中位于flsItem的坐标
            int position = (Integer) v.getTag(R.id.active_post_more_info_tv);
            // getFirstVisiblePosition counts headers too. With one header, post 7 sits at list
            // position 8. If position 5 is the first visible one, the row is child 1 + 7 - 5 = 3.
            View parent = lv.getChildAt(lv.getHeaderViewsCount() + position - visiblePosition);
            ActiveContentAdapter.ViewHolder holder = (ActiveContentAdapter.ViewHolder) parent
                    .getTag();
            if (holder != null) {
                TextView more = ((TextView) v);
                // The state is taken from the label text. Expanding removes the line limit;
                // collapsing restores 10 lines and scrolls back to the post.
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

    /**
     * Asks for confirmation first, then deletes the post on a background runnable.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ActiveAPI api = new ActiveAPI();
            final int position = (Integer) v.getTag(R.id.active_post_delete);
            final ActivePost post = (ActivePost) mAdapter.getItem(position);
            new AlertDialog.Builder(ActiveContentActivity.this).setTitle("删除")
                    .setMessage("确定删除活动作品？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RunAsyTask.executeRunable(new Runnable() {
                                @Override
                                public void run() {
                                    // Message code 1 shows the "deleting" spinner on the UI thread
                                    // before the request runs.
                                    handler.sendEmptyMessage(DIALOG_PROGRESS);
                                    api.deleteActivePost(post.id, new RequestListener() {
                                        @Override
                                        public void onIOException(IOException e) {
                                            handler.sendEmptyMessage(-1);
                                            Log.e(BaseApplication.LOG_TAG, "删除活动作品操作失败！", e);
                                        }

                                        @Override
                                        public void onError(CampusException e) {
                                            handler.sendEmptyMessage(-1);
                                            Log.e(BaseApplication.LOG_TAG, "删除活动作品操作失败！", e);
                                        }

                                        @Override
                                        public void onComplete(String response) {
                                            Log.i(BaseApplication.LOG_TAG, "删除活动作品:" + response);
                                            try {
                                                JSONObject respJson = new JSONObject(response);
                                                // Only a true "status" counts as success; a missing
                                                // key is read as false.
                                                boolean success = respJson.optBoolean("status",
                                                        false);
                                                if (success) {
                                                    // The row is removed from the local database before
                                                    // message 0 is sent, so the freshData call that
                                                    // message 0 triggers no longer lists the post.
                                                    BaseApplication.getDbManager()
                                                            .deleteActivePost(post.id);
                                                    Message msg = new Message();
                                                    msg.what = 0;
                                                    msg.obj = position;
                                                    handler.sendMessage(msg);
                                                } else {
                                                    // Every failure path, including bad JSON, sends -1,
                                                    // which dismisses the spinner and shows the busy
                                                    // toast.
                                                    handler.sendEmptyMessage(-1);
                                                }
                                            } catch (JSONException e) {
                                                handler.sendEmptyMessage(-1);
                                                Log.e(BaseApplication.LOG_TAG, "删除活动作品操作失败！", e);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }).setNegativeButton("否", null).show();
        }
    };

    /**
     * 点赞按钮事件
     */
    View.OnClickListener likeBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped row's holder is located the same way as in moreClickListener. If no
            // holder is found, nothing is sent.
            final int position = (Integer) v.getTag(R.id.active_post_like_clickarea);
            ListView lv = mPostsListView.getRefreshableView();
            // 当前显示的第一位sitem坐标
            int visiblePosition = lv.getFirstVisiblePosition();
            // 获取当前listview中子view的position，总的item为20，但是子item可能只有6个，则当前position为0-5，从visible开始位0
            View parent = lv.getChildAt(lv.getHeaderViewsCount() + position - visiblePosition);
            ActiveContentAdapter.ViewHolder holder = (ActiveContentAdapter.ViewHolder) parent
                    .getTag();
            if (holder != null) {
                final ActivePost post = (ActivePost) mAdapter.getItem(position);
                final ActiveAPI api = new ActiveAPI();
                // A like id greater than 0 means the current user has already liked the post, so
                // that like is deleted; otherwise a new like is created.
                final int likeId = getLikedId(post);
                // The message is built before the thread starts: code 2 reloads the list and
                // dismisses the like spinner, and obj (the first visible position) is only logged.
                final Message msg = new Message();
                msg.what = 2;
                msg.obj = visiblePosition;
                // Message 3 shows the like spinner before either request starts.
                handler.sendEmptyMessage(3);
                if (likeId > 0) {
                    RunAsyTask.executeRunable(new Runnable() {
                        @Override
                        public void run() {
                            api.deleteLike(post.id, likeId, new RequestListener() {
                                @Override
                                public void onIOException(IOException e) {
                                    Log.e(BaseApplication.LOG_TAG, "取消赞操作失败！", e);
                                }

                                @Override
                                public void onError(CampusException e) {
                                    Log.e(BaseApplication.LOG_TAG, "取消赞操作失败！", e);
                                }

                                @Override
                                public void onComplete(String response) {
                                    try {
                                        JSONObject respJson = new JSONObject(response);
                                        // After an accepted unlike, the full likes list is fetched
                                        // again and written into the cached post so that freshData
                                        // shows the new state. A null result from a failed fetch
                                        // skips the update.
                                        if (respJson.getBoolean("status")) {
                                            // 返回true 更新数据库中的赞信息
                                            String activePostLikes = getActivePostLikes(post.id);
                                            Log.i("test", "删除成功后，本活动内容的赞信息："
                                                    + activePostLikes);
                                            if (activePostLikes != null)
                                                BaseApplication.getDbManager().updateActivePostLikes(
                                                        activePostLikes, post.id);
                                        }
                                    } catch (JSONException e) {
                                        Log.e(BaseApplication.LOG_TAG, "取消赞操作失败！", e);
                                    }
                                }
                            });
                            // Sent after deleteLike returns, whatever the listener reported, so
                            // the spinner is dismissed on failure too.
                            handler.sendMessage(msg);
                        }
                    });
                } else {
                    RunAsyTask.executeRunable(new Runnable() {
                        @Override
                        public void run() {
                            api.likeActivePost(post.id, new RequestListener() {
                                @Override
                                public void onIOException(IOException e) {
                                    Log.e(BaseApplication.LOG_TAG, "赞操作失败！", e);
                                }

                                @Override
                                public void onError(CampusException e) {
                                    Log.e(BaseApplication.LOG_TAG, "赞操作失败！", e);
                                }

                                @Override
                                public void onComplete(String response) {
                                    try {
                                        JSONObject respJson = new JSONObject(response);
                                        // A like counts as successful when the response carries an
                                        // "id". Here an empty likes string is skipped as well as
                                        // null.
                                        if (respJson.has("id")) {
                                            // 赞成功
                                            String activePostLikes = getActivePostLikes(post.id);
                                            if (!TextUtils.isEmpty(activePostLikes)) {
                                                BaseApplication.getDbManager().updateActivePostLikes(
                                                        activePostLikes, post.id);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e(BaseApplication.LOG_TAG, "赞操作失败！", e);
                                    }
                                }
                            });
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        }
    };

    /**
     * 评论按钮事件监听器
     */
    View.OnClickListener commentBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scrolls the post to the top of the list, then opens a comment input popup anchored
            // to the post's row.
            ListView lv = mPostsListView.getRefreshableView();
            // 当前显示的第一位sitem坐标
            int visiblePosition = lv.getFirstVisiblePosition();
            final int position = (Integer) v.getTag(R.id.active_post_comment_clickarea);
            final ActivePost post = (ActivePost) mAdapter.getItem(position);

            // The header count is added because setSelection takes list positions, and those
            // include headers.
            lv.setSelection(lv.getHeaderViewsCount() + position);

            View parent = lv.getChildAt(lv.getHeaderViewsCount() + position - visiblePosition);
            ActiveContentAdapter.ViewHolder holder = (ActiveContentAdapter.ViewHolder) parent
                    .getTag();
            if (holder != null) {
                View mInputCommentDialog = LayoutInflater.from(ActiveContentActivity.this).inflate(
                        R.layout.classzone_post_input_comment_dialog, null);
                final EditText mCommentEdt = (EditText) mInputCommentDialog
                        .findViewById(R.id.classzone_post_comment_input_content);
                final Button sendBtn = (Button) mInputCommentDialog
                        .findViewById(R.id.classzone_post_comment_send);
                // A new full-width popup is built on each tap and stored in the field, which
                // MyHandler's code 4 later dismisses. Making it focusable lets the EditText
                // receive the keyboard.
                mInputCommentWindow = new PopupWindow(mInputCommentDialog,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mInputCommentWindow.setBackgroundDrawable(new ColorDrawable(0));
                mInputCommentWindow.setFocusable(true);
                mInputCommentWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, 0, 0);

                // 延迟弹出软键盘
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((InputMethodManager) mCommentEdt.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).showSoftInput(mCommentEdt, 0);
                    }
                }, 500);
                // The send button is enabled only while the input holds at least one character.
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
                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ActiveAPI api = new ActiveAPI();
                        final String commentContent = mCommentEdt.getText().toString();
                        // Message 5 shows the comment spinner before the request starts.
                        handler.sendEmptyMessage(5);
                        RunAsyTask.executeRunable(new Runnable() {
                            @Override
                            public void run() {
                                // Code 4 is sent after the request returns, whatever the outcome.
                                // It reloads the list, dismisses the spinner and closes the popup.
                                final Message msg = new Message();
                                msg.what = 4;
                                msg.obj = position;
                                api.createActivePostComment(post.id, commentContent,
                                        new RequestListener() {
                                            @Override
                                            public void onIOException(IOException e) {
                                                Log.e(BaseApplication.LOG_TAG, "发布评论操作失败！", e);
                                            }

                                            @Override
                                            public void onError(CampusException e) {
                                                Log.e(BaseApplication.LOG_TAG, "发布评论操作失败！", e);
                                            }

                                            @Override
                                            public void onComplete(String response) {
                                                try {
                                                    JSONObject respJson = new JSONObject(response);
                                                    // The response counts as successful when it has an
                                                    // "id". The post's full comments are then fetched
                                                    // again and saved into the cached post.
                                                    if (respJson.has("id")) {
                                                        // 发布成功
                                                        String commentStr = getActivePostComments(post.id);
                                                        if (commentStr != null)
                                                            BaseApplication.getDbManager()
                                                                    .updateActivePostComments(
                                                                            commentStr, post.id);
                                                    }
                                                } catch (JSONException e) {
                                                    Log.e(BaseApplication.LOG_TAG, "发表回复json解析失败！",
                                                            e);
                                                }
                                            }
                                        });

                                handler.sendMessage(msg);
                            }
                        });
                    }
                });
            }
        }
    };

    // 删除评论
    View.OnLongClickListener deleteCommentClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The row stores two tags: the post's adapter index and the id of the comment to
            // delete.
            final int position = (Integer) v.getTag(R.id.active_post_comment_ll);
            final int commentId = (Integer) v.getTag(R.id.active_post_comment_list_ll);
            final ActivePost post = (ActivePost) mAdapter.getItem(position);
            final ActiveAPI api = new ActiveAPI();

            new AlertDialog.Builder(ActiveContentActivity.this).setTitle("删除评论")
                    .setMessage("确定删除？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the comment spinner and code 4, so the list is reloaded and
                            // any popup that is still open gets closed.
                            handler.sendEmptyMessage(5);
                            RunAsyTask.executeRunable(new Runnable() {
                                @Override
                                public void run() {
                                    final Message msg = new Message();
                                    msg.what = 4;
                                    msg.obj = position;
                                    api.deleteComment(post.id, commentId, new RequestListener() {
                                        @Override
                                        public void onIOException(IOException e) {
                                            Log.e(BaseApplication.LOG_TAG, "删除活动作品评论操作失败！", e);
                                        }

                                        @Override
                                        public void onError(CampusException e) {
                                            Log.e(BaseApplication.LOG_TAG, "删除活动作品评论操作失败！", e);
                                        }

                                        @Override
                                        public void onComplete(String response) {
                                            Log.i(BaseApplication.LOG_TAG, "删除活动作品评论:"
                                                    + response);
                                            try {
                                                JSONObject respJson = new JSONObject(response);
                                                boolean success = respJson.optBoolean("status",
                                                        false);
                                                if (success) {
                                                    String commentStr = getActivePostComments(post.id);
                                                    if (commentStr != null)
                                                        BaseApplication.getDbManager()
                                                                .updateActivePostComments(commentStr,
                                                                        post.id);
                                                }
                                            } catch (JSONException e) {
                                                Log.e(BaseApplication.LOG_TAG, "删除活动作品评论操作失败！",
                                                        e);
                                            }
                                        }
                                    });
                                    handler.sendMessage(msg);
                                }
                            });
                        }
                    }).setNegativeButton("否", null).show();
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    /**
     * 获取赞信息
     */
    private synchronized String getActivePostLikes(int post_id) {
        // Reset to null first, so a value left over from an earlier call is never returned. The
        // callback sets the "likes" string, or an empty string when the key is missing. Because
        // the method is synchronized on the activity, concurrent callers take turns using the
        // shared field.
        likes = null;
        ActiveAPI api = new ActiveAPI();
        api.getActivePostLikes(post_id, new RequestListener() {
            @Override
            public void onIOException(IOException e) {
                Log.e(BaseApplication.LOG_TAG, "获取活动内容的赞失败！", e);
            }

            @Override
            public void onError(CampusException e) {
                Log.e(BaseApplication.LOG_TAG, "获取活动内容的赞失败！", e);
            }

            @Override
            public void onComplete(String response) {
                JSONObject likeResp;
                try {
                    likeResp = new JSONObject(response);
                    if (likeResp.has("likes")) {
                        likes = likeResp.getString("likes");
                    } else {
                        likes = "";
                    }
                } catch (JSONException e) {
                    Log.e(BaseApplication.LOG_TAG, "获取活动内容的赞失败！", e);
                }
            }
        });
        // Returns this post's likes, or null if the request fails or the JSON can't be parsed.
        return likes;
    }

    /**
     * 获取评论信息
     */
    private synchronized String getActivePostComments(int post_id) {
        // Works like getActivePostLikes, but with the "comments" key and its own shared field.
        comments = null;
        ActiveAPI api = new ActiveAPI();
        api.getActivePostComments(post_id, new RequestListener() {
            @Override
            public void onIOException(IOException e) {
                Log.e(BaseApplication.LOG_TAG, "获取活动内容的评论信息失败！", e);
            }

            @Override
            public void onError(CampusException e) {
                Log.e(BaseApplication.LOG_TAG, "获取活动内容的评论信息失败！", e);
            }

            @Override
            public void onComplete(String response) {
                JSONObject commentResp;
                try {
                    commentResp = new JSONObject(response);
                    if (commentResp.has("comments")) {
                        comments = commentResp.getString("comments");
                    } else {
                        comments = "";
                    }
                } catch (JSONException e) {
                    Log.e(BaseApplication.LOG_TAG, "获取活动内容的评论信息失败！", e);
                }
            }
        });
        // Same rule as for likes: null on failure or bad JSON.
        return comments;
    }

    /**
     * Looks through the post's like_str for a like by the current user and returns that like's id,
     * or -1 when the post is null, like_str is not an array of objects, no like matches, or the
     * JSON fails to parse.
     */
    private int getLikedId(ActivePost post) {
        int id = -1;
        if (post != null) {
            try {
                if (JSONUtils.isJSONObjectArray(post.like_str)) {
                    JSONArray likesArray = new JSONArray(post.like_str);
                    JSONObject liker;
                    for (int i = 0; i < likesArray.length(); i++) {
                        liker = likesArray.getJSONObject(i).optJSONObject("like");
                        // The author id is compared with the current user id parsed from the
                        // campus user id. For example, [{"like":{"id":42,"author":{"id":7}}}]
                        // gives 42 for user 7 and -1 for user 8. The first match wins, and a match
                        // without an "id" yields -1.
                        if (liker.has("author")
                                && liker.getJSONObject("author").optInt("id") == Integer.valueOf(
                                        BaseApplication.getCampus().getUserId()).intValue()) {
                            return liker.optInt("id", -1);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(BaseApplication.LOG_TAG, "json解析失败", e);
            }
        }
        return id;
    }

    // 创建进度对话框
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id once and then reuses that dialog. All three are
        // non-cancellable spinners that differ only in their text. An unknown id yields null.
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
            progressDialog.setMessage("正在提交操作...");
            progressDialog.setCancelable(false);
            return progressDialog;
        case COMMENT_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在提交评论...");
            progressDialog.setCancelable(false);
            return progressDialog;
        }
        return null;
    }

    // 处理后台操作结果并更新界面
    private static class MyHandler extends Handler {
        private WeakReference<ActiveContentActivity> mOuter;

        public MyHandler(ActiveContentActivity activity) {
            mOuter = new WeakReference<ActiveContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActiveContentActivity outer = mOuter.get();
            switch (msg.what) {
            case DIALOG_PROGRESS:
                outer.showDialog(DIALOG_PROGRESS);
                break;
            // The deleted row is already gone from the database, so the reload drops the post
            // before the success toast appears.
            case 0:
                outer.dismissDialog(DIALOG_PROGRESS);
                outer.freshData();
                Toast.makeText(outer, "删除成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Log.i("test", "msg.obj = " + msg.obj);
                outer.freshData();
                outer.dismissDialog(LIKE_PROGRESS_DIALOG);
                break;
            // Only the post-delete path sends -1, so this case dismisses only the delete spinner.
            case -1:
                outer.dismissDialog(DIALOG_PROGRESS);
                Toast.makeText(outer, "服务器繁忙，请稍候重试", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                outer.showDialog(LIKE_PROGRESS_DIALOG);
                break;
            case 4:
                Log.i("test", "msg.obj = " + msg.obj);
                outer.freshData();
                outer.dismissDialog(COMMENT_PROGRESS_DIALOG);
                // The popup is closed only if one exists and is still showing. After a comment
                // delete started by a long press, there may be no popup open.
                if (outer.mInputCommentWindow != null && outer.mInputCommentWindow.isShowing()) {
                    outer.mInputCommentWindow.dismiss();
                }
                break;
            case 5:
                outer.showDialog(COMMENT_PROGRESS_DIALOG);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in init and dismisses the last-built progress
        // dialog. It also cancels the latest download, whose onPostExecute then returns early
        // instead of touching the views.
        unregisterReceiver(refreshUI);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Downloads one page of posts into the database. The caller sets its filter fields through the
     * setters before executing it. fresh_type 1 shows the spinning icon, and 2 is used for pull
     * gestures. newDatalength keeps the size of the last response and stays 0 when the request
     * fails.
     */
    class GetActivePostsTask extends AsyncTask<Boolean, Integer, String> {

        String maxTime = null;
        String classzone_id = null;
        boolean isrecommend = false;
        int fresh_type = 1;
        private int newDatalength = 0;
        String result = "";

        public int getFresh_type() {
            return fresh_type;
        }

        public void setFresh_type(int fresh_type) {
            this.fresh_type = fresh_type;
        }

        public String getMaxTime() {
            return maxTime;
        }

        public void setMaxTime(String maxTime) {
            this.maxTime = maxTime;
        }

        public String getClasszone_id() {
            return classzone_id;
        }

        public void setClasszone_id(String classzone_id) {
            this.classzone_id = classzone_id;
        }

        public boolean isIsrecommend() {
            return isrecommend;
        }

        public void setIsrecommend(boolean isrecommend) {
            this.isrecommend = isrecommend;
        }

        @Override
        protected String doInBackground(Boolean... params) {
            // A task cancelled before it started does no work and returns the empty result.
            if (isCancelled()) {
                return result;
            }
            // publishProgress runs onProgressUpdate on the UI thread, so the spinner and the tab
            // lock start before the network call.
            publishProgress(fresh_type);
            ActiveAPI api = new ActiveAPI();
            // pageNo and pageSize are read here, so changes made after this point do not affect
            // this request.
            api.getOldActivePost(activity_id, maxTime, classzone_id, isrecommend, String
                    .valueOf(pageNo), pageSize, new RequestListener() {
                @Override
                public void onIOException(IOException e) {
                    Log.e(BaseApplication.LOG_TAG, "同步主题活动作品内容信息失败", e);
                }

                @Override
                public void onError(CampusException e) {
                    Log.e(BaseApplication.LOG_TAG, "同步主题活动作品内容信息失败", e);
                }

                @Override
                public void onComplete(String response) {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(response);
                        Gson gson = new Gson();
                        if (jsonObj != null) {

                            if (jsonObj.has("activity_contents")) {
                                JSONArray actives = jsonObj.getJSONArray("activity_contents");
                                newDatalength = actives.length();
                                // A non-empty first page replaces the cache: this activity's old
                                // posts are deleted, then the new ones are saved. An empty first
                                // page keeps the old cache, and later pages only add rows.
                                if (newDatalength > 0 && pageNo == 1) {
                                    BaseApplication.getDbManager().deleteActivePostByActivity_id(
                                            String.valueOf(activity_id));
                                }
                                for (int i = 0; i < actives.length(); i++) {
                                    // Each element wraps a post under "activity_content". Gson
                                    // fills the post's fields, and the raw "photos", "comments"
                                    // and "likes" JSON is also kept as strings for the image
                                    // viewer, getLikedId and the adapter.
                                    String activeStr = actives.getJSONObject(i).getString(
                                            "activity_content");
                                    JSONObject activeJsonObject = actives.getJSONObject(i)
                                            .getJSONObject("activity_content");
                                    ActivePost post = gson.fromJson(activeStr, ActivePost.class);
                                    post.photosStr = activeJsonObject.getString("photos");
                                    post.comment_str = activeJsonObject.getString("comments");
                                    post.like_str = activeJsonObject.getString("likes");
                                    BaseApplication.getDbManager().saveActivePost(post);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(BaseApplication.LOG_TAG, "同步主题活动作品内容信息失败", e);
                    }
                }
            });
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only fresh_type 1 shows the spinner and disables pulls. Every type locks the three
            // tabs, so a tab tap cannot start a second download mid-request.
            switch (fresh_type) {
            case 1:
                mPostsListView.setMode(Mode.DISABLED);
                mRefresh.setVisibility(View.VISIBLE);
                mRefresh.startAnimation(rotateAnimation);
                break;
            }
            allLayout.setClickable(false);
            classzoneLayout.setClickable(false);
            recommendLayout.setClickable(false);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task leaves all views untouched.
            if (isCancelled()) {
                return;
            }
            switch (fresh_type) {
            case 1:
                mRefresh.clearAnimation();
                mRefresh.setVisibility(View.GONE);
                break;

            default:
                break;
            }
            allLayout.setClickable(true);
            classzoneLayout.setClickable(true);
            recommendLayout.setClickable(true);
            // Ends the pull indicator, enables pulling in both directions, and sets the header and
            // footer labels.
            mPostsListView.onRefreshComplete();
            mPostsListView.setMode(Mode.BOTH);
            ILoadingLayout startLabels = mPostsListView.getLoadingLayoutProxy(true, false);
            startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
            startLabels.setRefreshingLabel("正在载入...");// 刷新时
            startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

            // ----上拉Label----
            ILoadingLayout endLabels = mPostsListView.getLoadingLayoutProxy(false, true);
            endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
            endLabels.setRefreshingLabel("正在载入...");// 刷新时
            endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
            // An empty page beyond the first undoes the pageNo increment. For example, pageNo 4
            // with 0 new posts goes back to 3 and shows a toast.
            if (newDatalength == 0 && pageNo > 1) {
                pageNo--;
                Toast.makeText(ActiveContentActivity.this, "没有更多数据了", 1000).show();
            } else {
                // In every other case the list is reloaded from the database, including an empty
                // first page, which then shows whatever cache remains.
                freshData();
            }
            super.onPostExecute(result);

        }

    }

    /**
     * Receives the "refresh_action_posts" broadcast registered in init and reloads the current tab
     * from the database.
     */
    private class RefreshUI extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            freshData();
        }
    }

    /**
     * Picks the database query for content_index and highlights the matching tab. Any unexpected
     * index is treated like the all tab.
     */
    private void freshData() {

        switch (content_index) {
        case 1:
            data = getData();
            changeSelector(content_index);
            break;
        case 2:
            data = getClassData(current_classzone);
            changeSelector(content_index);
            break;
        case 3:
            data = getRecommendData();
            changeSelector(content_index);
            break;
        default:
            data = getData();
            changeSelector(content_index);
            break;

        }
        // Every reload marks this activity's posts as read and clears its new-content flag in the
        // database.
        BaseApplication.getDbManager().updateActivePostRead(activity_id);
        BaseApplication.getDbManager().updateActiveIsNewContent(activity_id);
        // The adapter is built once, with all six row listeners attached. Later calls only swap in
        // the new list and notify the adapter.
        if (mAdapter == null) {
            mAdapter = new ActiveContentAdapter(this, data);
            mAdapter.setImageItemClickListener(mImageItemClickListener);
            mAdapter.setMoreClickListener(moreClickListener);
            mAdapter.setDeleteClickListener(deleteClickListener);
            mAdapter.setLikeBtnClickListener(likeBtnClickListener);
            mAdapter.setCommentBtnClickListener(commentBtnClickListener);
            mAdapter.setDeleteCommentClickListener(deleteCommentClickListener);
            mPostsListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Selects the text and icon of exactly one tab. Any value other than 1, 2 or 3 leaves all six
     * views unchanged.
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
        }

    }

    /**
     * Last list handed to the adapter, reassigned on every freshData call.
     */
    private ArrayList<ActivePost> data;

    /**
     * All posts of this activity, as cached in the database.
     */
    private ArrayList<ActivePost> getData() {
        return BaseApplication.getDbManager().getActivePosts(activity_id);
    }

    /**
     * Cached posts of this activity that belong to the given class zone.
     */
    private ArrayList<ActivePost> getClassData(int classzone_id) {
        return BaseApplication.getDbManager().getClassActivePosts(activity_id, classzone_id);
    }

    /**
     * Cached recommended posts of this activity.
     */
    private ArrayList<ActivePost> getRecommendData() {
        return BaseApplication.getDbManager().getRecommendActivePosts(activity_id);
    }

    /**
     * Reloads from the database only when the post-writing screen returns RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_ACTIVE_CONTENT && resultCode == RESULT_OK) {
            freshData();
        }
    }

    /**
     * Opens the detail screen for the same activity id.
     */
    public void activeDetail(View v) {
        Intent intent = new Intent(this, ActiveDetailActivity.class);
        intent.putExtra("activity_id", activity_id);
        startActivity(intent);
    }

}

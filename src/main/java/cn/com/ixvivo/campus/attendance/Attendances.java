/*
 * Shows the signed-in user's attendance records from the local database as a list grouped by date,
 * under a header with the parent's avatar, name and card number. init fills the header from cached
 * campus data, builds the list through AttendancesAdapter, registers RefreshUI for the
 * JPushConfig.REFRESH_UI broadcast and cancels this app's notification. A background thread
 * fetches parent information when none is cached, then posts message 2 to MyHandler, which redraws
 * the header. Each REFRESH_UI broadcast reloads the records and clears the notification again,
 * until onDestroy unregisters the receiver.
 */
package cn.com.ixvivo.campus.attendance;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.BaseHandler;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.AccountAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.service.NotificationHelper;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.MyLog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;

public class Attendances extends BaseActivity {

    private ListView mListView;   // 考勤显示ListView
    private AttendancesAdapter adapter;
    /**
     * Latest records from getAllAttendance, looked up by the user id as a string.
     */
    private ArrayList<Attendance> msg;
    private DisplayImageOptions options; // 头像显示设置
    private NotificationManager mNM;
    private RefreshUI refreshUI;
    /**
     * Taken from the readerappname intent extra; used as the key for the notification ID to
     * cancel.
     */
    private String appName;
    private MyHandler handler;

    private ImageView mAvatar;
    private TextView mName;
    private TextView mCardNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendances);
        findViewById();
        init();
    }

    private void findViewById() {
        mListView = (ListView) findViewById(R.id.attendance_listview);
        mAvatar = (ImageView) findViewById(R.id.attendances_user_avatar);
        mName = (TextView) findViewById(R.id.attendances_user_name);
        mCardNumber = (TextView) findViewById(R.id.attendances_card_number);
    }

    private void init() {
        handler = new MyHandler(this);
        // Started before the header is drawn: the header first shows whatever parent data is
        // cached and is redrawn when message 2 arrives.
        new Thread(synMyParentsThread).start();
        // 获取应用名称
        appName = this.getIntent().getStringExtra("readerappname");

        //显示头像
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avatar_shadow)
                .showImageOnFail(R.drawable.default_avatar_shadow)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        imageLoader.displayImage(
                BaseApplication.getCampus().getParentAvatar(),
                mAvatar, options);

        mName.setText(BaseApplication.getCampus().getParentName() + "的电子学生证");

        msg = BaseApplication.getDbManager().getAllAttendance(String.valueOf(BaseApplication.getCampus().getUserId()));

        // The card number comes from the first record; with no records the field keeps its layout
        // text.
        if(msg != null && msg.size() > 0) {
            mCardNumber.setText("卡号:" + msg.get(0).card_number);
        }

        adapter = new AttendancesAdapter(this, msg);
        mListView.setAdapter(adapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(JPushConfig.REFRESH_UI);
        refreshUI = new RefreshUI();
        // Registered before the broadcast below is sent, so this activity's own receiver gets it
        // as well and reloads the list once more.
        registerReceiver(refreshUI, intentFilter);

        // 发送广播通知读消息界面刷新
        Intent intent = new Intent(JPushConfig.REFRESH_UI);
        // Also reaches any other screen that listens for REFRESH_UI.
        sendBroadcast(intent);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the status-bar notification for appName, since its records are now on screen.
        mNM.cancel(NotificationHelper.getNotificationID(appName));
    }

    /**
     * Fetches only when no parent info is stored, and stores the response string as received.
     * Message 2 follows either the stored or the fetched value; failures only log, so the header
     * keeps its cached values.
     */
    Runnable synMyParentsThread = new Runnable() {
        public void run() {
            if (TextUtils.isEmpty(BaseApplication.getCampus().getParentInfo())) {
                AccountAPI api = new AccountAPI(BaseApplication
                        .getCampus().getAccessToken());
                api.getParentsInfo(new RequestListener() {

                    @Override
                    public void onIOException(IOException e) {
                        MyLog.e("CAMPUS", "获取家长/孩子信息失败", e);
                    }

                    @Override
                    public void onError(CampusException e) {
                        MyLog.e("CAMPUS", "获取家长/孩子信息失败:"+e.getStatusCode(), e);
                    }

                    @Override
                    public void onComplete(String response) {
                        BaseApplication.getCampus().setParentInfo(response);
                        handler.sendEmptyMessage(2);
                    }
                });
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    };

    private void refresh() {
        // 将数据库中最新的消息更新列表
        msg = BaseApplication.getDbManager().getAllAttendance(String.valueOf(BaseApplication.getCampus().getUserId()));
        // setMsgs regroups the records by date; notifyDataSetChanged then redraws the rows.
        adapter.setMsgs(msg);
        adapter.notifyDataSetChanged();
    }

    private class RefreshUI extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 将通知区的通知删除
            mNM.cancel(NotificationHelper.getNotificationID(appName));
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in init.
        unregisterReceiver(refreshUI);
    }

    private static class MyHandler extends BaseHandler<Attendances> {

        public MyHandler(Attendances t){
            super(t);
        }

        @Override
        public void handleMessage(Message msg) {
            Attendances outer = getOuter();

            switch (msg.what) {
                // Sent by synMyParentsThread once parent info is available; redraws the avatar and
                // title with the same options as init.
                case 2: {
                    outer.imageLoader.displayImage(
                            BaseApplication.getCampus().getParentAvatar(),
                            outer.mAvatar, outer.options);
                    outer.mName.setText(BaseApplication.getCampus().getParentName() + "的电子学生证");
                    break;
                }
            }
        }
    }
}

/*
 * Lists all stored messages of one type for the current user and keeps the list current while the
 * screen is open. init resolves the type from the intent's code and loads the messages into
 * ReaderAppDetailDefaultAdapter. It then registers a receiver for JPushConfig.REFRESH_UI, sends
 * that broadcast itself and cancels the app's notification. Each broadcast the receiver gets
 * cancels the notification again and reloads from the database.
 */
package cn.com.ixvivo.campus.message;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.service.NotificationHelper;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.util.ArrayList;

public class ReaderAppDetailDefaultActivity extends BaseActivity {

	private TextView mName;
	private ListView mListView;
	private int msgtype;
	private String appCode;
	private String appName;
	private ArrayList<MultimediaMsg> msg;
	private ReaderAppDetailDefaultAdapter adapter;
	private RefreshUI refreshUI;
	private NotificationManager mNM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renrentong_reader_app_item_detail_default);
		findViewById();
		init();
	}

	private void findViewById() {
		mName = (TextView) findViewById(R.id.renrentong_reader_app_item_detail_name);
		mListView = (ListView) findViewById(R.id.renrentong_reader_app_item_detail_listview);

	}

	private void init() {
		appCode = getIntent().getStringExtra("readerappcode");
		appName = getIntent().getStringExtra("readerappname");
		msgtype = MultimediaMsg.MsgType.getValue(appCode);
		// The title comes from the enum's name; the appName extra is used only for the
		// notification id.
		mName.setText(MultimediaMsg.MsgType.getMsgType(msgtype).getName());

		IntentFilter intentFilter = new IntentFilter();
		String belong = String.valueOf(BaseApplication.getCampus().getUserId());
		msg = BaseApplication.getDbManager().getAllMultimediaMsg(belong, msgtype);
		adapter = new ReaderAppDetailDefaultAdapter(
				ReaderAppDetailDefaultActivity.this, msg);
		adapter.setListView(mListView);
		mListView.setAdapter(adapter);
		intentFilter.addAction(JPushConfig.REFRESH_UI);
		refreshUI = new RefreshUI();
		// Registered before the broadcast below is sent, so this screen's own receiver can also
		// receive it and run refresh.
		registerReceiver(refreshUI, intentFilter);

		Intent intent = new Intent(JPushConfig.REFRESH_UI);
		sendBroadcast(intent);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancel(NotificationHelper.getNotificationID(appName));
	}

	private void refresh() {

		// Replaces the list with a fresh query for the same user and type; setMsgs followed by
		// notifyDataSetChanged redraws with the new rows.
		msg = BaseApplication.getDbManager().getAllMultimediaMsg(
				String.valueOf(BaseApplication.getCampus().getUserId()),
				msgtype);
		adapter.setMsgs(msg);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in init; without it the receiver would outlive the activity.
		unregisterReceiver(refreshUI);
	}

	private class RefreshUI extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			mNM.cancel(NotificationHelper.getNotificationID(appName));
			refresh();
		}
	}
}

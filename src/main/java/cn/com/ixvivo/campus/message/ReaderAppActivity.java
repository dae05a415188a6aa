/*
 * Shows the stored messages of one reader app, chosen by the content-type code in the launching
 * intent, and opens a detail screen when a homework or notice row is tapped. onCreate binds the
 * views first, because init and setListener both use them. init then cancels the app's
 * notification, broadcasts a refresh and loads the current user's messages of that type. A row
 * click reads back the tags that ReaderAppAdapter stores on each row.
 */
package cn.com.ixvivo.campus.message;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;

import java.util.ArrayList;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;

public class ReaderAppActivity extends BaseActivity {

	private TextView mReaderAppName;
	private ListView mReaderAppListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renrentong_reader_app);
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mReaderAppName = (TextView) findViewById(R.id.renrentong_reader_app_name);
		mReaderAppListView = (ListView) findViewById(R.id.renrentong_reader_app_listview);

	}

	private void init() {
		// The code becomes a type number through MsgType.getValue, so an unknown or missing code
		// gives 0.
		String appCode = getIntent().getStringExtra("readerappcode");
		String appName = getIntent().getStringExtra("readerappname");
		mReaderAppName.setText(appName);
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification to cancel is the one whose id NotificationHelper derives from the app
		// name extra.
		mNM.cancel(NotificationHelper.getNotificationID(appName));

		// Sends JPushConfig.REFRESH_UI so that any receiver listening for it reloads.
		Intent intent = new Intent(JPushConfig.REFRESH_UI);
		sendBroadcast(intent);

		int msgtype = MultimediaMsg.MsgType.getValue(appCode);
		String belong = String.valueOf(BaseApplication.getCampus().getUserId());
		ArrayList<MultimediaMsg> msg = BaseApplication.getDbManager()
				.getMultimediaMsg(belong, msgtype);
		ReaderAppAdapter adapter = new ReaderAppAdapter(ReaderAppActivity.this,
				msg);
		mReaderAppListView.setAdapter(adapter);
	}

	private void setListener() {
		mReaderAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String date = "";
				int msgtype = 0;

				// getView sets both tags on every bind; the type tag holds the msgtype int, which
				// toString and parseInt turn back into a number.
				Object dateObj = view
						.getTag(R.id.renrentong_reader_app_item_time);
				Object msgTypeObj = view
						.getTag(R.id.renrentong_reader_app_item_content);
				if (dateObj != null) {
					date = dateObj.toString();
				}
				if (msgTypeObj != null) {
					msgtype = Integer.parseInt(msgTypeObj.toString());
				}

				// Only types 1 and 2 open the detail screen. For type 2, the detail screen
				// receives the NOTICE code "*#ReaderApp_2" and maps it back to 2.
				if (msgtype == MultimediaMsg.MsgType.HOMEWORK.getValue()
						|| msgtype == MultimediaMsg.MsgType.NOTICE.getValue()) {
					Intent intent = new Intent(ReaderAppActivity.this,
							ReaderAppDetailDefaultActivity.class);
					intent.putExtra("readerappcode", MultimediaMsg.MsgType.getMsgType(msgtype).getContentType());
					intent.putExtra("readerappname", MultimediaMsg.MsgType.getMsgType(msgtype).getName());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

/*
 * Opens a list of notifications for one activity, reading is_all (default true) and activity_id
 * (default 0) from the launching intent. getData loads the list from the local database and then
 * calls updateActiveNotificationUnread for the same activity. The user's own posts for that
 * activity are handed to the adapter before it is attached, since its rows look up posts in that
 * list.
 */
package cn.com.ixvivo.campus.active;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.jpush.JPushConfig;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.util.ArrayList;

public class ActiveContentMessageActivity extends BaseActivity{
	
	private ListView mListView;
	private ActiveContentMessageAdapter mAdapter;
	private boolean isAllMsg;
	private int activity_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_post_message);
		mListView=(ListView)findViewById(R.id.active_post_message_listview);
		
		isAllMsg=getIntent().getBooleanExtra("is_all", true);
		activity_id=getIntent().getIntExtra("activity_id", 0);
		mAdapter=new ActiveContentMessageAdapter(this, getData());
		mAdapter.setPost(getMyActivePost());
		mListView.setAdapter(mAdapter);
	}
	
	private ArrayList<ActiveNotification> getData(){
		ArrayList<ActiveNotification> data = new ArrayList<ActiveNotification>();
		// When only unread items are asked for, three refresh broadcasts go out first, and the
		// unread query runs before the update call at the end of this method.
		if(isAllMsg){
			data=BaseApplication.getDbManager().getActiveNotifications(activity_id);
		}else{
			Intent refresh_intent_actionposts=new Intent("refresh_action_posts");
			sendBroadcast(refresh_intent_actionposts);
			Intent i=new Intent("refresh_actions");
			sendBroadcast(i);
			Intent ii=new Intent(JPushConfig.REFRESH_UI);
			sendBroadcast(ii);
			data=BaseApplication.getDbManager().getActiveUnreadNotifications(activity_id);
		}
		BaseApplication.getDbManager().updateActiveNotificationUnread(activity_id);
		return data;
	} 
	private ArrayList<ActivePost> getMyActivePost(){
		return BaseApplication.getDbManager().getMyActivePost(activity_id);
	}
}

package cn.com.ixvivo.campus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.active.ActiveActivity;
import cn.com.ixvivo.campus.classzones.ClasszonePosts;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePosts;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.util.CLog;
import cn.com.ixvivo.campus.util.Tools;

import java.util.ArrayList;

/**
 * Discover tab with entries for the school zone, class zone and activities. Where the school state
 * is 3, each entry opens only for VIP users or users whose role contains the teacher name, and
 * sends everyone else to recharge.
 */
public class FragmentForDiscover extends BaseFragment {
	
	private String TAG= FragmentForDiscover.class.getName();
	private View mClasszoneHeaderView;
	private View mSchoolzoneHeaderView;
	private View mSchoolActiveLayout;
	private TextView mClasszoneCommentCount;
	private TextView mActiveLatestTime;
	private TextView mActiveLatestTitle;
	private TextView mActiveCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFragmentLayout(R.id.discover_title,R.layout.activity_fragment_discover);
	}
	@Override
	public void onAttach(Activity activity) {
		 super.onAttach(activity);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		titleLayout.setTitle(R.string.discover);
		
		// Must run before the badge below is set, since it assigns mClasszoneCommentCount. The
		// views are looked up through the activity, so this cannot move earlier than
		// onActivityCreated.
		initialViews();
		
			int classzoneCount=BaseApplication.getDbManager().countNewSms(String.valueOf(BaseApplication.getCampus().getUserId()), Sms.ContentType.Classzones.getValue());
			mClasszoneCommentCount.setText(String.valueOf(classzoneCount));
			// A zero count hides the badge rather than showing "0".
			if(classzoneCount==0) {
				mClasszoneCommentCount.setVisibility(View.GONE);
			} else {
				mClasszoneCommentCount.setVisibility(View.VISIBLE);
			}
			
			CLog.d(TAG, "come for discover activity......");

	}
	@Override
	public void initialViews() {
		mSchoolzoneHeaderView=getActivity().findViewById(R.id.dicover_schoolzone_layout);
		// The tag key must match the one read in messageListItemOnClickListener, or neither header
		// will react.
		mSchoolzoneHeaderView.setTag(R.id.renrentong_msg_listview, "schoolzone");
		mSchoolzoneHeaderView.setOnClickListener(messageListItemOnClickListener);
		mClasszoneHeaderView=getActivity().findViewById(R.id.discover_classzone_layout);
		mClasszoneHeaderView.setTag(R.id.renrentong_msg_listview, "classzone");
		mClasszoneHeaderView.setOnClickListener(messageListItemOnClickListener);
		 
		mClasszoneCommentCount=(TextView) mClasszoneHeaderView.findViewById(R.id.discover_classzonecomment_count);
		
		mSchoolActiveLayout=getActivity().findViewById(R.id.discover_school_active_layout);
		mSchoolActiveLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// in state 3 only VIPs and teachers get in, everyone else is sent to recharge
				if ( BaseApplication.getCampus().getSchool().state==3){
					if (BaseApplication.getCampus().isVip()) activeActivity(v);
					else {
						if(BaseApplication.getCampus().getRole().contains(Role.Teacher.getName())){
							activeActivity(v);
						} else recharge(v);
					}
				}else activeActivity(v);
			}
		});
		mActiveCount=(TextView)getActivity().findViewById(R.id.renrentong_message_active_count);
		mActiveLatestTime=(TextView)getActivity().findViewById(R.id.renrentong_message_active_time);
		mActiveLatestTitle=(TextView)getActivity().findViewById(R.id.renrentong_message_active_title);

	}

	@Override
	public void onResume() {
		super.onResume();
		// With an empty list nothing is updated, so the title, time and badge keep their layout
		// defaults.
		ArrayList<Active> activeArrayList=BaseApplication.getDbManager().getActive();
		if(activeArrayList.size()>0){
			// Only the first entry returned is shown.
			Active active = activeArrayList.get(0);
			mActiveLatestTime.setText(Tools.weixinStyleShortTime(active.created_at));
			mActiveLatestTitle.setText(active.title);
			// The three unread counts are summed only to decide visibility, for example 0 + 2 + 0
			// shows the badge. The badge text is never set here.
			int activeCount=	BaseApplication.getDbManager().getAllActiveUnreadNotificationsCount() + BaseApplication.getDbManager().getUnreadActivePostCount()+ BaseApplication.getDbManager().getNewContentActiveCount();
			if(activeCount>0){
				mActiveCount.setVisibility(View.VISIBLE);
			}else{
				mActiveCount.setVisibility(View.GONE);
			}
		}
	}

	private View.OnClickListener messageListItemOnClickListener=new View.OnClickListener() {
		public void onClick(View view) {
			// The tag decides which zone opens. Any other tag, including null, does nothing.
			String tag= (String) view.getTag(R.id.renrentong_msg_listview);
			if("schoolzone".equals(tag)){
				
				
				// Same state 3 gate as the activity entry.
				if (BaseApplication.getCampus().getSchool().state == 3) {
					if (BaseApplication.getCampus().isVip())
						schoolzoneActivity(view);
					else {
						if (BaseApplication.getCampus().getRole()
								.contains(Role.Teacher.getName())) {
							schoolzoneActivity(view);
						} else {
							recharge(view);
						}
					}
				} else {
					schoolzoneActivity(view);
				}
				
				
			}else if("classzone".equals(tag)){
				if (BaseApplication.getCampus().getSchool().state == 3) {
					if (BaseApplication.getCampus().isVip())
						classzoneActivity(view);
					else {
						if (BaseApplication.getCampus().getRole()
								.contains(Role.Teacher.getName())) {
							classzoneActivity(view);
						} else {
							recharge(view);
						}
					}
				} else {
					classzoneActivity(view);
				}
				
			}
		}
	};
	/**
	 * 班级空间
	 * @param view
	 */
	public void classzoneActivity(View view){
		Intent intent=new Intent(getActivity(),ClasszonePosts.class);
		startActivity(intent);
	}
	/**
	 * 校园空间
	 * @param view
	 */
	public void schoolzoneActivity(View view){
		Intent intent=new Intent(getActivity(),SchoolzonePosts.class);
		startActivity(intent);
	}
	/**
	 * 人人管家-活动
	 */
	public void activeActivity(View view){
		Intent intent=new Intent(getActivity(),ActiveActivity.class);
		startActivity(intent);
	}
	
	public void recharge(View view) {
		Intent intent = new Intent(getActivity(), Recharge.class);
		startActivity(intent);
	}
	
}

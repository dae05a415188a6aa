package cn.com.ixvivo.campus.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.AnalyzeAPI;
import cn.com.ixvivo.campus.http.task.CheckVersionTask;
import cn.com.ixvivo.campus.http.task.GetActiveTask;
import cn.com.ixvivo.campus.http.task.GetClassMembersTask;
import cn.com.ixvivo.campus.http.task.GetUnreadMessageTask;
import cn.com.ixvivo.campus.http.task.GetVipInfoTask;
import cn.com.ixvivo.campus.http.task.PlatformUtil;
import cn.com.ixvivo.campus.service.thread.GetPhoneAlbumTask;
import cn.com.ixvivo.campus.ui.BaseFragmentActivity;
import cn.com.ixvivo.campus.ui.adapter.MyFragmentPagerAdapter;
import cn.com.ixvivo.campus.ui.fragment.ContactlistFragment;
import cn.com.ixvivo.campus.ui.fragment.FragmentForDiscover;
import cn.com.ixvivo.campus.ui.fragment.FragmentForMessage;
import cn.com.ixvivo.campus.ui.fragment.FragmentForSetting;
import cn.com.ixvivo.campus.util.JpushUtil;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.util.UserUtil;
import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FragmentTabActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	public static int current_tab = 0;
	private String TAG = getClass().getName();
	private long exitTime = 0; // 记录退出的最后一次触发后退按钮（第一次）的时间
	public static FragmentTabActivity mInstance;
	private ViewPager viewPager; // 与viewPager绑定,用于左右滑动 标签页
	private ImageView messageImageView = null; // 信息
	private ImageView contactsImageView = null; // 联系人
	private ImageView discoveryImageView = null; // 发现
	private ImageView settingImageView = null;
	private View messageLayout = null;
	private View contactsLayout = null;
	private View discoveryLayout = null;
	private View settingLayout = null;
	private ImageView mNewVersion = null;
	private TextView mMsgCount = null;
	private View messageTextView;
	private View contactsTextView;
	private View discoveryTextView;
	private View settingTextView;
	private ImageView mDiconverNewImg;
	private RefreshUI refreshUI = null;
	private CheckNewVersion checkNewVersion;

	PlatformUtil.ParseJsonOATask parseJsonOATask;
	PlatformUtil.ParseJsonPlatformTask parseJsonPlatformTask;
	CheckVersionTask checkVersionTask;
	GetClassMembersTask getClassMembersTask;
	GetUnreadMessageTask getUnreadMessageTask;
	GetVipInfoTask getVipInfoTask;
	GetActiveTask getActiveTask;
	// Fragment列表
	private ArrayList<Fragment> fragmentList = null;

	private FragmentForMessage fragmentForMessage;

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			changeSelector(arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		setContentView(R.layout.fragment_tab_main);
		if (BaseApplication.getInstance().getmAccessToken() == null
				|| BaseApplication.getInstance().getmAccessToken()
						.getAccess_token() == null
				|| BaseApplication.getInstance().school == null) {
			loginOut();
		} else {
			BaseApplication.getInstance().initDB();
			initialViews();
			setFragmentIndicator();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(JPushConfig.REFRESH_UI);
			refreshUI = new RefreshUI();
			registerReceiver(refreshUI, intentFilter);
			syn();

			IntentFilter filter = new IntentFilter();
			filter.addAction("check_version_action");
			checkNewVersion = new CheckNewVersion();
			registerReceiver(checkNewVersion, filter);

			checkVersionTask = new CheckVersionTask(this);
			RunAsyTask.executeAsyncTask(checkVersionTask);
			MobclickAgent.updateOnlineConfig(this);
			Log.i(BaseApplication.LOG_TAG,
					"注册jpush alias = " + JpushUtil.getJPushAlias());
			Log.i(BaseApplication.LOG_TAG,
					"是否需要设置jpush tag/alias:"
							+ !BaseApplication.getInstance().JPushTagAliasSetSuccess);
			if (JPushInterface.isPushStopped(getApplicationContext())) {
				JPushInterface.resumePush(getApplicationContext());
			}
			AnalyzeAPI.login();
		}
	}

	private class CheckNewVersion extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	private class RefreshUI extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			updateMessageCount();
		}

	}

	public void initialViews() {
		viewPager = (ViewPager) findViewById(R.id.desktop_view_pager);
		fragmentList = new ArrayList<Fragment>();
		fragmentForMessage = new FragmentForMessage();
		fragmentList.add(fragmentForMessage);
		fragmentList.add(new ContactlistFragment());
		if (!BaseApplication.getCampus().getRole()
				.contains(Role.Officer.getName())) {
			fragmentList.add(new FragmentForDiscover());
		}
		fragmentList.add(new FragmentForSetting());
		viewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		if (!BaseApplication.getCampus().getRole()
				.contains(Role.Officer.getName()))
			viewPager.setOffscreenPageLimit(4);
		else
			viewPager.setOffscreenPageLimit(3);

		messageImageView = (ImageView) findViewById(R.id.desktop_img_weixin);
		contactsImageView = (ImageView) findViewById(R.id.desktop_img_friends);
		discoveryImageView = (ImageView) findViewById(R.id.desktop_img_find_people);
		settingImageView = (ImageView) findViewById(R.id.desktop_img_settings);
		mNewVersion = (ImageView) findViewById(R.id.desktop_app_new);
		mMsgCount = (TextView) findViewById(R.id.desktop_weixin_count);
		mDiconverNewImg = (ImageView) findViewById(R.id.desktop_diconver_new);

		messageImageView.setOnClickListener(this);
		contactsImageView.setOnClickListener(this);
		discoveryImageView.setOnClickListener(this);
		settingImageView.setOnClickListener(this);

		messageLayout = findViewById(R.id.fragment_tab_message_layout);
		contactsLayout = findViewById(R.id.fragment_tab_contacts_layout);
		discoveryLayout = findViewById(R.id.fragment_tab_discovery_layout);
		settingLayout = findViewById(R.id.fragment_tab_setting_layout);
		messageLayout.setOnClickListener(this);
		contactsLayout.setOnClickListener(this);
		discoveryLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);

		if (BaseApplication.getCampus().getRole()
				.contains(Role.Officer.getName())) {
			discoveryLayout.setVisibility(View.GONE);
		}
		messageTextView = findViewById(R.id.desktop_tv_weixin);
		contactsTextView = findViewById(R.id.desktop_tv_friends);
		discoveryTextView = findViewById(R.id.desktop_tv_people);
		settingTextView = findViewById(R.id.desktop_tv_settings);
	}

	/**
	 * 更新小红点显示
	 */
	public void updateMessageCount() {
		if (!BaseApplication.getCampus().getUserId().equals("")) {
			int id = Integer.valueOf(BaseApplication.getCampus().getUserId());
			String userId = String.valueOf(BaseApplication.getCampus()
					.getUserId());
			int count = 0;
			int attendance = 0;
			int notice = BaseApplication
					.getDbManager()
					.countNewMutimediaMsgByType(
							userId,
							Sms.ContentType.Notice.getValue());
			int homework = BaseApplication
					.getDbManager()
					.countNewMutimediaMsgByType(
							userId,
							Sms.ContentType.Homework
									.getValue());
			int classzones = BaseApplication.getDbManager()
					.countNewSms(userId,
							Sms.ContentType.Classzones.getValue());

			if (BaseApplication.getCampus().getRole()
					.contains(Role.Family.getName())) {
				attendance = BaseApplication.getDbManager()
						.countNewAttendance(userId);
			}
			count += notice;
			count += homework;
			count += classzones;
			count += attendance;
			int oaunread = BaseApplication.getDbManager().getOAUnread(id);
			int pnunread = BaseApplication.getDbManager().getPlatforUnread(id);
			int letterunread = BaseApplication.getDbManager().getLetterUnread(
					id);
			count += oaunread + pnunread + letterunread;
			mMsgCount.setText(formatNumber(count));
			if (count == 0) {
				mMsgCount.setVisibility(View.GONE);
			} else {
				mMsgCount.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setFragmentIndicator() {
		current_tab = 0;
		changeSelector(current_tab);
	}

	// 监听按钮的单击事件
	@Override
	public void onClick(View v) {
		if (!BaseApplication.getCampus().getRole()
				.contains(Role.Officer.getName())) {
			switch (v.getId()) {
			case R.id.fragment_tab_message_layout:
			case R.id.desktop_img_weixin:
				current_tab = 0;
				break;
			case R.id.fragment_tab_contacts_layout:
			case R.id.desktop_img_friends:
				current_tab = 1;
				break;
			case R.id.fragment_tab_discovery_layout:
			case R.id.desktop_img_find_people:
				current_tab = 2;
				break;
			case R.id.fragment_tab_setting_layout:
			case R.id.desktop_img_settings:
				current_tab = 3;
				break;
			default:
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.fragment_tab_message_layout:
			case R.id.desktop_img_weixin:
				current_tab = 0;
				break;
			case R.id.fragment_tab_contacts_layout:
			case R.id.desktop_img_friends:
				current_tab = 1;
				break;
			case R.id.fragment_tab_setting_layout:
			case R.id.desktop_img_settings:
				current_tab = 2;
				break;
			default:
				break;
			}
		}
		changeSelector(current_tab);
		viewPager.setCurrentItem(current_tab);
	}

	/**
	 * 切换
	 * 
	 * @param newSelector
	 */
	private void changeSelector(int newSelector) {
		messageImageView.setSelected(false);
		contactsImageView.setSelected(false);
		discoveryImageView.setSelected(false);
		settingImageView.setSelected(false);
		messageTextView.setSelected(false);
		contactsTextView.setSelected(false);
		discoveryTextView.setSelected(false);
		settingTextView.setSelected(false);
		if (!BaseApplication.getCampus().getRole()
				.contains(Role.Officer.getName())) {
			switch (newSelector) {
			case 0:
				messageImageView.setSelected(true);
				messageTextView.setSelected(true);
				break;
			case 1:
				contactsImageView.setSelected(true);
				contactsTextView.setSelected(true);
				break;
			case 2:
				discoveryImageView.setSelected(true);
				discoveryTextView.setSelected(true);
				break;
			case 3:
				settingImageView.setSelected(true);
				settingTextView.setSelected(true);
				break;
			default:
				break;
			}
		} else {
			switch (newSelector) {
			case 0:
				messageImageView.setSelected(true);
				break;
			case 1:
				contactsImageView.setSelected(true);
				break;
			case 2:
				settingImageView.setSelected(true);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == 0) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {// System.currentTimeMillis()无论何时调用，肯定大于2000
				Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		long start = System.currentTimeMillis();
		super.onResume();
		updateMessageCount();
		freshNewVersionImg();
		freshDisconverNewImg();
		Log.i("luohaoxin",
				this.toString() + " "
						+ (System.currentTimeMillis() - start));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mInstance = null;
		if (checkNewVersion != null)
			unregisterReceiver(checkNewVersion);
		if (refreshUI != null)
			unregisterReceiver(refreshUI);
		cancelTask();
		NotificationHelper.removeNotification(FragmentTabActivity.this);
		BaseApplication.getDbManager().closeDB();
	}

	private void cancelTask() {
		if (getUnreadMessageTask != null)
			getUnreadMessageTask.cancel(true);
		if (checkVersionTask != null)
			checkVersionTask.cancel(true);
		if (getClassMembersTask != null)
			getClassMembersTask.cancel(true);
		if (parseJsonOATask != null)
			parseJsonOATask.cancel(true);
		if (parseJsonPlatformTask != null)
			parseJsonPlatformTask.cancel(true);
		if (getVipInfoTask != null)
			getVipInfoTask.cancel(true);
		if (getActiveTask != null)
			getActiveTask.cancel(true);
	}

	private void freshNewVersionImg() {
		if (Tools.compareVersionUpdate(FragmentTabActivity.this)) {
			mNewVersion.setVisibility(View.VISIBLE);
		} else {
			mNewVersion.setVisibility(View.GONE);
		}
	}

	private void freshDisconverNewImg() {
		int count = BaseApplication.getDbManager()
				.getAllActiveUnreadNotificationsCount()
				+ BaseApplication.getDbManager()
						.getUnreadActivePostCount()
				+ BaseApplication.getDbManager().getNewContentActiveCount()
				+ BaseApplication
						.getDbManager()
						.countNewSms(
								String.valueOf(BaseApplication.getCampus()
										.getUserId()),
								Sms.ContentType.Classzones.getValue());
		if (count > 0) {
			mDiconverNewImg.setVisibility(View.VISIBLE);
		} else {
			mDiconverNewImg.setVisibility(View.GONE);
		}
	}

	private void loginOut() {
		UserUtil.logoutClearData(this);
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	private String formatNumber(int number) {
		String num = String.valueOf(number);
		if (number <= 99) {
			return num;
		} else {
			num = "99+";
			return num;
		}
	}

	private void syn() {
		getUnreadMessageTask = new GetUnreadMessageTask();
		RunAsyTask.executeAsyncTask(getUnreadMessageTask);
		getClassMembersTask = new GetClassMembersTask(FragmentTabActivity.this);
		RunAsyTask.executeAsyncTask(getClassMembersTask);
		parseJsonOATask = PlatformUtil.getInstance().parseJsonOAThread(
				FragmentTabActivity.this);
		parseJsonPlatformTask = PlatformUtil.getInstance()
				.parseJsonPlatformThread(FragmentTabActivity.this);
		getVipInfoTask = new GetVipInfoTask(FragmentTabActivity.this);
		getActiveTask = new GetActiveTask();

		RunAsyTask.executeAsyncTask(getVipInfoTask);
		RunAsyTask.executeAsyncTask(getActiveTask);
		RunAsyTask.executeAsyncTask(new GetPhoneAlbumTask());
	}
}

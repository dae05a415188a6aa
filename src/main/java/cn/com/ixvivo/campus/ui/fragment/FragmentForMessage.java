/*
 * Builds the message tab in two stages tied to the fragment lifecycle. onActivityCreated registers
 * a receiver and binds the seven row layouts and their click targets through initialViews. Then
 * onResume and every matching broadcast call updateData, which reads counts and latest items from
 * DbManager and writes them into the rows through setRow. The layout fields are the shared state,
 * so updateData relies on initialViews having run first. A click either opens a reader screen with
 * the channel's type in the intent or starts the channel's own activity.
 */
package cn.com.ixvivo.campus.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.OANews;
import cn.com.ixvivo.campus.db.entity.PlatformNews;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.ui.BaseFragment;
import cn.com.ixvivo.campus.ui.activity.ActiveActivity;
import cn.com.ixvivo.campus.ui.activity.Attendances;
import cn.com.ixvivo.campus.ui.activity.LetterListActivity;
import cn.com.ixvivo.campus.ui.activity.MainTopRightDialog;
import cn.com.ixvivo.campus.ui.activity.PublicOAMainActivity;
import cn.com.ixvivo.campus.ui.activity.PublicPlatformMainActivity;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;

import java.util.ArrayList;

/**
 * Message tab. One row per channel (notice, homework, attendance, letters, OA, news, activities) with its
 * unread count and latest item from the local database; a row opens the channel's screen.
 * Teachers also get the button that starts a new homework or notice.
 */
public class FragmentForMessage extends BaseFragment {

	/**
	 * Registered in onActivityCreated and unregistered in onDestroy; the null check there covers a
	 * fragment destroyed before registration.
	 */
	private RefreshUI refreshUI;
	/**
	 * Row layouts, assigned in initialViews and read by updateData and the click listeners.
	 */
	private View mNoticeLayout;
	private View mHomeworkLayout;
	private View mAttendanceLayout;
	private View mLetterLayout;
	private View mOALayout;
	private View mNewsLayout;
	private View mActiveLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_fragment_message, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Either the push refresh action or the literal refresh_actions action reloads the rows.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JPushConfig.REFRESH_UI);
		intentFilter.addAction("refresh_actions");
		refreshUI = new RefreshUI();
		// Registered on the host activity, so broadcasts are handled for as long as the fragment
		// exists, even when it is not resumed.
		getActivity().registerReceiver(refreshUI, intentFilter);

		initialViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on each return to the screen, so counts changed elsewhere show up.
		updateData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshUI != null) {
			getActivity().unregisterReceiver(refreshUI);
		}
	}

	public void initialViews() {
		View view = getView();
		// The role string is tested with contains, so a role holding several role names shows
		// every matching row and the teacher button.
		String role = BaseApplication.getCampus().getRole();
		((TextView) view.findViewById(R.id.renrentong_school_name)).setText(BaseApplication
				.getCampus().getSchool().schName);
		View rightBtn = view.findViewById(R.id.renrentong_right_btn);
		if (role.contains(Role.Teacher.getName())) {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), MainTopRightDialog.class));
				}
			});
		} else {
			rightBtn.setVisibility(View.GONE);
		}

		mNoticeLayout = view.findViewById(R.id.headerview_4_renrentong_notice_layout);
		mHomeworkLayout = view.findViewById(R.id.headerview_4_renrentong_homework_layout);
		mAttendanceLayout = view.findViewById(R.id.headerview_4_renrentong_attendance_layout);
		mLetterLayout = view.findViewById(R.id.headerview_4_renrentong_letter_layout);
		mOALayout = view.findViewById(R.id.headerview_4_renrentong_oa_layout);
		mNewsLayout = view.findViewById(R.id.headerview_4_renrentong_news_layout);
		mActiveLayout = view.findViewById(R.id.headerview_4_renrentong_active_layout);

		// Attendance shows only for family roles and OA only for officer roles; hidden rows still
		// get click listeners and are still filled by updateData.
		mAttendanceLayout.setVisibility(role.contains(Role.Family.getName()) ? View.VISIBLE : View.GONE);
		mOALayout.setVisibility(role.contains(Role.Officer.getName()) ? View.VISIBLE : View.GONE);

		mNoticeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openReaderApp(ReaderAppDetailDefaultActivity.class, MultimediaMsg.MsgType.NOTICE);
			}
		});
		mHomeworkLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openReaderApp(ReaderAppDetailDefaultActivity.class, MultimediaMsg.MsgType.HOMEWORK);
			}
		});
		mAttendanceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openReaderApp(Attendances.class, MultimediaMsg.MsgType.ATTENDANCE);
			}
		});
		mLetterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The remaining rows pass their activity class to the inherited go method, with no
				// extras.
				go(LetterListActivity.class);
			}
		});
		mOALayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				go(PublicOAMainActivity.class);
			}
		});
		mNewsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				go(PublicPlatformMainActivity.class);
			}
		});
		mActiveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				go(ActiveActivity.class);
			}
		});
	}

	/**
	 * Re-reads every row's unread count and latest item.
	 */
	public void updateData() {
		String userId = BaseApplication.getCampus().getUserId();
		// An empty id means no user is stored yet, and the rows keep their old content. Otherwise
		// the id must be numeric, because the letter, OA and news queries take it as an int.
		if (userId.equals("")) {
			return;
		}
		int id = Integer.valueOf(userId);
		DbManager db = BaseApplication.getDbManager();

		MultimediaMsg notice = db.getLastMultimediaMsg(userId, MultimediaMsg.MsgType.NOTICE.getValue());
		// Three rows share the time view id renrentong_message_time; each lookup is scoped to its
		// own row layout, so they do not clash.
		setRow(mNoticeLayout, R.id.renrentong_message_notice_count, R.id.renrentong_message_notice_text,
				R.id.renrentong_message_time,
				db.countNewMutimediaMsgByType(userId, MultimediaMsg.MsgType.NOTICE.getValue()),
				notice == null ? "" : msgText(notice),
				notice == null ? "" : Tools.weixinStyleShortTime(Long.parseLong(notice.time)));

		MultimediaMsg homework = db.getLastMultimediaMsg(userId, MultimediaMsg.MsgType.HOMEWORK.getValue());
		setRow(mHomeworkLayout, R.id.renrentong_message_homework_count, R.id.renrentong_message_homework_text,
				R.id.renrentong_message_time,
				db.countNewMutimediaMsgByType(userId, MultimediaMsg.MsgType.HOMEWORK.getValue()),
				homework == null ? "" : msgText(homework),
				homework == null ? "" : Tools.weixinStyleShortTime(Long.parseLong(homework.time)));

		Attendance attendance = db.getLastAttendance(userId);
		setRow(mAttendanceLayout, R.id.renrentong_message_attendance_count, R.id.renrentong_message_attendance_text,
				R.id.renrentong_message_time, db.countNewAttendance(userId),
				attendance == null ? "" : attendance.date2String() + attendance.type2String(),
				attendance == null ? "" : Tools.weixinStyleShortTime(attendance.record_time));

		Letter letter = db.getLetterLast(id);
		CharSequence letterText = "";
		if (letter != null) {
			// init builds the parser only once, so calling it on each refresh costs nothing after
			// the first time.
			SmileyParser.init(getActivity());
			// Smiley codes in the letter become pictures 15 by 15 dp in size.
			letterText = SmileyParser.getInstance().addSmileySpans(letter.getMessage(), 15, 15);
		}
		setRow(mLetterLayout, R.id.renrentong_message_letter_count, R.id.renrentong_message_letter_text,
				R.id.letter_time, db.getLetterUnread(id), letterText,
				letter == null ? "" : Tools.weixinStyleShortTime(letter.getCreateTime()));

		OANews oa = db.getOaNewsLast(id);
		// The OA time uses convert2ShortDate2 instead of weixinStyleShortTime, and its creation
		// time is parsed from a string.
		setRow(mOALayout, R.id.renrentong_message_oa_count, R.id.renrentong_message_oa_text,
				R.id.renrentong_oa_time, db.getOAUnread(id),
				oa == null ? "" : oa.getTitle(),
				oa == null ? "" : Tools.convert2ShortDate2(Long.valueOf(oa.getCreatedAt())));

		PlatformNews news = db.getPlatformNewsLast(id);
		setRow(mNewsLayout, R.id.renrentong_message_platform_count, R.id.renrentong_message_platform_text,
				R.id.renrentong_platform_time, db.getPlatforUnread(id),
				news == null ? "" : news.getTitle(),
				news == null ? "" : Tools.weixinStyleShortTime(Long.parseLong(news.getCreatedAt())));

		ArrayList<Active> actives = db.getActive();
		// The badge adds unread notifications, unread posts and activities with new content. The
		// text and time come from the first element of getActive's list, or stay empty when that
		// list is empty.
		setRow(mActiveLayout, R.id.renrentong_message_active_count, R.id.renrentong_message_active_text,
				R.id.renrentong_message_active_time, db.getAllActiveUnreadNotificationsCount()
						+ db.getUnreadActivePostCount() + db.getNewContentActiveCount(),
				actives.isEmpty() ? "" : actives.get(0).title,
				actives.isEmpty() ? "" : Tools.weixinStyleShortTime(actives.get(0).created_at));
	}

	/**
	 * The title of a notice or homework, else its text without HTML.
	 */
	private String msgText(MultimediaMsg msg) {
		// A non-empty content_video is shown as it is. Otherwise Html.fromHtml turns the HTML body
		// into text, and Tools.replaceHtmlTag is applied to the result.
		if (!TextUtils.isEmpty(msg.content_video)) {
			return msg.content_video;
		}
		return Tools.replaceHtmlTag(Html.fromHtml(msg.content_text).toString());
	}

	private void setRow(View layout, int countId, int textId, int timeId, int count,
			CharSequence text, String time) {
		// Fills one row with its count badge, summary text and time, each view found inside the
		// given layout.
		TextView countView = (TextView) layout.findViewById(countId);
		countView.setText(String.valueOf(count));
		// A count of 0 or below hides the badge, so a row with nothing unread shows no number.
		countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		((TextView) layout.findViewById(textId)).setText(text);
		((TextView) layout.findViewById(timeId)).setText(time);
	}

	/**
	 * Passes the type's content type and name as the readerappcode and readerappname extras.
	 */
	private void openReaderApp(Class<?> to, MultimediaMsg.MsgType type) {
		Intent intent = new Intent(getActivity(), to);
		intent.putExtra("readerappcode", type.getContentType());
		intent.putExtra("readerappname", type.getName());
		startActivity(intent);
	}

	/**
	 * An inner class, so onReceive can call updateData on this fragment; every row is reloaded
	 * whatever the action.
	 */
	private class RefreshUI extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateData();
		}
	}
}

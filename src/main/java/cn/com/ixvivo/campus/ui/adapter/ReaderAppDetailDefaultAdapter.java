/*
 * Binds each MultimediaMsg of a homework or notice feed to one list row, showing the sender icon
 * and avatar, title, text body, image grid, receiving class and time. getView picks these per row
 * from the message fields, the signed-in user and the account's roles. It also attaches shared
 * listeners, and each clicked view carries its row position as its tag. Delete and
 * homework-feedback clicks ask for confirmation in a dialog before starting a background task. The
 * show-more link expands or collapses the body, and on collapse it uses currentIndex and the
 * handler to scroll the ListView given by setListView back to that row.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg.MsgType;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.task.DeleteNoticeTask;
import cn.com.ixvivo.campus.http.task.HomeworkFeedbackTask;
import cn.com.ixvivo.campus.ui.activity.HomeworkFeedbackActivity;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.ui.widget.MyTextView;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 默认显示适配器
 * 
 */
public class ReaderAppDetailDefaultAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<MultimediaMsg> msg;
	private LayoutInflater mInflater;
	/**
	 * Row index of the last show-more click. MoreTextViewClickListener writes it and setSelection
	 * reads it to reposition listView.
	 */
	private int currentIndex;
	private DisplayImageOptions options;
	/**
	 * Needed only for scrolling back after a body is collapsed. It must be set before any collapse
	 * click, or the posted setSelection call has no list to act on.
	 */
	private ListView listView;

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Swaps the backing list without notifying observers, so rows show the new data only after
	 * notifyDataSetChanged runs.
	 */
	public void setMsgs(ArrayList<MultimediaMsg> msg) {
		this.msg = msg;
	}

	public ReaderAppDetailDefaultAdapter(Context context,
			ArrayList<MultimediaMsg> msg) {
		this.context = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.msg = msg;

		// Avatar images in every row load with the application's shared avatar display options.
		options = BaseApplication.getInstance().avatarOptions;
	}

	@SuppressWarnings("null")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled: a layout is inflated and its views cached in a ViewHolder tag only
		// when no convertView is passed. Every branch below therefore has to set each view's state
		// itself, or values leak from the message that used the row before.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.renrentong_reader_app_item_detail_default_item,
					null);
			viewHolder = new ViewHolder();
			if (null != convertView) {
				viewHolder.mDelete = (TextView) convertView
						.findViewById(R.id.delete);
				viewHolder.mSender = (TextView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_sender);
				viewHolder.mReceive = (TextView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_receive);
				viewHolder.mTitle = (TextView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_title);
				viewHolder.mContent = (MyTextView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_content_text);
				viewHolder.mTime = (TextView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_time);
				viewHolder.mAvatar = (ImageView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_avatar);
				viewHolder.mTitleImage = (ImageView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_title_icon);
				viewHolder.mIconImage = (ImageView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_icon);
				viewHolder.mContentTextLL = (LinearLayout) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_content_text_ll);
				viewHolder.mContentImageLL = (LinearLayout) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_content_image_ll);
				viewHolder.mReceiveLL = (LinearLayout) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_receive_ll);
				viewHolder.mMoreTextView = (TextView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_content_more);
				viewHolder.mImageGrid = (GridView) convertView
						.findViewById(R.id.renrentong_reader_app_item_detail_content_image_gv);
				viewHolder.mFeedback = (TextView) convertView
						.findViewById(R.id.feedback);
				convertView.setTag(viewHolder);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The role icon sits to the right of the sender name. There is none when the role is null,
		// the student or family icon on a match, and the teacher icon for any other role name.
		if (msg.get(position).linkman_role_name == null) {
			viewHolder.mSender.setCompoundDrawables(null, null, null, null);
		} else {
			if (msg.get(position).linkman_role_name.equals(Role.Student
					.getName())) {
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.xue);
				// setCompoundDrawables draws with the drawable's current bounds, so they are set
				// to its minimum size first; with empty bounds the icon would have no size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				viewHolder.mSender.setCompoundDrawables(null, null, drawable,
						null);
			} else if (msg.get(position).linkman_role_name.equals(Role.Family
					.getName())) {
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.jia);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				viewHolder.mSender.setCompoundDrawables(null, null, drawable,
						null);
			} else {
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.shi);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				viewHolder.mSender.setCompoundDrawables(null, null, drawable,
						null);
			}
		}

		String imagePath = "";
		String name = "";
		boolean isMeSend = false;
		// Sent messages show the signed-in user's own avatar and name. Received ones use the
		// message's content_voice as the avatar path and linkman_name as the name, and fall back
		// to the stored Friend for the linkman when either is empty.
		if (msg.get(position).type == Sms.Type.SEND.getValue()) {
			imagePath = BaseApplication.getCampus().getAvatarUrl();
			name = BaseApplication.getCampus().getName();
			isMeSend = true;
		} else {
			imagePath = msg.get(position).content_voice;
			name = msg.get(position).linkman_name;
			if (TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(name)) {
				Friend fri = BaseApplication
						.getDbManager()
						.findFriend(
								msg.get(position).linkman,
								String.valueOf(BaseApplication.getCampus()
										.getUserId()));
				imagePath = fri.headurl_large;
				name = fri.name;
			}
			// A received message whose linkman equals the current user id also counts as the
			// user's own, so it gets the delete link too.
			if (msg.get(position).linkman.equals(String.valueOf(BaseApplication
					.getCampus().getUserId()))) {
				isMeSend = true;
			}
		}
		if (isMeSend) {
			viewHolder.mDelete.setVisibility(View.VISIBLE);
			// The position tag is how the single shared listener2 finds which message to delete.
			viewHolder.mDelete.setTag(position);
			viewHolder.mDelete.setOnClickListener(listener2);
		} else {
			viewHolder.mDelete.setVisibility(View.GONE);
		}
		ImageLoader.getInstance().displayImage(imagePath, viewHolder.mAvatar,
				options);
		viewHolder.mSender.setText(name);

		// Clears any feedback listener left over from a recycled row before deciding whether this
		// row needs one.
		viewHolder.mFeedback.setOnClickListener(null);
		if (msg.get(position).msgtype == MsgType.HOMEWORK.getValue()) {
			viewHolder.mTitleImage.setImageResource(R.drawable.homework);
			if (msg.get(position).is_need_feedback == 1) {
				// Teachers see the view-feedback link only on their own homework that asks for
				// feedback.
				if (BaseApplication.getInstance().role.contains(Role.Teacher
						.getName()) && isMeSend) {
					viewHolder.mFeedback.setTag(position);
					viewHolder.mFeedback.setVisibility(View.VISIBLE);
					viewHolder.mFeedback.setOnClickListener(listener3);
					viewHolder.mFeedback.setText("查看反馈");
				} else {
					viewHolder.mFeedback.setVisibility(View.GONE);
				}
				// The family check runs after the teacher check, so for an account holding both
				// roles its visibility and label win. When family_feedback is already non-zero,
				// only the label changes and no submit listener is attached.
				if (BaseApplication.getInstance().role
						.contains(Role.Family.getName())) {
					viewHolder.mFeedback.setVisibility(View.VISIBLE);
					if (msg.get(position).family_feedback == 0) {
						viewHolder.mFeedback.setTag(position);
						viewHolder.mFeedback.setOnClickListener(listener4);
						viewHolder.mFeedback.setText("反馈完成");
					} else {
						viewHolder.mFeedback.setText("已反馈完成");
					}
				}
			} else {
				viewHolder.mFeedback.setVisibility(View.GONE);
			}
		} else if (msg.get(position).msgtype == MsgType.NOTICE.getValue()) {
			viewHolder.mTitleImage.setImageResource(R.drawable.notice);
			viewHolder.mFeedback.setVisibility(View.GONE);
		}
		// content_video holds the title when it is non-empty; otherwise the title falls back to
		// the name of the message type.
		if (!TextUtils.isEmpty(msg.get(position).content_video)) {
			viewHolder.mTitle.setText(msg.get(position).content_video);
		} else {
			viewHolder.mTitle.setText(MsgType.getMsgType(
					msg.get(position).msgtype).getName());
		}
		if (!TextUtils.isEmpty(msg.get(position).content_text)) {
			viewHolder.mContentTextLL.setVisibility(View.VISIBLE);
			String text = msg.get(position).content_text;
			// Line breaks and br tags are normalised first, then the remaining HTML tags are
			// stripped for display.
			text = Tools.replaceBRTag(Tools.replaceEnter(text));
			viewHolder.mContent.setText(Tools.replaceHtmlTag(text));
			viewHolder.mIconImage
					.setImageResource(R.drawable.reader_app_status_icon);
		} else {
			viewHolder.mContentTextLL.setVisibility(View.GONE);
			viewHolder.mContent.setText("");
		}
		final TextView contentText = viewHolder.mContent;
		final TextView moreText = viewHolder.mMoreTextView;
		// The line count is only known after layout, so the check waits for the next global layout
		// and removes its listener on the first call, which makes it run once per bind. More than
		// 10 lines shows the show-more link; 10 or fewer hides it.
		contentText.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					// 内容超过10行时才显示“显示更多”
					@Override
					public void onGlobalLayout() {
						contentText.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						int lineCount = contentText.getLineCount();
						if (lineCount > 10) {
							moreText.setVisibility(View.VISIBLE);
						} else {
							moreText.setVisibility(View.GONE);
						}

					}
				});
		// A new listener per bind keeps this row's view and position, so a click can find the
		// holder and record which row to scroll back to.
		viewHolder.mMoreTextView.setOnClickListener(new MoreTextViewClickListener(convertView, position));
		// Image URLs are first taken from the src of every img tag in the HTML body. A null body
		// is parsed as empty text, and a text-only body gives an empty list.
		Document doc = Jsoup.parse(msg.get(position).content_text == null ? ""
				: msg.get(position).content_text);
		final ArrayList<String> imgUrls = new ArrayList<String>();
		Elements elements = doc.body().getElementsByTag("img");
		for (int i = 0; i < elements.size(); i++) {
			imgUrls.add(elements.get(i).attr("src"));
		}
		// A non-empty content_photo JSON array takes precedence, and each entry's full URL
		// replaces the img-tag URLs. For example, [{"full":"a.jpg"},{"full":"b.jpg"}] gives a
		// two-image grid whatever the body contains. An empty array hides the image area, and a
		// parse failure only logs, leaving the area's visibility as it was.
		if (!TextUtils.isEmpty(msg.get(position).content_photo)) {
			try {
				JSONArray jMsgs = new JSONArray(msg.get(position).content_photo);
				if (jMsgs.length() > 0) {
					viewHolder.mContentImageLL.setVisibility(View.VISIBLE);
					imgUrls.clear();
					for (int i = 0; i < jMsgs.length(); i++) {
						imgUrls.add(new JSONObject(jMsgs.get(i).toString())
								.optString("full"));
					}
					viewHolder.mImageGrid.setAdapter(new ImageAdapter2(context,
							imgUrls, viewHolder.mImageGrid));
					viewHolder.mImageGrid
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								// The tapped grid position, which shadows the row position here,
								// is passed with the whole URL list so the pager opens on that
								// image. Tapping the second of two images opens it at index 1.
								@Override
								public void onItemClick(
										android.widget.AdapterView<?> parent,
										View view, int position, long id) {
									Intent intent = new Intent(context,
											ImageViewPager.class);
									Bundle bundle = new Bundle();
									bundle.putStringArrayList(
											"com.nostra13.example.universalimageloader.IMAGES",
											imgUrls);
									bundle.putInt(
											"com.nostra13.example.universalimageloader.IMAGE_POSITION",
											position);
									intent.putExtras(bundle);
									context.startActivity(intent);
								}
							});
					// The photo icon replaces the text status icon set above whenever images are
					// shown.
					viewHolder.mIconImage
							.setImageResource(R.drawable.reader_app_photo_icon);
				} else {
					viewHolder.mContentImageLL.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Without content_photo, the grid is shown only when the body contained img tags, and
			// clicks behave as in the branch above.
			if (imgUrls.size() > 0) {
				viewHolder.mContentImageLL.setVisibility(View.VISIBLE);
				viewHolder.mImageGrid.setAdapter(new ImageAdapter2(context,
						imgUrls, viewHolder.mImageGrid));
				viewHolder.mImageGrid
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(
									android.widget.AdapterView<?> parent,
									View view, int position, long id) {
								Intent intent = new Intent(context,
										ImageViewPager.class);
								Bundle bundle = new Bundle();
								bundle.putStringArrayList(
										"com.nostra13.example.universalimageloader.IMAGES",
										imgUrls);
								bundle.putInt(
										"com.nostra13.example.universalimageloader.IMAGE_POSITION",
										position);
								intent.putExtras(bundle);
								context.startActivity(intent);
							}
						});
				viewHolder.mIconImage
						.setImageResource(R.drawable.reader_app_photo_icon);
			} else {
				viewHolder.mContentImageLL.setVisibility(View.GONE);
			}
		}

		// The receiving-class line appears only for teacher accounts and only when the message
		// names a class.
		if (!TextUtils.isEmpty(msg.get(position).className)
				&& BaseApplication.getCampus().getRole()
						.contains(Role.Teacher.getName())) {
			viewHolder.mReceiveLL.setVisibility(View.VISIBLE);
			viewHolder.mReceive.setText("  " + msg.get(position).className);
		} else {
			viewHolder.mReceiveLL.setVisibility(View.GONE);
		}

		// time is stored as a numeric string, parsed to a long and formatted by
		// Tools.weixinStyleTime. A non-numeric value throws NumberFormatException here.
		viewHolder.mTime.setText(Tools.weixinStyleTime(Long
				.parseLong(msg.get(position).time)));

		return convertView;
	}

	@Override
	public int getCount() {
		return msg.size();
	}

	@Override
	public Object getItem(int position) {
		return msg.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById lookups.
	 */
	private class ViewHolder {
		private ImageView mAvatar;
		private TextView mSender;
		private TextView mReceive;
		private TextView mTitle;
		private MyTextView mContent;
		private TextView mTime;
		private ImageView mTitleImage;
		private ImageView mIconImage;
		private LinearLayout mContentTextLL;
		private LinearLayout mContentImageLL;
		private LinearLayout mReceiveLL;
		private TextView mMoreTextView;
		private GridView mImageGrid;
		private TextView mDelete;
		private TextView mFeedback;
	}

	/**
	 * One shared instance serves every row, reading the message position from the clicked view's
	 * tag.
	 */
	public DeleteTextViewClickListener listener2 = new DeleteTextViewClickListener();

	class DeleteTextViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = Integer.parseInt(v.getTag().toString());
			// The dialog title defaults to the notice wording and switches to the homework wording
			// for homework messages.
			String title = "删除学校通知";
			if (msg.get(position).msgtype == MsgType.HOMEWORK.getValue()) {
				title = "删除作业练习";
			}
			new AlertDialog.Builder(context).setTitle(title)
					.setMessage("确定删除？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {// 确定按钮
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The delete task starts only after the user confirms, with
									// the current user id and the message id; the adapter's list
									// is not changed here.
									DeleteNoticeTask task = new DeleteNoticeTask(
											String.valueOf(BaseApplication
													.getCampus().getUserId()),
											msg.get(position).id, context);
									RunAsyTask.executeAsyncTask(task,
											new String[] {});
								}
							}).setNegativeButton("否", null).show();
		}
	}

	public seeFeedbackClickListener listener3 = new seeFeedbackClickListener();

	class seeFeedbackClickListener implements View.OnClickListener {
		// 跳入反馈界面
		@Override
		public void onClick(View v) {
			int position = Integer.parseInt(v.getTag().toString());
			// The feedback screen receives the class id, class name and message id of the tapped
			// homework.
			Intent intent = new Intent(context, HomeworkFeedbackActivity.class);
			intent.putExtra("classid", msg.get(position).classId);
			intent.putExtra("classname", msg.get(position).className);
			intent.putExtra("noticeid", msg.get(position).id);
			context.startActivity(intent);
		}

	}

	public feedbackClickListener listener4 = new feedbackClickListener();

	class feedbackClickListener implements View.OnClickListener {
		// 发出作业完成反馈
		@Override
		public void onClick(View v) {
			// Declared final because the dialog's confirm callback reads it later to pick the
			// message.
			final int position = Integer.parseInt(v.getTag().toString());
			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("确定反馈完成？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {// 确定按钮
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// On confirmation the completion feedback is sent with the
									// message's class id and id; this row's label is not changed
									// here.
									HomeworkFeedbackTask task = new HomeworkFeedbackTask(
											msg.get(position).classId,
											msg.get(position).id, context);
									RunAsyTask.executeAsyncTask(task,
											new String[] {});
								}
							}).setNegativeButton("否", null).show();
		}

	}

	/**
	 * Message code 4, sent after a body is collapsed, triggers the scroll back to the row in
	 * currentIndex; any other code is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				setSelection();
				break;
			}
		};
	};

	private void setSelection() {
		// Posting defers listView.setSelection to a later pass of the handler's message queue
		// instead of running it inside handleMessage.
		handler.post(new Runnable() {

			@Override
			public void run() {
				listView.setSelection(currentIndex);
			}
		});
	}

	class MoreTextViewClickListener implements View.OnClickListener {
		View convertView;
		int position;

		MoreTextViewClickListener(View view, int position) {
			this.convertView = view;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Records the row first so that a collapse can scroll back to it.
			currentIndex = position;
			// The holder comes from the view captured at bind time, so the click acts on that
			// row's content text.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (null != holder) {
				TextView tv = (TextView) v;
				// The link's own label decides the direction. The show-more label expands the body
				// to unlimited lines and turns into the collapse label. Any other label collapses
				// the body to 10 lines, restores the show-more label and asks the handler to
				// scroll back to this row.
				if (tv.getText().equals("显示更多")) {
					holder.mContent.setMaxLines(Integer.MAX_VALUE);
					tv.setText("收起");
				} else {
					holder.mContent.setMaxLines(10);
					tv.setText("显示更多");
					handler.sendEmptyMessage(4);
				}
			}
		}
	}

}

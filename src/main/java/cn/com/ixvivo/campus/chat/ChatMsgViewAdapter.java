/*
 * Renders a conversation's Sms list as chat rows and resends failed outgoing messages. getView
 * picks a layout from the message direction and from whether the content starts with "*#p", which
 * marks an image. It loads the avatar of the current user or of the Friend row in the database,
 * shows the time only after a gap, and drives the send-state widgets. For a resend, send marks the
 * row Sending in the database, broadcasts JPushConfig.REFRESH_UI and pushes through JPushAPI on a
 * worker thread. The outcome goes to mHandler, which shows a toast, writes the final state and
 * broadcasts again.
 */
package cn.com.ixvivo.campus.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.jpush.ContentType;
import cn.com.ixvivo.campus.jpush.ErrorCode;
import cn.com.ixvivo.campus.jpush.JPushAPI;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.JPushMessage;
import cn.com.ixvivo.campus.jpush.MsgType;
import cn.com.ixvivo.campus.jpush.ReceiverType;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.ui.AsyncImageView;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.util.ImageManager2;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.ui.widget.MyTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatMsgViewAdapter extends BaseAdapter {
	/** Message direction: 1 sent, 2 received */
	private static final int TYPE_SEND = 1;
	private static final int TYPE_RECEIVE = 2;

	private LayoutInflater mInflater;
	/**
	 * The adapter reads this list in place, so the caller's changes to it appear on the next
	 * getView call.
	 */
	private List<Sms> msgs;
	private Context context;
	private SmileyParser mParser;
	/** 与上一条消息的时间间隔不小于该值时显示时间 */
	private static final long TIME_INTERVAL_FOR_SHOW = 5 * 60 * 1000;

	public ChatMsgViewAdapter(Context context, List<Sms> smses) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		msgs = smses;

		SmileyParser.init(context);
		mParser = SmileyParser.getInstance();
	}

	public int getCount() {
		return msgs.size();
	}

	public Object getItem(int position) {
		return msgs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns 1 or 2 for the handled types, which stays below the count of 3 that getViewTypeCount
	 * reports, as Android requires.
	 */
	public int getItemViewType(int position) {
		return msgs.get(position).type;
	}

	public int getViewTypeCount() {
		return 3;
	}

	private int defaultImg = R.drawable.friends_sends_pictures_no;
	private int defaultAvatarImg = R.drawable.mini_avatar_shadow;

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Sms msg = msgs.get(position);
		int type = msg.type;
		// A fresh holder is built on each call, and both handled types inflate a new row instead
		// of reusing convertView.
		ViewHolder holder = new ViewHolder();
		switch (type) {
		case TYPE_SEND:
			// Sent rows always get the fail button and the progress bar; only the picture layout
			// also gets the image view and the click area.
			if (msg.content.startsWith("*#p")) {
				convertView = mInflater.inflate(R.layout.chatting_item_to_picture, null);
				holder.photo_content = (AsyncImageView) convertView.findViewById(R.id.chatting_content_iv);
				holder.click_area = (FrameLayout) convertView.findViewById(R.id.chatting_click_area);
			} else
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
			holder.send_fail_btn = (ImageView) convertView.findViewById(R.id.chatting_send_fail_button);
			holder.send_progressbar = (ProgressBar) convertView.findViewById(R.id.chatting_send_progressbar);
			break;
		case TYPE_RECEIVE:
			if (msg.content.startsWith("*#p")) {
				convertView = mInflater.inflate(R.layout.chatting_item_from_picture, null);
				holder.photo_content = (AsyncImageView) convertView.findViewById(R.id.chatting_content_iv);
				holder.downloading_pb = (ProgressBar) convertView.findViewById(R.id.downloading_pb);
				// The spinner shows from inflation and is hidden further down once the image path
				// has been handed to ImageManager2.
				holder.downloading_pb.setVisibility(View.VISIBLE);
				holder.click_area = (FrameLayout) convertView.findViewById(R.id.chatting_click_area);
			} else
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
			break;
		}
		if (convertView != null) {
			holder.photo = (AsyncImageView) convertView.findViewById(R.id.chatting_avatar);
			// Image layouts have no chatting_message view, so the text view is looked up only for
			// text messages.
			if (!msg.content.startsWith("*#p")) {
				holder.msg_text = (MyTextView) convertView.findViewById(R.id.chatting_message);
			}
			holder.time_text = (TextView) convertView.findViewById(R.id.chatting_time);
			convertView.setTag(holder);
		}

		DbManager dbManager = BaseApplication.getDbManager();
		String user_id = null;
		// The avatar belongs to the current user on sent rows and to the contact (linkman) on
		// received rows.
		if (msg.type == TYPE_SEND) {
			user_id = String.valueOf(BaseApplication.getCampus().getUserId());
		} else {
			user_id = msg.linkman;
		}
		// On a received row with no Friend record, startLoad is skipped and the avatar keeps
		// whatever the layout shows.
		Friend friend = dbManager.findFriend(user_id, String.valueOf(BaseApplication.getCampus().getUserId()));
		if (msg.type == TYPE_SEND) {
			holder.photo.startLoad(BaseApplication.getCampus().getAvatarUrl(), 1,
					defaultAvatarImg, 96, 96, 5);
		} else if (friend != null) {
			holder.photo.startLoad(friend.headurl_large, 1, defaultImg, 96, 96, 5);
		}

		//some sms message are images
		if (!msg.content.startsWith("*#p"))
			holder.msg_text.setText(mParser.addSmileySpans(msg.content, 15.0f, 15.0f));

		holder.time_text.setText(Tools.friendlyTime(msg.time));

		// The time is hidden when the previous message is under 300000 ms older; for example,
		// 180000 ms after the previous one hides it, while 300000 ms or more, or the first row,
		// shows it.
		if (position != 0 && (msg.time - msgs.get(position - 1).time) < TIME_INTERVAL_FOR_SHOW)
			holder.time_text.setVisibility(View.GONE);
		else
			holder.time_text.setVisibility(View.VISIBLE);

		//image messages carry the image path after the "*#p" prefix
		if (msg.content.startsWith("*#p")) {
			ImageManager2.from(context).displayImage(
					holder.photo_content,
					msg.content.replaceFirst("\\*#p", "").replaceFirst("file://", ""),
					defaultImg,
					Tools.dp2px(context, 100.0f),
					Tools.dp2px(context, 100.0f));

			if (msg.type == TYPE_RECEIVE)
				holder.downloading_pb.setVisibility(View.GONE);

			holder.click_area.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ImageViewPager.class);

					Bundle bundle = new Bundle();
					ArrayList<String> urls = new ArrayList<String>();
					urls.add(msg.content.replaceFirst("\\*#p", ""));
					bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES", urls);
					bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
					intent.putExtras(bundle);

					context.startActivity(intent);
				}
			});
		}

		// Only sent rows have state widgets, and the Sending state also hides the time, overriding
		// the interval rule above.
		if (type == TYPE_SEND)
			if (msg.send_state == Sms.SendState.Success.getValue()) {
				holder.send_fail_btn.setVisibility(View.GONE);
				holder.send_progressbar.setVisibility(View.GONE);
			} else if (msg.send_state == Sms.SendState.Fail.getValue()) {
				holder.send_fail_btn.setVisibility(View.VISIBLE);
				holder.send_progressbar.setVisibility(View.GONE);
				// After the user confirms, the same Sms object is resent, so its uid and the
				// database row are reused and no new message is created.
				holder.send_fail_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("确认重发该消息？");
						builder.setTitle("重发");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								send(msg);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
			} else if (msg.send_state == Sms.SendState.Sending.getValue()) {
				holder.send_fail_btn.setVisibility(View.GONE);
				holder.send_progressbar.setVisibility(View.VISIBLE);
				holder.time_text.setVisibility(View.GONE);
			}

		return convertView;
	}

	/**
	 * Only swaps the list reference and does not call notifyDataSetChanged.
	 */
	public void setMsgs(ArrayList<Sms> msgs) {
		this.msgs = msgs;
	}

	//文字消息
	private void send(final Sms sms) {
		// Writing Sending first makes the REFRESH_UI broadcast below show the progress bar before
		// the network call starts.
		BaseApplication.getDbManager().updateSmsSendState(sms.uid, Sms.SendState.Sending.getValue());

		final JPushMessage jpushMessage = new JPushMessage();
		jpushMessage.receiverType = ReceiverType.Alias.getValue();//收件人是别名
		// The recipient is addressed by alias, for example linkman "42" gives "productuserid_42".
		jpushMessage.receiverValue = "productuserid_" + sms.linkman;//收件人值，别名为联系人


		jpushMessage.msgType = MsgType.CustomMessage.getValue();//自定义消息
		JPushMessage.CustomMessage msgContent = new JPushMessage.CustomMessage();
		msgContent.message = sms.content;//消息正文
		// The title carries the sender's user id, and content_type is always set to SimpleText
		// here.
		msgContent.title = String.valueOf(BaseApplication.getCampus().getUserId());
		msgContent.content_type = ContentType.SimpleText.name();
		jpushMessage.customMessage = msgContent;

		// The extras JSON holds the uid, content type and send time; if building it throws, the
		// extras stay unset and the send still goes ahead.
		JSONStringer extra = new JSONStringer();//Build json
		try {
			extra.object();
			extra.key("jpush_message_uid").value(sms.uid);
			extra.key("jpush_message_content_type").value(sms.content_type);
			extra.key("jpush_message_send_time").value(sms.time);
			extra.endObject();
			jpushMessage.customMessage.extras = extra.toString();
		} catch (JSONException e1) {
			MyLog.e("CAMPUS", "构建 json字符串失败", e1);
		}

		//消息已标记为发送中，刷新界面
		Intent intent = new Intent(JPushConfig.REFRESH_UI);
		context.sendBroadcast(intent);

		jpushMessage.uid = sms.uid;
		// The network call runs off the caller's thread, so any callback that needs a toast posts
		// to mHandler with the uid or an error text in obj.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JPushAPI.sendMsg(jpushMessage, new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						MyLog.e("CAMPUS", "发送消息失败", e);
						Message msg = mHandler.obtainMessage();
						msg.what = -1;
						msg.obj = jpushMessage.uid;
						msg.sendToTarget();
					}

					@Override
					public void onError(CampusException e) {
						MyLog.e("CAMPUS", "发送消息失败", e);
						Message msg = mHandler.obtainMessage();
						msg.what = 3;
						msg.obj = jpushMessage.uid;
						msg.sendToTarget();
					}

					@Override
					public void onComplete(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int errcode = jsonObject.optInt("errcode");
							// The looked-up ErrorCode is used only in the last branch, for its
							// error text.
							ErrorCode code = ErrorCode.getErrorCode(errcode);
							if (errcode == ErrorCode.NOERROR.value()) {
								BaseApplication.getDbManager().updateSmsSendState(sms.uid,
										Sms.SendState.Success.getValue());
							} else if (errcode == ErrorCode.InvalidPush.value()) {
								BaseApplication.getDbManager().updateSmsSendState(sms.uid,
										Sms.SendState.Success.getValue());
								Message msg = mHandler.obtainMessage();
								msg.what = 1011;
								msg.obj = jpushMessage.uid;
								msg.sendToTarget();
							} else {
								// Fail is written here, so handler case 6 only shows the toast.
								BaseApplication.getDbManager().updateSmsSendState(sms.uid, Sms.SendState.Fail.getValue());
								Message msg = mHandler.obtainMessage();
								msg.what = 6;
								msg.obj = code.errorMsg();
								msg.sendToTarget();
							}
							//此时，消息已发送出去，更新了数据库
							Intent intent = new Intent(JPushConfig.REFRESH_UI);
							context.sendBroadcast(intent);
						} catch (JSONException e) {
							MyLog.e("CAMPUS", "发送消息 json解析失败", e);
							Message msg = mHandler.obtainMessage();
							// A response that is not valid JSON is handled like a server error:
							// case 3 marks the row Fail.
							msg.what = 3;
							msg.obj = jpushMessage.uid;
							msg.sendToTarget();
						}

					}
				});

			}
		}).start();
	}

	/**
	 * Built with no Looper argument, so it runs on the thread that created the adapter. Cases -1
	 * (IO failure) and 3 (error or bad response) take a uid, write Fail and broadcast REFRESH_UI.
	 * Case 6 shows the server's error text, and 1011 only shows a notice.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				Toast.makeText(context, "消息发送失败,请检查网络连接", Toast.LENGTH_SHORT).show();
				BaseApplication.getDbManager().updateSmsSendState((String) msg.obj, Sms.SendState.Fail.getValue());
				context.sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
				break;
			case 3:
				Toast.makeText(context, "消息发送失败", Toast.LENGTH_SHORT).show();
				BaseApplication.getDbManager().updateSmsSendState((String) msg.obj, Sms.SendState.Fail.getValue());
				context.sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
				break;
			case 6:
				String errorMsg = (String) msg.obj;
				Toast.makeText(context, "消息发送失败:" + errorMsg, Toast.LENGTH_SHORT).show();
				break;
			case 1011:
				Toast.makeText(context, "对方还未登录过手机客户端，信息已发到人人通私信", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Fields are filled only for layouts that contain them; for example, send_fail_btn stays null
	 * on received rows and msg_text stays null on image rows.
	 */
	static class ViewHolder {
		private AsyncImageView photo;
		private AsyncImageView photo_content;
		private MyTextView msg_text;
		private TextView time_text;
		private ImageView send_fail_btn;
		private FrameLayout click_area;
		private ProgressBar send_progressbar;
		private ProgressBar downloading_pb;
	}
}

package cn.com.ixvivo.campus.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;

/**
 * Adapter for the conversation list. Each Sms row is either a chat with one linkman or a
 * homework/notice summary, chosen by content_type.
 */
public class LinkmanAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Sms> linkmen;
	private SmileyParser smileParser;
	private DisplayImageOptions options;

	public LinkmanAdapter(Context context, List<Sms> linkmen) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.linkmen = linkmen;
		SmileyParser.init(context);
		smileParser = SmileyParser.getInstance();
		// The default avatar shows for an empty URL or a failed load. resetViewBeforeLoading
		// clears a recycled row's old avatar before the new one loads.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_avatar_shadow)
				.showImageOnFail(R.drawable.default_avatar_shadow)
				.resetViewBeforeLoading().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * Does not notify the list; call notifyDataSetChanged after swapping the data.
	 */
	public void setData(List<Sms> linkmen) {
		this.linkmen = linkmen;
	}

	public int getCount() {
		return linkmen.size();
	}

	public Object getItem(int position) {
		return linkmen.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.renrentong_message_item,
					null);
			holder = new ViewHolder();
			if (convertView != null) {
				holder.photo = (ImageView) convertView
						.findViewById(R.id.renrentong_message_linkman_avatar);
				holder.name = (TextView) convertView
						.findViewById(R.id.renrentong_message_linkman_name);
				holder.msg = (TextView) convertView
						.findViewById(R.id.renrentong_message_content);
				holder.time = (TextView) convertView
						.findViewById(R.id.renrentong_message_time);
				holder.count = (TextView) convertView
						.findViewById(R.id.renrentong_message_count);
				holder.failedIcon = (ImageView) convertView
						.findViewById(R.id.renrentong_message_failed);
				convertView.setTag(holder);
				// Marks the row as a chat row for any code that reads this tag.
				convertView.setTag(R.id.renrentong_msg_listview, "chat");
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DbManager dbManager = BaseApplication.getDbManager();
		// The unread badge count is read from the database on every bind, for the current user,
		// linkman and content type.
		int msgCount = dbManager.countNewSms(String.valueOf(BaseApplication
				.getCampus().getUserId()), linkmen.get(position).linkman,
				linkmen.get(position).content_type);
		holder.count.setText(String.valueOf(msgCount));
		// A count of zero hides the badge, so a recycled row never shows a stale count.
		if (msgCount == 0)
			holder.count.setVisibility(View.GONE);
		else
			holder.count.setVisibility(View.VISIBLE);
		holder.time.setText(Tools.weixinStyleShortTime(linkmen.get(position).time));
		// Non-Sms rows hold JSON in content. A non-empty "photos" puts the placeholder before the
		// "text" value, e.g. {"photos":"x","text":"hi"} shows "[图片]hi".
		if (linkmen.get(position).content_type != Sms.ContentType.Sms
				.getValue()) {
			String content = linkmen.get(position).content;
			try {
				JSONObject jsonObj = new JSONObject(content);
				StringBuilder text = new StringBuilder();
				if (jsonObj.has("photos")
						&& !TextUtils.isEmpty(jsonObj.getString("photos"))) {
					text.append("[图片]");
				}
				if (jsonObj.has("text")
						&& !TextUtils.isEmpty(jsonObj.getString("text"))) {
					text.append(jsonObj.getString("text"));
				}
				holder.msg.setText(text.toString());
			} catch (JSONException e) {
				// On malformed JSON the raw content is logged and the message text is left
				// unchanged.
				MyLog.e("CAMPUS", "json解析失败:" + content, e);
			}
			if (linkmen.get(position).content_type == Sms.ContentType.Homework
					.getValue()) {
				holder.photo.setBackgroundResource(R.drawable.homework);
				holder.name.setText(MultimediaMsg.MsgType.HOMEWORK.getName());
				// The avatar tag carries the MsgType content type code, so readers of the tag can
				// tell homework rows from notice rows.
				convertView
						.setTag(
								R.id.renrentong_message_linkman_avatar,
								MultimediaMsg.MsgType.HOMEWORK.getContentType());
			} else if (linkmen.get(position).content_type == Sms.ContentType.Notice
					.getValue()) {
				holder.photo.setBackgroundResource(R.drawable.notice);
				holder.name.setText(MultimediaMsg.MsgType.NOTICE.getName());
				convertView.setTag(R.id.renrentong_message_linkman_avatar,
						MultimediaMsg.MsgType.NOTICE.getContentType());
			}
		} else {
			String user_id = linkmen.get(position).linkman;
			// Drops everything from the first "@" so the friend lookup uses the bare id, e.g.
			// "123@host" becomes "123".
			if (user_id.contains("@")) {
				user_id = user_id.substring(0, user_id.indexOf("@"));
			}
			Friend info = dbManager.findFriend(user_id,
					String.valueOf(BaseApplication.getCampus().getUserId()));
			if (info != null) {
				ImageLoader.getInstance().displayImage(info.headurl_large,
						holder.photo, options);
				holder.name.setText(info.name);
			} else {
				// Falls back to the name stored with the message when the linkman is not a known
				// friend.
				holder.name.setText(linkmen.get(position).linkman_name);
			}
			String msgText;
			// Content starting with "*#p" shows the same placeholder text as JSON photos instead
			// of the raw content.
			if(linkmen.get(position).content.startsWith("*#p")){
				msgText = "[图片]";
			}else{
				msgText = linkmen.get(position).content;
			}
			if (linkmen.get(position).send_state == Sms.SendState.Fail.getValue()) {
				holder.failedIcon.setVisibility(View.VISIBLE);
			}else{
				holder.failedIcon.setVisibility(View.GONE);
			}
			holder.msg.setText(smileParser.addSmileySpans(msgText, 15, 15));
			// Chat rows tag the avatar with the full linkman, including any "@" part, not the
			// stripped id.
			convertView.setTag(R.id.renrentong_message_linkman_avatar,
					linkmen.get(position).linkman);
		}
		// Set last so the tag matches the name whichever branch set it.
		convertView.setTag(R.id.renrentong_message_linkman_name,
				holder.name.getText());
		return convertView;
	}

	private class ViewHolder {
		private ImageView photo;
		private TextView name;
		private TextView msg;
		private TextView time;
		private TextView count;
		private ImageView failedIcon;
	}
}

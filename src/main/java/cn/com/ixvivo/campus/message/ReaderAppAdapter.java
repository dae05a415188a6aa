/*
 * Renders MultimediaMsg rows with a friendly time, the text content and, when photos exist, a
 * thumbnail from the first photo's medium URL. getView reuses rows through a ViewHolder kept in
 * the view's default tag. It also stores each row's date and msgtype under two keyed tags, which
 * ReaderAppActivity reads on click. The adapter keeps the list reference it is given, so the
 * counts and items reflect that same list.
 */
package cn.com.ixvivo.campus.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.AsyncImageView;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;

public class ReaderAppAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<MultimediaMsg> msg;

	public ReaderAppAdapter(Context context, ArrayList<MultimediaMsg> msg) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.msg = msg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only newly inflated rows look up their children; recycled rows get their holder back
		// from the default tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.renrentong_reader_app_item, null);
			holder = new ViewHolder();
			if (convertView != null) {
				holder.mTime = (TextView) convertView.findViewById(R.id.renrentong_reader_app_item_time);
				holder.mContentText = (TextView) convertView.findViewById(R.id.renrentong_reader_app_item_content);
				holder.mContentImage = (AsyncImageView) convertView.findViewById(R.id.renrentong_reader_app_item_content_image);
				holder.mContentImageRL = (RelativeLayout) convertView.findViewById(R.id.renrentong_reader_app_item_image_rl);
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (convertView != null) {
			// Keyed tags sit beside the holder in the default tag and are rewritten on each bind,
			// so a recycled row reports its current message.
			convertView.setTag(R.id.renrentong_reader_app_item_time,
					msg.get(position).date);
			convertView.setTag(R.id.renrentong_reader_app_item_content,
					msg.get(position).msgtype);
		}
		// time must parse as a long, otherwise parseLong throws NumberFormatException.
		holder.mTime.setText(Tools.friendlyTime(Long.parseLong(msg.get(position).time)));
		if (!TextUtils.isEmpty(msg.get(position).content_photo)) {
			holder.mContentImageRL.setVisibility(View.VISIBLE);
			JSONArray photos;
			try {
				// content_photo must be a JSON array of objects, and only item 0 is used.
				// optString returns an empty string when the medium key is absent. An empty array
				// leaves photoUrl null, yet startLoad is still called.
				photos = new JSONArray(msg.get(position).content_photo);
				
				String photoUrl = null;
				
				if(photos.length() > 0){
					JSONObject photo = new JSONObject(photos.get(0).toString());
					photoUrl = photo.optString("medium");
				}
				
				holder.mContentImage.startLoad(photoUrl, 1,
						R.drawable.download_image_icon, 256, 256, 0);
			} catch (JSONException e) {
				// On malformed JSON the error is logged, the image area stays visible and no load
				// is started.
				MyLog.e("CAMPUS", "json解析失败", e);
			}
		} else {
			holder.mContentImageRL.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(msg.get(position).content_text)) {
			holder.mContentText.setText(msg.get(position).content_text);
		} else {
			// Cleared explicitly so a recycled row does not keep the text of the message it showed
			// before.
			holder.mContentText.setText("");
		}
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
	 * Caches a row's child views so each inflated row looks them up only once.
	 */
	private class ViewHolder {
		private TextView mTime;
		private TextView mContentText;
		private RelativeLayout mContentImageRL;
		private AsyncImageView mContentImage;

	}
}

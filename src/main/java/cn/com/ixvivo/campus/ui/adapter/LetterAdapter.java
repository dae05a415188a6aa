/*
 * Shows private letters in a list. Each row holds the author avatar, the author name, the message
 * text with smiley spans and a short time string. Rows reuse a holder stored in the view tag, and
 * avatars load through ImageLoader with the avatar options from BaseApplication.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.util.SmileyParser;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LetterAdapter extends BaseAdapter {

	private Context mContext;
	private List<Letter> mListLetter;
	private DisplayImageOptions displayImageOptions = null;

	public LetterAdapter(Context context, List<Letter> listLetter) {
		mListLetter = listLetter;
		mContext = context;
		displayImageOptions = BaseApplication.getInstance().avatarOptions;
	}

	@Override
	public int getCount() {
		return mListLetter.size();
	}

	@Override
	public Object getItem(int position) {
		return mListLetter.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row id comes from the letter's own id.
		return mListLetter.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is created on every call but is replaced by the tagged one whenever a
		// view is recycled.
		LetterViewHolder letterView = new LetterViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.letter_item, null);
			letterView.message = (TextView) convertView
					.findViewById(R.id.letter_msg);
			letterView.date = (TextView) convertView
					.findViewById(R.id.letter_time);
			letterView.author = (TextView) convertView
					.findViewById(R.id.letter_author);
			letterView.avatar = (ImageView) convertView
					.findViewById(R.id.letter_avatar);
			convertView.setTag(letterView);
		} else {
			letterView = (LetterViewHolder) convertView.getTag();
		}
		// SmileyParser is initialised on every bind before its instance is fetched, so the
		// instance is set up before it is used.
		SmileyParser.init(mContext);
		SmileyParser mSmileyParser = SmileyParser.getInstance();
		Letter letter = mListLetter.get(position);
		// The message is wrapped in 15 by 15 smiley spans; createTime is a long handed to
		// Tools.weixinStyleShortTime for the time text.
		letterView.message.setText(mSmileyParser.addSmileySpans(
				letter.getMessage(), 15, 15));
		letterView.author.setText(letter.getAuthorName());
		long date = letter.getCreateTime();
		letterView.date.setText(Tools.weixinStyleShortTime(date));
		ImageLoader.getInstance().displayImage(letter.getAuthorAvatarUrl(),
				letterView.avatar, displayImageOptions);
		return convertView;
	}

	/**
	 * Only replaces the list reference; getCount, getItem, getItemId and getView read the new list
	 * from then on.
	 */
	public void setData(List<Letter> listLetter) {
		this.mListLetter = listLetter;
	}

	private class LetterViewHolder {
		TextView message;
		TextView date;
		TextView author;
		ImageView avatar;
	}

}

/*
 * Binds a list of letters to rows of a ListView. The constructor stores the list and builds one
 * image option set that every row reuses. getView inflates the row layout only when no recycled
 * view is given and caches its four child views in a holder kept as the view tag. It then fills in
 * the message, the author, a formatted time and an avatar that loads asynchronously for the letter
 * at that position. setData swaps the backing list but does not notify the view, so callers must
 * call notifyDataSetChanged afterwards.
 */
package cn.com.ixvivo.campus.letter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class LetterAdapter extends BaseAdapter {
	
	private DisplayImageOptions displayImageOptions = null;
	private List<Letter> mListLetter;
	private Context mContext;

	@Override
	public int getCount() {
		return mListLetter.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mListLetter.get(arg0);	
	}

	@Override
	public long getItemId(int arg0) {
		// Row ids come from the letter id rather than from the position.
		return mListLetter.get(arg0).getId();
	}

	public LetterAdapter(Context context, List<Letter> newsList) {
		this.mListLetter = newsList;
		this.mContext = context;
		// Avatars are cached in memory and on disk. Each view is cleared before loading, so a
		// recycled row does not keep the previous avatar while the new one loads. Images are
		// decoded as RGB_565, which uses two bytes per pixel instead of the four of ARGB_8888.
		displayImageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LetterViewHolder letterView = new LetterViewHolder();;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.letter_item, null);
			letterView.message = (TextView) convertView.findViewById(R.id.letter_msg);
			letterView.date = (TextView) convertView.findViewById(R.id.letter_time);
			letterView.author = (TextView) convertView.findViewById(R.id.letter_author);
			letterView.avatar = (ImageView) convertView.findViewById(R.id.letter_avatar);

			convertView.setTag(letterView);
		} else {
			letterView = (LetterViewHolder) convertView.getTag();
		}
		Letter letter = mListLetter.get(position);
		letterView.message.setText(letter.getMessage());
		letterView.author.setText(letter.getAuthorName());
		long date = letter.getCreateTime();
		letterView.date.setText(Tools.weixinStyleShortTime(date));
		ImageLoader.getInstance().displayImage(letter.getAuthorAvatarUrl	(), letterView.avatar, displayImageOptions);

		return convertView;
	}

	private class LetterViewHolder {
		ImageView avatar;
		TextView author;
		TextView message;
		TextView date;

	}

	public void setData(List<Letter> mListLetter) {
		this.mListLetter = mListLetter;
	}
}

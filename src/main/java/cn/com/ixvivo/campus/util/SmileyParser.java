package cn.com.ixvivo.campus.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import cn.com.ixvivo.campus.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows smileys in text. Each name in R.array.smiley_name_en is written in text as ":name:" and
 * drawn with the drawable of that name.
 */
public class SmileyParser {

	private static SmileyParser sInstance;

	private Context mContext;
	private HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
	private Pattern mPattern;

	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new SmileyParser(context.getApplicationContext());
		}
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private SmileyParser(Context context) {
		mContext = context;
		Resources res = context.getResources();
		StringBuilder patternString = new StringBuilder();
		for (String name : res.getStringArray(R.array.smiley_name_en)) {
			int id = res.getIdentifier(name, "drawable", context.getPackageName());
			if (id != 0) {
				String code = ":" + name + ":";
				mSmileyToRes.put(code, id);
				if (patternString.length() > 0) {
					patternString.append('|');
				}
				patternString.append(Pattern.quote(code));
			}
		}
		mPattern = Pattern.compile(patternString.toString());
	}

	/**
	 * Returns the text with each smiley code replaced by its picture, width x height in dp. Spans
	 * already in the text are kept.
	 */
	public CharSequence addSmileySpans(CharSequence text, float width, float height) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		if (mSmileyToRes.isEmpty()) {
			return builder;
		}
		float density = mContext.getResources().getDisplayMetrics().density;
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			Drawable drawable = mContext.getResources().getDrawable(mSmileyToRes.get(matcher.group()));
			drawable.setBounds(0, 0, (int) (width * density), (int) (height * density));
			builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(),
					matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}

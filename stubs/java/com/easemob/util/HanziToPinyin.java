// Stand-in for the Easemob chat SDK (outside library): turns Chinese characters into pinyin tokens through
// pinyin4j (one token per character; a non-Han character is its own token).
package com.easemob.util;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HanziToPinyin {
	private static final HanziToPinyin instance = new HanziToPinyin();

	public static class Token {
		public String source;
		public String target;
	}

	public static HanziToPinyin getInstance() {
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null) {
			return tokens;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			Token token = new Token();
			token.source = String.valueOf(c);
			token.target = token.source;
			try {
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (pinyin != null && pinyin.length > 0) {
					token.target = pinyin[0];
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			tokens.add(token);
		}
		return tokens;
	}
}

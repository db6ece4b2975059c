/*
 * Converts one pinyin syllable written with tone marks into the numbered form. It scans the
 * lowercased syllable, replaces a marked vowel with its plain letter and remembers that vowel's
 * tone. A plain ü becomes v, and the tone digit is appended at the end.
 */
package com.velderex.cloud.gps.utils;

import java.util.Locale;

/**
 * 汉语拼音辅助类
 * 
 * <p>
 * Toned pinyin is written the way pinyin_hanyu.txt keys it: tone number 1-4 at the end, 5 for the
 * neutral tone, and "v" for ü, for example "yue4", "lv4", "ma5".
 */
public class PinyinUtils {

	// Four marked forms per vowel, in tone order 1-4; the vowel is TONE_VOWELS at index / 4.
	private static final String TONE_MARKS = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ";
	private static final String TONE_VOWELS = "aeiouv";
	private static final int NEUTRAL_TONE = 5;

	/**
	 * 把带声调符号的拼音转换为数字声调, 如 "yuè" -> "yue4", "lǜ" -> "lv4", "ma" -> "ma5".
	 * 
	 * @param pinyinStr 一个音节的拼音
	 * @return 数字声调拼音, null 时返回 null
	 */
	public static String convertToneMark2ToneNumber(String pinyinStr) {
		if (pinyinStr == null) {
			return null;
		}
		String lower = pinyinStr.trim().toLowerCase(Locale.ENGLISH);
		StringBuilder buffer = new StringBuilder();
		// With no marked vowel the syllable gets 5. If there are several marks, the last one wins.
		// An empty input gives just "5".
		int tone = NEUTRAL_TONE;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			int idx = TONE_MARKS.indexOf(c);
			if (idx >= 0) {
				// For "yuè", è is at index 7: 7 % 4 + 1 gives tone 4 and 7 / 4 = 1 picks 'e',
				// giving "yue4". ǜ is at index 23, which gives tone 4 and 'v'.
				tone = idx % 4 + 1;
				buffer.append(TONE_VOWELS.charAt(idx / 4));
			} else if (c == 'ü') {
				buffer.append('v');
			} else {
				buffer.append(c);
			}
		}
		buffer.append(tone);
		return buffer.toString();
	}
}

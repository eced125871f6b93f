package com.obnovan.MiaAndroid.utilities;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese characters to lower-case pinyin without tones; other characters are kept as they are.
 */
public class PinYin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * The pinyin of one character, or null when it is not a Chinese character.
     */
    static String getPinYinOfChar(char c) {
        try {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return pinyins == null || pinyins.length == 0 ? null : pinyins[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    public static String getPinYin(String input) {
        StringBuilder result = new StringBuilder();
        for (char c : input.toCharArray()) {
            String pinyin = getPinYinOfChar(c);
            result.append(pinyin == null ? String.valueOf(c) : pinyin);
        }
        return result.toString();
    }
}

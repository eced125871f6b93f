package com.obnovan.MiaAndroid.utilities;

/**
 * Initials of Chinese characters, from their pinyin.
 */
public class UnicodeGBK2Alpha {

    /**
     * The lower-case initial of each Chinese character; other characters are kept and blanks are
     * dropped. "张 三" gives "zs".
     */
    public static String getSimpleCharsOfStringByTrim(String input) {
        StringBuilder result = new StringBuilder();
        for (char c : input.trim().toCharArray()) {
            if (Character.isWhitespace(c)) {
                continue;
            }
            String initial = getFirstCharOfString(String.valueOf(c));
            result.append(initial.isEmpty() ? String.valueOf(c) : initial);
        }
        return result.toString();
    }

    /**
     * The lower-case initial of the first character, or "" when it is not a Chinese character.
     */
    public static String getFirstCharOfString(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        String pinyin = PinYin.getPinYinOfChar(input.charAt(0));
        return pinyin == null ? "" : pinyin.substring(0, 1);
    }
}

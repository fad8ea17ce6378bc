/*
 * Replaces literal backslash-u escape sequences in text with the characters they encode and leaves
 * all other text unchanged. mixToString locates each escape with a regex, copies the text between
 * escapes, and hands each matched escape to unicodeToString.
 */
package com.zalrevio.plugin.sqlite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * unicode编码的转换.
 *
 */

public class UnicodeConverter {
    /**
     * 过滤字符串中的unicode编码，转换为可识别的汉字
     */
    public static String mixToString(String str) {
        int istart = 0, iend;
        String srcStr;
        String newStr;
        //取出str长度
        int c = str.length();
        // The pattern matches one to four hex digits in either case. In a longer run of hex
        // digits, only the first four are consumed and the rest stays as text.
        String pattern = "\\\\u[a-f0-9A-F]{1,4}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(str);
        StringBuilder buf = new StringBuilder();
        while (m.find()) {
            srcStr = m.group();
            // 对应的串为unicode
            newStr = unicodeToString(srcStr);
            iend = m.start();
            //在原串中，取上一个串尾至本串头的内容
            buf.append(str, istart, iend);
            //将转换后的字符放入buf
            buf.append(newStr);
            istart = srcStr.length() + iend;
        }
        buf.append(str, istart, c);
        return buf.toString();
    }

    //将\\uXXXX形式的编码转换为字符
    public static String unicodeToString(String str) {
        StringBuilder buf = new StringBuilder();
        String[] uniArr = str.split("\\\\u");
        for (int i = 1; i < uniArr.length; i++) {
            //编码转字符
            buf.append((char) Integer.parseInt(uniArr[i], 16));
        }
        return buf.toString();
    }
}

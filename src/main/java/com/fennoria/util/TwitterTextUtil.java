/*
 * Counts tweet length with a fresh TweetLengthCounter. The 2X variant first replaces each code
 * point outside a few ranges with the two letters "XY", so those characters count as two narrow
 * ones. convertTo140RuleCount halves such a count.
 */
package com.fennoria.util;

import com.textcount.TweetLengthCounter;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.CodePointUtil;

public class TwitterTextUtil {

    /**
     * 2X ツイート長を求める。
     *
     * @param text 入力文字列
     * @return 2x ツイート長
     */
    public static int getTweetLength2X(String text) {
        // 全角文字(2byte文字)を2文字 'XY' とみなす
        int[] points = CodePointUtil.toCodePoints(text);
        // Sized for the worst case, where every code point becomes two chars.
        StringBuilder sb = new StringBuilder(points.length * 2);

        for (int code : points) {
            // 1x文字であればそのままの文字を登録し、
            // 2x文字であれば "XY" をappendすることで2X文字として登録させる
            // ※ appendCodePoint(code)すれば1X文字ももとの文字が登録される
            if (isSingleChar(code)) {
                sb.appendCodePoint(code);
            } else {
                sb.append("XY");
            }
        }

        DebugLog.traceWithCaller("[" + text + "] -> [" + sb.toString() + "]");

        return getTweetLength(sb.toString());
    }

    private static boolean isSingleChar(int ch) {
        // Code points up to 0x10FF plus three spans in the Unicode General Punctuation block are
        // kept as themselves. Everything else becomes "XY".
        return (0 <= ch && ch <= 0x10FF)
                || (0x2000 <= ch && ch <= 0x200D)
                || (0x2010 <= ch && ch <= 0x201F)
                || (0x2032 <= ch && ch <= 0x2037)
                ;
    }

    /**
     * ツイートの文字数を求める.
     *
     * @param text 入力文字列
     * @return ツイート長
     */
    public static int getTweetLength(String text) {
        // A new counter for each call, initialized before counting.
        TweetLengthCounter counter = new TweetLengthCounter();
        counter.init();

        return counter.count(text);
    }

    public static int convertTo140RuleCount(int tweetLength) {
        // Example: 280 gives 140 and 279 gives 139, rounded down. Above 280, 281 gives 141,
        // rounded up.
        if (tweetLength <= 280) {
            return tweetLength / 2;
        } else {
            // 280 を超える奇数の場合は切り上げる
            if (tweetLength % 2 == 1) {
                return tweetLength / 2 + 1;
            } else {
                return tweetLength / 2;
            }
        }
    }
}

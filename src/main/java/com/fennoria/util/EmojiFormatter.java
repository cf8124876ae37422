/*
 * Scans a spannable's text by code point and puts an EmojiImageSpan over each emoji sequence it
 * finds. The span's source is the Twitter emoji image URL built from the sequence's hex code
 * points. isEmoji, isRegionalIndicator and the selector check decide where a sequence starts, and
 * the scanner then extends it over joiners and modifiers. toEmojiImageName turns the covered text
 * into the image file name.
 */
package com.fennoria.util;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.fennoria.ui.EmojiImageSpan;

/**
 * Covers each emoji (with its modifiers, keycap, flag pair and ZWJ sequence) with an
 * EmojiImageSpan of the Twitter emoji image.
 */
public class EmojiFormatter {

    private static final String EMOJI_IMAGE_URL_PREFIX = "https://abs.twimg.com/emoji/v2/72x72/";

    /**
     * Inclusive code point ranges shown as emoji without a U+FE0F selector. Other characters
     * count only when U+FE0F or U+20E3 follows them.
     */
    private static final int[] EMOJI_RANGES = {
            0x231A, 0x231B, 0x23E9, 0x23EC, 0x23F0, 0x23F0, 0x23F3, 0x23F3, 0x25FD, 0x25FE,
            0x2614, 0x2615, 0x2648, 0x2653, 0x267F, 0x267F, 0x2693, 0x2693, 0x26A1, 0x26A1,
            0x26AA, 0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5, 0x26CE, 0x26CE, 0x26D4, 0x26D4,
            0x26EA, 0x26EA, 0x26F2, 0x26F3, 0x26F5, 0x26F5, 0x26FA, 0x26FA, 0x26FD, 0x26FD,
            0x2705, 0x2705, 0x270A, 0x270B, 0x2728, 0x2728, 0x274C, 0x274C, 0x274E, 0x274E,
            0x2753, 0x2755, 0x2757, 0x2757, 0x2795, 0x2797, 0x27B0, 0x27B0, 0x27BF, 0x27BF,
            0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55,
            0x1F004, 0x1F004, 0x1F0CF, 0x1F0CF, 0x1F18E, 0x1F18E, 0x1F191, 0x1F19A, 0x1F1E6, 0x1F1FF,
            0x1F201, 0x1F201, 0x1F21A, 0x1F21A, 0x1F22F, 0x1F22F, 0x1F232, 0x1F236, 0x1F238, 0x1F23A,
            0x1F250, 0x1F251, 0x1F300, 0x1F64F, 0x1F680, 0x1F6FF, 0x1F7E0, 0x1F7EB, 0x1F900, 0x1F9FF,
            0x1FA70, 0x1FAFF,
    };

    public static void replaceEmojiToEmojiImageSpan(SpannableStringBuilder sp, Html.ImageGetter imageGetter) {
        // The text is copied once: setSpan never changes the characters, so indices found in this
        // copy stay valid for sp.
        final String text = sp.toString();
        int start = 0;
        while (start < text.length()) {
            final int c = text.codePointAt(start);
            int end = start + Character.charCount(c);
            // next is -1 at the end of the text, so it matches neither U+FE0F nor U+20E3.
            final int next = end < text.length() ? text.codePointAt(end) : -1;
            // A character outside the ranges still starts a sequence when a selector or keycap
            // follows it, e.g. "1" U+FE0F U+20E3: '1' fails isEmoji, but next is U+FE0F, so it
            // proceeds.
            if (!isEmoji(c) && next != 0xFE0F && next != 0x20E3) {
                start = end;
                continue;
            }
            // a flag is a pair of regional indicators
            if (isRegionalIndicator(c) && isRegionalIndicator(next)) {
                // A lone regional indicator still gets its own span; a third one in a row starts
                // the next pair.
                end += Character.charCount(next);
            }
            // Extends the sequence: a ZWJ takes the code point after it, while U+FE0F, U+20E3,
            // skin tone modifiers U+1F3FB..U+1F3FF and tag characters U+E0020..U+E007F are
            // absorbed one at a time.
            while (end < text.length()) {
                final int m = text.codePointAt(end);
                // A ZWJ that is the last character of the text is not absorbed, because nothing
                // follows it to join.
                if (m == 0x200D && end + 1 < text.length()) {
                    end += 1 + Character.charCount(text.codePointAt(end + 1));
                } else if (m == 0xFE0F || m == 0x20E3 || (m >= 0x1F3FB && m <= 0x1F3FF) || (m >= 0xE0020 && m <= 0xE007F)) {
                    end += Character.charCount(m);
                } else {
                    break;
                }
            }

            // For "1" U+FE0F U+20E3 the name is "31-20e3", giving the prefix plus "31-20e3.png".
            final String source = EMOJI_IMAGE_URL_PREFIX + toEmojiImageName(text.substring(start, end)) + ".png";
            Drawable drawable = null;
            if (imageGetter != null) {
                // Without an imageGetter the span carries only its source and a null drawable.
                drawable = imageGetter.getDrawable(source);
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the emoji outside the
            // span.
            sp.setSpan(new EmojiImageSpan(drawable, source), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = end;
        }
    }

    private static boolean isEmoji(int c) {
        // The table is read as inclusive [low, high] pairs, so it must keep an even length; each
        // lookup is a linear scan.
        for (int i = 0; i < EMOJI_RANGES.length; i += 2) {
            if (c >= EMOJI_RANGES[i] && c <= EMOJI_RANGES[i + 1]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRegionalIndicator(int c) {
        return c >= 0x1F1E6 && c <= 0x1F1FF;
    }

    /**
     * Hex code points joined by '-', e.g. "1f600", "31-20e3", "1f468-200d-2695-fe0f". U+FE0F is
     * left out unless the sequence has a ZWJ, as in the image file names.
     */
    private static String toEmojiImageName(String emoji) {
        // The ZWJ check covers the whole sequence, so "1f468-200d-2695-fe0f" keeps its U+FE0F,
        // while U+2764 U+FE0F becomes just "2764".
        final boolean zwj = emoji.indexOf(0x200D) >= 0;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < emoji.length(); i += Character.charCount(emoji.codePointAt(i))) {
            final int c = emoji.codePointAt(i);
            if (c == 0xFE0F && !zwj) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('-');
            }
            sb.append(Integer.toHexString(c));
        }
        return sb.toString();
    }
}

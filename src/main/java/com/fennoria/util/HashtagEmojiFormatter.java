/*
 * Adds an image after each hashtag in a styled text when the tag has a known hashflag image. The
 * matched tag, without the '#', is looked up in a lazily built static map, and the path found is
 * joined to a fixed host to form the image source. That source is passed to the optional image
 * getter, and the returned drawable is placed in an EmojiImageSpan over a newly inserted space.
 */
package com.fennoria.util;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.fennoria.ui.EmojiImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagEmojiFormatter {

    /**
     * Built on the first lookup and kept for the life of the process. Keys are compared exactly,
     * so "starwars" does not match "StarWars".
     */
    private static HashMap<String, String> sHashtagToFilepathMap = null;

    private static String getEmojiPathFromHashTag(String hashtag) {
        if (sHashtagToFilepathMap == null) {
            sHashtagToFilepathMap = new HashMap<String, String>();

            // Star Wars
            sHashtagToFilepathMap.put("STORMTROOPERS", "/hashflags/starwars2015/stormtrooper.png");
            sHashtagToFilepathMap.put("BB8", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("StarWarsCelebration", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("TheForceAwakens", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("C3PO", "/hashflags/starwars2015/c3po.png");
            sHashtagToFilepathMap.put("StarWars", "/hashflags/starwars2015/c3po.png");
            sHashtagToFilepathMap.put("SWCA", "/hashflags/starwars2015/c3po.png");

            // ウィンブルドン(wimbledon, 全英オープン)
            sHashtagToFilepathMap.put("Wimbledon", "/hashflags/wimbledon2015_2/net.png");
            sHashtagToFilepathMap.put("TheQueue", "/hashflags/wimbledon2015/thequeue.png");
            sHashtagToFilepathMap.put("TheHill", "/hashflags/wimbledon2015/thehill.png");
            sHashtagToFilepathMap.put("TheWorld", "/hashflags/wimbledon2015/theworld.png");
        }
        return sHashtagToFilepathMap.get(hashtag);
    }

    public static void replaceHashtagEmojiToEmojiImageSpan(SpannableStringBuilder sp, Html.ImageGetter imageGetter) {
        // The tag is the longest run of ASCII letters and digits after '#'. "#BB8!" yields BB8,
        // but "#StarWarsDay" yields StarWarsDay, which has no entry.
        Pattern p = Pattern.compile("#([a-zA-Z0-9]+)", Pattern.DOTALL);
        Matcher m = p.matcher(sp.toString());
        // The matcher works on a snapshot of the original text while each insertion moves later
        // text right by one. Example: tags ending at 4 and 10 get their spaces at 4 and 11.
        int addedLength = 0;
        while (m.find()) {
            String hashTag = m.group(1);
            String emojiPath = getEmojiPathFromHashTag(hashTag);
            if (emojiPath != null) {
                int pos = m.end() + addedLength;    // ハッシュタグの直後に挿入する
                String source = "https://abs.twimg.com" + emojiPath;

                Drawable drawable = null;
                // With no image getter the span is still inserted, but with a null drawable.
                if (imageGetter != null) {
                    drawable = imageGetter.getDrawable(source);
                }

                // The space is the character that the span covers, placed directly after the tag.
                sp.insert(pos, " ");
                sp.setSpan(new EmojiImageSpan(drawable, source), pos, pos + 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                addedLength++;
            }
        }
    }
}

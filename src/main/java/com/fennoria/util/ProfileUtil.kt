/*
 * Turns Twitter profile descriptions into linked text. extractCommonEntities merges the mentions
 * and hashtags found by the twitter-text Extractor with the API's URL entities into one list of
 * ranges sorted by position. setDescriptionWithExpandedUrlsAndMentions walks that list over the
 * description's code points and emits HTML anchors with the text between them escaped, then
 * appends the result to a TextView line by line. getDescriptionWithExpandedUrls works on its own
 * and returns plain text in which each URL entity's span is replaced by its expanded URL.
 */
package com.fennoria.util

import android.text.Html
import android.text.TextUtils
import android.widget.TextView

import jp.quasatro.util.CodePointUtil
import jp.quasatro.util.DebugLog
import jp.quasatro.util.TextUtil

import com.twitter.twittertext.Extractor

import twitter4j.URLEntity
import twitter4j.User

class ProfileUtil {

    /**
     * Holds one link: the text to show, the matched source text, the link target, and a
     * start-inclusive, end-exclusive range that setDescriptionWithExpandedUrlsAndMentions uses as
     * indices into the description's code point array.
     */
    class CommonEntity(
            val displayText: String,
            val originalText: String,
            val linkUrl: String,
            val start: Int,
            val end: Int) {

        override fun toString(): String {
            return "CommonEntity(displayText='$displayText', originalText='$originalText', linkUrl='$linkUrl', start=$start, end=$end)"
        }
    }

    companion object {

        fun extractCommonEntities(text: String?, urlEntities: Array<URLEntity>?): ArrayList<CommonEntity> {
            val entityList = ArrayList<CommonEntity>()

            // 統合して start, end 順に並べなおす
            if (text != null) {
                // The Extractor's indices are shifted by the surrogateOffset counted up to each
                // start, and the shifted values are later used to slice the code point array.
                val codePoints = CodePointUtil.toCodePoints(text)

                val twitterExtractor = Extractor()

                // mention
                val mentionList = twitterExtractor.extractMentionedScreennamesWithIndices(text)
                if (mentionList.size > 0) {
                    for (e in mentionList) {
                        // A mention links to the user's profile page, and its display text is the
                        // mention with its @ prefix.
                        val link = "https://twitter.com/" + e.getValue()
                        val originalText = "@" + e.getValue()
                        val s = e.getStart()!!
                        // The same offset, measured only up to the start, is subtracted from both
                        // start and end.
                        val ofs = CodePointUtil.surrogateOffset(codePoints, 0, s)
                        val entity = CommonEntity(originalText, originalText, link, s - ofs, e.getEnd()!! - ofs)
                        DebugLog.logDebug("transformUrl:mention[$entity]")
                        entityList.add(entity)
                    }
                }

                // hashtag
                val hashtagList = twitterExtractor.extractHashtagsWithIndices(text)
                DebugLog.logDebug("transformUrl:hashtags[$hashtagList]")
                if (hashtagList != null && hashtagList.size > 0) {
                    for (e in hashtagList) {
                        // The hashtag, including its #, is URL-encoded into a search query.
                        val link = "https://twitter.com/search?q=" + TextUtil.urlEncode("#" + e.getValue())
                        val originalText = "#" + e.getValue()
                        val s = e.getStart()!!
                        val ofs = CodePointUtil.surrogateOffset(codePoints, 0, s)
                        val entity = CommonEntity(originalText, originalText, link, s - ofs, e.getEnd()!! - ofs)
                        DebugLog.logDebug("transformUrl:hashtag[$entity]")
                        entityList.add(entity)
                    }
                }

                // url
                if (urlEntities != null && urlEntities.isNotEmpty()) {
                    for (e in urlEntities) {
                        // URL entities without a URL are dropped; the others keep the API's start
                        // and end unchanged, with no surrogate adjustment.
                        if (e.getURL() != null) {
                            val entity = CommonEntity(e.getDisplayURL(), e.getURL(), e.getExpandedURL(), e.getStart(), e.getEnd())
                            DebugLog.logDebug("transformUrl:url[$entity]")
                            entityList.add(entity)
                        }
                    }
                }
            }
            // Sorts by start, then by end, both ascending, with ties broken by descending
            // displayText; for example (5,10) comes before (5,12), which comes before (7,9).
            if (entityList.size >= 2) {
                entityList.sortWith(Comparator { lhs, rhs ->
                    if (lhs.start > rhs.start) {
                        1
                    } else if (lhs.start < rhs.start) {
                        -1
                    } else if (lhs.end > rhs.end) {
                        1
                    } else if (lhs.end < rhs.end) {
                        -1
                    } else {
                        rhs.displayText.compareTo(lhs.displayText)
                    }
                })
            }
            return entityList
        }

        fun getDescriptionWithExpandedUrls(user: User): String {
            var srcText = user.getDescription()
            val urlEntities = user.getDescriptionURLEntities()
            // Sorting a copy leaves the user's entity array untouched.
            val sorted = ArrayList(urlEntities.toList())
            if (sorted.size >= 2) {
                sorted.sortWith(Comparator { lhs, rhs ->
                    if (lhs.getStart() > rhs.getStart()) {
                        1
                    } else if (lhs.getStart() < rhs.getStart()) {
                        -1
                    } else if (lhs.getEnd() > rhs.getEnd()) {
                        1
                    } else if (lhs.getEnd() < rhs.getEnd()) {
                        -1
                    } else {
                        rhs.getDisplayURL().compareTo(lhs.getDisplayURL())
                    }
                })
            }
            // offset is how far the replacements so far have shifted later positions; a
            // 23-character URL replaced by a 40-character expanded URL moves every later entity 17
            // characters right.
            var offset = 0
            if (sorted.size > 0) {
                for (e in sorted) {
                    val st = e.getStart() + offset
                    val ed = e.getEnd() + offset
                    try {
                        // If the shifted range does not fit the text, the error is logged and this
                        // entity's span is left as it was.
                        srcText = srcText.substring(0, st) +
                                e.getExpandedURL() + srcText.substring(ed)
                    } catch (ex: StringIndexOutOfBoundsException) {
                        DebugLog.logErrorWithException(ex)
                    }

                    offset += e.getExpandedURL().length - e.getURL().length
                }
            }
            return srcText
        }

        // 指定のTextView(プロフィール文字列)のリンクを有効にしてテキストを設定する
        fun setDescriptionWithExpandedUrlsAndMentions(textView: TextView, user: User) {
            val text = user.getDescription()

            val entities = extractCommonEntities(text, user.getDescriptionURLEntities())

            var descriptionText = user.getDescription()

            // When there are no entities, the whole description is only HTML-escaped.
            if (entities.size > 0) {

                DebugLog.logDebug("transformUrl: sorted-- [$descriptionText]")
                val codePoints = CodePointUtil.toCodePoints(descriptionText)
                val out = StringBuilder()
                var pos = 0
                for (entity in entities) {
                    DebugLog.logDebug("transformUrl: [" + entity.start + "," + entity.end + "][" + entity.linkUrl + "][" + entity.displayText + "]")

                    // Because the list is sorted by start, any entity that begins inside the
                    // previous link is skipped; a mention at 0–5 followed by a URL at 3–10 keeps
                    // only the mention.
                    if (entity.start < pos || entity.end < entity.start || entity.end > codePoints.size) {
                        DebugLog.logDebug("transformUrl: out of range [" + entity.start + "," + entity.end + "]")
                        continue
                    }

                    // Every piece of user text, including link targets and labels, is escaped, so
                    // the description cannot add its own markup.
                    out.append(TextUtils.htmlEncode(String(codePoints, pos, entity.start - pos)))
                    out.append("<a href=\"")
                    out.append(TextUtils.htmlEncode(entity.linkUrl))
                    out.append("\">")
                    out.append(TextUtils.htmlEncode(entity.displayText))
                    out.append("</a>")

                    pos = entity.end
                }
                // The text after the last link is appended, or the whole text when every entity
                // was skipped.
                out.append(TextUtils.htmlEncode(String(codePoints, pos, codePoints.size - pos)))
                descriptionText = out.toString()
            } else if (descriptionText != null) {
                descriptionText = TextUtils.htmlEncode(descriptionText)
            }

            // Clearing the view first means text from an earlier call never remains.
            textView.text = ""
            if (descriptionText != null) {
                // 整形された description
                val lines = descriptionText.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                for (i in lines.indices) {
                    try {
                        if (i > 0) {
                            textView.append("\n")
                        }

                        textView.append(Html.fromHtml(lines[i]))
                    } catch (e: Throwable) {
                        DebugLog.logWarnWithException(e)
                    }

                }
            }
        }
    }
}

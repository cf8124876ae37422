/*
 * Provides helpers for the timeline loader: building a quoted-tweets list from a search, and
 * saving loaded statuses. getQuotedTweets searches for links to a user's status URLs posted by
 * other accounts, keeps the non-retweets whose expanded URL really points at that user, and
 * carries the search's rate limit. saveToDatabase collects each status's id and raw JSON through
 * gatherStatusDumpInfo, may schedule a delayed debug JSON dump, and then starts a
 * SaveStatusToDatabaseTask in parallel.
 */
package com.fennoria.usecase;

import android.content.Context;

import com.fennoria.TPConfig;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.ui.fragments.task.SaveStatusToDatabaseTask;
import com.fennoria.util.MyResponseList;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;
import jp.quasatro.util.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.URLEntity;

/**
 * A stateless singleton reached through INSTANCE; the private constructor keeps it the only
 * instance.
 */
public final class TwitterLoadUtil {
    public static final TwitterLoadUtil INSTANCE = new TwitterLoadUtil();

    private TwitterLoadUtil() {
    }

    public final ResponseList<Status> getQuotedTweets(Twitter twitter, String screenName, int count) throws TwitterException {
        // For screen name "abc" the query is "twitter.com/abc/status/" as an exact phrase with
        // -from:abc, so abc's own tweets are excluded from the search.
        String keyword = "\"twitter.com/" + screenName + "/status/\" -from:" + screenName;

        Query query = new Query(keyword);
        query.setCount(count);

        QueryResult queryResult = twitter.search(query);
        MyResponseList<Status> list = new MyResponseList<>(queryResult.getRateLimitStatus());

        for (Status status : queryResult.getTweets()) {
            if (status.isRetweet()) {
                DebugLog.logDebug("getQuotedTweets: skip c/s RT[" + status.getId() + "]");
                continue;
            }

            boolean matched = false;
            for (URLEntity ue : status.getURLEntities()) {
                String expandedURL = TextUtil.findFirstGroup("https?://twitter.com/([^/]+)/status/[0-9]+$", ue.getExpandedURL(), null);
                if (expandedURL != null && expandedURL.equals(screenName)) {
                    // The break adds each status at most once, even if several of its links point
                    // at the user.
                    list.add(status);
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                DebugLog.logDebug("getQuotedTweets: skip c/s not contains quoted tweet[" + status.getId() + "]");
            }
        }

        return list;
    }


    /**
     * Called on the loader's IO thread. Gathering the dump info happens here, synchronously,
     * before any deferred work.
     */
    public final void saveToDatabase(
            final Context context,
            final String tabKey,
            List<? extends Status> result,
            long tabAccountId,
            final String cacheFilename
    ) {
        long startTime = System.currentTimeMillis();
        ArrayList<StatusDumpInfo> dumpInfoList = new ArrayList<>();
        gatherStatusDumpInfo(result, dumpInfoList);
        DebugLog.traceElapsed("dumpInfo gathered [" + tabKey + "] elapsed[{elapsed}ms]", startTime);

        if (DebugFlags.debugEnabled && TPConfig.enableDebugDump && cacheFilename != null) {
            // The raw JSON is read now on the calling thread, because twitter4j keeps raw JSON per
            // thread; reading it inside the delayed block would run on another thread.
            final String rawJSON = TwitterObjectFactory.getRawJSON(result);
            Completable completable = Completable.create((CompletableOnSubscribe) new CompletableOnSubscribe() {
                @Override
                public final void subscribe(CompletableEmitter e) {
                    long startTime = System.currentTimeMillis();
                    try {
                        JSONArray jsonArray = new JSONArray(rawJSON);
                        IoUtil.saveCacheFile(cacheFilename, jsonArray.toString(2), context);
                        DebugLog.traceElapsed("saved original json [" +
                                cacheFilename + "][" + tabKey + "] elapsed[{elapsed}ms]", startTime);
                    } catch (JSONException e1) {
                        DebugLog.logErrorWithException(e1);
                    } catch (NullPointerException e1) {
                        DebugLog.logErrorWithException(e1);
                    }

                    // JSON and null-pointer failures are only logged, so the Completable always
                    // completes and never signals an error.
                    e.onComplete();
                }
            });

            // 遅延させてから非同期で保存する
            TimeUnit unit = TimeUnit.SECONDS;
            Scheduler scheduler = Schedulers.computation();
            // Fire-and-forget: it waits one second on the computation scheduler and subscribes
            // with no handlers, so the dump cannot delay or fail the load.
            completable.delay(1, unit, scheduler).subscribeOn(Schedulers.io()).subscribe();
            DebugLog.traceElapsed("gathered original json [" +
                    cacheFilename + "][" + tabKey + "] elapsed[{elapsed}ms]", startTime);
        }

        // The task gets both the id/JSON pairs and the statuses themselves for the tab and
        // account.
        new SaveStatusToDatabaseTask(context, dumpInfoList, (List) result, tabKey, tabAccountId)
                .parallelExecute();
    }


    /**
     * Appends one entry per status to the caller's list. A status without raw JSON on this thread
     * is still added, with null jsonText and a warning.
     */
    public final void gatherStatusDumpInfo(List<? extends Status> result, ArrayList<StatusDumpInfo> dumpInfoList) {
        for (Status status : result) {
            StatusDumpInfo info = new StatusDumpInfo();
            info.id = status.getId();
            info.jsonText = TwitterObjectFactory.getRawJSON(status);
            if (info.jsonText == null) {
                DebugLog.warnWithCaller("json is null [" + info.id + "]");
            }
            dumpInfoList.add(info);
        }
    }
}

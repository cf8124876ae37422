/*
 * Locates a target tweet of one user so that the caller's follow-up action can run. It first
 * counts matching rows of the user's own-tweets tab in the local database. If the tweet is absent,
 * it pages backwards through the user's timeline with page sizes 20, 50, 100 and 130, stopping
 * when the tweet appears, a page comes back short, or all four pages are spent. Fetched statuses
 * are then saved synchronously through SaveStatusToDatabaseTask. Back on the UI thread, the task
 * either runs the supplied Runnable or shows a not-found dialog, while a horizontal progress
 * dialog tracks the steps and cancelling it cancels the task.
 */
package com.fennoria.ui.fragments.task;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.AppDRBase;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.TwitterLoadUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.Twitter4JUtil;

import java.util.ArrayList;
import java.util.Date;

import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.ui.AlertDialogWrapper;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SearchAroundTweetsTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Integer, Boolean, TimelineFragment> {

    private final long mUserId;
    private final String mScreenName;
    private final long mSearchTargetStatusId;
    private final Date mSearchTargetStatusCreatedAt;
    private final Runnable mAfterLogic;

    /**
     * Set by whichever search finds the target, and read in onPostExecute to choose between the
     * follow-up action and the not-found dialog.
     */
    private boolean mFound = false;
    /**
     * Oldest status fetched when the search failed, shown only in the debug section of the
     * not-found dialog.
     */
    private twitter4j.Status mLastStatus;
    /**
     * Page sizes requested in order; their sum, 300, is the most tweets one search fetches and
     * appears in the not-found message.
     */
    private final int[] mPageCounts = {20, 50, 100, 130};

    public SearchAroundTweetsTask(TimelineFragment fragment, long userId, String userScreenName, long targetStatusId, Date targetStatusCreatedAt, Runnable afterLogic) {
        super(fragment);

        mUserId = userId;
        mScreenName = userScreenName;
        mSearchTargetStatusId = targetStatusId;
        mSearchTargetStatusCreatedAt = targetStatusCreatedAt;
        mAfterLogic = afterLogic;
    }

    /**
     * DB内に存在するかを判定。
     *
     * @return DB内に対象ツイートが存在するならtrue、そうでなければfalse
     */
    private boolean doSearchFromDB(Context context, TimelineFragment fragment, String tabKey) {
        long startTime = System.currentTimeMillis();

        ++Stats.sDBAccessingCount;
        try {
            SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);
            long tabid = MyDatabaseUtil.getTabIdOrCreate(context, fragment.mTabAccountId, tabKey);
            // Counts rows of this tab whose did column holds the target ID, defaulting to 0, so
            // any match means the tweet is already stored locally.
            int cnt = SQLiteUtil.getIntVal(db,
                    "SELECT count(rid) FROM tab_record WHERE tabid=? AND did == ?",
                    new String[]{String.valueOf(tabid), mSearchTargetStatusId + ""},
                    0);
            // mFound is set here as a side effect as well as returned, so a database hit leaves it
            // true for onPostExecute.
            mFound = cnt > 0;
            DebugLog.traceElapsed("DB検索結果: [" + mFound + "], [" + tabKey + "] elapsed[{elapsed}ms]", startTime);
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return mFound;
    }

    /**
     * UserTimelineから対象ツイートを探す。
     *
     * @return 取得したツイート一覧、キャンセルされたならnull
     */
    private ResponseList<twitter4j.Status> doSearchFromUserTimelines(Twitter twitter, ArrayList<StatusDumpInfo> dumpInfoList, String tabKey, TimelineFragment fragment) throws TwitterException {
        long searchMaxId = -1;
        ResponseList<twitter4j.Status> output_statuses = null;
        for (int i = 0; i < mPageCounts.length; ++i) {
            // Progress is reported in five steps: before page i the bar shows (i+1)/5 and after it
            // (i+2)/5, so it rises from 20 to 100 percent by the end of the fourth page.
            publishProgress(mPageCounts.length + 1, i + 1);

            long searchStartTime = System.currentTimeMillis();
            Paging paging = new Paging();
            paging.setCount(mPageCounts[i]);
            // From the second page on, paging continues from just below the oldest ID of the previous page.
            if (searchMaxId > 0) {
                paging.setMaxId(searchMaxId);
            }
            ResponseList<twitter4j.Status> statuses = twitter.getUserTimeline(mUserId, paging);
            fragment.setLastTwitterRequestProfile("getUserTimeline", searchStartTime);
            DebugLog.traceElapsed("api call end [" + tabKey + "][" + statuses.size() + "] elapsed[{elapsed}ms]", searchStartTime);
            fragment.setLastRateLimitStatus(statuses.getRateLimitStatus());

            if (DebugFlags.debugEnabled) {
                Twitter4JUtil.dumpHttp2Info(twitter);
                AppDRBase.onTwitterConnectionEstablished(twitter);
            }

            publishProgress(mPageCounts.length + 1, i + 2);

            if (isCancelled()) {
                DebugLog.traceWithCaller("cancel detected(after search)" + "[" + (i + 1) + "/" + mPageCounts.length + "]");
                // Returning null tells the caller the search was cancelled, which it turns into a
                // false result.
                return null;
            }

            // Size and oldest ID of the page as fetched, before retweets are removed
            int fetchedSize = statuses.size();
            // Removing retweets can shrink the list: a full page of 20 with 3 hidden retweets
            // would otherwise look short at 17 and end the search early, and its last ID might no
            // longer be the page's oldest.
            long fetchedLastId = fetchedSize > 0 ? statuses.get(fetchedSize - 1).getId() : -1;

            // RT非表示ユーザのRTを除去
            App.removeRetweetsInNoRetweetsIds(statuses, fragment.getTabAccountUserId());

            // 要約情報の収集
            TwitterLoadUtil.INSTANCE.gatherStatusDumpInfo(statuses, dumpInfoList);

            if (output_statuses == null) {
                // The first page's list becomes the accumulator, so later pages are appended into
                // the list the API returned.
                output_statuses = statuses;
            } else {
                output_statuses.addAll(statuses);
            }
            DebugLog.traceElapsed("dumpInfo gathered [" + tabKey + "] elapsed[{elapsed}ms]", searchStartTime);

            // 対象発言があるかどうかを判定
            for (twitter4j.Status status : statuses) {
                if (status.getId() == mSearchTargetStatusId) {
                    // found
                    mFound = true;
                    break;
                }
            }
            if (mFound) {
                DebugLog.traceWithCaller("found");
                // The analytics path records which request found the tweet, for example
                // found_at_2_times for the second page.
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/search_around_tweets/found_at_" + (i + 1) + "_times");
                break;
            } else {
                DebugLog.traceWithCaller("not found[" + i + "]");

                // 取得件数が0もしくは少ないなら終了
                int size = fetchedSize;
                // A page smaller than requested, such as 35 returned for a request of 50, is taken
                // to mean there are no older tweets to fetch.
                if (size == 0 || size < mPageCounts[i]) {
                    DebugLog.traceWithCaller("件数が少ないので終了[" + size + "][" + mPageCounts[i] + "]");
                    break;
                }

                // 次にツイートの出力開始IDを記録
                long lastId = fetchedLastId;
                // With an oldest fetched ID of 1000, the next request uses maxId 999; the maximum
                // is inclusive, so subtracting one keeps that tweet from being fetched twice.
                searchMaxId = lastId - 1;
            }
        }

        if (!mFound) {
            // not found
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/search_around_tweets/not_found_in_" + mPageCounts.length + "_times_" + sum(mPageCounts));
            if (output_statuses != null && output_statuses.size() > 0) {
                // Pages are appended oldest-last, so the final element is the oldest status
                // fetched.
                mLastStatus = output_statuses.get(output_statuses.size() - 1);
            }
        }
        return output_statuses;
    }

    @Override
    protected Boolean doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment fragment, String... id) throws TwitterException {

        // 確認用
        if (DebugFlags.debugEnabled) {
            Twitter4JUtil.dumpHttp2Info(twitter);
        }

        // The database check below runs before any network call and, on a hit, returns true with
        // the bar full and nothing saved.
        String tabKey = PaneInfo.getMytweetTabKey(mScreenName);

        // DB内に存在するかを判定
        if (doSearchFromDB(fragment.getActivity(), fragment, tabKey)) {
            DebugLog.traceWithCaller("found in DB");
            publishProgress(100, 100);
            return true;
        }

        if (isCancelled()) {
            DebugLog.traceWithCaller("cancel detected(after db load)");
            return null;
        }

        try {
            ArrayList<StatusDumpInfo> dumpInfoList = new ArrayList<StatusDumpInfo>();
            ResponseList<twitter4j.Status> statuses = doSearchFromUserTimelines(twitter, dumpInfoList, tabKey, fragment);

            if (isCancelled()) {
                DebugLog.traceWithCaller("cancel detected(after search)");
                return null;
            }

            // A null list here comes from a cancellation inside the page loop and is reported as
            // false.
            if (statuses == null) {
                return false;
            }

            // The save below calls the task's protected execute(long, long) directly rather than
            // starting it as an AsyncTask, so both saves run synchronously on this thread with no
            // pauses.
            publishProgress(100, 100);

            // save to statusimpl db
            new SaveStatusToDatabaseTask(fragment.getActivity(), dumpInfoList, statuses, tabKey, fragment.mTabAccountId).execute(0L, 0L);

            if (isCancelled()) {
                DebugLog.traceWithCaller("cancel detected(after save db)");
                return null;
            }

            // True means the search ran to completion, not that the tweet was found; mFound
            // carries that.
            return true;
        } catch (TwitterException e) {
            // The rate limit from the failed response is still recorded on the fragment before the
            // exception is passed on.
            fragment.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mDialog = new ProgressDialog(mContextRef.get());
        mDialog.setMessage("Searching for @" + mScreenName + " tweets...");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(true);
        // Cancelling the dialog cancels the task with interruption, detaches it from the fragment
        // and stops its refresh spinner. It then shows a toast and refreshes the toolbars when the
        // context is a FennoRiaBase.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DebugLog.traceWithCaller("canceled");
                cancel(true);
                TimelineFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    fragment.unsetCurrentTask(SearchAroundTweetsTask.this);
                    mFragmentRef.get().setSwipeRefreshLayoutRefreshing(false);
                }

                Context context = mContextRef.get();
                if (context != null) {
                    Toast.makeText(mContextRef.get(), "Cancelled", Toast.LENGTH_SHORT).show();
                    if (context instanceof FennoRiaBase) {
                        FennoRiaBase tweetPane = (FennoRiaBase) context;
                        tweetPane.myUpdateToolbars();
                    }
                }
            }
        });
        mDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (2 <= progress.length) {
            mDialog.setMax(100);
            // progress[0] is the step count and progress[1] the step reached, so step 3 of 5 sets
            // the bar to 60.
            mDialog.setProgress((int) (progress[1] * 100.0 / progress[0]));
        }

        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecuteWithContextFragment(Boolean result, Context context, TimelineFragment fragment) {
        // Closing the dialog comes first so it is dismissed even on the early returns below.
        myCloseProgressDialog();

        long startTime = System.currentTimeMillis();
        String tabKey = fragment.getPaneInfo().getTabKey();

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // unsetCurrentTask returns false when this task is no longer the fragment's current one,
        // as after the cancel listener above has detached it.
        if (!fragment.unsetCurrentTask(this)) {
            // このタスクはセットされていない。既にキャンセルされたタスクなので何もしない
            return;
        }

        FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
        if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
            DebugLog.logWarn("バックグラウンドなので終了する");
            return;
        }

        // Only a true result reaches the found or not-found choice; null or false goes to the
        // error toasts.
        if (result != null && result) {
            // 成功
            if (!mFound) {
                // not found
                showNotFoundDialog(context);
            } else {
                // found
                mAfterLogic.run();
            }
            DebugLog.traceElapsed("UI Updated [" + tabKey + "] elapsed[{elapsed}ms]", startTime);
        } else {
            // エラー
            if (showPrivateAccountTimelineWarningToast()) {
                // Reached when the private-account helper returns true, in which case the generic
                // error toast is skipped.
                DebugLog.logInfo("private のTLは見れなくて当然なので無視する");
            } else {
                showCommonTwitterErrorMessageToast();
            }
        }
    }

    private int sum(int[] pageCounts) {
        int total = 0;
        for (int count : pageCounts) {
            total += count;
        }
        return total;
    }

    @SuppressLint("StringFormatMatches")
    private void showNotFoundDialog(Context context) {
        // 新しいダイアログを表示する
        AlertDialogWrapper.BuilderWrapper dialog = new AlertDialogWrapper.BuilderWrapper(context);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The message is filled with the screen name and the total number of tweets searched, 300
        // for the current page sizes.
        ssb.append(context.getString(R.string.search_around_tweets_not_found_message, mScreenName, sum(mPageCounts)));
        if (DebugFlags.debugEnabled) {
            int offset = ssb.length();
            ssb.append("\n");
            if (mLastStatus != null) {
                ssb.append("last:  \t").append(formatDateText(context, mLastStatus.getCreatedAt())).append("\n");
            }
            ssb.append("target:\t").append(formatDateText(context, mSearchTargetStatusCreatedAt)).append("\n");
            // Only the debug lines appended after offset are shrunk to 80 percent of the message's
            // text size.
            ssb.setSpan(new RelativeSizeSpan(0.8f), offset, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        dialog.setMessage(ssb);
        dialog.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private CharSequence formatDateText(Context context, Date date) {
        // Both formats follow the device locale and its 12/24-hour setting, and the result joins
        // the date and time with a space.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}

/*
 * Builds the debug dialogs for a tweet or a direct message shown in a TimelineFragment, and
 * carries out the chosen option. Each dialog fills a label list and a Runnable list in step, so
 * the tapped index picks the matching action. Dump options start a JsonDumpForDebugTask,
 * optionally with a debug message. The tweet-only delete option removes the entry from the
 * fragment's list and its id set, deletes the stored row, recomputes mLastLoadedTime, refreshes
 * the adapter and clears ImageCache, then schedules image-file deletion 3 seconds later. All state
 * lives in the fragment's fields, which these methods read and write directly.
 */
package com.fennoria.presenter;

import android.content.DialogInterface;

import com.fennoria.ImageCache;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.ui.fragments.task.JsonDumpForDebugTask;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;
import com.fennoria.util.Twitter4JUtil;

import java.io.File;
import java.util.ArrayList;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.StorageDirs;
import jp.quasatro.ui.AlertDialogWrapper;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.User;

public class ShowTweetDebugMenuPresenter {
    /**
     * Supplies the activity, status list, loaded-id set, adapter and handler that every method
     * here works on.
     */
    private final TimelineFragment timelineFragment;

    public ShowTweetDebugMenuPresenter(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * Removes the first list entry whose id equals the tweet's id, together with its stored
     * record, then brings the fragment's derived state back in line with the shortened list.
     */
    private void deleteDataRecordForDebug(final Status status) {
        final FennoRiaBase fennoRiaBase = timelineFragment.getFennoRiaActivity();
        // With no attached activity nothing happens at all, including the cache clearing and the
        // delayed file deletion.
        if (fennoRiaBase != null) {
            // listSize is read once before the loop. The loop breaks straight after the removal,
            // so the shifted indices and the stale size are never used.
            int listSize = timelineFragment.mStatusList.size();
            for (int i = 0; i < listSize; ++i) {
                final ListData data = timelineFragment.mStatusList.get(i);
                if (data.getId() != status.getId()) {
                    continue;
                }

                // The entry and its id in mLoadedIdSet are dropped together, so the two stay in
                // step.
                timelineFragment.mStatusList.remove(i);
                timelineFragment.mLoadedIdSet.remove(status.getId());

                // データレコードの削除
                long recordId = data.getRecordId();
                // A record id of -1 marks an entry with no stored row; only entries with a real id
                // touch the database.
                if (recordId != -1) {
                    // The counter is raised before the writable-database access and
                    // Stats.incClosedDBAccessCount() is called after it, bracketing the delete.
                    Stats.sDBAccessingCount++;
                    MyDatabaseUtil.deleteTabRecord(MyDatabaseUtil.getWritableDatabaseWithRetry(fennoRiaBase), recordId);
                    Stats.incClosedDBAccessCount();
                }

                DebugLog.logDebug("deleteDataRecordForDebug: deleted");

                // Only the first match is removed; any later entry with the same id stays in the
                // list.
                break;
            }

            // 最新ステータスの更新
            if (timelineFragment.mStatusList.size() > 0) {
                // The head of the list is read as a StatusListData, and its creation time becomes
                // the new mLastLoadedTime.
                Status lastStatus = timelineFragment.mStatusList.get(0).as(StatusListData.class).getStatus(fennoRiaBase);
                if (lastStatus != null) {
                    timelineFragment.mLastLoadedTime = lastStatus.getCreatedAt().getTime();

                    // The elapsed time is only logged, in whole minutes through integer division:
                    // 150,000 ms gives 150 s, then 2 min.
                    long elapsed = System.currentTimeMillis() - timelineFragment.mLastLoadedTime;
                    DebugLog.logDebug("deleteDataRecordForDebug: mLastLoadedTime updated (elapsed:"
                            + (elapsed / 1000 / 60) + "min)");
                }
            }

            // The adapter may not exist yet, so notifying is skipped when it is null.
            if (timelineFragment.mAdapter != null) {
                timelineFragment.mAdapter.notifyDataSetChanged();
            }

            // キャッシュイメージのクリア
            ImageCache.clear();

            // 画像ファイルも削除
            timelineFragment.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteLocalImageFilesOnThisTabForDebug(fennoRiaBase);
                }
            }, 3000);
        }
    }

    /**
     * Runs over every STATUS entry still in mStatusList and resolves each of its image URLs to a
     * cache-file prefix. It then deletes every file in the external image directory whose name
     * extends that prefix. When there is no such directory, it returns without doing anything.
     */
    private void deleteLocalImageFilesOnThisTabForDebug(FennoRiaBase fennoRiaBase) {
        File dir = StorageDirs.getExternalImageDir(timelineFragment.getActivity());
        if (dir == null) {
            return;
        }

        for (ListData data : timelineFragment.mStatusList) {
            if (data.type != ListData.Type.STATUS) {
                continue;
            }
            for (TwitterImageUrlUtil.UrlEntityResult urlEntityResult : TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(data.as(StatusListData.class).getStatus(fennoRiaBase))) {
                // A null result means the URL has no resolvable image, so that URL is skipped.
                final String actualImageUrl = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(urlEntityResult.url, false);
                if (actualImageUrl == null) {
                    continue;
                }

                final String cacheFilenamePrefix = TPUtil.makeLocalImageCacheFilenameWithoutSizePrefix(actualImageUrl);
                DebugLog.logDebug("deleteDataRecordForDebug: image file searching... [" + cacheFilenamePrefix + "]["+actualImageUrl+"]");
                // The pattern is the prefix followed by ".+", so a name must continue past the
                // prefix by at least one character to match.
                final File[] files = dir.listFiles(TPUtil.getFileRegexFilter(cacheFilenamePrefix + ".+"));
                // File.listFiles returns null when the path can't be listed, so both a null array
                // and an empty array mean there is nothing to delete.
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                        DebugLog.logDebug("deleteDataRecordForDebug: image file deleted[" + file.getName() + "]");
                    }
                }
            }
        }
    }

    /**
     * Starts the dump task with parallelExecute; the task gets the fragment, the object id, its
     * kind, whether to send a debug message, and that message's title.
     */
    protected void dumpJsonForDebug(long id, JsonDumpForDebugTask.Type type, boolean sendDebugMessage, String messageTitle) {

        new JsonDumpForDebugTask(timelineFragment, id, type, sendDebugMessage, messageTitle).parallelExecute();
    }

    /**
     * Builds the tweet menu. The profile item is added only when the tweet has a user, which
     * shifts the later indices. With a user the items are dump(0), dump+mail(1), profile(2),
     * delete(3); without one, delete is index 2. Both lists are built in the same order, so each
     * index still pairs a label with its action.
     */
    public void showDebugMenu(final Status tweet) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(timelineFragment.getActivity());
        builder.setTitle("Debug");
        ArrayList<String> itemArrayList = new ArrayList<>();
        final ArrayList<Runnable> actionList = new ArrayList<>();

        itemArrayList.add("JSONダンプ(tweet)");
        actionList.add(new Runnable() {
            @Override
            public void run() {
                dumpJsonForDebug(tweet.getId(), JsonDumpForDebugTask.Type.Tweet, false, "");
            }
        });

        itemArrayList.add("JSONダンプ(tweet)+デバッグメール送信");
        actionList.add(new Runnable() {
            @Override
            public void run() {
                // When the user is missing, string concatenation turns the null into the text
                // "null" in the title.
                dumpJsonForDebug(tweet.getId(), JsonDumpForDebugTask.Type.Tweet, true, "json data, id[" + tweet.getId() + "], user[" + (tweet.getUser() != null ? tweet.getUser().getScreenName() : null) + "]");
            }
        });

        final User user = tweet.getUser();
        if (user != null) {
            itemArrayList.add("JSONダンプ(profile) @" + user.getScreenName());
            actionList.add(new Runnable() {
                @Override
                public void run() {
                    dumpJsonForDebug(user.getId(), JsonDumpForDebugTask.Type.Profile, false, "");
                }
            });
        }

        itemArrayList.add("物理レコード削除");
        actionList.add(
                new Runnable() {
                    @Override
                    public void run() {
                        deleteDataRecordForDebug(tweet);
                    }
                }
        );

        // The labels are copied into a CharSequence array because setItems takes an array.
        CharSequence[] menuItems = itemArrayList.toArray(new CharSequence[itemArrayList.size()]);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The bound check keeps an index outside the action list from being run.
                if (which < actionList.size()) {
                    actionList.get(which).run();
                }
            }
        });
        // The OK button has no listener, so tapping it only closes the dialog.
        builder.setPositiveButton(R.string.common_ok, null);
        builder.create().show();
    }

    /**
     * Builds the direct-message menu with the same paired-list scheme; it offers only the two dump
     * options, with no profile or delete item.
     */
    public void showDebugMenuForDM(final DirectMessage directMessage) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(timelineFragment.getActivity());
        builder.setTitle("Debug");
        ArrayList<String> itemArrayList = new ArrayList<>();
        final ArrayList<Runnable> actionList = new ArrayList<>();

        itemArrayList.add("JSONダンプ");
        actionList.add(new Runnable() {
            @Override
            public void run() {
                dumpJsonForDebug(directMessage.getId(), JsonDumpForDebugTask.Type.DM, false, "");
            }
        });

        itemArrayList.add("JSONダンプ+デバッグメール送信");
        actionList.add(new Runnable() {
            @Override
            public void run() {
                // The message title names the sender and recipient screen names, both taken
                // through Twitter4JUtil.
                dumpJsonForDebug(directMessage.getId(), JsonDumpForDebugTask.Type.DM, true,
                        "json data, id[" + directMessage.getId() + "], from["+Twitter4JUtil.getSender(directMessage).getScreenName()+"] to["+Twitter4JUtil.getRecipient(directMessage).getScreenName()+"]");
            }
        });

        CharSequence[] menuItems = itemArrayList.toArray(new CharSequence[itemArrayList.size()]);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < actionList.size()) {
                    actionList.get(which).run();
                }
            }
        });
        builder.setPositiveButton(R.string.common_ok, null);
        builder.create().show();
    }
}

/*
 * Builds and runs a debug dialog for the host screen held in tp. showDebugMenu keeps two parallel
 * lists, labels and Runnables, so tapping a row runs the action at the same index, while rows
 * paired with null only show information: database sizes and row counts, list and cache counts,
 * heap figures and color-label usage. The actions open further dialogs (an internal file browser,
 * no-retweet IDs, completion users, a timed suspension of debug mode), start intents, toggle the
 * HTTP/2 preference, or schedule delayed work on tp.mHandler or RxJava schedulers. Dialogs and
 * toasts are shown directly, so callers stay on the UI thread.
 */
package com.fennoria.presenter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Debug;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import iconfont.EntypoIcon;
import com.fennoria.App;
import com.fennoria.ImageCache;
import com.fennoria.LabelColor;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.UserInfo;
import com.fennoria.db.sqlite.MyRawDataSQLite;
import com.fennoria.debug.Stats;
import com.fennoria.main.AutoCacheDeleteTask;
import com.fennoria.ui.adapter.MyRowAdapterForScreenNameSelectDialog;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.usecase.NotificationUseCase;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.IconAlertDialogHelper.IconItem;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.StorageDirs;

import twitter4j.AlternativeHttpClientImpl;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class ShowDebugMenuPresenter {
    /**
     * The host screen. Every method uses it as the Context for dialogs, toasts and intents, and as
     * the source of the current fragment, the pane info, the handler and the views.
     */
    private final FennoRiaBase tp;

    public ShowDebugMenuPresenter(FennoRiaBase tp) {
        this.tp = tp;
    }

    // Debug：1秒後に通知する
    private void doDebugNotification() {
        // This only acts when the current fragment is a TimelineFragment holding at least one
        // item. The first entry of mStatusList is the notification source, and a first entry that
        // is not a StatusListData makes the call do nothing.
        TimelineFragment fragment = tp.getCurrentFragmentAs(TimelineFragment.class);
        if (fragment != null && fragment.mStatusList.size() > 0) {
            final Context context = tp;
            ListData item = fragment.mStatusList.get(0);
            if (item instanceof StatusListData) {
                final StatusListData finalItem = (StatusListData) item;
                Toast.makeText(tp, "1秒後に通知します", Toast.LENGTH_SHORT).show();
                // subscribeOn runs the one-second sleep on an io() thread, and observeOn moves
                // completion to the main thread, so showNewReplyNotification runs on the UI
                // thread. The returned Disposable is not kept, so the notification cannot be
                // cancelled once started.
                Completable.create(
                        emitter -> {
                            SystemClock.sleep(1 * 1000);
                            emitter.onComplete();
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(
                                () -> NotificationUseCase.showNewReplyNotification(context, tp,
                                        finalItem.getStatus(context), true))
                        .subscribe();
            }
        }
    }

    /**
     * Writes one line per LabelColor.colorInfos entry: 'color', a two-digit 1-based index, the
     * user count padded to four digits, and the color name read using pref. For example, index 0
     * with 7 users gives ' color01=0007 name', and index 11 with 250 users gives ' color12=0250
     * name'.
     */
    private String gatherColorLabelInfoForDebug(SharedPreferences pref) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LabelColor.colorInfos.length; i++) {
            if (i > 0) sb.append("\n");
            sb.append(" color");
            // i < 9 means i+1 is at most 9, so indexes 0..8 print as 01..09 and index 9 onward
            // prints as 10, 11 and so on.
            sb.append(i < 9 ? "0" : "");
            sb.append(i + 1);
            sb.append("=");
            int count = LabelColor.colorInfos[i].users.size();
            // The four-digit padding is done by hand. A count of 1000 or more prints as is, so
            // 12345 widens its line.
            if (count < 10) {
                sb.append("000").append(count);
            } else if (count < 100) {
                sb.append("00").append(count);
            } else if (count < 1000) {
                sb.append("0").append(count);
            } else {
                sb.append(count);
            }

            sb.append(" ");
            sb.append(LabelColor.colorInfos[i].getColorName(tp, pref));
        }

        return "ColorLabels: \n" + sb.toString();
    }

    /**
     * Reports the main DB file size in whole KB, then the row counts of account_tab_info and
     * tab_record. When the current pane has a tab key, it also reports the tab id and that tab's
     * tab_record count for the account stored under the TwitterUserId preference, with 0 passed as
     * the default when the key is unset.
     */
    private String gatherDBInfoForDebug(SharedPreferences pref) {
        String dbFilename = tp.getApplicationInfo().dataDir + "/databases/tabtweets.db";

        String debugInfo = "";

        File file = new File(dbFilename);
        if (file.exists()) {
            // Integer division truncates the size, so a 1500-byte file shows 1KB and a file under
            // 1024 bytes shows 0KB.
            debugInfo += "DB: " + file.length() / 1024L + "KB";
        } else {
            debugInfo += "DB: not found";
        }

        // DB の状態出力
        Stats.sDBAccessingCount++;
        // Stats.sDBAccessingCount is raised before the database is opened, and
        // Stats.incClosedDBAccessCount is called after the last query. This keeps Stats' tallies
        // paired around this use of the database.
        SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(tp);
        debugInfo += "\n  account_tab_info: " + SQLiteUtil.getIntVal(db, "SELECT count(tabid) FROM account_tab_info", null, 0);
        debugInfo += "\n  tab_record: " + SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record", null, 0);

        // 現在のペインの状態
        PaneInfo pi = tp.getCurrentPaneInfo();
        if (pi != null) {
            String tabKey = pi.getTabKey();
            if (tabKey != null) {
                long userId = pref.getLong("TwitterUserId", 0);
                // The WHERE tabid=? count uses the id from getTabIdOrCreate. The printed
                // 'tabid(current)' line comes from a separate getTabId call with the same user and
                // key.
                long tabid = MyDatabaseUtil.getTabIdOrCreate(db, userId, tabKey);
                debugInfo += "\n  tabid(current): " + MyDatabaseUtil.getTabId(db, userId, tabKey);
                debugInfo += "\n  tab_record(current): " + SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record WHERE tabid=?", new String[]{String.valueOf(tabid)}, 0);
            }
        }
        Stats.incClosedDBAccessCount();
        return debugInfo;
    }

    /**
     * Follows the same pattern as gatherDBInfoForDebug, for raw_data.db: the file size in KB or
     * 'not found', then the total row count of raw_data.
     */
    private String gatherRawDataDBInfoForDebug() {
        String dbFilename = tp.getApplicationInfo().dataDir + "/databases/raw_data.db";

        String debugInfo = "";

        File file = new File(dbFilename);
        if (file.exists()) {
            debugInfo += "DB(raw): " + file.length() / 1024L + "KB";
        } else {
            debugInfo += "DB(raw): not found";
        }

        // DB の状態出力
        Stats.sDBAccessingCount++;
        // This opens through MyRawDataSQLite rather than MyDatabaseUtil, because raw_data is read
        // from the separate raw_data.db file. The Stats calls are paired around it as in
        // gatherDBInfoForDebug.
        SQLiteDatabase db = MyRawDataSQLite.getReadableDatabase(tp);
        debugInfo += "\n  raw_data: " + SQLiteUtil.getIntVal(db, "SELECT count(*) FROM raw_data", null, 0);
        Stats.incClosedDBAccessCount();
        return debugInfo;
    }

    /**
     * Only checks db.realm on disk and runs no query, so no Stats counters are touched.
     */
    private String gatherRealmDBInfoForDebug() {
        String dbFilename = tp.getApplicationInfo().dataDir + "/files/db.realm";

        String debugInfo = "";

        File file = new File(dbFilename);
        if (file.exists()) {
            debugInfo += "DB(Realm): " + file.length() / 1024L + "KB";
        } else {
            debugInfo += "DB(Realm): not found";
        }

        return debugInfo;
    }

    /**
     * Opens log_classic.txt from StorageDirs.getFilesDir in an external text viewer, through a
     * FileProvider URI. Nothing happens when that directory is null. When no app can view the
     * file, the exception message appears in a long toast; any other exception is only logged.
     */
    private void showDebugLogs() {
        try {
            File filesDir = StorageDirs.getFilesDir(tp);
            if (filesDir != null) {
                // log_classic.txt を表示する
                String path = filesDir.getAbsolutePath() + "/" + "log_classic.txt";

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri url = TPUtil.getUriForFileProvider(tp, path);

                DebugLog.traceWithCaller("url[" + url + "]");

                intent.setDataAndType(url, "text/plain");
                // Without this flag the receiving app could not read the content URI, because the
                // file is only exposed through the FileProvider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                tp.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            DebugLog.logErrorWithException(e);
            Toast.makeText(tp, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * Lists the main account's no-retweet user IDs, with the count and the account ID in the
     * title. Lookup resolves them to User objects in the background and opens showNoRetweetsUsers.
     * Refresh calls tp.loadNoRetweetsIds with true. Cancel just closes the dialog.
     */
    private void showNoRetweetsIds() {
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(tp);

        final long accountId = AccountUtil.getMainAccountId(tp);
        final HashSet<Long> hash = App.getNoRetweetsIdsManager(accountId).getRawHash();
        dlg.setTitle(hash.size() + " ids for [" + accountId + "]");
        // A HashSet has no defined iteration order, so the IDs are listed unsorted.
        String[] arrayForDlg = new String[hash.size()];
        int i = 0;
        for (Long id : hash) {
            arrayForDlg[i] = String.valueOf(id);
            i++;
        }
        dlg.setItems(arrayForDlg, null);
        dlg.setPositiveButton("Lookup", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ids is filled from the captured hash when Lookup is tapped, not when the dialog
                // was built.
                final long[] ids = new long[hash.size()];
                int i = 0;
                for (long id : hash) {
                    ids[i] = id;
                    i++;
                }
                new MyTwitterAsyncTaskWithInstance<Void, Void, List<User>>(tp, accountId) {

                    @Override
                    protected List<User> doInBackgroundWithInstance(Twitter twitter, Void... params) throws TwitterException {
                        // A single lookupUsers call sends every ID. The resulting list goes to
                        // onPostExecuteWithContext on completion.
                        return twitter.lookupUsers(ids);
                    }

                    @Override
                    protected void onPostExecuteWithContext(List<User> users, Context context) {
                        // A null result opens no dialog.
                        if (users != null) {
                            showNoRetweetsUsers(users, context);
                        }
                    }

                }.parallelExecute();
            }

        });
        dlg.setItems(arrayForDlg, null);

        dlg.setNegativeButton(R.string.common_cancel, null);

        dlg.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refresh
                tp.loadNoRetweetsIds(true);
            }
        });

        dlg.show();
    }

    /**
     * Wraps each looked-up User in a UserInfo so that the screen-name row adapter can render it.
     * The timestamps are set to the current time and lastMentionedAt to 0. These objects only go
     * to the adapter and are not stored anywhere here.
     */
    private void showNoRetweetsUsers(final List<User> users, final Context context) {
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(context);

        dlg.setTitle("NoRetweetsAccounts(" + users.size() + ")");

        long now = System.currentTimeMillis();
        LinkedList<UserInfo> usersForDlg = new LinkedList<>();
        for (int i = 0; i < users.size(); ++i) {
            User user = users.get(i);
            UserInfo ui = new UserInfo();
            ui.userId = user.getId();
            ui.screenName = user.getScreenName();
            ui.name = user.getName();
            ui.profileUrl = user.getBiggerProfileImageURLHttps();
            ui.lastMentionedAt = 0;
            ui.createdAt = now;
            ui.updatedAt = now;
            usersForDlg.add(ui);
        }

        dlg.setAdapter(new MyRowAdapterForScreenNameSelectDialog(context, android.R.layout.simple_list_item_1, usersForDlg), null);
        dlg.setPositiveButton(R.string.common_ok, null);

        AlertDialogWrapper dialog = dlg.create();

        // The listener is attached to the created dialog's ListView. Rows were built in the same
        // order as users, with no header, so the tap position indexes users directly and opens
        // that profile through tp.showUser.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int location, long id) {
                tp.showUser(users.get(location).getScreenName(), true);
            }

        });
        dialog.show();
    }

    /**
     * Calls setup on the perf log manager with 10000. Ten seconds later, a Runnable posted on
     * tp.mHandler dumps the log using tp, shuts the manager down and shows a 'dump done' toast.
     */
    private void startPerfLog() {
        Toast.makeText(tp, "perf log start[10sec]", Toast.LENGTH_SHORT).show();
        App.sPerfLogManager.setup(10000);
        tp.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                App.sPerfLogManager.dump(tp);
                App.sPerfLogManager.shutdown();
                Toast.makeText(tp, "dump done", Toast.LENGTH_SHORT).show();
            }
        }, 10 * 1000);
    }

    /**
     * Asks whether to copy the file at path into StorageDirs.getFilesDir under its bare file name,
     * so any subfolder part of the path is not kept there. A null directory only logs a warning.
     * The boolean from IoUtil.copyFile chooses the 'done' or 'error' toast, and both toasts show
     * the target path.
     */
    protected void showCopyConfirmDialog(final String path) {
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(tp);

        dlg.setTitle("Copy to Storage?");

        dlg.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                File src = new File(path);
                File newFilesDir = StorageDirs.getFilesDir(tp);
                if (newFilesDir == null) {
                    DebugLog.logWarn("error: media not mounted. [" + path + "]");
                    return;
                }
                String newPath = newFilesDir.getAbsolutePath() + "/" + src.getName();
                if (IoUtil.copyFile(src, new File(newPath))) {
                    Toast.makeText(tp, "Copy done[" + newPath + "]", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(tp, "Copy error[" + newPath + "]", Toast.LENGTH_LONG).show();
                }
            }

        });
        dlg.setNegativeButton(R.string.common_no, null);
        dlg.show();
    }

    /**
     * Each label added to arrayForDlg is followed by exactly one add to runnables, with null for
     * rows that only show information. The information rows are computed now, when the menu opens,
     * so they are a snapshot. Building them runs SQLite queries on the calling thread.
     */
    public void showDebugMenu() {
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(tp);

        dlg.setTitle("Debug");

        // Index i in both lists describes the same row. Adding a label without its Runnable would
        // shift every later tap onto the wrong action.
        final ArrayList<CharSequence> arrayForDlg = new ArrayList<>();
        final ArrayList<Runnable> runnables = new ArrayList<>();

        arrayForDlg.add("デバッグモードの一時解除");
        runnables.add(new Runnable() {
            public void run() {
                showDebugModeCancelMenu();
            }
        });

        // デバイスの設定画面を開く
        arrayForDlg.add("端末のアプリ設定を開く");
        runnables.add(new Runnable() {
            @Override
            public void run() {
                tp.startActivity(TPUtil.createApplicationDetailsSettingsOpenIntent(tp));
            }
        });

        // 内部ファイルの内容を見れるようにする
        arrayForDlg.add(tp.getString(R.string.show_internal_cache));
        runnables.add(new Runnable() {
            public void run() {
                showInternalCacheFiles();
            }
        });

        // デバッグログを参照する
        arrayForDlg.add(tp.getString(R.string.show_debug_log));
        runnables.add(new Runnable() {
            public void run() {
                showDebugLogs();
            }
        });

        // Debug：1秒後に通知する
        arrayForDlg.add(tp.getString(R.string.show_debug_notification));
        runnables.add(new Runnable() {
            public void run() {
                doDebugNotification();
            }
        });

        // 性能測定開始
        arrayForDlg.add("性能測定開始(perf_log)");
        runnables.add(new Runnable() {
            public void run() {
                startPerfLog();
            }
        });

        // HTTP2.0 状態出力
        arrayForDlg.add(Twitter4JUtil.dumpHttp2Info(AccountUtil.getTwitterInstance(tp)));
        runnables.add(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(tp.getApplicationContext()).edit();
                if (AlternativeHttpClientImpl.sPreferHttp2) {
                    // HTTP/1.1
                    AlternativeHttpClientImpl.sPreferHttp2 = false;
                    AlternativeHttpClientImpl.sPreferSpdy = false;
                    edit.putString("PreferProtocol20140417", "HTTP/1.1");
                } else {
                    // HTTP/2.0 with SPDY
                    AlternativeHttpClientImpl.sPreferHttp2 = true;
                    AlternativeHttpClientImpl.sPreferSpdy = true;
                    edit.putString("PreferProtocol20140417", "HTTP/2.0");
                }
                edit.apply();

                // notice
                Toast.makeText(tp, "SPDY:"
                        + (AlternativeHttpClientImpl.sPreferSpdy ? "Enabled" : "Disabled")
                        + ",HTTP/2:"
                        + (AlternativeHttpClientImpl.sPreferHttp2 ? "Enabled" : "Disabled")
                        , Toast.LENGTH_LONG).show();
            }
        });

        // 補完リスト確認
        arrayForDlg.add("Users for complementation");
        runnables.add(new Runnable() {
            public void run() {
                showScreenNameInfo();
            }
        });

        // リツイート非表示ユーザーの一覧を確認する
        arrayForDlg.add("リツイート非表示ユーザーID一覧");
        runnables.add(new Runnable() {
            public void run() {
                showNoRetweetsIds();
            }
        });

        // Review Dialog確認
        arrayForDlg.add("Show Review Dialog");
        runnables.add(new Runnable() {
            public void run() {
                tp.showReviewDialog();
            }
        });

        // The information rows follow. Each is paired with null, so tapping one does nothing.
        SharedPreferences pref = TPConfig.getSharedPreferences(tp);
        arrayForDlg.add(gatherDBInfoForDebug(pref));
        runnables.add(null);
        arrayForDlg.add(gatherRawDataDBInfoForDebug());
        runnables.add(null);
        arrayForDlg.add(gatherRealmDBInfoForDebug());
        runnables.add(null);

        // ListView行数/StatusList数
        TimelineFragment fragment = tp.getCurrentFragmentAs(TimelineFragment.class);
        StringBuilder sb = new StringBuilder();
        if (fragment != null) {
            sb.append("ListView count: " + fragment.getLineCount() + "\n");
            sb.append("StatusList count: " + fragment.mStatusList.size() + "\n");
            sb.append("StatusCache count: " + App.sStatusCache.size() + "\n");
        }
        // ImageCache占有量
        long current = ImageCache.getTotalBytes() / 1024;
        long limit = ImageCache.getLimitBytes() / 1024;
        sb.append("ImageCache: " + current + "/" + limit + "KB (" + (100 * current / limit) + "%)\n");
        sb.append("[" + ImageCache.getCacheInfo() + "]");

        arrayForDlg.add(sb.toString());
        runnables.add(null);

        // Memory
        {
            // totalMemory is the heap currently reserved and freeMemory is the unused part of it,
            // so used = total - free. The percentage compares used with maxMemory. For example,
            // used 24576KB against max 196608KB gives 12%.
            Runtime runtime = Runtime.getRuntime();
            int total = (int) (runtime.totalMemory() / 1024L);
            int free = (int) (runtime.freeMemory() / 1024L);
            int max = (int) (runtime.maxMemory() / 1024L);
            int used = total - free;
            arrayForDlg.add("Dalvik Heap: used[" + used + "KB] total[" + total + "KB] max[" + max + "KB] (" + ((int) (used * 100.0 / max)) + "%)");
            runnables.add(null);
        }
        {
            // Native heap figures from android.os.Debug, all in KB: allocated size, total heap
            // size and free size, printed as alloc, heap and free.
            int alloc = (int) (Debug.getNativeHeapAllocatedSize() / 1024L);
            int free = (int) (Debug.getNativeHeapSize() / 1024L);
            int max = (int) (Debug.getNativeHeapFreeSize() / 1024L);
            arrayForDlg.add("Native Heap: alloc[" + alloc + "KB] heap[" + free + "KB] free[" + max + "KB]");
            runnables.add(null);
        }

        // カラーラベルの利用状況
        arrayForDlg.add(gatherColorLabelInfoForDebug(pref));
        runnables.add(null);

        // 自動キャッシュ削除
        arrayForDlg.add("自動キャッシュ削除");
        runnables.add(new Runnable() {
            public void run() {
                new AutoCacheDeleteTask(tp).parallelExecute();
            }
        });

        arrayForDlg.add("Clear Image Cache");
        runnables.add(new Runnable() {
            @Override
            public void run() {
                ImageCache.clear();
            }
        });

        // ダミーデータのロード
        arrayForDlg.add("ダミーデータのロード(dummy.json)");
        runnables.add(new Runnable() {
            public void run() {
                TimelineFragment fragment = tp.getCurrentFragmentAs(TimelineFragment.class);
                if (fragment != null) {
                    fragment.loadDummyJsonData();
                }
            }
        });

        // which indexes runnables. The bounds check and the null check make information rows do
        // nothing, and they would do the same for any label without a matching Runnable.
        dlg.setItems(arrayForDlg.toArray(new CharSequence[arrayForDlg.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                if (which < runnables.size()) {
                    Runnable runnable = runnables.get(which);
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }

        });
        dlg.setPositiveButton(R.string.common_ok, null);

        AlertDialogWrapper dialog = dlg.create();
        dialog.show();

        // Logged after the dialog is shown, tagged DebugInfo.
        TPUtil.dumpMemoryUsageLog("DebugInfo");
    }

    /**
     * Suspends debug mode for the chosen period. DebugFlags.debugEnabled is cleared and
     * debugGraphView hidden at once, and both are restored after times[which] seconds through
     * tp.mHandler. msgs and times are parallel, so which=3 is '2分', which is 120 seconds or a
     * 120000 ms delay.
     */
    public void showDebugModeCancelMenu() {
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(tp);

        dlg.setTitle("解除時間");

        final String[] msgs = {"10秒", "30秒", "60秒", "2分", "5分"};
        final int[] times = {10, 30, 60, 60 * 2, 60 * 5};

        dlg.setItems(msgs, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugFlags.debugEnabled = false;
                tp.findViewById(R.id.debugGraphView).setVisibility(View.GONE);

                tp.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DebugFlags.debugEnabled = true;
                        tp.findViewById(R.id.debugGraphView).setVisibility(View.VISIBLE);
                    }
                }, times[which] * 1000);
            }

        });
        dlg.show();
    }

    /**
     * Lists the entries of dirname, sorted by absolute path, under a header row giving their
     * count. Folders and files get different icons, and files show their size. Tapping a folder
     * opens it the same way with a trailing slash; tapping a file offers to copy it. When
     * listFiles returns null, because the path is not a directory or cannot be read, only a 'no
     * files' toast appears.
     */
    public void showInternalCacheFile(final String dirname) {
        DebugLog.logDebug("showInternalCacheFile[" + dirname + "]");

        final ArrayList<IconItem> items = new ArrayList<>();

        // dir 以下の一覧を取得する
        final File[] files = new File(dirname).listFiles();
        if (files == null) {
            Toast.makeText(tp, "no files", Toast.LENGTH_SHORT).show();
        } else {
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {
                    // Plain String.compareTo on absolute paths is case-sensitive, so uppercase
                    // names sort before lowercase ones.
                    return lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath());
                }

            });

            DebugLog.logInfo("internal files: " + files.length);
            if (files.length > 0) {
                // The header takes list position 0 and is added only when at least one entry
                // exists, so files[i] appears at position i+1.
                items.add(new IconItem("---- " + files.length + "files", 0));

                for (File f : files) {
                    try {
                        // Removing dirname from the path shows a relative name. For example,
                        // dirname '/a/files/' and file '/a/files/log.txt' show as 'log.txt'.
                        String path = f.getAbsolutePath().replace(dirname, "");
                        if (f.isDirectory()) {
                            items.add(MenuItemFactory.createMenuItem(tp, path, EntypoIcon.FOLDER, 0xff009944));
                        } else {
                            EntypoIcon iconType = EntypoIcon.INFO;

                            // The suffix checks are case-sensitive, so '.PNG' keeps the INFO icon.
                            if (path.endsWith(".png") || path.endsWith(".jpg")) {
                                iconType = EntypoIcon.PICTURE;
                            } else if (path.endsWith(".html")) {
                                iconType = EntypoIcon.DOC;
                            }

                            String fileInfo = "";
                            // Sizes from 1024 bytes up are shown in whole KB, so 1536 bytes shows
                            // 1KB, while 1023 bytes shows 1023B.
                            if (f.length() >= 1024) {
                                fileInfo = path + " : " + (f.length() / 1024) + "KB";
                            } else {
                                fileInfo = path + " : " + f.length() + "B";
                            }

                            items.add(MenuItemFactory.createMenuItem(tp, fileInfo, iconType, 0xffa0a0a0));
                        }
                    } catch (Exception e) {
                        // An exception for one entry is logged, that entry gets no row, and the
                        // loop moves on to the next file.
                        DebugLog.logErrorWithException(e);
                    }
                }
            }

            AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(tp);
            dlg.setTitle(dirname);

            dlg.setAdapter(IconAlertDialogHelper.createAdapter(tp, items, null), null);
            dlg.setPositiveButton(R.string.common_ok, null);

            AlertDialogWrapper dialog = dlg.create();

            // 先頭行は件数表示のため、位置を1つずらしてファイルに対応させる
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int location, long id) {
                    DebugLog.logDebug("[" + location + "]");

                    int pos = location - 1;
                    // The header row gives pos -1, which this range check ignores along with any
                    // position past the end of files.
                    if (pos >= 0 && pos < files.length) {
                        String path = files[pos].getAbsolutePath();
                        if (files[pos].isDirectory()) {
                            // Each subfolder opens as a new dialog on top of this one, with its
                            // own files array. The trailing slash keeps the relative names built
                            // by replace correct one level down.
                            showInternalCacheFile(path + "/");
                        } else {
                            showCopyConfirmDialog(path);
                        }
                    }

                }

            });
            dialog.show();
        }
    }

    /**
     * Browsing starts at the files folder under the app's dataDir.
     */
    protected void showInternalCacheFiles() {
        String dirname = tp.getApplicationInfo().dataDir + "/files/";
        showInternalCacheFile(dirname);
    }

    /**
     * The title pairs the size of the list from getUserInfoList, called with 50, with the total
     * user_info count, for example 'complement info [50/312]'. Entries with a nonzero
     * lastMentionedAt get the reply icon and the rest get the user icon. Tapping an entry shows
     * that user's name in a toast.
     */
    protected void showScreenNameInfo() {
        // 現在の補完登録数
        int count = SQLiteUtil.getIntVal(MyDatabaseUtil.getReadableDatabase(tp), "SELECT count(user_id) FROM user_info", null, 0);

        // 一覧取得
        final ArrayList<UserInfo> list = MyDatabaseUtil.getUserInfoList(tp, null, 50);

        DebugLog.logDebug("showScreenNameInfo: " + list.size());
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(tp);

        dlg.setTitle("complement info [" + list.size() + "/" + count + "]");

        ArrayList<IconItem> items = new ArrayList<>();
        for (UserInfo userInfo : list) {
            if (userInfo.lastMentionedAt != 0) {
                items.add(MenuItemFactory.createMenuItem(tp, userInfo.screenName, EntypoIcon.REPLY, 0xff1478ff));
            } else {
                items.add(MenuItemFactory.createMenuItem(tp, userInfo.screenName, EntypoIcon.USER, 0xff009944));
            }
        }

        dlg.setAdapter(IconAlertDialogHelper.createAdapter(tp, items, null), null);
        dlg.setPositiveButton(R.string.common_ok, null);

        AlertDialogWrapper dialog = dlg.create();

        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int location, long id) {
                // Items were added one per UserInfo in list order, with no header row, so location
                // indexes list directly.
                UserInfo userInfo = list.get(location);
                Toast.makeText(tp, userInfo.name, Toast.LENGTH_SHORT).show();
            }

        });
        dialog.show();
    }
}

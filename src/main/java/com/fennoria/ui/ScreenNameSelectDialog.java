/*
 * Shows a dialog for picking a screen name, either typed or chosen from a list of known users.
 * Each text change starts a database query for stored users matching the typed text. The initial
 * load passes no prefix; if it returns fewer than 50 users, one page of followers is fetched from
 * Twitter, and the users not already listed are saved and appended. The reload button fetches up
 * to 200 followers and 200 friends, saves them, and refreshes the list if the field is empty. The
 * tasks and the list share two pieces of state: mUserInfo, which backs the adapter, and
 * mLastTextEditText, which tells each task whether its result still matches the field. OK or a row
 * tap passes the text to the listener and closes the dialog.
 */
package com.fennoria.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import iconfont.FontAwesomeIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.UserInfo;
import com.fennoria.debug.Stats;
import com.fennoria.ui.adapter.MyRowAdapterForScreenNameSelectDialog;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.User;

/**
 * スクリーン名選択ダイアログ
 */
public class ScreenNameSelectDialog extends AppCompatDialog {

    /**
     * Callback for the chosen name; onClickOKButton calls it only with non-empty text, just before
     * dismissing.
     */
    public interface OnFinishListener {
        void onSelected(String screenName);
    }

    public ScreenNameSelectDialog(Context context, final OnFinishListener listener) {
        super(context);
        mListener = listener;
    }

    /**
     * Created in setupListView, so it stays null until onCreate has run; tasks call
     * notifyDataSetChanged on it after changing mUserInfo.
     */
    private MyRowAdapterForScreenNameSelectDialog mAdapter = null;
    /**
     * Backing list handed to the adapter; it is changed only in onPostExecute, on the UI thread,
     * and each change is followed by a notify.
     */
    private LinkedList<UserInfo> mUserInfo = new LinkedList<>();
    private final OnFinishListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets only the themed drawable set on the root layout
        // show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Resize mode shrinks the dialog when the soft keyboard opens, so the list and buttons
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.dialog_screen_name_select);

        // Runs 200 ms after onCreate returns, when the layout is already in place; the edit field
        // is looked up inside the runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText edit = (EditText) findViewById(R.id.search_edit);
                TPUtil.showSoftKeyboard(getContext(), edit);
            }
        }, 200);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.screenNameSelectDialogRoot);

        // ThemeColor
        int backgroundResourceId;
        if (ThemeColor.isLightTheme(TPConfig.theme)) {
            backgroundResourceId = R.drawable.screen_name_select_dialog_bg_white;
        } else {
            backgroundResourceId = R.drawable.screen_name_select_dialog_bg_black;
        }
        root.setBackgroundResource(backgroundResourceId);

        // setupListView must run before loadInitialData, because the tasks' onPostExecute calls
        // mAdapter.notifyDataSetChanged.
        setupHandlers();
        setupListView();

        loadInitialData();
    }

    private void loadInitialData() {
        // A null prefix marks the initial load: it is accepted only while the field is empty, and
        // it is the only case that may start a follower fetch.
        new UserInfoLoadTask(null).parallelExecute();
    }

    /**
     * 事前登録ユーザ情報読み込みタスク
     */
    class UserInfoLoadTask extends DialogAsyncTask<Void, Void, ArrayList<UserInfo>> {
        /**
         * The text this query was started for, or null for the initial load.
         */
        final String mPrefix;

        public UserInfoLoadTask(String prefix) {
            mPrefix = prefix;
        }

        @Override
        protected ArrayList<UserInfo> doInBackground(Void... recs) {

            // Runs off the UI thread and asks for up to 50 entries for the prefix; onPostExecute
            // compares the result against the same 50.
            return MyDatabaseUtil.getUserInfoList(getContext(), mPrefix, 50);
        }

        @Override
        protected void onPostExecute(ArrayList<UserInfo> result) {
            // A null result, or a result for text no longer in the field, leaves the current list
            // untouched.
            if (result != null) {
                // Drops stale results: if "ab" and then "abc" are typed, a late result for "ab"
                // fails this check because mLastTextEditText is already "abc".
                if (mPrefix == null ? mLastTextEditText.isEmpty() : mPrefix.equals(mLastTextEditText)) {
                    mUserInfo.clear();
                    for (UserInfo ui : result) {
                        mUserInfo.add(ui);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                // Runs even when the list was not replaced; for example, 12 stored users on the
                // first load trigger one follower page fetch.
                if (mPrefix == null && result.size() < 50) {
                    //  初期表示時のユーザー結果が50未満なら、さらにもう少しuser取得する
                    new LoadFollowOnePageTask().parallelExecute();
                }
            }
        }
    }

    /**
     * twitterサーバからフォロー・フォロワー1ページ分ロードしてDBに保存する
     */
    class LoadFollowOnePageTask extends DialogAsyncTask<Void, Void, ArrayList<UserInfo>> {
        /**
         * Snapshot of the listed user ids, taken on the UI thread before the task starts, so the
         * background thread never reads mUserInfo while the UI thread changes it.
         */
        private final HashSet<Long> mExistIds = new HashSet<>();

        @Override
        protected void onPreExecute() {
            for (UserInfo ui : mUserInfo) {
                mExistIds.add(ui.userId);
            }

            super.onPreExecute();
        }

        @Override
        protected ArrayList<UserInfo> doInBackground(Void... recs) {
            DebugLog.logDebug("LoadFollowOnePageTask: follow get start");

            Twitter twitter = AccountUtil.getTwitterInstance(getContext());

            // Passing false fetches the first page of followers, at most 50.
            PagableResponseList<User> followList = loadFollowOrFollowers(twitter, false, 50);

            // 新規データのみ保存する
            ArrayList<User> userList = new ArrayList<>();
            // A null page, from a missing Twitter instance or a failed request, leaves userList
            // empty; saveUsers then runs an empty transaction.
            if (followList != null) {
                HashSet<Long> existIds = mExistIds;
                for (User user : followList) {
                    if (!existIds.contains(user.getId())) {
                        userList.add(user);
                    }
                }
            }
            DebugLog.logDebug("LoadFollowOnePageTask: save[" + userList.size() + "]");
            // Only users that were not already listed are written to the database.
            saveUsers(userList);

            // 表示用にユーザ情報を作成する
            ArrayList<UserInfo> userInfoList = new ArrayList<>();
            // All entries built here share one timestamp and have lastMentionedAt set to 0.
            final long nowTime = System.currentTimeMillis();
            for (User user : userList) {
                UserInfo ui = new UserInfo();
                ui.userId = user.getId();
                ui.screenName = user.getScreenName();
                ui.name = user.getName();
                ui.profileUrl = user.getBiggerProfileImageURLHttps();
                ui.lastMentionedAt = 0;
                ui.createdAt = nowTime;
                ui.updatedAt = nowTime;

                userInfoList.add(ui);
            }

            return userInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<UserInfo> result) {
            // The fetched users are appended only while the field is still empty; if typing has
            // started, they are saved in the database but not shown.
            if (mLastTextEditText == null || mLastTextEditText.length() == 0) {
                // 最新のリストを表示する
                for (UserInfo ui : result) {
                    mUserInfo.add(ui);
                }
                mAdapter.notifyDataSetChanged();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Called from background tasks; a null list returns at once, without touching the database
     * counters.
     */
    private void saveUsers(List<User> userList) {
        if (userList == null) {
            DebugLog.logDebug("saveUsers: no users");
            return;
        }

        final long start = System.currentTimeMillis();

        int countInserted = 0;

        // The access counter is incremented once and closed once on every path below, so the two
        // stay paired.
        Stats.sDBAccessingCount++;
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(getContext());
        if (db != null) {
            SQLiteUtil.beginTransactionNonExclusive(db);
            try {
                long timeAccessed = System.currentTimeMillis();
                for (User user : userList) {
                    MyDatabaseUtil.addUserInfoForUpdate(db, user, timeAccessed);
                    countInserted++;
                }
                // Any exception thrown by an insert skips this line, and endTransaction then rolls
                // back the whole batch.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                Stats.incClosedDBAccessCount();
            }
            // countInserted counts loop passes, one per user handed to addUserInfoForUpdate.
            DebugLog.logDebugElapsed("saveUsers: saved, inserted=[" + countInserted + "records] elapsed[{elapsed}ms]", start);
        } else {
            Stats.incClosedDBAccessCount();
        }
    }

    /**
     * フォローまたはフォロワーのスクリーン名リストをロードする
     */
    public PagableResponseList<User> loadFollowOrFollowers(Twitter twitter, boolean get_friends, int count) {
        // Returns null for a missing client or on any exception; false selects followers and true
        // selects friends, with cursor -1 for the first page. The null check comes before the
        // network counter is incremented, and the finally block keeps the counter paired.
        if (twitter == null) {
            DebugLog.logWarn("loadFollowOrFollowers: twitter is null");
            return null;
        }

        DebugLog.logDebug("loadFollowOrFollowers: start");
        try {
            Stats.sNetworkConnections++;
            if (!get_friends) {
                return twitter.getFollowersList(twitter.getId(), -1L, count, true, false);
            } else {
                return twitter.getFriendsList(twitter.getId(), -1L, count, true, false);
            }
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        } finally {
            Stats.incClosedNetworkConnections();
        }

        return null;
    }

    /**
     * The last text a search was started for; it starts as "", matching the empty field, and is
     * written only on the UI thread.
     */
    private String mLastTextEditText = "";

    private void setupHandlers() {
        TextView tv = (TextView) findViewById(R.id.at_text);
        tv.setTextColor(ThemeColor.titleTextColor);

        EditText edit = (EditText) findViewById(R.id.search_edit);
        edit.setTextColor(ThemeColor.titleTextColor);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                DebugLog.logDebug("TextWatcher: afterTextChanged[" + text + "]");
                // Skips repeated callbacks with unchanged text. The value is recorded right after
                // the task starts, and it is in place before that task's onPostExecute compares
                // against it.
                if (!text.equals(mLastTextEditText)) {
                    // テキスト更新時にDB中の検索結果を取得してリスト表示
                    new UserInfoLoadTask(text).parallelExecute();

                    // 記録しておく
                    mLastTextEditText = text;
                }
            }
        });

        ImageButton btn = (ImageButton) findViewById(R.id.reload_button);
        btn.setImageDrawable(MenuItemFactory.createIcon(getContext(), FontAwesomeIcon.REFRESH, 18));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // フォロー・フォロワーの再ロード
                showReloadFriendsFollowersConfirmDialog();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button btnOK = (Button) findViewById(R.id.ok_button);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOKButton();
            }
        });
    }

    private void setupListView() {
        mAdapter = new MyRowAdapterForScreenNameSelectDialog(getContext(), android.R.layout.simple_list_item_1, mUserInfo);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Guard in case the listener fires before setupListView has assigned the adapter.
                if (mAdapter == null) {
                    DebugLog.logError("mAdapter is null");
                    return;
                }

                // Ignores positions outside the current list size.
                if (position < 0 || position >= mUserInfo.size()) {
                    return;
                }

                UserInfo ui = mUserInfo.get(position);

                EditText edit = (EditText) findViewById(R.id.search_edit);
                // setText fires the TextWatcher, which starts a search, but onClickOKButton reads
                // the text and dismisses right away.
                edit.setText(ui.screenName);

                onClickOKButton();
            }
        });
    }

    /**
     * An empty field does nothing and the dialog stays open; any other text, spaces included, goes
     * to the listener unchanged.
     */
    protected void onClickOKButton() {
        EditText edit = (EditText) findViewById(R.id.search_edit);
        String input = edit.getText().toString();

        if (input.length() == 0) {
            return;
        }

        mListener.onSelected(input);

        dismiss();
    }

    /**
     * Asks for confirmation first; Cancel has a null listener and only closes the prompt.
     */
    protected void showReloadFriendsFollowersConfirmDialog() {
        final Context context = getContext();

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(context);
        builder.setTitle(R.string.reload_screen_name_list_confirm_title);
        builder.setMessage(R.string.reload_screen_name_list_confirm_message);

        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // フォロー・フォロワーの再ロード
                new ReloadFollowFollowerTask().parallelExecute();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);

        builder.show();
    }

    /**
     * フォロイーリスト＆フォロワーリストを再取得して、DBに登録する
     */
    class ReloadFollowFollowerTask extends DialogAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... recs) {
            Twitter twitter = AccountUtil.getTwitterInstance(getContext());

            DebugLog.logDebug("ReloadFollowFollowerTask: follow get start");
            // Followers come first, then friends, up to 200 each, each saved in its own
            // transaction; a failed fetch returns null, which saveUsers skips.
            PagableResponseList<User> followList = loadFollowOrFollowers(twitter, false, 200);
            saveUsers(followList);

            DebugLog.logDebug("ReloadFollowFollowerTask: follower get start");
            PagableResponseList<User> followerList = loadFollowOrFollowers(twitter, true, 200);
            saveUsers(followerList);

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog before the background work starts; onPostExecute closes
            // it.
            myShowProgressDialog(getContext(), "Loading...");

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            myCloseProgressDialog();

            // With text in the field, the filtered list stays as it is until the text changes
            // again.
            if (mLastTextEditText == null || mLastTextEditText.length() == 0) {
                loadInitialData();
            }
            super.onPostExecute(result);
        }
    }

}

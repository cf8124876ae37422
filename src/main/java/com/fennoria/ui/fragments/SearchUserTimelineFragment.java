/*
 * User search pane built on the friend timeline fragment: it reuses the timeline layout's search
 * bar, hiding the buttons it does not use, and loads results through SearchUserTask. The Enter
 * key, the search button, a swipe refresh, or an initial text passed in the pane parameters start
 * page 1 via doReload and onRefresh, which clear the list first. Each result page reaches
 * reflectNewUserDataToList, which appends unseen users and, after a full page of 20, a
 * PageListData pager; tapping that pager goes through firePager to startNextPage for the next
 * page. Only one task runs at a time; a second request shows a toast instead.
 */
package com.fennoria.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.MyToolbarListener;
import com.fennoria.R;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.PageListData;
import com.fennoria.ui.fragments.data.UserListData;
import com.fennoria.ui.fragments.task.SearchUserTask;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.ResponseList;
import twitter4j.User;

public class SearchUserTimelineFragment extends FriendTimelineFragment implements
        SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {
    /**
     * Pagers in this pane are cast to PageListData, which carries the query and page number to
     * fetch.
     */
    @Override
    protected void firePager(ListData pager, int posInList) {
        PageListData page = (PageListData)pager;
        startNextPage(page, posInList);
    }

    private void prepareSearchArea(View view) {
        // 検索画面
        final EditText searchEdit = (EditText)view.findViewById(R.id.search_edit);

        // 検索画面：使いまわしなのでTLではEditTextをVISIBLEにしておく
        searchEdit.setVisibility(View.VISIBLE);
        // ENTERで検索開始
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event (an IME action such as Search) counts as Enter; && binds tighter
                // than ||, so a key event must be an Enter key-down.
                final boolean enterDown = event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (enterDown) {
                    DebugLog.logDebug("onEditorAction: enter");
                    EditText searchEdit = (EditText)getView().findViewById(R.id.search_edit);
                    Editable text = searchEdit.getText();
                    // Empty text starts no search, but the Enter event is still consumed by
                    // returning true.
                    if (text.toString().length() > 0) {
                        // IMEを閉じる
                        TPUtil.hideSoftKeyboard(getActivity(), v);
                        doReload();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // initialSearchText指定時は設定
        String initialSearchText = mPaneInfo.getParam("INITIAL_SEARCH_TEXT");
        if (initialSearchText != null && initialSearchText.length() > 0) {
            searchEdit.setText(initialSearchText);

            // 少し待ってから検索を実行
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doReload();
                }
            }, 200);
        }

        // 検索ボタン：使いまわしなので
        {
            Button searchButton = (Button)view.findViewById(R.id.search_button);
            searchButton.setVisibility(View.VISIBLE); // VISIBLE
            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditText searchEdit = (EditText)getView().findViewById(R.id.search_edit);
                    Editable text = searchEdit.getText();
                    if (text.toString().length() > 0) {
                        // IMEを閉じる
                        TPUtil.hideSoftKeyboard(getActivity(), v);

                        doReload();
                    }
                }
            });
        }

        // Timeline用に不要な部分は全て非表示
        view.findViewById(R.id.search_save_delete_button).setVisibility(View.GONE); // 検索の保存・削除ボタン
        view.findViewById(R.id.search_config_button).setVisibility(View.GONE); // 検索条件の設定ボタン
        view.findViewById(R.id.minimize_search_area_button).setVisibility(View.GONE); // 検索エリアの最小化ボタン
        view.findViewById(R.id.hashtag_button).setVisibility(View.GONE); // ハッシュタグ展開ボタン
        view.findViewById(R.id.user_menu_button).setVisibility(View.GONE); // ユーザメニューボタン
        view.findViewById(R.id.maximize_search_area_button).setVisibility(View.GONE); // 検索エリアの最大化ボタン

        // Only for activity type 12 with no initial text: the edit box takes focus and the
        // keyboard is shown after a 200 ms delay.
        if (getFennoRiaActivity().getFennoRiaType() == 12
                && (initialSearchText == null || initialSearchText.length() == 0)) {
            DebugLog.logDebug("ユーザー検索アクティビティ用設定");
            DebugLog.logDebug("IME自動表示");

            searchEdit.requestFocus();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TPUtil.showSoftKeyboard(getActivity(), searchEdit);
                }
            }, 200);
        }
    }

    /**
     * 次ページを取得する
     */
    private void startNextPage(PageListData page, int posInList) {
        // A second job is refused while one runs; otherwise the task is recorded as current so
        // later requests are blocked.
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            SearchUserTask task = new SearchUserTask(this, page.query, page.page);
            //noinspection unchecked
            task.parallelExecute();
            setCurrentTask(task);
            // Marking the pager as loading and refreshing only its row lets it show progress
            // without rebinding the whole list.
            page.pagerLoading = true; // ローディング状態に変更
            notifyAdapterItemChanged(posInList);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.logDebug("SearchUserTimelineFragment.onActivityCreated [" + this.mPaneTitle
                + "], mStatusList[" + getStatusListSize() + "]");

        super.onActivityCreated(savedInstanceState);

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] SearchUserTimelineFragment.onActivityCreated done ["
                + mPositionInViewPager + "][" + this.mPaneTitle + "]", App.sStartedAt);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        DebugLog.logDebug("SearchUserTimelineFragment.onCreateView [" + this.mPaneTitle + "]");

        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        setupSwipeRefreshLayoutRecyclerView(view);

        prepareSearchArea(view);

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] SearchUserTimelineFragment.onCreateView done ["
                + mPositionInViewPager + "][" + this.mPaneTitle + "]", App.sStartedAt);

        return view;
    }

    @Override
    public void onRefresh() {
        DebugLog.logDebug("SearchUserTimelineFragment.onRefresh [" + this.mPaneTitle + "]");

        FragmentActivity activity = getActivity();
        // Each guard returns before the list is touched; the later ones also stop the refresh
        // spinner.
        if (activity == null) {
            DebugLog.logError("no activity");
            return;
        }
        if (isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        EditText searcEditText = (EditText)view.findViewById(R.id.search_edit);
        if (searcEditText == null) {
            DebugLog.logError("no search edit");
            setSwipeRefreshLayoutRefreshing(false);
            return;
        }

        String query = searcEditText.getText().toString();
        if (query.length() <= 0) {
            DebugLog.logDebug("no search text");
            setSwipeRefreshLayoutRefreshing(false);
            return;
        }

        // 現在のTLをクリアしてからリロードする
        mStatusList.clear();
        mLoadedIdSet.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Only SEARCH_USER panes start a task; for other types the list stays empty.
        switch (mPaneInfo.type) {
            case SEARCH_USER: {
                SearchUserTask task = new SearchUserTask(this, query, 1);
                //noinspection unchecked
                task.parallelExecute();
                setCurrentTask(task);
                break;
            }
            default:
                break;
        }
    }

    /**
     * ユーザリストを現在のリスト末尾に追加する
     */
    public synchronized void reflectNewUserDataToList(
            final ResponseList<User> users, // 取得したユーザー
            String query, // 検索文字列
            int page) { // 現在のpage
        // 取得データの反映
        if (this.mAdapter == null) {
            DebugLog.logWarn("reflectNewUserDataToList: mAdapter is null");
        } else if (users == null) {
            // 全てのページャをRETRYに設定しなおす
            setAllPagerObjectsNotLoading(ListData.Type.PAGE);
        } else {
            // スクロールの記録
            RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(this.mRecyclerView);

            long start = System.currentTimeMillis();

            // 前回のダミーのダミースペーサとページャを削除
            removeLastDummySpacerAndPager();
            DebugLog.logDebugElapsed("reflectNewUserDataToList remove last pager: elapsed[{elapsed}ms]", start);

            // 読み込み済みのユーザーを除いて末尾に追加
            int newItemCount = 0;
            // The insert point is fixed at the list size after the old spacer and pager are gone,
            // so users are appended in order: size 40 with 20 users, 2 already loaded, puts 18
            // users at 40 to 57.
            int insertToPos = mStatusList.size();
            int skippedCount = 0;
            if (users.size() > 0) {
                for (User user : users) {
                    if (mLoadedIdSet.contains(user.getId())) {
                        // 重複
                        DebugLog.logDebug("reflectNewUserDataToList 重複:" + user.getName());
                        skippedCount++;
                    } else {
                        mStatusList.add(insertToPos + newItemCount, new UserListData(user));
                        mLoadedIdSet.add(user.getId());

                        newItemCount++;
                    }
                }
            }

            DebugLog.logDebugElapsed("reflectNewUserDataToList loaded: new[" + users.size() + "] size["
                            + mStatusList.size() + "][" + skippedCount + "] elapsed[{elapsed}ms]",
                    start);

            // 最下位の次へロードするpagerを挿入する
            if (users.size() == 20) {
                if (page < 50) {
                    mStatusList.add(new PageListData(query, page + 1));
                }
            }

            DebugLog.logDebugElapsed("reflectNewUserDataToList paging updated: elapsed[{elapsed}ms]", start);

            // 最下部のダミースペーサを復活
            addDummySpacer();
            // The adapter is notified after the spacer is back, so the redraw includes every
            // change, and the scroll is restored afterwards.
            if (this.mAdapter != null) {
                this.mAdapter.notifyDataSetChanged();
            }

            // 現在の表示位置を復元
            RecyclerViewUtil.restoreScrollPos(getActivity(), this.mRecyclerView, scrollInfo);
            DebugLog.logDebugElapsed("reflectNewUserDataToList, restored scroll pos elapsed[{elapsed}ms]", start);
        }
    }
}

/*
 * Runs a search pane of the timeline. prepareSearchArea, called from onCreateView, wires a text
 * box and its search, save/delete, add-as-tab, settings, hashtag, user-menu, clear/undo and
 * collapse controls. A pull to refresh calls onRefresh, and for SEARCH panes doLoadSearch then
 * clears the list, adds retweet and language filters from preferences and starts a SearchTask; an
 * empty box shows saved searches instead. The text watcher and the buttons share
 * mLastSelectedSavedSearch and mPreviousSearchTextForUndo, and any edit resets both. Panes whose
 * PaneInfo holds SEARCH_NAME are fixed searches: they hide the hashtag and user buttons, open
 * picked searches in a new activity, and on the home screen take the last searched text as their
 * name.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import iconfont.IconicIcon;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.PaneInfoFactory;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.config.ConfigActivity;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.QueryListData;
import com.fennoria.ui.fragments.task.CreateSavedSearchTask;
import com.fennoria.ui.fragments.task.DeleteSavedSearchTask;
import com.fennoria.ui.fragments.task.SavedSearchLoadTask;
import com.fennoria.ui.fragments.task.SearchTask;
import com.fennoria.util.HashTagUtil;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.ui.AlertDialogWrapper.BuilderWrapper;

import twitter4j.Query;
import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Status;

public class SearchTimelineFragment extends TimelineFragment {

    /**
     * Request code for the settings screen opened by the config button. onActivityResult reloads
     * TPConfig and refreshes all tabs only when this code comes back.
     */
    private static final int REQUEST_CONFIG_ACTIVITY = 1;

    /**
     * Saved searches from an earlier load. While it is non-null,
     * showSearchSelectMenuOrStartSearchLoadTask shows this list and starts no load task. This
     * class only reads it and never assigns it.
     */
    public ResponseList<SavedSearch> mLastLoadedSavedSearchList = null;
    /**
     * The saved search the text box currently shows. While it is set, the save/delete button
     * deletes it instead of creating a new one. It is set when a saved search is picked in free
     * search mode, and cleared by any text change and by doStartSearch.
     */
    public SavedSearch mLastSelectedSavedSearch = null;
    /**
     * Text removed by the clear button, kept so that a tap on the now empty box can bring it back.
     * An empty string means there is nothing to undo.
     */
    private String mPreviousSearchTextForUndo = "";
    // 検索クエリクリアボタンの状態
    enum ClearUndoButtonState {
        CLEAR_TAPPING,
        CLEAR,
        UNDO,
    }

    /**
     * 検索画面をタブに追加
     *
     * @param searchName  追加する検索名
     */
    private void addSearchTab(String searchName) {
        // Reads the active account id, with 0 as the default when none is stored. The id keys the
        // per-account pane list.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long currentUserId = pref.getLong("TwitterUserId", 0);

        // ホーム固有設定があればそれを使う、なければデフォルトのホームを作成して保存する
        String serialized = pref.getString("HomePaneinfoJson_" + currentUserId, null);
        // Starts from this account's stored pane list, or from the default home panes when no JSON
        // is stored. The new search pane is appended after them, so it becomes the last tab.
        ArrayList<PaneInfo> paneInfoList = new ArrayList<>();
        if (serialized != null) {
            PaneInfoFactory.loadFromJson(paneInfoList, serialized);
        } else {
            PaneInfoFactory.getDefaultHome(paneInfoList);
        }

        // ペイン設定に検索を追加
        PaneInfo paneInfo = new PaneInfo(PaneInfo.PaneType.SEARCH);
        paneInfo.setParam("SEARCH_NAME", searchName);
        paneInfoList.add(paneInfo);

        // ペイン設定のJSON保存
        getFennoRiaActivity().savePaneInfoList(paneInfoList, currentUserId);

        // 再描画
        getFennoRiaActivity().refreshPagesForAdd();

        // Shown after the save and the page refresh have both been requested.
        Toast.makeText(getActivity(), R.string.add_search_page_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads search results for the current text of the box. It is the SEARCH branch of onRefresh
     * and returns quietly when the view or the box is gone.
     */
    private void doLoadSearch(Context context) {
        View view = getView();
        if (view == null) {
            return;
        }

        EditText searchCondEdit = (EditText) view.findViewById(R.id.search_edit);
        if (searchCondEdit == null) {
            return;
        }
        String searchCond = searchCondEdit.getText().toString();
        // With an empty box there is nothing to search, so the saved-search menu (cached or
        // loaded) appears instead. The refresh spinner is turned off by a posted call, because no
        // search starts that could end it.
        if (searchCond.length() <= 0) {
            showSearchSelectMenuOrStartSearchLoadTask();

            // 検索条件が無いのでリフレッシュ中マークは消す
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSwipeRefreshLayoutRefreshing(false);
                }
            });
            return;
        }

        // Refuses a second search while a task is running and keeps the current list on screen.
        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // Both collections are emptied before the new query, so results from the last search don't
        // mix with the new ones. The adapter is then told the data changed.
        mStatusList.clear();
        mLoadedIdSet.clear();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // 保存ボタンを復帰させる
        ((Button) getView().findViewById(R.id.search_save_delete_button)).setText(R.string.search_save_button);

        // 検索言語・RTの考慮
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Retweet filtering is on unless the preference turns it off.
        final boolean excludeRT = pref.getBoolean("ExcludeRTFromSearch", true);
        if (excludeRT) {
            // Example: the text "cat" with default preferences gives "cat exclude:nativeretweets".
            // With SearchLang set to "ja" it gives "cat exclude:nativeretweets lang:ja". A
            // SearchLang of "all" adds no language filter.
            searchCond += " exclude:nativeretweets";
        }
        String lang = pref.getString("SearchLang", "all");
        String asOn = "";
        if (!"all".equals(lang)) {
            asOn = " lang:" + lang;
        }

        String search = searchCond + asOn;
        Query query = new Query(search);
        // The page size comes from the app setting, so a pull to refresh fetches one configured
        // batch.
        query.setCount(TPConfig.getTweetGetCount(context));
        SearchTask task = new SearchTask(this, query);
        // The task is started in parallel and then recorded with setCurrentTask, which is what
        // this class checks through isCurrentJobRunning before starting other searches.
        task.parallelExecute();
        setCurrentTask(task);
    }

    /**
     * Moves focus to the list first, so the text box loses focus and its focus listener hides the
     * clear button. The keyboard is hidden 100 ms later through the handler.
     */
    private void hideSoftKeyboard() {
        mRecyclerView.requestFocus();

        // ソフトキーボードを非表示
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TPUtil.hideSoftKeyboard(getActivity(), mRecyclerView);
            }
        }, 100L);
    }

    /**
     * Wires every control of the search area on the view being built. It runs inside onCreateView,
     * so it takes rootView as a parameter; listeners fetch getView() when they fire and give up if
     * it is null.
     */
    private void prepareSearchArea(final View rootView) {
        rootView.findViewById(R.id.search_area).setVisibility(View.VISIBLE);

        // サーチ
        final EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
        searchEdit.setVisibility(View.VISIBLE);
        // Only onTextChanged acts. It also fires for text set by code, such as the clear and undo
        // taps and a picked saved search, which is why those callers set their state after calling
        // setText.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change breaks the link to a saved search (the button goes back to "save" and
                // is disabled) and drops the pending undo (the icon goes back to a cross).
                final View rootView = getView();
                if (rootView == null) {
                    return;
                }
                // ユーザが編集を始めたので、セーブ済み検索へのリンクを解除する
                if (mLastSelectedSavedSearch != null) {
                    mLastSelectedSavedSearch = null;
                    Button button = (Button) rootView.findViewById(R.id.search_save_delete_button);
                    button.setText(R.string.search_save_button);
                    button.setEnabled(false);
                }
                if (mPreviousSearchTextForUndo.length() > 0) {
                    // アンドゥは無効に
                    mPreviousSearchTextForUndo = "";
                    ImageButton button = (ImageButton) rootView.findViewById(R.id.search_clear_button);
                    setClearUndoButtonImage(button, ClearUndoButtonState.CLEAR);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event counts as enter, which covers IME actions sent without a key event.
                // For a hardware enter only ACTION_DOWN counts, so the matching ACTION_UP doesn't
                // run a second search.
                boolean enter = (event == null) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
                View rootView = getView();
                if (rootView != null && enter) {
                    // エンターが押されたので検索開始
                    DebugLog.logDebug("onEditorAction: enter");
                    EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
                    if (searchEdit.getText().toString().length() > 0) {
                        // ソフトキーボードを非表示にする
                        TPUtil.hideSoftKeyboard(getActivity(), v);

                        // Same steps as the search button: reload the results, then let
                        // updateSearchTabText rename a fixed search tab on the home screen.
                        doReload();

                        updateSearchTabText(searchEdit.getText().toString());
                    }
                    // Enter is consumed even when the box is empty, so an empty enter does
                    // nothing.
                    return true;
                } else {
                    return false;
                }
            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Left at the start of the text and right at its end are consumed, so these keys
                // don't move focus out of the box. All other keys, and key-up events, are passed
                // on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    EditText edit = (EditText) v;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        DebugLog.logDebug("searchEdit.onKey(LEFT): [" + edit.getSelectionStart() + "," + edit.getSelectionEnd() + "][" + edit.length() + "]");
                        if (edit.getSelectionStart() == 0) {
                            DebugLog.logDebug("searchEdit.onKey(LEFT): ignore (already left)");
                            return true; // by consume
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        DebugLog.logDebug("searchEdit.onKey(RIGHT): [" + edit.getSelectionStart() + "," + edit.getSelectionEnd() + "][" + edit.length() + "]");
                        if (edit.getSelectionEnd() == edit.length()) {
                            DebugLog.logDebug("searchEdit.onKey(RIGHT): ignore (already right)");
                            return true; // by consume
                        }
                    }
                }
                return false;
            }
        });
        // SEARCH_NAME marks a fixed search pane. With no PaneInfo, searchText stays null here and
        // the pane is set up as a free search.
        String searchText = null;
        if (mPaneInfo == null) {
            // fall through
        } else {
            searchText = mPaneInfo.getParam("SEARCH_NAME");
        }
        if (searchText != null) {
            searchEdit.setText(searchText);
        }
        // The clear/undo button is shown only while the box has focus.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DebugLog.logDebug("SearchTimelineFragment: SearchEdit.onFocusChange[" + hasFocus + "]");
                if (getView() != null) {
                    ImageButton button = (ImageButton) getView().findViewById(R.id.search_clear_button);
                    int visibility = hasFocus ? View.VISIBLE : View.GONE;
                    button.setVisibility(visibility);
                }
            }
        });
        // A free search starts with the area expanded. A fixed search starts with it collapsed,
        // without animation, and shows the expand button.
        setSearchAreaVisibilityMode(rootView, searchText == null, false);

        // 検索開始ボタン
        Button searchButton = (Button) rootView.findViewById(R.id.search_button);
        searchButton.setVisibility(View.VISIBLE);
        // Does nothing when the box is empty. Otherwise it hides the keyboard, reloads, and
        // updates the fixed tab's name.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootView = getView();
                if (rootView == null) {
                    return;
                }

                final EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
                if (searchEdit.getText().toString().length() > 0) {
                    // ソフトキーボードを非表示にする
                    TPUtil.hideSoftKeyboard(getActivity(), v);

                    doReload();

                    updateSearchTabText(searchEdit.getText().toString());
                }
            }
        });

        // 保存ボタン
        Button saveDeleteButton = (Button) rootView.findViewById(R.id.search_save_delete_button);
        saveDeleteButton.setVisibility(View.VISIBLE);
        // The button starts disabled. In this class the text watcher also disables it when an edit
        // unlinks a saved search.
        saveDeleteButton.setEnabled(false);
        // Deletes the linked saved search if there is one. Otherwise it saves the box text as a
        // new saved search, and an empty box does nothing.
        saveDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLastSelectedSavedSearch != null) {
                    new DeleteSavedSearchTask(SearchTimelineFragment.this, mLastSelectedSavedSearch).parallelExecute();
                } else {
                    View rootView = getView();
                    if (rootView == null) {
                        return;
                    }

                    final EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
                    String newName = searchEdit.getText().toString();
                    if (newName.length() > 0) {
                        // 新規作成
                        new CreateSavedSearchTask(SearchTimelineFragment.this, newName).parallelExecute();
                    }
                }
            }
        });
        // A long press asks for confirmation and then adds a fixed search tab for the text. With
        // an empty box it returns false, so the long press is not consumed.
        saveDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View rootView = getView();
                if (rootView == null) {
                    return false;
                }

                final EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
                // The text is captured at the moment of the long press, so the tab gets that text
                // even if the box changes before Yes is tapped.
                final String text = searchEdit.getText().toString();
                if (text.length() > 0) {
                    // 検索タブに追加
                    new BuilderWrapper(getActivity())
                            .setMessage(R.string.add_search_page_confirm_message)
                            .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addSearchTab(text);
                                }
                            })
                            .setNegativeButton(R.string.common_no, null)
                            .show();
                    return true;
                }
                return false;
            }
        });

        // 設定ボタン
        Button configButton = (Button) rootView.findViewById(R.id.search_config_button);
        configButton.setVisibility(View.VISIBLE);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings screen in mode 3 and waits for the result under
                // REQUEST_CONFIG_ACTIVITY.
                Intent intent = new Intent(getActivity(), ConfigActivity.class);
                intent.putExtra("ConfigMode", 3);
                startActivityForResult(intent, REQUEST_CONFIG_ACTIVITY);
            }
        });

        // # ハッシュタグ ボタン
        final ImageButton hashtagButton = (ImageButton) rootView.findViewById(R.id.hashtag_button);
        // ユーザボタン
        final ImageButton userMenuButton = (ImageButton) rootView.findViewById(R.id.user_menu_button);
        // Only a free search pane gets the hashtag and user-menu buttons. A fixed search pane
        // hides both.
        if (mPaneInfo.getParam("SEARCH_NAME") == null) {
            // 検索モード

            hashtagButton.setVisibility(View.VISIBLE);
            userMenuButton.setVisibility(View.VISIBLE);

            hashtagButton.setImageDrawable(MenuItemFactory.createIcon(getActivity(), IconicIcon.HASH, 20));
            hashtagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHashtagsMenu();
                }
            });

            userMenuButton.setImageDrawable(MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.USER, 20));
            userMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserSearchMenu();
                }
            });
        } else {
            hashtagButton.setVisibility(View.GONE);
            userMenuButton.setVisibility(View.GONE);
        }

        // 隠すボタン
        ImageButton minimize = (ImageButton) rootView.findViewById(R.id.minimize_search_area_button);
        minimize.setImageDrawable(MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.TRIANGLE_UP, 20));
        // Collapses the area with the slide animation. The expand button reappears when the
        // animation ends.
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchAreaVisibilityMode(getView(), false, true);
            }
        });
        // 広げるボタン
        ImageButton maximize = (ImageButton) rootView.findViewById(R.id.maximize_search_area_button);
        maximize.setImageDrawable(MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.TRIANGLE_DOWN, 20));
        // Expands the area with the slide animation.
        maximize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchAreaVisibilityMode(getView(), true, true);
            }
        });

        // クリア（Undo）ボタン
        ImageButton clearButton = (ImageButton) rootView.findViewById(R.id.search_clear_button);
        // Hidden until the box gets focus, and starts as the plain cross.
        clearButton.setVisibility(View.GONE);
        setClearUndoButtonImage(clearButton, ClearUndoButtonState.CLEAR);
        // Only swaps the icon while pressed. It returns false so the click listener still runs
        // after ACTION_UP and can set the undo icon over the cross set here.
        clearButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.CLEAR);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.CLEAR_TAPPING);
                        break;
                }
                return false;
            }
        });
        // Example: with "cat" in the box, a tap clears it, keeps "cat" and shows the undo arrow;
        // another tap on the empty box restores "cat" and forgets it. Typing in between drops the
        // undo through the text watcher.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentText = searchEdit.getText().toString();
                if (currentText.length() == 0) {
                    // アンドゥ
                    if (mPreviousSearchTextForUndo.length() > 0) {
                        searchEdit.setText(mPreviousSearchTextForUndo);
                        mPreviousSearchTextForUndo = "";
                        setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.CLEAR);
                    }
                } else {
                    // クリア
                    searchEdit.setText("");
                    // Stored after setText(""), because the watcher run by that setText would
                    // otherwise wipe the saved text at once.
                    mPreviousSearchTextForUndo = currentText;
                    setClearUndoButtonImage((ImageButton) v, ClearUndoButtonState.UNDO);
                }
            }
        });

        //
        // 検索アクティビティの場合は初期状態の調整をする
        //
        int fennoRiaType = getFennoRiaActivity().getFennoRiaType();
        // Extra start-up handling applies only when the host activity reports type 9. With no
        // preset text, the box takes focus and the keyboard opens after 200 ms. With preset text,
        // the keyboard is hidden and the search starts after 100 ms.
        if (fennoRiaType == 9) {
            DebugLog.logDebug("検索アクティビティ用設定");
            if (searchText == null || searchText.length() == 0) {
                DebugLog.logDebug("IME自動表示");
                searchEdit.requestFocus();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TPUtil.showSoftKeyboard(getActivity(), searchEdit);
                    }
                }, 200L);
            } else {
                hideSoftKeyboard();

                final String searchName = searchText;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (searchName.length() > 0) {
                            DebugLog.logDebug("検索開始");
                            doReload();
                        }
                    }
                }, 100L);
            }
        }
    }

    /**
     * Chooses the 18-size icon for each state. Only the pressed state passes an explicit color;
     * the others use createIcon's default.
     */
    private void setClearUndoButtonImage(ImageButton button, ClearUndoButtonState clearUndoButtonState) {
        switch(clearUndoButtonState) {
            case CLEAR_TAPPING:
                button.setImageDrawable(MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.CROSS, 18, 0xff606060));
                break;
            case CLEAR:
                button.setImageDrawable(MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.CROSS, 18));
                break;
            case UNDO:
                button.setImageDrawable(MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.CCW, 18));
                break;
        }
    }

    /**
     * Shows or hides the search area, with a 300 ms vertical slide or at once. Example: with a 40
     * px button, opening slides in from -60 (1.5 × 40) and closing slides up to -48 (1.2 × 40). If
     * the buttons have not been laid out yet, their height is 0 and there is no slide.
     */
    private void setSearchAreaVisibilityMode(View rootView, final boolean visible, boolean animation) {
        final View searchArea = rootView.findViewById(R.id.search_area);
        final ImageButton maximize = (ImageButton) rootView.findViewById(R.id.maximize_search_area_button);
        final ImageButton minimize = (ImageButton) rootView.findViewById(R.id.minimize_search_area_button);

        if (animation) {
            // The area must be visible while it slides, even when it is being hidden. It becomes
            // GONE only when the animation ends.
            searchArea.setVisibility(View.VISIBLE);

            int h = visible
                    ? (int) (maximize.getHeight() * 1.5)
                    : (int) (minimize.getHeight() * 1.2); // 多少余計に隠す(1.2)

            DebugLog.traceWithCaller("animation start, visible[" + visible + "], h[" + h + "]");
            ObjectAnimator animator = ObjectAnimator.ofFloat(searchArea, "translationY", visible ? 0 : -h);
            // The animator has a single target value, so it starts from the translation in effect
            // when start() runs. This line sets that start position: above the area when opening,
            // in place when closing.
            searchArea.setTranslationY(visible ? -h : 0); // スライドイン用の初期位置に移動
            if (visible) {
                // スライドアップでは最大化アイコンを消しておく
                maximize.setVisibility(View.GONE);
            }
            animator.setDuration(300L);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    DebugLog.traceWithCaller("animation end, visible[" + visible + "]");
                    // Resets the translation, so later non-animated toggles and the next slide
                    // start from the normal position.
                    searchArea.setTranslationY(0);
                    if (!visible) {
                        // スライドダウンでは最大化アイコンを表示しておく
                        maximize.setVisibility(View.VISIBLE);
                    }
                    searchArea.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animator.start();
        } else {
            // Without animation, the expand button is shown exactly when the area is hidden.
            searchArea.setVisibility(visible ? View.VISIBLE : View.GONE);
            maximize.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows a three-item menu in which the click index follows the order of alItems: 0 user menu,
     * 1 user search, 2 block list.
     */
    private void showUserSearchMenu() {
        Activity activity = getActivity();
        BuilderWrapper builder = new BuilderWrapper(activity);

        // メニュー項目
        final ArrayList<IconAlertDialogHelper.IconItem> alItems = new ArrayList<>();
        alItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_show_user, iconfont.EntypoIcon.USER, TPConfig.funcColorView));
        alItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_search_user, iconfont.EntypoIcon.SEARCH, TPConfig.funcColorView));
        alItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_show_block_users, iconfont.EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete));

        // Listener
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0:
                    {
                        // ユーザメニュー
                        getFennoRiaActivity().showUserMenu();
                        break;
                    }
                    case 1:
                    {
                        // ユーザ検索アクティビティ
                        Intent intent = FennoRia.createIntent(getActivity(), 12, -1);
                        // The user search screen gets the current search text as TARGET_DATA only
                        // when getSearchText returns one.
                        String searchText = getSearchText();
                        if (searchText != null) {
                            intent.putExtra("TARGET_DATA", searchText);
                        }
                        startActivity(intent);
                        break;
                    }
                    case 2:
                    {
                        // ブロックユーザ一覧
                        Intent intent = FennoRia.createIntent(getActivity(), 10, -1);
                        startActivity(intent);
                        break;
                    }
                }
            }
        };

        ArrayAdapter adapter = IconAlertDialogHelper.createAdapter(activity,
                alItems, null);
        builder.setAdapter(adapter, listener);

        // show
        builder.show();
    }

    /**
     * Renames a fixed search tab to the text just searched. It acts only on the home screen (type
     * 0), only for panes with SEARCH_NAME, and only when the text differs. Example: a tab fixed to
     * "cat" searched with "dog" gets SEARCH_NAME "dog"; the pane list is saved with id -1 and all
     * tabs are redrawn.
     */
    private void updateSearchTabText(String forSearch) {
        SearchTimelineFragment searchTimelineFragment = this;

        FennoRiaBase fennoRiaActivity = searchTimelineFragment.getFennoRiaActivity();
        if (fennoRiaActivity.mFennoRiaType != 0) {
            DebugLog.logDebug("updateSearchTabText: ホームではないので更新しない");
            // ホーム以外の検索画面
            return;
        }

        String baseSearch = mPaneInfo.getParam("SEARCH_NAME");
        if (baseSearch == null) {
            DebugLog.logDebug("updateSearchTabText: 保存された検索タブではないので更新しない");
            return;
        }

        if (forSearch.equals(baseSearch)) {
            DebugLog.logDebug("updateSearchTabText: 検索文字列が同一なので更新しない");
            return;
        }

        DebugLog.logDebug("updateSearchTabText: 更新[" + forSearch + "]");

        mPaneInfo.setParam("SEARCH_NAME", forSearch);

        fennoRiaActivity.savePaneInfoList(fennoRiaActivity.mPaneInfoList, -1);
        fennoRiaActivity.updateAllTabs();
    }

    /**
     * Public entry point that runs a search on this pane. It ignores calls unless the pane is a
     * SEARCH pane and no task is running. Both checks happen at call time, not when the posted
     * step runs 100 ms later.
     */
    public void doStartSearch(final String keyword) {
        DebugLog.logDebug("doStartSearch [" + keyword + "]");
        if (mPaneInfo == null || mPaneInfo.type != PaneInfo.PaneType.SEARCH) {
            DebugLog.logWarn("検索タブではないので終了");
            return;
        }

        if (isCurrentJobRunning()) {
            DebugLog.logWarn("通信中なのでキャンセルする");
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View rootView = getView();
                if (rootView == null) {
                    return;
                }

                // A given keyword replaces the box text, which through the watcher also unlinks
                // any saved search. A null keyword searches the current text and stops if the box
                // is empty.
                if (keyword != null) {
                    // ユーザが選択した検索を表示
                    final EditText searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
                    searchEdit.setText(keyword);
                } else {
                    // キーワードが与えられないので、表示済みの検索を実行する
                    EditText searchCondEdit = (EditText) rootView.findViewById(R.id.search_edit);
                    if (searchCondEdit.getText().toString().length() <= 0) {
                        DebugLog.logInfo("キーワード未入力なのでロードしない");
                        return;
                    }
                }

                // Cleared before the reload in both branches, so a search started here never stays
                // linked to a saved search.
                mLastSelectedSavedSearch = null;
                doReload();
            }
        }, 100L);
    }

    @Override
    protected void firePager(ListData clickedItem, int position) {
        // Only the "next page" row reacts to a tap, and it runs the query stored in that row.
        // Other item types do nothing here.
        switch(clickedItem.type) {
            case SEARCH_NEXT_QUERY:
            {
                QueryListData queryListData = (QueryListData) clickedItem;
                startSearchNextQuery(queryListData, position);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so leaving settings by any means reloads the config and
        // redraws all tabs.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CONFIG_ACTIVITY:
                TPConfig.load(getActivity());

                getFennoRiaActivity().updateAllTabs();
                break;
        }
    }

    /**
     * Looks for the first free search tab, skipping fixed ones that have SEARCH_NAME. If that tab
     * is current, the saved-search menu opens; otherwise the pager switches to it after 100 ms.
     * Returns false when no free search tab exists.
     */
    @Override
    public boolean onClickToolbarSearchButton() {
        // 検索タブが存在すれば表示する
        boolean handled = false;

        final FennoRiaBase fennoRiaActivity = getFennoRiaActivity();
        int nowPosition = fennoRiaActivity.getCurrentFragmentIndex();
        final int tabCount = fennoRiaActivity.getPaneInfoSize();
        for (int i = 0; i < tabCount; ++i) {
            PaneInfo paneInfo = fennoRiaActivity.getPaneInfo(i);
            if (paneInfo.type != PaneInfo.PaneType.SEARCH) {
                continue;
            }
            if (paneInfo.getParam("SEARCH_NAME") != null) {
                // 固定検索なのでスキップ
                continue;
            }

            // 検索タブがある
            if (nowPosition == i) {
                // 既に表示済みなので直接
                showSearchSelectMenuOrStartSearchLoadTask();
            } else {
                // 遅延させてタブ切り替え
                final int index = i;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fennoRiaActivity.jumpToTabPage(index);
                    }
                }, 100L);
            }

            handled = true;
            break;
        }
        return handled;
    }

    /**
     * Uses the shared timeline layout. The list setup runs before prepareSearchArea, whose type 9
     * path can call hideSoftKeyboard, which uses mRecyclerView at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug("SearchTimelineFragment.onCreateView [" + mPaneTitle + "]");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_timeline, container, false);

        // SwipeRefreshLayout
        setupSwipeRefreshLayoutRecyclerView(rootView);

        // 検索枠
        prepareSearchArea(rootView);

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] SearchTimelineFragment.onCreateView done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Pull to refresh handler. It does nothing once detached from the activity, and it loads
        // only for SEARCH panes.
        DebugLog.logDebug("SearchTimelineFragment.onRefresh [" + mPaneTitle + "]");
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (mPaneInfo.type) {
            case SEARCH:
                // 検索
                doLoadSearch(activity);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // The keyboard is hidden on resume only when the box has text and this fragment is the
        // current page. An empty box keeps its keyboard state.
        DebugLog.logDebugElapsed("SearchTimelineFragment.onResume[{elapsed}ms] [" + mPaneTitle + "]", App.sStartedAt);
        super.onResume();

        // 検索キーワードが存在したらソフトキーボードを非表示
        final String keyword = getSearchText();
        if (keyword != null && keyword.length() > 0) {
            if (isCurrentFragment()) {
                DebugLog.logDebug("onResume: キーボードを隠す[" + keyword + "]");
                hideSoftKeyboard();
            }
        }
    }

    /**
     * 2回目以降のRT表示を除外する
     * @param tweets    判定対象
     * @return 除外結果
     */
    public List<Status> removeNonFirstRTs(List<Status> tweets) {
        final List<Status> newTweets = new ArrayList<>(tweets.size());
        for (Status tweet : tweets) {
            // RTについては2回目以降を除外する
            if (tweet.isRetweet()) {
                final long retweetedId = tweet.getRetweetedStatus().getId();
                final long tweetId = tweet.getId();

                // 既出かチェックする
                Long firstTweetId = mShownRetweetIdToStatusIdMap.get(retweetedId);
                if (firstTweetId == null) {
                    // 初回表示（このツイートがはじめてのRTなので表示する）
                    DebugLog.traceWithCaller("FirstRTOnlyMode:まだ表示していないので表示する[" + retweetedId + "," + tweetId + "]");
                    newTweets.add(tweet);
                    mShownRetweetIdToStatusIdMap.put(retweetedId, tweetId);
                } else if (firstTweetId == tweetId) {
                    // 既出だがこのツイートが最初に表示されたツイートなので表示する
                    DebugLog.traceWithCaller("FirstRTOnlyMode:表示済みだがこのツイートが最初に表示されたツイートなので表示する[" + retweetedId + "," + tweetId + "]");
                    newTweets.add(tweet);
                } else {
                    // 既出でこのツイートが最初に表示されたツイートではないので非表示にする
                    DebugLog.traceWithCaller("FirstRTOnlyMode:表示済みでこのツイートが最初に表示されたツイートではないので非表示にする[" + retweetedId + "," + tweetId + "]");
                }
            } else {
                // 通常ツイートはそのまま
                newTweets.add(tweet);
            }
        }

        DebugLog.traceWithCaller("tweets[" + tweets.size() + "] -> [" + newTweets.size() + "]");

        return newTweets;
    }

    /**
     * # ハッシュタグメニュー表示
     */
    protected void showHashtagsMenu() {
        final Activity activity = getActivity();
        BuilderWrapper builder = new BuilderWrapper(activity);
        builder.setTitle(R.string.hashtag);

        // ハッシュタグリストを取得する
        final SharedPreferences pref = TPConfig.getSharedPreferences(activity);
        final LinkedList<String> recentHashtags = HashTagUtil.loadHashtags(pref);

        // データ無しの場合はメッセージ表示
        if (recentHashtags == null || recentHashtags.size() == 0) {
            Toast.makeText(activity, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show();
            return;
        }

        // ハッシュタグリストからアイテムリストへ
        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        for (String hashtag : recentHashtags) {
            items.add(MenuItemFactory.createMenuItem(activity, "#" + hashtag, IconicIcon.HASH));
        }

        // OnClickListener
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is bounds-checked against the hashtag list, which long-press removals
                // can shrink while the dialog is open.
                if (0 <= which && which < recentHashtags.size()) {
                    String hashtag = recentHashtags.get(which);

                    Intent intent = FennoRia.createIntent(getActivity(), 9, mPaneInfo.getAccountId());
                    intent.putExtra("TARGET_DATA", "#" + hashtag);
                    startActivity(intent);

                    addRecentHashtag(hashtag);
                }
            }
        };

        ArrayAdapter adapter = IconAlertDialogHelper.createAdapter(activity, items, null);
        builder.setAdapter(adapter, listener);

        builder.setNegativeButton(R.string.common_cancel, null);

        final ArrayAdapter finalAdapter = adapter;
        // Built with create() instead of show(), so the list view exists and the long-press
        // listener can be attached before the dialog appears.
        final AlertDialogWrapper dialog = builder.create();
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (0 <= position && position < recentHashtags.size()) {
                    // 長押しされたハッシュタグ項目を削除する
                    TweetComposeActivity.confirmRemoveHashtag(activity, position, recentHashtags, new Runnable() {
                        @Override
                        public void run() {
                            // どれか残ってたらリストを更新、一つも残ってなかったらダイアログごと閉じる
                            if (recentHashtags.size() > 0) {
                                items.remove(position);
                                finalAdapter.notifyDataSetChanged();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
                // The long press is always consumed, so it never also counts as a tap that would
                // open a search.
                return true;
            }
        });

        // show
        dialog.show();
    }

    /**
     * Lists saved search names in result order, so a click index maps straight back to result.
     */
    public void showSearchSelectMenu(final ResponseList<SavedSearch> result) {
        BuilderWrapper builder = new BuilderWrapper(getActivity());
        builder.setTitle(R.string.saved_search);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        for (SavedSearch it : result) {
            items.add(new IconAlertDialogHelper.IconItem(it.getName(), 0));
        }
        builder.setAdapter(IconAlertDialogHelper.createAdapter(getActivity(), items, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SavedSearch selectedItem = result.get(which);
                final View rootView = getView();
                if (rootView == null) {
                    return;
                }

                // In a free search pane the pick fills the box and searches. In a fixed search
                // pane the pick opens a type 9 activity instead of replacing the fixed text.
                if (mPaneInfo.getParam("SEARCH_NAME") == null) {
                    // 検索モードでは、選択された検索条件でedittextを更新して検索開始する
                    final String searchCond = selectedItem.getName();
                    final EditText searchCondEdit = (EditText) rootView.findViewById(R.id.search_edit);
                    searchCondEdit.setText(searchCond);
                    doReload();
                    // Set after setText, because the text watcher clears this link on every
                    // change.
                    mLastSelectedSavedSearch = selectedItem;
                } else {
                    // 保存された検索モードでは、選択された検索条件で新しいタブを開く(別アクティビティとして起動する)
                    Intent intent = FennoRia.createIntent(getActivity(), 9, mPaneInfo.getAccountId());
                    intent.putExtra("TARGET_DATA", selectedItem.getName());
                    startActivity(intent);
                }
            }
        });

        AlertDialogWrapper dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the cached list when there is one. Otherwise it starts SavedSearchLoadTask for this
     * fragment.
     */
    public void showSearchSelectMenuOrStartSearchLoadTask() {
        if (mLastLoadedSavedSearchList != null) {
            // 保存済みの一覧をダイアログで表示する
            showSearchSelectMenu(mLastLoadedSavedSearchList);
        } else {
            new SavedSearchLoadTask(SearchTimelineFragment.this).parallelExecute();
        }
    }

    /**
     * Fetches the next page with the query stored in the pager row. Unlike doLoadSearch, it leaves
     * mStatusList as it is. When a task is already running it only shows a toast.
     */
    public void startSearchNextQuery(QueryListData queryListData, int position) {
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            SearchTask task = new SearchTask(SearchTimelineFragment.this, queryListData.query);
            task.parallelExecute();
            setCurrentTask(task);

            // Marks the row as loading and redraws just that position.
            queryListData.pagerLoading = true;
            notifyAdapterItemChanged(position);
        }
    }
}

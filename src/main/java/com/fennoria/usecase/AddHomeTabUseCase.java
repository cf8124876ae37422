/*
 * Adds a pane (search, list, user page, quoted tweets or DM thread) to a user's home pane list
 * unless an equal pane is already there. Each public method reads the saved list from the default
 * SharedPreferences, or the default home layout when none is saved. It then scans the list for a
 * pane of the same type whose key parameter matches. On a match it shows an "already added" toast
 * and returns. Otherwise it appends a new PaneInfo, hands the whole list to
 * FennoRiaBase.savePaneInfoList and shows a finish toast; only the search and list methods also
 * call refreshPagesForAdd.
 */
package com.fennoria.usecase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.PaneInfoFactory;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;

import java.util.ArrayList;
import java.util.Iterator;

import twitter4j.UserList;

/**
 * Holds no state besides the FennoRiaBase it is built with, which every method uses as the Context
 * for preferences and toasts and as the target for saving and refreshing.
 */
public final class AddHomeTabUseCase {
    private final FennoRiaBase tp;

    public AddHomeTabUseCase(FennoRiaBase tp) {
        this.tp = tp;
    }

    /**
     * Builds a new mutable list for userId from the JSON stored under "HomePaneinfoJson_" plus the
     * id, or from the default home panes when that key is absent. Example: userId 42 reads the key
     * HomePaneinfoJson_42. Callers append to this list and pass the whole list to
     * savePaneInfoList.
     */
    private final ArrayList<PaneInfo> getPaneInfoForUser(SharedPreferences pref, long userId) {
        String string = pref.getString("HomePaneinfoJson_" + userId, null);
        ArrayList<PaneInfo> arrayList = new ArrayList<>();
        if (string != null) {
            PaneInfoFactory.loadFromJson(arrayList, string);
        } else {
            PaneInfoFactory.getDefaultHome(arrayList);
        }
        return arrayList;
    }

    /**
     * The duplicate check compares SEARCH_NAME with TextUtils.equals, so a null searchName matches
     * a search pane whose parameter is also null. The list is read for the TwitterUserId
     * preference (0 when unset), and the save call passes -1L as its account argument.
     */
    public final void addSearchTabToHome(String searchName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.tp);
        long userId = pref.getLong("TwitterUserId", 0L);
        ArrayList<PaneInfo> paneInfoList = getPaneInfoForUser(pref, userId);
        Iterator it = paneInfoList.iterator();
        while (it.hasNext()) {
            PaneInfo info = (PaneInfo) it.next();
            if (info.type == PaneInfo.PaneType.SEARCH && TextUtils.equals(searchName, info.getParam("SEARCH_NAME"))) {
                Toast.makeText(this.tp, R.string.add_search_tab_to_home_already_added, 0).show();
                return;
            }
        }
        PaneInfo newInfo = new PaneInfo(PaneInfo.PaneType.SEARCH);
        newInfo.setParam("SEARCH_NAME", searchName);
        paneInfoList.add(newInfo);
        this.tp.savePaneInfoList(paneInfoList, -1L);
        this.tp.refreshPagesForAdd();
        Toast.makeText(this.tp, R.string.add_search_tab_to_home_finish, 0).show();
    }

    /**
     * The account whose home list is edited is accountId, or the TwitterUserId preference when
     * accountId is -1. Lists are matched by their id as a string, so listId 123 matches a LIST
     * pane whose LIST_ID is "123"; the list name is stored but not compared.
     */
    public final void addUserListToHome(long listId, String listName, long accountId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.tp.getApplicationContext());

        long userId = accountId != -1 ? accountId : pref.getLong("TwitterUserId", 0L);

        ArrayList<PaneInfo> paneInfoList = getPaneInfoForUser(pref, userId);
        Iterator it = paneInfoList.iterator();
        while (it.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) it.next();
            if (paneInfo.type == PaneInfo.PaneType.LIST && TextUtils.equals(String.valueOf(listId), paneInfo.getParam("LIST_ID"))) {
                Toast.makeText(this.tp, R.string.add_user_list_to_home_already_added, 0).show();
                return;
            }
        }

        PaneInfo newPaneInfo = new PaneInfo(PaneInfo.PaneType.LIST);
        newPaneInfo.setParam("LIST_ID", String.valueOf(listId));
        newPaneInfo.setParam("LIST_NAME", listName);
        // When an explicit account was given, the new pane's account id is set from the
        // TwitterUserId preference, not from accountId.
        if (accountId != -1) {
            newPaneInfo.setAccountId(pref.getLong("TwitterUserId", 0L));
        }
        paneInfoList.add(newPaneInfo);
        this.tp.savePaneInfoList(paneInfoList, userId);
        // Pages are refreshed only when mFennoRiaType is 0; otherwise the list is just saved.
        if (this.tp.mFennoRiaType == 0) {
            this.tp.refreshPagesForAdd();
        }
        Toast.makeText(this.tp, R.string.add_user_list_to_home_finish, 0).show();
    }

    /**
     * Unpacks the twitter4j UserList's id and name and delegates to the overload above.
     */
    public final void addUserListToHome(UserList userList, long accountId) {
        long id = userList.getId();
        String name = userList.getName();
        addUserListToHome(id, name, accountId);
    }

    /**
     * Adds a MYTWEET pane for the screen name held in FennoRiaBase.mTargetData, choosing the
     * account as addUserListToHome does. Unlike the search and list methods, it saves without
     * calling refreshPagesForAdd.
     */
    public final void addUserPageToHome(long accountId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.tp);
        long userId = accountId != -1 ? accountId : pref.getLong("TwitterUserId", 0L);
        ArrayList<PaneInfo> paneInfoList = getPaneInfoForUser(pref, userId);
        Iterator it = paneInfoList.iterator();
        while (it.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) it.next();
            if (paneInfo.type == PaneInfo.PaneType.MYTWEET && TextUtils.equals(this.tp.mTargetData, paneInfo.getParam("SCREEN_NAME"))) {
                Toast.makeText(this.tp, R.string.add_user_page_to_home_already_added, 0).show();
                return;
            }
        }
        PaneInfo newPaneInfo = new PaneInfo(PaneInfo.PaneType.MYTWEET);
        newPaneInfo.setParam("SCREEN_NAME", this.tp.mTargetData);
        if (accountId != -1) {
            newPaneInfo.setAccountId(pref.getLong("TwitterUserId", 0L));
        }
        paneInfoList.add(newPaneInfo);
        this.tp.savePaneInfoList(paneInfoList, userId);
        Toast.makeText(this.tp, R.string.add_user_page_to_home_finish, 0).show();
    }

    /**
     * Adds a QUOTED_TWEETS pane keyed on mTargetData for the TwitterUserId account; its
     * already-added and finish toasts reuse the user-page strings.
     */
    public final void addUserQuotedTweetsToHome() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.tp.getApplicationContext());
        long userId = pref.getLong("TwitterUserId", 0L);
        ArrayList<PaneInfo> paneInfoList = getPaneInfoForUser(pref, userId);
        Iterator it = paneInfoList.iterator();
        while (it.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) it.next();
            if (paneInfo.type == PaneInfo.PaneType.QUOTED_TWEETS && TextUtils.equals(this.tp.mTargetData, paneInfo.getParam("SCREEN_NAME"))) {
                Toast.makeText(this.tp, R.string.add_user_page_to_home_already_added, 0).show();
                return;
            }
        }
        PaneInfo newPaneInfo = new PaneInfo(PaneInfo.PaneType.QUOTED_TWEETS);
        newPaneInfo.setParam("SCREEN_NAME", this.tp.mTargetData);
        paneInfoList.add(newPaneInfo);
        this.tp.savePaneInfoList(paneInfoList, userId);
        Toast.makeText(this.tp, R.string.add_user_page_to_home_finish, 0).show();
    }

    /**
     * The duplicate check compares only USER_ID, built from mTargetUserId as a string. A DM_THREAD
     * pane with the same id but a different SCREEN_NAME therefore counts as already added.
     */
    public final void addUserThreadToHome() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.tp);
        long userId = pref.getLong("TwitterUserId", 0L);
        ArrayList<PaneInfo> paneInfoList = getPaneInfoForUser(pref, userId);
        Iterator it = paneInfoList.iterator();
        while (it.hasNext()) {
            PaneInfo paneInfo = (PaneInfo) it.next();
            if (paneInfo.type == PaneInfo.PaneType.DM_THREAD && TextUtils.equals(String.valueOf(this.tp.mTargetUserId), paneInfo.getParam("USER_ID"))) {
                Toast.makeText(this.tp, R.string.add_user_page_to_home_already_added, 0).show();
                return;
            }
        }
        PaneInfo newPaneInfo = new PaneInfo(PaneInfo.PaneType.DM_THREAD);
        newPaneInfo.setParam("SCREEN_NAME", this.tp.mTargetData);
        newPaneInfo.setParam("USER_ID", String.valueOf(this.tp.mTargetUserId));
        paneInfoList.add(newPaneInfo);
        this.tp.savePaneInfoList(paneInfoList, userId);
        Toast.makeText(this.tp, R.string.add_user_page_to_home_finish, 0).show();
    }
}

/*
 * Tests the home tab list: editing it in PageConfigActivity, migrating an old list stored without
 * an account key, and adding a search as a tab. The list is kept as JSON in the default
 * SharedPreferences under "HomePaneinfoJson_" plus the account ID. stored() reads it back through
 * PaneInfoFactory, and types() reduces a list to its pane types. Each test compares the live list
 * on the home activity with the stored one.
 */
package com.fennoria;

import static com.fennoria.SettingsUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fennoria.PaneInfo.PaneType;
import com.fennoria.ui.PageConfigActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J26: configure home tabs (the tab editor, "add ... to home", the stored pane list). */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    private final TestHost host = new TestHost();
    private final Context ctx = TestHost.context();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A missing key falls back to "[]", which yields an empty list.
     */
    private ArrayList<PaneInfo> stored(long uid) {
        final ArrayList<PaneInfo> panes = new ArrayList<>();
        PaneInfoFactory.loadFromJson(panes, pref.getString("HomePaneinfoJson_" + uid, "[]"));
        return panes;
    }

    private static String types(ArrayList<PaneInfo> panes) {
        final ArrayList<PaneType> types = new ArrayList<>();
        for (PaneInfo p : panes) types.add(p.type);
        return types.toString();
    }

    @Test
    public void tabEditorChangesTheTabsAndHomeRestartsWithThem() {
        final long uid = host.addAccount("alice");
        final ActivityController<FennoRia> home = home();
        menu(home.get(), ctx.getString(R.string.another_menu));
        dialogRow(ctx.getString(R.string.menu_page_config));
        final Intent request = started(PageConfigActivity.class.getName());
        final PageConfigActivity editor = TestHost.launch(PageConfigActivity.class, request).get();

        final RecyclerView rows = (RecyclerView) editor.findViewById(R.id.list);
        rows.getChildAt(0).performClick(); // Trends becomes the startup tab
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out again
        rows.getChildAt(1).performLongClick(); // and Search gets a colour
        // The first colour name in the picker matches C.SELECTABLE_COLORS[0], which is checked on
        // the Search pane below.
        dialogRow(ctx.getResources().getStringArray(R.array.color_names)[0]);
        editor.findViewById(R.id.add).performClick();
        dialogRow(ctx.getString(R.string.profile_follows));
        // OK sets RESULT_OK on the editor; home only reacts to that result.
        editor.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Delivering the editor's result makes home start itself again. The new activity is
        // launched from that started intent.
        shadowOf(home.get()).receiveResult(request, Activity.RESULT_OK, null);
        final FennoRia again = TestHost.launch(FennoRia.class, started(FennoRia.class.getName())).get();
        TestHost.settle(500);
        final ArrayList<PaneInfo> panes = again.mPaneInfoList;
        // Eleven default panes plus the added follow pane at index 11.
        assertEquals(12, panes.size());
        assertEquals(PaneType.FOLLOW, panes.get(11).type);
        assertTrue(panes.get(0).isStartupPane());
        // The startup pane at index 0 is the page shown first after the restart.
        assertEquals(0, again.mViewPager.getCurrentItem());
        // Index 1 is the Search row, long-clicked in the editor.
        assertEquals(C.SELECTABLE_COLORS[0], panes.get(1).getColor());
        assertEquals(PaneType.FOLLOW, stored(uid).get(11).type);
    }

    @Test
    public void oldUnkeyedListWithDmTabsIsMovedAndMigratedOnHomeStart() {
        final long uid = host.addAccount("alice");
        final ArrayList<PaneInfo> old = new ArrayList<>();
        // An old list stored under the key without the account ID, holding DM and SENT_DM panes.
        for (PaneType t : new PaneType[]{PaneType.TIMELINE, PaneType.DM, PaneType.SENT_DM, PaneType.REPLY}) old.add(new PaneInfo(t));
        old.get(0).setParam("color", "-65536");
        pref.edit().putString("HomePaneinfoJson", PaneInfoFactory.makeJsonText(old)).commit();

        final FennoRia home = home().get();

        // DM and SENT_DM merge into one DM_THREAD_LIST. The move also keeps TIMELINE's colour and
        // removes the old key.
        final String expected = "[TIMELINE, DM_THREAD_LIST, REPLY]";
        final ArrayList<PaneInfo> saved = stored(uid);
        assertEquals(expected, types(home.mPaneInfoList));
        assertEquals(expected, types(saved));
        // The colour parameter, stored as the text "-65536", is read back as the int.
        assertEquals(-65536, saved.get(0).getColor());
        assertFalse(pref.contains("HomePaneinfoJson"));
    }

    @Test
    public void searchMenuAddsTheSearchAsAHomeTabOnce() {
        final long uid = host.addAccount("alice");
        final FennoRia home = home().get();
        home.mViewPager.setCurrentItem(1); // the search tab
        TestHost.settle(300);
        ((EditText) home.getCurrentFragmentAs(Fragment.class).getView().findViewById(R.id.search_edit)).setText("cats");
        menu(home, ctx.getString(R.string.menu_add_search_tab_to_home));
        // The second add of the same search is refused with the already-added toast, so only one
        // tab is added.
        menu(home, ctx.getString(R.string.menu_add_search_tab_to_home));
        assertEquals(ctx.getString(R.string.add_search_tab_to_home_already_added), ShadowToast.getTextOfLatestToast());
        // Eleven defaults plus the search, already in the pager without a restart.
        assertEquals(12, home.mViewPager.getAdapter().getCount()); // shown at once
        final ArrayList<PaneInfo> saved = stored(uid);
        assertEquals(12, saved.size()); // the default tabs and the search
        assertEquals("cats", saved.get(11).getParam("SEARCH_NAME"));
    }
}

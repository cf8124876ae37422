/*
 * Robolectric tests for the account list the home screen opens from the profile name: switching,
 * deleting, the limit on accounts, and reordering. Accounts are added through TestHost and the
 * home activity is launched. clickRow then taps rows of whatever list dialog is showing, either on
 * the label or on the row's right-hand icon, which opens the per-account menu. Results are read
 * from the shared preferences, from the activity the app asks to start, from AlarmManager for a
 * scheduled restart, and from names(), which lists the stored accounts in their saved order.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.fennoria.UiSteps.find;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.db.MyDatabaseUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: manage and switch accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void drawerAccountListSwitchesToTheOtherAccount() {
        host.addAccount("alice");
        host.addAccount("stub_user");
        final FennoRia home = TestHost.launch(FennoRia.class, null).get();

        home.findViewById(R.id.profileName).performClick();
        // A plain tap on another account stores its screen name as current and restarts the home
        // activity, which shows up as the next started intent.
        clickRow("@alice", false);

        final SharedPreferences pref = TPConfig.getSharedPreferences(home);
        assertEquals("alice", pref.getString("TwitterScreenName", null));
        final Intent restart = TestHost.nextStarted(home);
        assertEquals(FennoRia.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void deletingAnotherAccountDropsItAndItsTabsThenRestarts() {
        final long alice = host.addAccount("alice");
        host.addAccount("stub_user");
        // A tab for alice is made first, so deleting her can be shown to drop her tabs too.
        MyDatabaseUtil.getTabIdOrCreate(TestHost.context(), alice, "home");
        final FennoRia home = TestHost.launch(FennoRia.class, null).get();

        home.findViewById(R.id.profileName).performClick();
        clickRow("@alice", true);
        clickRow(home.getString(R.string.account_delete), false);
        UiSteps.confirm();

        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(home);
        // After a delete the restart is scheduled through AlarmManager rather than started
        // directly, so the test waits for an alarm before checking the database. getTabId gives -1
        // once the tab row is gone.
        TestHost.waitUntil("the restart", () -> shadowOf(home.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null);
        assertEquals(-1, MyDatabaseUtil.getTabId(db, alice, "home"));
        assertEquals("[stub_user]", names());
    }

    @Test
    public void theAccountInUseIsNotDeletedAndAFourthIsNotAdded() {
        host.addAccount("alice");
        host.addAccount("bob");
        host.addAccount("stub_user");
        final FennoRia home = TestHost.launch(FennoRia.class, null).get();

        home.findViewById(R.id.profileName).performClick();
        // stub_user is the account in use here, so deleting it is refused with a toast and the
        // list stays at three.
        clickRow("@stub_user", true);
        clickRow(home.getString(R.string.account_delete), false);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.cannot_delete_current_account)));
        home.findViewById(R.id.profileName).performClick();
        // With three accounts stored, adding another is refused with a toast and nothing is
        // started.
        clickRow(home.getString(R.string.account_add), false);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.over_account_count_not_subscription)));
        assertEquals(null, TestHost.nextStarted(home));
        assertEquals("[alice, bob, stub_user]", names());
    }

    @Test
    public void theFirstAccountOnlyMovesDownAndTheListReopensInTheNewOrder() {
        host.addAccount("alice");
        host.addAccount("bob");
        host.addAccount("stub_user");
        final FennoRia home = TestHost.launch(FennoRia.class, null).get();

        home.findViewById(R.id.profileName).performClick();
        clickRow("@alice", true);
        TestHost.settle(200);
        // The first row's menu has no move-up entry, only delete and move down.
        assertEquals("[@alice, Delete account, Move down]", TestHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
        clickRow(home.getString(R.string.menu_move_down), false);

        // Moving down swaps alice with the next account, bob. The list then reopens, and the moved
        // row still switches the account.
        assertEquals("[bob, alice, stub_user]", names());
        clickRow("@alice", false);
        assertEquals("alice", TPConfig.getSharedPreferences(home).getString("TwitterScreenName", null));
    }

    /**
     * Reads the accounts afresh from AccountConfig on each call, so the result reflects the stored
     * order, as in "[bob, alice, stub_user]".
     */
    private static String names() {
        final List<String> names = new ArrayList<>();
        for (TPAccount a : AccountConfig.getAccountsWithNewInstance(TestHost.context())) names.add(a.screenName);
        return names.toString();
    }

    /**
     * Taps the row of the shown list dialog that starts with the label: its text (or right-hand
     * icon) where that takes the click, else the row of the list.
     */
    static void clickRow(String label, boolean rightIcon) {
        // One-element arrays let the polling lambda hand back the list and the index it found.
        final ListView[] list = new ListView[1];
        final int[] at = {-1};
        // Polls until the latest dialog is showing, holds a ListView, and has a row whose first
        // TextView starts with the label. When several rows match, the last one wins.
        TestHost.waitUntil("a list dialog with " + label, () -> {
            final Dialog dialog = ShadowDialog.getLatestDialog();
            list[0] = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), ListView.class);
            for (int i = 0; list[0] != null && i < list[0].getChildCount(); i++) {
                if (find(list[0].getChildAt(i), TextView.class).getText().toString().startsWith(label)) at[0] = i;
            }
            return at[0] >= 0;
        });
        final View row = list[0].getChildAt(at[0]);
        final View target = rightIcon ? find(row, ImageView.class) : find(row, TextView.class);
        // Some rows handle taps on their own views. Otherwise the click goes through the ListView
        // as an item click, using that row's position and id.
        if (target.hasOnClickListeners()) target.performClick();
        else list[0].performItemClick(row, at[0], list[0].getItemIdAtPosition(at[0]));
    }
}

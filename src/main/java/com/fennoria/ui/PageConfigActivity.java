/*
 * Edits the current account's list of home tabs. The list is loaded from default SharedPreferences
 * as JSON, or from the default set when none is saved, and is shown in a RecyclerView.
 * mPaneInfoList is the single model: taps, long presses, drags, swipes and the add dialog all
 * change it in place and then notify the adapter with matching positions. Nothing is written until
 * OK, which saves the JSON under the same per-account key, notifies the backup manager and returns
 * RESULT_OK. Cancel finishes without saving. On the first window focus the drag guide is shown
 * once.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageButton;

import com.fennoria.PaneInfo;
import com.fennoria.PaneInfoFactory;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.presenter.PageConfigShowcaseViewPresenter;
import com.fennoria.ui.compose.ComposeActivityBase;
import com.fennoria.util.ColorSelectUtil;
import com.fennoria.util.TPUtil;

import iconfont.EntypoIcon;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.MenuItemFactory;

/**
 * The home tab editor, started for result (FennoRiaBase.REQUEST_PAGE_CONFIG) and answering
 * RESULT_OK once the list is saved. Rows move by their drag handle and go by a sideways swipe; a
 * tap makes the row the startup tab (again: none), a long press changes its colour, and the add
 * button offers the home tabs not in the list.
 */
public class PageConfigActivity extends AppCompatActivity {

    /**
     * The list order is the saved tab order, and every change is made on this list before the
     * adapter is notified.
     */
    public final ArrayList<PaneInfo> mPaneInfoList = new ArrayList<>();

    /** True while the guide of PageConfigShowcaseViewPresenter is shown. */
    public boolean mEnableShowcaseView = false;

    private RecyclerView mRecyclerView;
    private PageConfigAdapter mAdapter;

    /**
     * This method is static so other screens can reuse it. The chosen colour is stored as a
     * decimal string in the pane's "color" parameter, and afterChanged runs from the selection
     * callback so the caller can redraw.
     */
    public static void showTabColorChangeDialog(Activity activity, final PaneInfo paneInfo, final Runnable afterChanged) {
        ColorSelectUtil.showColorSelectMenu(activity, paneInfo.getColor(), R.string.change_color, color -> {
            paneInfo.setParam("color", String.valueOf(color));
            afterChanged.run();
        });
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, because Android reads it when it builds the
        // window.
        TPUtil.myInitApplicationConfigForAllView(this);
        ComposeActivityBase.mySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_config);
        setTitle(R.string.menu_page_config);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The key includes the current account id, which is 0 when unset, so each account keeps
        // its own list; for example, user 42 reads "HomePaneinfoJson_42". A missing key gives
        // null, and the default set is used.
        final String json = pref.getString("HomePaneinfoJson_" + pref.getLong("TwitterUserId", 0), null);
        if (json != null) {
            PaneInfoFactory.loadFromJson(mPaneInfoList, json);
        } else {
            PaneInfoFactory.getDefaultHome(mPaneInfoList);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        TPUtil.setupRecyclerView(mRecyclerView, this);
        mAdapter = new PageConfigAdapter(this) {
            @Override
            public void onClick(int position, View v) {
                // Every row is cleared first and the tapped row is then set to the opposite of its
                // old state. Tapping the current startup row therefore leaves no startup tab,
                // while tapping another row moves the mark to it.
                final boolean wasStartup = mPaneInfoList.get(position).isStartupPane();
                for (PaneInfo paneInfo : mPaneInfoList) {
                    paneInfo.setStartupPane(false);
                }
                mPaneInfoList.get(position).setStartupPane(!wasStartup);
                // The whole list is refreshed because the previous startup row can be anywhere in
                // it.
                notifyDataSetChanged();
            }

            @Override
            public boolean onLongClick(final int position, View v) {
                // The position is captured at the long press, and only that row is redrawn once a
                // colour is chosen.
                showTabColorChangeDialog(PageConfigActivity.this, mPaneInfoList.get(position), () -> notifyItemChanged(position));
                return true;
            }
        };
        // Drags move rows up or down, and a left or right swipe removes a row.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean isLongPressDragEnabled() {
                // A long press opens the colour dialog, so a drag can start only from the row's
                // handle, through the helper given to the adapter below.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                final int fromPosition = from.getAdapterPosition();
                final int toPosition = to.getAdapterPosition();
                // Removing and then inserting moves the row; for example, moving 0 to 2 on [A, B,
                // C] gives [B, C, A].
                mPaneInfoList.add(toPosition, mPaneInfoList.remove(fromPosition));
                mAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                // A swipe removes the row at once, and only Cancel discards the change.
                mPaneInfoList.remove(position);
                mAdapter.notifyItemRemoved(position);
            }
        });
        // The adapter gets the helper before the list is attached so that its drag handles can
        // start drags.
        mAdapter.setItemTouchHelper(itemTouchHelper);
        mRecyclerView.setAdapter(mAdapter);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        final ImageButton addButton = (ImageButton) findViewById(R.id.add);
        addButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.CIRCLED_PLUS, 32, TPConfig.funcColorConfig));
        addButton.setOnClickListener(v -> showAddTabDialog());
        findViewById(R.id.cancel_button).setOnClickListener(v -> finish());
        findViewById(R.id.ok_button).setOnClickListener(v -> {
            final SharedPreferences.Editor editor = pref.edit();
            // The key is rebuilt at save time from the same pref, so it matches the key the list
            // was loaded from.
            editor.putString("HomePaneinfoJson_" + pref.getLong("TwitterUserId", 0), PaneInfoFactory.makeJsonText(mPaneInfoList));
            TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
            TPConfig.setDataChangedBackupManager(this);
            // RESULT_OK is set only here, so the caller reloads tabs only after a save.
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // the drag guide, once per install, when the rows are laid out
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written before the guide is shown, so the guide appears once even if it is
        // interrupted. Waiting for focus means the rows are already laid out.
        if (hasFocus && !pref.getBoolean("PageConfigShowcaseViewed", false)) {
            TPUtil.doSharedPreferencesEditorApplyOrCommit(pref.edit().putBoolean("PageConfigShowcaseViewed", true));
            new PageConfigShowcaseViewPresenter(this).show();
        }
    }

    private void showAddTabDialog() {
        final ArrayList<PaneInfo> available = new ArrayList<>();
        // Offers only the home tabs that no existing row equals, using PaneInfo.equals.
        PaneInfoFactory.getHomeAvailablePanes(available);
        final ArrayList<PaneInfo> addable = new ArrayList<>();
        for (PaneInfo candidate : available) {
            boolean found = false;
            for (PaneInfo paneInfo : mPaneInfoList) {
                // found ends true if any row matches. The loop does not stop early, which is
                // harmless for a short list.
                found |= paneInfo.equals(candidate);
            }
            if (!found) {
                addable.add(candidate);
            }
        }
        // titles[i] belongs to addable.get(i), so which in the click callback picks the matching
        // pane.
        final String[] titles = new String[addable.size()];
        for (int i = 0; i < titles.length; ++i) {
            titles[i] = addable.get(i).getDefaultPageTitle(this);
        }
        new AlertDialogWrapper.BuilderWrapper(this)
                .setTitle(R.string.menu_page_config)
                .setItems(titles, (dialog, which) -> {
                    // The new tab is appended at the end, so the inserted position is the last
                    // index.
                    mPaneInfoList.add(addable.get(which));
                    mAdapter.notifyItemInserted(mPaneInfoList.size() - 1);
                })
                .show();
    }
}

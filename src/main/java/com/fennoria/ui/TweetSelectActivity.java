/*
 * Shows the caller-filled static list sStatusList in a RecyclerView where tapping a row toggles
 * its selected flag, with the selection count shown in the title. OK opens a menu. Reply and
 * favorite return the selected tweet ids together with an action code in the result intent. Color
 * label applies a color to the authors of the selected tweets, saves the labels, and returns only
 * its action code. With nothing selected, OK finishes with RESULT_OK and no data. Selection is
 * stored on the ListData objects themselves, so the flags stay on the shared list after the
 * activity ends.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import iconfont.IconicIcon;
import iconfont.EntypoIcon;
import com.fennoria.LabelColor;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.ui.compose.ComposeActivityBase;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.Status;

/**
 * ふぁぼやりぷらい等に使用するツイート選択画面
 */
public class TweetSelectActivity extends AppCompatActivity {

    /**
     * Values placed under the "ACTION" extra of the result intent.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_REPLY = 1;
    public static final int ACTION_FAVORITE = 2;
    public static final int ACTION_SET_COLORLABELS = 3;
    /**
     * These keep -1, -1 and false when the launch intent has no extras.
     */
    private int mPositionY = -1;
    private int mFirstVisiblePosition = -1;
    private boolean mShowFollowCount = false;

    /**
     * The extra keys must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, int firstVisiblePosition, int positionY, boolean showFollowCount) {
        Intent intent = new Intent(context, TweetSelectActivity.class);
        intent.putExtra("FIRST_VISIBLE_POSITION", firstVisiblePosition);
        intent.putExtra("POSITION_Y", positionY);
        intent.putExtra("SHOW_FOLLOW_COUNT", showFollowCount);
        return intent;
    }

    /**
     * Must be filled before the activity starts; the adapter renders it directly, and selection
     * toggles change its items in place.
     */
    public static final LinkedList<ListData> sStatusList = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // App configuration and theme are set before super.onCreate, so the theme applies when the
        // views are created.
        TPUtil.myInitApplicationConfigForAllView(this);

        ComposeActivityBase.mySetTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tweet_select);

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        if (extra != null) {
            mFirstVisiblePosition = extra.getInt("FIRST_VISIBLE_POSITION", -1);
            mPositionY = extra.getInt("POSITION_Y", -1);
            mShowFollowCount = extra.getBoolean("SHOW_FOLLOW_COUNT", false);
        }

        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        setupStatusList(listView);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        myUpdateTitle();
    }

    private void setupStatusList(RecyclerView listView) {
        // Config
        final MyRowAdapterForTimeline.Config config = new MyRowAdapterForTimeline.Config();
        config.myUserId = TPConfig.getMyUserId(this, -1L);
        config.disableMute = false; // mute時は表示しない
        config.showSelection = true;
        config.showFollowCount = mShowFollowCount;
        final MyRowAdapterForTimeline adapter = new MyRowAdapterForTimeline(this,
                null,
                -1,
                sStatusList,
                config);

        TPUtil.setupRecyclerView(listView, this);
        listView.setAdapter(adapter);

        // for ImageView and TextView
        config.mImageGetter = new MyImageGetterForRowAdapter(this, adapter);
        config.onRowClickListener = (new MyRowAdapterForTimeline.OnRowClickListener() {
            @Override
            public void onClick(ListData data, int position, View view) {
                // The adapter is looked up from the view on each click instead of being captured.
                MyRowAdapterForTimeline adapter = (MyRowAdapterForTimeline) ((RecyclerView) findViewById(R.id.list)).getAdapter();
                if (adapter == null) {
                    DebugLog.logError("mAdapter is null");
                    return;
                }

                // 選択状態を更新する
                ListData item = adapter.renderer.items.get(position);
                item.selected = !item.selected;

                // タイトルの更新
                myUpdateTitle();

                // A full refresh so every row redraws its selection state.
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onLongClick(ListData data, int position, View view) {
                return false;
            }
            @Override
            public void onClickThumbnail(ListData list_data, int position) {
            }
            @Override
            public boolean onLongClickThumbnail(ListData list_data, int position) {
                return false;
            }
            @Override
            public void onClickReplyThumbnail(ListData list_data, int position) {
            }
            @Override
            public void onClickPicture(View view, ListData list_data, int position, int index) {
            }
            @Override
            public boolean onLongClickPicture(View view, ListData list_data, int position, int index) {
                return false;
            }

            @Override
            public void onClickQuoteArea(ListData listData, int position) {
            }
        });
        DebugLog.logDebug("scrollToPositionWithOffset[" + mFirstVisiblePosition + "][" + mPositionY + "]");
        // Restores the caller's scroll position, using -1 values when none were passed.
        RecyclerViewUtil.scrollToPositionWithOffset(listView, mFirstVisiblePosition, mPositionY);
    }

    /**
     * Recounts over the whole list on each call; three selected rows give a title ending in "
     * [3]".
     */
    protected void myUpdateTitle() {
        String new_title = getString(R.string.title_activity_tweet_select);
        int count = 0;
        for (ListData list_data : sStatusList) {
            if (list_data.selected) {
                count++;
            }
        }
        new_title += " [" + count + "]";
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new_title);
        }
    }

    protected void showMenu() {
        // 選択されたツイートのIDリストを取得する
        ArrayList<Long> id_object_list = new ArrayList<>();
        // Ids are collected in list order, and that order is kept in the result array.
        for (ListData list_data : sStatusList) {
            if (list_data.selected) {
                long tweet_id = list_data.getId();
                id_object_list.add(tweet_id);
            }
        }

        // The caller receives RESULT_OK with no intent and so finds no ACTION extra.
        if (id_object_list.size() == 0) {
            // 選択なしの場合は単に終了する

            setResult(RESULT_OK);
            finish();
            return;
        }

        // array of long[] format
        final long[] id_long_array = new long[id_object_list.size()];
        for (int i=0;i<id_object_list.size();++i) {
            id_long_array[i] = id_object_list.get(i);
        }

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);

        List<IconAlertDialogHelper.IconItem> menuItems = new ArrayList<>();
        menuItems.add(MenuItemFactory.createMenuItem(this, R.string.menu_reply, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
        menuItems.add(MenuItemFactory.createMenuItem(this, TPConfig.favOrLike(R.string.menu_create_favorite_favorite),
                TPConfig.getLikeIcon(),
                TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)));
        menuItems.add(MenuItemFactory.createMenuItem(this, R.string.menu_set_color_label_dots, EntypoIcon.LAYOUT, 0xff009944)); // green
        // The values of which follow the order of menuItems: 0 is reply, 1 is favorite, 2 is color
        // label.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent intent = new Intent();
                        intent.putExtra("SELECTED_ID_LIST", id_long_array);
                        intent.putExtra("ACTION", ACTION_REPLY);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }

                    case 1: {
                        Intent intent = new Intent();
                        intent.putExtra("SELECTED_ID_LIST", id_long_array);
                        intent.putExtra("ACTION", ACTION_FAVORITE);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }

                    case 2: // カラーラベル
                        showColorLabelSettings();
                        break;
                }
            }
        };
        if (menuItems.size() == 0) {
            DebugLog.logDebug("showListItemClickMenu: no items");
            return;
        }
        builder.setAdapter(IconAlertDialogHelper.createAdapter(this, menuItems, null), listener);

        builder.create().show();
    }

    private void showColorLabelSettings() {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);

        List<IconAlertDialogHelper.IconItem> menuItems = new ArrayList<>();

        // Index 0 is the clear entry, so color i appears at which = i + 1.
        menuItems.add(MenuItemFactory.createMenuItem(this, R.string.menu_cancel_color_label_short, IconicIcon.STOP, 0));
        SharedPreferences pref = TPConfig.getSharedPreferences(this);
        for (int i = 0; i < LabelColor.colorInfos.length; ++i) {
            final LabelColor.ColorInfo cinfo = LabelColor.colorInfos[i];
            final String title = cinfo.getColorName(this, pref);
            menuItems.add(MenuItemFactory.createMenuItem(this, title, IconicIcon.STOP, cinfo.getColor()));
        }
        final Activity activity = this;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 選択されたUserIDのリストを取得する
                ArrayList<Long> user_ids = new ArrayList<>();
                for (ListData row_data : sStatusList) {
                    // Only status rows whose Status can be loaded add an author; if two selected
                    // tweets share an author, that id appears twice and is applied twice.
                    if (row_data.selected && row_data.type == ListData.Type.STATUS) {
                        StatusListData slt = row_data.as(StatusListData.class);
                        Status target = slt.getStatus(activity);
                        if (target != null) {
                            user_ids.add(target.getUser().getId());
                        }
                    }
                }

                if (which == 0) {
                    for (Long id : user_ids) {
                        LabelColor.remove(id);
                    }
                } else {
                    // Shifts past the clear entry; which 3 selects colorInfos[2].
                    int colorId = LabelColor.colorInfos[which - 1].colorId;
                    for (Long user_id : user_ids) {
                        LabelColor.setUserColor(user_id, colorId);
                    }
                }

                // Save
                LabelColor.save(activity);

                {
                    // This result carries only the action code, not the selected ids.
                    Intent intent = new Intent();
                    intent.putExtra("ACTION", ACTION_SET_COLORLABELS);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        };

        builder.setAdapter(IconAlertDialogHelper.createAdapter(this, menuItems, null), listener);

        // show dialog
        builder.create().show();
    }

}

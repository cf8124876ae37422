/*
 * Builds and shows an AlertDialog of four data-maintenance actions in onCreate, and the activity
 * lives only as long as that dialog. Picking an item starts a cache-delete task or opens a confirm
 * or chooser dialog handled elsewhere. Cancel, back and any other index finish the activity.
 * onDestroy dismisses the dialog so it does not outlive the activity.
 */
package com.fennoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import iconfont.EntypoIcon;
import com.fennoria.ui.config.ConfigSubFragment_AdvancedSettings;
import com.fennoria.ui.config.ResetTabDataTask;
import com.fennoria.ui.config.VacuumDBTask;

import java.util.ArrayList;

import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public class DataManagementActivity extends Activity {
    /**
     * ARGB color given to the icon of every item in the list.
     */
    protected static final int CA_ICON_COLOR_DANGER = 0xFFFF4444;

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);

        // The order of these adds sets the index seen in onClick below: 0 clear cache, 1 vacuum, 2
        // reset tab data, 3 data store type. Reordering them without changing the switch runs the
        // wrong action.
        ArrayList menuItems = new ArrayList<>();
        {
            menuItems.add( MenuItemFactory.createMenuItem(this, R.string.config_clear_cache, EntypoIcon.TRASH, CA_ICON_COLOR_DANGER) );
            menuItems.add( MenuItemFactory.createMenuItem(this, R.string.config_vacuum_db, EntypoIcon.DATABASE, CA_ICON_COLOR_DANGER) );
            menuItems.add( MenuItemFactory.createMenuItem(this, R.string.config_reset_tab_data, EntypoIcon.DATABASE, CA_ICON_COLOR_DANGER) );

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The label shows the current store. With UseRawDataStoreRealm missing or true it ends
            // in "(Realm)", and with false it ends in "(SQLite)". It is computed once, so it does
            // not change while this dialog is open.
            String storeName = pref.getBoolean("UseRawDataStoreRealm", true) ? "Realm" : "SQLite";
            menuItems.add( MenuItemFactory.createMenuItem(this, getString(R.string.config_use_raw_data_store_realm) + "(" + storeName + ")", EntypoIcon.DATABASE, CA_ICON_COLOR_DANGER) );
        }
        ListAdapter adapter = IconAlertDialogHelper.createAdapter(this, menuItems, null);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cases 0 to 3 start other work and do not finish the activity from here.
                switch (which) {
                    case 0: {
                        // キャッシュ削除
                        new CacheDeleteTaskForDataManagement(DataManagementActivity.this).execute();
                        break;
                    }
                    case 1: {
                        // 最適化
                        VacuumDBTask.showVacuumDBTaskConfirmDialog(DataManagementActivity.this);
                        break;
                    }
                    case 2: {
                        // データ消去
                        ResetTabDataTask.showResetTabDataTaskConfirmDialog(DataManagementActivity.this);
                        break;
                    }
                    case 3: {
                        // データストアタイプ
                        ConfigSubFragment_AdvancedSettings.showRawDataStoreTypeChooseDialog(DataManagementActivity.this);
                        break;
                    }

                    default: {
                        // 終了
                        finish();
                        break;
                    }
                }
            }
        });
        // The cancel button and the cancel listener below both finish the activity, so leaving the
        // dialog by button or back key does not leave an empty activity behind.
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialog = builder.create();
        mDialog.show();

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from leaking once the activity is destroyed.
        if( mDialog != null ) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}

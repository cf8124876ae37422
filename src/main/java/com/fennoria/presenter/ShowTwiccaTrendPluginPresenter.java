/*
 * Looks up the activities that answer the "jp.r246.twicca.ACTION_PICK_TREND" intent and lists them
 * in an icon dialog sorted by display label. The chosen activity is launched for a result with
 * request code 5. When no handler is installed, only a toast is shown.
 */
package com.fennoria.presenter;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.ui.AlertDialogWrapper;

public class ShowTwiccaTrendPluginPresenter {
    /**
     * Used as the context, as the source of the package manager, and as the activity that receives
     * the picked result.
     */
    private final FennoRiaBase tp;

    public ShowTwiccaTrendPluginPresenter(FennoRiaBase tp) {
        this.tp = tp;
    }

    public void show() {
        // ACTION_PICK_TRENDを発行
        final PackageManager pm = tp.getPackageManager();

        // インテントのInfoを取得
        Intent intent = new Intent("jp.r246.twicca.ACTION_PICK_TREND");
        // With MATCH_DEFAULT_ONLY, only activities whose filter includes the default category are
        // returned.
        final List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() == 0) {
            Toast.makeText(tp, R.string.twicca_plugin_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // ソートして表示
        Collections.sort(resolveInfo, new ResolveInfo.DisplayNameComparator(pm));
        showTwiccaPickTrendAppList(resolveInfo, pm);
    }

    private void showTwiccaPickTrendAppList(final List<ResolveInfo> resolveInfo, PackageManager pm) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(tp);
        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();

        TPUtil.addTwiccaPluginsToItems(tp, resolveInfo, pm, items);
        builder.setAdapter(IconAlertDialogHelper.createAdapter(tp, items, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_PICK_TREND で起動
                ResolveInfo info = resolveInfo.get(which);
                Intent intent = new Intent("jp.r246.twicca.ACTION_PICK_TREND");
                ActivityInfo activityInfo = info.activityInfo;
                // Setting an explicit component makes only the chosen activity receive the intent.
                intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                // The result returns to tp's onActivityResult under request code 5.
                tp.startActivityForResult(intent, 5);
            }
        });
        builder.create().show();
    }
}

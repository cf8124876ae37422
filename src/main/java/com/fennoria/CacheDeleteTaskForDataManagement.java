package com.fennoria;

import com.fennoria.ui.config.CacheDeleteTask;

/**
 * The cache clearing of the settings screen, started from DataManagementActivity, which has no
 * screen of its own and is closed once the task is done.
 */
public class CacheDeleteTaskForDataManagement extends CacheDeleteTask {

    private final DataManagementActivity mActivity;

    public CacheDeleteTaskForDataManagement(DataManagementActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
        mActivity.finish();
    }
}

/*
 * Shows Twitter API rate-limit information in two steps. show() lists minutes until reset and the
 * remaining and total calls from one RateLimitStatus, along with a "Show Details" entry. Choosing
 * that entry runs a background task that fetches the status of every endpoint for the current
 * account. showApiRateLimitDetails(Map) then shows a fixed set of timeline-related endpoints with
 * icons. The activity tp supplies strings, dialog context and the task's context.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ListAdapter;

import iconfont.EntypoIcon;
import iconfont.Icon;
import iconfont.IconicIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.MyTwitterAsyncTask;

import java.util.ArrayList;
import java.util.Map;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class ShowApiRateLimitPresenter {

    private final FennoRiaBase tp;

    public ShowApiRateLimitPresenter(FennoRiaBase tp) {
        this.tp = tp;
    }

    /**
     * Builds one list line as name, remaining/limit and whole minutes until reset. For example, 12
     * remaining of 15 with a reset 130 s away gives "<name> : 12/15 (2min)", because 130 / 60 is 2
     * in integer division; a reset time already passed shows 0min.
     */
    private void addApiInfo(ArrayList<IconAlertDialogHelper.IconItem> list, RateLimitStatus status, int tabNameId, Icon resId) {
        long secondsUntilReset = status.getResetTimeInSeconds() - System.currentTimeMillis() / 1000L;
        long secondsUntilReset2 = secondsUntilReset >= 0 ? secondsUntilReset : 0;
        String menuLabel = this.tp.getString(tabNameId)
                + " : " + status.getRemaining() + "/" + status.getLimit()
                + " (" + (secondsUntilReset2 / 60) + "min)";
        list.add(MenuItemFactory.createMenuItem(this.tp, menuLabel, resId));
    }

    public void show(RateLimitStatus status) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this.tp);
        builder.setTitle("Twitter API Rate Limit");

        ArrayList<String> commandList = new ArrayList<>();
        // Both the reset time and currentTimeMillis / 1000 are epoch seconds. A negative gap is
        // clamped to 0, and whole minutes are rounded down, so a reset 59 s away shows 0.
        long secondsUntilReset = status.getResetTimeInSeconds() - System.currentTimeMillis() / 1000L;
        commandList.add("Reset until: approx. " + (secondsUntilReset >= 0 ? secondsUntilReset : 0) / 60 + " [min]");

        commandList.add("Remain: " + status.getRemaining() + "/" + status.getLimit());
        commandList.add("Show Details");

        // Only index 2, "Show Details", does anything; the first two entries are informational.
        builder.setItems(commandList.toArray(new CharSequence[commandList.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 2:
                        showApiRateLimitDetails();
                        break;
                }
            }
        });

        builder.setPositiveButton(R.string.common_ok, null);
        builder.create().show();
    }

    protected void showApiRateLimitDetails() {
        // The progress dialog opens in onPreExecute and closes in onPostExecuteWithContext, on
        // both success and failure.
        new MyTwitterAsyncTask<Void, Void, Map<String, RateLimitStatus>>(this.tp) {
            protected void onPreExecute() {
                super.onPreExecute();
                myShowProgressDialog(mContextRef.get(), "Loading...");
            }

            protected Map<String, RateLimitStatus> doInBackground(Void... params) {
                Twitter twitter = AccountUtil.getTwitterInstance(mContextRef.get());
                try {
                    // twitter4j returns a map keyed by endpoint path, such as
                    // "/statuses/home_timeline", which is what the detail dialog looks up.
                    return twitter.getRateLimitStatus();
                } catch (TwitterException e) {
                    DebugLog.logErrorWithException(e);
                    // The exception is kept and null is returned, so the post step shows the
                    // common Twitter error toast instead of the details.
                    mTwitterException = e;
                    return null;
                }
            }

            protected void onPostExecuteWithContext(Map<String, RateLimitStatus> statusMap, Context contextRef) {
                myCloseProgressDialog();
                if (statusMap == null) {
                    showCommonTwitterErrorMessageToast();
                } else {
                    showApiRateLimitDetails(statusMap);
                }
            }
        }.parallelExecute(new Void[0]);
    }

    protected void showApiRateLimitDetails(Map<String, RateLimitStatus> statusMap) {
        FennoRiaBase activity = this.tp;
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle("API Limits : Limit (Reset until)");

        ArrayList<IconAlertDialogHelper.IconItem> list = new ArrayList<>();
        // Every entry is logged, but only the nine endpoints below are shown.
        for (Map.Entry<String, RateLimitStatus> entry : statusMap.entrySet()) {
            DebugLog.logDebug("rate limit: " + entry.getKey() + " => " + entry.getValue());
        }
        // The list order follows these calls; each line pairs an endpoint path with a pane name
        // string and an icon.
        addApiInfo(list, statusMap.get("/statuses/home_timeline"),
                R.string.pane_name_timeline, EntypoIcon.LIST);
        addApiInfo(list, statusMap.get("/statuses/mentions_timeline"),
                R.string.pane_name_reply, IconicIcon.AT);
        addApiInfo(list, statusMap.get("/statuses/user_timeline"),
                R.string.pane_name_mytweet, EntypoIcon.LIST);
        addApiInfo(list, statusMap.get("/statuses/show/:id"),
                R.string.pane_name_conversation, EntypoIcon.LIST);
        addApiInfo(list, statusMap.get("/statuses/retweets_of_me"),
                R.string.pane_name_rt_of_me, EntypoIcon.RETWEET);
        // The favorites label and icon come from TPConfig, so they follow its favorite/like
        // setting.
        addApiInfo(list, statusMap.get("/favorites/list"),
                TPConfig.favOrLike(R.string.pane_name_favorite_favorite), TPConfig.getLikeIcon());
        addApiInfo(list, statusMap.get("/lists/list"),
                R.string.pane_name_lists, EntypoIcon.NUMBERED_LIST);
        addApiInfo(list, statusMap.get("/search/tweets"),
                R.string.pane_name_search, EntypoIcon.SEARCH);
        addApiInfo(list, statusMap.get("/trends/place"),
                R.string.pane_name_trend, EntypoIcon.LINE_GRAPH);
        ListAdapter adapter = IconAlertDialogHelper.createAdapter(this.tp, list, null);
        builder.setAdapter( adapter, (DialogInterface.OnClickListener) null);
        builder.setPositiveButton(R.string.common_ok, null);
        // If the window token is no longer valid, for example because the activity went away while
        // the task ran, the exception is logged and no dialog appears.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logErrorWithException(e);
        }
    }
}

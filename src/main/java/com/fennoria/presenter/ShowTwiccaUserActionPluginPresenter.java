/*
 * Fetches a user profile in the background, then hands it to a chosen plugin activity through the
 * "jp.r246.twicca.ACTION_SHOW_USER" intent. The profile is read from a per-screen-name JSON cache
 * file when one exists and parses; otherwise it comes from the Twitter API and its raw JSON is
 * written back to that file. On the main thread, the result fills the intent extras along with the
 * owner's screen name and id from the default SharedPreferences. A null result shows a failure
 * toast instead.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.util.ProfileUtil;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

class ShowTwiccaUserActionPluginPresenter {
    /**
     * Used as the activity for the background task, toasts and preferences, and as the activity
     * that starts the plugin.
     */
    private final FennoRiaBase tp;

    public ShowTwiccaUserActionPluginPresenter(FennoRiaBase tp) {
        this.tp = tp;
    }

    /**
     * resolveInfo names the plugin activity to launch. screenName may be null, in which case the
     * API path falls back to the signed-in account's own name.
     */
    public void show(final ResolveInfo resolveInfo, final String screenName) {
        final Activity activity = tp;
        new MyTwitterAsyncTaskWithInstance<String, Void, User>(activity, -1) {

            @Override
            protected User doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {

                DebugLog.logDebug("showTwiccaUserActionPlugin: start[" + screenName + "]");

                // ファイルから読み込み試行
                final String filename = "profile_" + screenName + ".json";
                String loadedText = TPUtil.loadAccountCacheFile(activity, -1, filename);
                if (loadedText != null) {
                    DebugLog.logDebug("showTwiccaUserActionPlugin: local file loaded[" + filename + "]");
                    // A file that fails to parse is logged and the method falls through to the
                    // API, which then overwrites the file.
                    try {
                        User user = TwitterObjectFactory.createUser(loadedText);
                        DebugLog.logDebug("showTwiccaUserActionPlugin: user found[" + user.getId() + "]");
                        return user;
                    } catch (Throwable e) {
                        DebugLog.logErrorWithException(e);
                    }
                }

                DebugLog.logDebug("showTwiccaUserActionPlugin: load from API[" + screenName + "]");
                // twitter.getScreenName() supplies the account's own name when none was given.
                User user = twitter.showUser((screenName != null) ? screenName : twitter.getScreenName());

                // キャッシュファイルに保存
                final String rawJSON = TwitterObjectFactory.getRawJSON(user);
                // Saving the raw JSON lets the next call for the same name be served from the file
                // without an API request.
                TPUtil.dumpAccountCacheFile(activity, -1, filename, rawJSON);

                return user;
            }

            @Override
            protected void onPostExecuteWithContext(User user, Context context) {
                // For a null user, no intent is built and the user sees the generic failure toast.
                if (user == null) {
                    DebugLog.logError("showTwiccaUserActionPlugin: user is null");

                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                } else {
                    DebugLog.logDebug("showTwiccaUserActionPlugin: onPostExecute: [" + user.getScreenName() + "]");

                    // Twicca にユーザー情報を表示させる
                    Intent intent = new Intent("jp.r246.twicca.ACTION_SHOW_USER");
                    intent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
                    // screenName is own user?
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    final String ownerScreenName = sharedPreferences.getString("TwitterScreenName", null);
                    // ownerId falls back to 0 when the preference is absent and is then sent as
                    // the string "0".
                    final long ownerId = sharedPreferences.getLong("TwitterUserId", 0);
                    // OWNER is chosen only when the saved screen name equals the profile's name
                    // exactly, with case counted. A saved "Example" against a profile "example"
                    // still gets USER.
                    if (ownerScreenName == null || !ownerScreenName.equals(user.getScreenName())) {
                        intent.addCategory("jp.r246.twicca.category.USER");
                    } else {
                        intent.addCategory("jp.r246.twicca.category.OWNER");
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, user.getScreenName());
                    intent.putExtra("name", user.getName());
                    // The id is sent as a decimal string, not as a long extra.
                    intent.putExtra("id", String.valueOf(user.getId()));
                    intent.putExtra("location", user.getLocation());
                    if (user.getURLEntity() != null) {
                        intent.putExtra("url", user.getURLEntity().getExpandedURL());
                    }
                    // The description is sent with its links already expanded.
                    intent.putExtra("description", ProfileUtil.Companion.getDescriptionWithExpandedUrls(user));
                    intent.putExtra("profile_image_url", user.getProfileImageURLHttps());
                    intent.putExtra("profile_image_url_mini", user.getMiniProfileImageURLHttps());
                    // The "normal" image extra repeats the HTTPS URL used for profile_image_url.
                    intent.putExtra("profile_image_url_normal", user.getProfileImageURLHttps());
                    intent.putExtra("profile_image_url_bigger", user.getBiggerProfileImageURLHttps());
                    // owner info
                    intent.putExtra("owner_screen_name", ownerScreenName);
                    // Only the owner's screen name and id are known here. owner_name repeats the
                    // screen name, and the remaining owner extras are sent empty.
                    intent.putExtra("owner_name", ownerScreenName);
                    intent.putExtra("owner_id", String.valueOf(ownerId));
                    intent.putExtra("owner_location", "");
                    intent.putExtra("owner_url", "");
                    intent.putExtra("owner_description", "");
                    intent.putExtra("owner_profile_image_url", "");
                    intent.putExtra("owner_profile_image_url_mini", "");
                    intent.putExtra("owner_profile_image_url_normal", "");
                    intent.putExtra("owner_profile_image_url_bigger", "");
                    // The plugin is started with startActivity, so no result comes back.
                    tp.startActivity(intent);
                }
            }
        }.parallelExecute();
    }
}

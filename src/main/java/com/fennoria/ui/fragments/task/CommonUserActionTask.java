/*
 * Blocks, unblocks or reports as spam a single user through the Twitter API on behalf of a
 * fragment, then reports the result. The background step picks the endpoint from the menu action
 * and records request timing on the fragment. The post-execute step releases the fragment's
 * current task, shows a toast for the action on success, and lets the fragment react through
 * onAfterCommonUserActionTask.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class CommonUserActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, User, MyFragment> {

    private final User mUser;
    private final MenuAction mAction;

    public CommonUserActionTask(MyFragment f, User user, MenuAction action) {
        super(f);
        mUser = user;
        mAction = action;
    }

    @Override
    protected User doInBackgroundWithInstanceFragment(Twitter twitter, MyFragment f, String... params) throws TwitterException {
        // firebase
        f.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + mAction);

        User result = null;
        long time = System.currentTimeMillis();
        // Any action other than these three leaves the result null, which onPostExecute shows as
        // the common error.
        switch (mAction) {
            case BlockUser:
                result = twitter.createBlock(mUser.getId());
                f.setLastTwitterRequestProfile("createBlock", time);
                break;

            case ReportSpam:
                result = twitter.reportSpam(mUser.getId());
                f.setLastTwitterRequestProfile("reportSpam", time);
                break;

            case DestroyBlockUser:
                result = twitter.destroyBlock(mUser.getId());
                f.setLastTwitterRequestProfile("destroyBlock", time);
                break;
        }

        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(User user, Context context, MyFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // mCurrentTask更新
        if (!f.unsetCurrentTask(this)) {
            return;
        }

        // Null covers both an API failure and an unsupported action.
        if (user == null) {
            showCommonTwitterErrorMessageToast();
        } else {
            // 成功
            if (context != null) {
                switch (mAction) {
                    case BlockUser:
                        Toast.makeText(context, R.string.blocked_message, Toast.LENGTH_SHORT).show();
                        break;
                    case ReportSpam:
                        Toast.makeText(context, R.string.reported_message, Toast.LENGTH_SHORT).show();
                        break;
                    case DestroyBlockUser:
                        Toast.makeText(context, R.string.destroy_block_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            // Called after every success, even when no context was available for the toast.
            f.onAfterCommonUserActionTask(mAction);
        }

        FennoRiaBase fennoRiaBase = f.getFennoRiaActivity();
        // Notified whether the action succeeded or failed.
        if (fennoRiaBase != null) {
            fennoRiaBase.onFennoRiaPageLoaded();
        }
    }
}

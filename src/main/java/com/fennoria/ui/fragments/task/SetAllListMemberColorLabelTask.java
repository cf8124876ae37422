/*
 * Applies one color label to every member of a Twitter list, or removes the labels when no color
 * is given, and reports how many users were affected. The background step pages through the list
 * members by cursor and updates LabelColor per user. It saves LabelColor once at the end. A
 * progress dialog covers the run from onPreExecute until onPostExecute closes it.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.fennoria.LabelColor;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class SetAllListMemberColorLabelTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Integer, ListsTimelineFragment> {
    private final LabelColor.ColorInfo mColorInfo;
    private final long mListId;

    public SetAllListMemberColorLabelTask(ListsTimelineFragment fragment, final LabelColor.ColorInfo colorInfo, long list_id) {
        super(fragment);
        mColorInfo = colorInfo;
        mListId = list_id;
    }

    @Override
    protected Integer doInBackgroundWithInstanceFragment(Twitter twitter, ListsTimelineFragment fragment, Void... params) throws TwitterException {
        int result = 0;
        // The value -1 asks for the first page; each pass replaces it with the next cursor from
        // the response.
        long cursor = -1;
        // Caps the walk at 100 pages, so a cursor sequence that never ends still stops.
        int MAX_LOOP = 100;
        // 全メンバーの取得を試みる
        for (int loop = 0; loop < MAX_LOOP; ++loop) {
            DebugLog.logDebug("リストメンバー取得, cursor[" + cursor + "]");
            PagableResponseList<User> pagableUsers = twitter.getUserListMembers(mListId, cursor);
            if (mColorInfo == null) {
                // 全解除
                for (User user : pagableUsers) {
                    LabelColor.remove(user.getId());
                    DebugLog.logDebug(" カラーラベル解除:[" + user.getName() + "]");
                }
                // Removal counts every member on the page, whether labeled or not; for example, a
                // page of 20 members adds 20.
                result += pagableUsers.size();
            } else {
                // 全設定
                final int colorId = mColorInfo.colorId;
                for (User user : pagableUsers) {
                    // 未設定の場合にのみ追加する
                    if (LabelColor.getUserColor(user.getId()) == Color.BLACK) {
                        LabelColor.setUserColor(user.getId(), colorId);
                        DebugLog.logDebug(" カラーラベル設定:[" + user.getName() + "]");
                        // Only newly labeled users are counted: with 3 pages of 20 members and 5
                        // already labeled, the result is 55.
                        ++result;
                    } else {
                        DebugLog.logDebug(" 既に設定済みなので設定しない:[" + user.getName() + "]");
                    }
                }
            }

            // 終了判定
            cursor = pagableUsers.getNextCursor();
            // A next cursor of 0 or -1, or an empty page, ends the walk.
            if (cursor == -1 || cursor == 0 || pagableUsers.size() == 0) {
                // 終端に達した
                break;
            }
        }
        // 最後に一括セーブ
        LabelColor.save(this.mContextRef.get());
        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(Integer result, Context context, ListsTimelineFragment fragment) {
        // The dialog is closed before the liveness check, so it is dismissed even when the result
        // is then discarded.
        myCloseProgressDialog();

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;
        if (result == null || result == -1) {
            showCommonTwitterErrorMessageToast();
        } else {
            // The number of users changed is inserted into the completion message.
            Toast.makeText(context, fragment.getString(R.string.set_color_labels_done, String.valueOf(result)), Toast.LENGTH_SHORT).show();

            // 表示を更新する
            if (fragment.mAdapter != null) {
                fragment.mAdapter.notifyDataSetChanged();
            }
        }

        FennoRiaBase fennoRiaBase = fragment.getFennoRiaActivity();
        if (fennoRiaBase != null) {
            fennoRiaBase.onFennoRiaPageLoaded();
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...");

        super.onPreExecute();
    }
}

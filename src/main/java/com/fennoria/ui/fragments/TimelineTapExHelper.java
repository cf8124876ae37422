/*
 * Turns a tap or long tap on a timeline row into a configured action. doTapEx measures the row
 * from the avatar's right edge to the row's right edge, using the fragment's last recorded touch
 * x. Only the outer quarters of that span count, and each one picks a preference key whose stored
 * int selects the action. doAction maps that int to a use case built on the fragment, checking for
 * protected authors and for the tab account's own tweets before a retweet. Both methods return
 * false when no action was taken.
 */
package com.fennoria.ui.fragments;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.QuoteUnofficialRTUseCase;
import com.fennoria.usecase.ReplyUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareTweetUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.ShowConversationUseCase;
import com.fennoria.usecase.ShowUserTimelineUseCase;
import com.fennoria.usecase.TranslateUseCase;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.User;

class TimelineTapExHelper {

    private final TimelineFragment fragment;

    public TimelineTapExHelper(TimelineFragment timelineFragment) {
        fragment = timelineFragment;
    }

    /**
     * アクション種別に応じた処理を実行する。
     * @param tapExActionType アクション種別
     * @param statusTapped クリックされた status
     * @param status ターゲットのステータス
     * @param objectHolder ステータスのユーザー
     */
    private boolean doAction(int tapExActionType, Status statusTapped, Status status, User objectHolder) {
        FragmentActivity activity = fragment.getActivity();
        // This is the account the tab belongs to; it is compared with the holder's id to detect
        // the account's own tweets.
        long myUserId = fragment.getTabAccountUserId();
        // The retweet toggle depends on this value, and the removal is applied to statusTapped.
        boolean retweetedByMe = TPUtil.isRetweetedByMe(statusTapped, myUserId);
        boolean myStatus = false;
        // Any failure while reading the holder's id is logged and leaves myStatus false.
        try {
            if (objectHolder != null) {
                myStatus = objectHolder.getId() == myUserId;
            }
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }

        // Code 0 and unknown codes return false. Every handled code returns true, even when it
        // ends up doing nothing, for example code 2 with a null holder.
        switch (tapExActionType) {
            case 0:// none
                return false;

            case 10:// reply to all
            case 1:// reply
                new ReplyUseCase(fragment).replyAll(status, objectHolder);
                break;

            case 2:// rt
                if (objectHolder == null) {
                    break;
                }
                if (objectHolder.isProtected()) {
                    Toast.makeText(activity, R.string.cannot_retweet_protected_user_tweet, Toast.LENGTH_SHORT).show();
                } else if (!myStatus) {
                    if (!retweetedByMe) {
                        new RetweetUseCase(fragment).retweet(status);
                    } else {
                        new RetweetUseCase(fragment).removeRetweet(statusTapped);
                    }
                }
                break;

            case 3:// 非公式RT
                if (objectHolder == null) {
                    break;
                }
                if (objectHolder.isProtected()) {
                    Toast.makeText(activity, R.string.cannot_retweet_protected_user_tweet, Toast.LENGTH_SHORT).show();
                } else {
                    new QuoteUnofficialRTUseCase(fragment).quoteTweetOrUnofficialRetweet(status, objectHolder);
                }
                break;

            case 5:// show userTL
                new ShowUserTimelineUseCase(fragment).showUserTimeline(objectHolder, true);
                break;

            case 7:// show userTLOnly
                new ShowUserTimelineUseCase(fragment).showUserTimeline(objectHolder, false);
                break;

            case 9:// show convs
                // When the host activity's type is 8, no conversation is opened, only a warning is
                // logged, and true is still returned.
                if (fragment.getFennoRiaActivity().getFennoRiaType() == 8) {
                    DebugLog.warnWithCaller("既に会話表示中なので無効");
                    break;
                }
                new ShowConversationUseCase(fragment).showConversation(status);
                break;

            case 4:// fave
                // The favorite state is read from status, while the add or remove call receives
                // statusTapped.
                if (status.isFavorited()) {
                    new FavoriteUseCase(fragment).removeFavorite(statusTapped);
                } else {
                    new FavoriteUseCase(fragment).addFavorite(statusTapped);
                }
                break;

            case 11:// copy...
                new SelectCopyContentUseCase(fragment).selectCopyContent(status, objectHolder);
                break;

            case 6:// color label
                new ShowColorLabelSettingUseCase(fragment.getFennoRiaActivity()).showColorLabelSetting(objectHolder);
                break;

            case 8:// share...
                new ShareTweetUseCase(fragment).share(status);
                break;

            case 12: // translate
                new TranslateUseCase(fragment).translateWithConfirm(status);
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * タップイベントの Extended Actions を実行する。
     *
     * @param convertView 対象となる行の View
     * @param statusTapped クリックされた status
     * @param longTapped ロングタップかどうか
     */
    public boolean doTapEx(View convertView, Status statusTapped, Status status, User objectHolder, boolean longTapped) {

        if (convertView == null) {
            return false;
        }

        // 左端x座標
        float leftX = convertView.getLeft();
        float rightX = convertView.getLeft() + convertView.getWidth();

        // アイコン部分を除外
        {
            // With a thumbnail present, the left edge moves to the thumbnail's right edge, so a
            // touch over the icon falls outside both zones and returns false.
            View thumbImage = convertView.findViewById(R.id.thumb_image);
            if (thumbImage != null) {
                leftX = thumbImage.getLeft() + thumbImage.getWidth();
            }
        }

        float width = (rightX - leftX);

        float CLICK_AREA_RATE = 4.0F;
        // Example: a row from 0 to 400 with a thumbnail ending at 80 gives width 320 and a quarter
        // of 80. The zones are then 80..160 and 320..400, so a touch at 100 is LEFT, while a touch
        // at 200 or 50 returns false.
        if (fragment.mLastListViewTouchX >= leftX && fragment.mLastListViewTouchX <= (leftX + width / CLICK_AREA_RATE)) {
            // 左端ゾーン
            DebugLog.logDebug("TL tap ex: LEFT AREA");

        } else if (fragment.mLastListViewTouchX >= (rightX - width / CLICK_AREA_RATE) && fragment.mLastListViewTouchX <= rightX) {
            // 右端ゾーン
            DebugLog.logDebug("TL tap ex: RIGHT AREA");

        } else {
            // 対象外
            return false;
        }

        // アクション種別ごとの処理
        String spk = fragment.mLastListViewTouchX >= leftX && fragment.mLastListViewTouchX <= (leftX + width / CLICK_AREA_RATE) ? "TapExActionLeft" : "TapExActionRight";
        // spk repeats the left-zone test, so a left touch gives TapExActionLeft, or
        // TapExActionLeftLong for a long tap, and a right touch gives TapExActionRight or
        // TapExActionRightLong.
        if (longTapped) {
            spk += "Long";
        }
        SharedPreferences pref = TPConfig.getSharedPreferences(fragment.getActivity());
        // An unset key reads as 0, which doAction treats as no action.
        int tapExActionType = pref.getInt(spk, 0);

        return doAction(tapExActionType, statusTapped, status, objectHolder);
    }
}

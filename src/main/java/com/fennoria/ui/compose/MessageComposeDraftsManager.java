/*
 * Converts the DM compose form to and from a single draft JSON object for DraftsManagerBase,
 * passing "DMDraftsJsonArray" to the base constructor. Drafts store the body, the reply fields
 * from ReplyData, the delegate's image entries and a saved_at time.
 */
package com.fennoria.ui.compose;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fennoria.R;

import java.util.Date;

import jp.quasatro.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

class MessageComposeDraftsManager extends DraftsManagerBase {

    private MessageComposeActivity mActivity;

    public MessageComposeDraftsManager(MessageComposeActivity activity) {
        super(activity, "DMDraftsJsonArray");
        mActivity = activity;
    }

    /**
     * Restores in order: body, reply data, reply area rebuilt for the new target, then images and
     * title.
     */
    @Override
    void handleRestore(JSONObject draftItem) {

        // 本文
        EditText body = (EditText) mActivity.findViewById(R.id.body_edit);
        //noinspection ConstantConditions
        body.setText(draftItem.optString("body", ""));

        // 返信先設定
        mActivity.mReplyData.restoreFromDraft(draftItem);

        RecyclerView listView = (RecyclerView) mActivity.findViewById(R.id.list);
        mActivity.setupReplyArea(listView);

        // 画像
        mActivity.mFileAttachDelegate.mAttachedImageFilenames.clear();
        _restoreDraftImage(mActivity.mFileAttachDelegate, draftItem, "attached_filename1", 0);
        mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.getAttachedImageCount(), null);
        mActivity.mFileAttachDelegate.updatePictureSelectPreviewButtonState();

        // タイトルも更新する
        mActivity.doUpdateTitle();

        // When the draft has no image, slot 0 is cancelled so no stale preview remains.
        if (mActivity.mFileAttachDelegate.getAttachedImageCount() == 0) {
            mActivity.mFileAttachDelegate.cancelPictureSelection(0);
        }
    }

    @Override
    JSONObject packFormToDraftJsonAndSavePhoto() {
        //noinspection ConstantConditions
        String body = ((EditText) mActivity.findViewById(R.id.body_edit)).getText().toString();
        DebugLog.logInfo("draft body[" + body + "]");

        JSONObject draftItem = new JSONObject();
        try {
            draftItem.put("body", body);

            // 写真の保存
            Date nowDate = new Date();
            // The same Date is used for the saved images and for saved_at, so both share one
            // timestamp.
            mActivity.mFileAttachDelegate.saveImagesToDraftJson(draftItem, nowDate);

            // 返信先情報を保存する
            mActivity.mReplyData.saveToDraft(draftItem);

            // 最終保存日時
            draftItem.put("saved_at", nowDate.getTime());
        } catch (JSONException e) {
            // On a JSONException the error is logged and the partly filled object is still
            // returned.
            DebugLog.logErrorWithException(e);
        }

        return draftItem;
    }
}

/*
 * Saves and restores tweet compose drafts, kept as JSON under the "TweetDraftsJsonArray"
 * preference key. packFormToDraftJsonAndSavePhoto builds a draft from the body text, the attached
 * images, the reply data and a saved_at timestamp. handleRestore writes such a draft back into the
 * activity's text field, reply list and image slots. restoreDraft finds a stored draft by its
 * saved_at value and passes its index to the base class's restore path.
 */
package com.fennoria.ui.compose;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.DraftUtil;

import java.util.Date;

import jp.quasatro.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TweetComposeDraftsManager extends DraftsManagerBase {

    public TweetComposeDraftsManager(TweetComposeActivity activity) {
        super(activity, "TweetDraftsJsonArray");

        mActivity = activity;
    }

    /**
     * Gives access to compose-specific members of the activity. It is assigned only after super
     * returns, so it is still null while the base constructor runs.
     */
    private TweetComposeActivity mActivity;

    @Override
    void handleRestore(JSONObject draft) {
        // テキスト
        {
            EditText editText = (EditText) mActivity.findViewById(R.id.body_edit);
            // A draft with no body restores as an empty string rather than null.
            String body = draft.optString("body", "");
            editText.setText(body);
        }

        // reply id
        mActivity.mReplyData.restoreFromDraft(draft);
        RecyclerView replyListView = (RecyclerView) mActivity.findViewById(R.id.list);
        mActivity.setupReplyStatusList(replyListView);

        // The list is cleared first so images from the current form are not kept. Up to four
        // stored filenames are then restored by index, into slots 0 to 3.
        mActivity.mFileAttachDelegate.mAttachedImageFilenames.clear();
        final String[] KEYS = {
            "attached_filename1",
            "attached_filename2",
            "attached_filename3",
            "attached_filename4"
        };
        for (int i=0; i<KEYS.length; ++i) {
            _restoreDraftImage(mActivity.mFileAttachDelegate, draft, KEYS[i], i);
        }
        // Uses the image count as it stands after the restore loop above.
        mActivity.mFileAttachDelegate.restoreImageViewInBackground(mActivity.mFileAttachDelegate.getAttachedImageCount(), null);
        mActivity.mFileAttachDelegate.updatePictureSelectPreviewButtonState();

        mActivity.doUpdateTitle();

        // When the draft brought back no images, picture selection is cancelled starting from slot
        // 0.
        if (mActivity.mFileAttachDelegate.getAttachedImageCount() == 0) {
            mActivity.mFileAttachDelegate.cancelPictureSelection(0);
        }
    }


    @Override
    JSONObject packFormToDraftJsonAndSavePhoto() {
        //----------------------------------------
        // Step1: テキスト部分の入力内容を下書きに追記
        //----------------------------------------
        EditText editText = (EditText) mActivity.findViewById(R.id.body_edit);
        String body = editText.getText().toString();
        DebugLog.logInfo("draft body[" + body + "]");

        JSONObject draft = new JSONObject();
        try {
            // 本文
            draft.put("body", body);

            // 画像保存
            Date date = new Date();
            // The same Date is passed to the image save and stored as saved_at below.
            mActivity.mFileAttachDelegate.saveImagesToDraftJson(draft, date);

            // 返信データ
            mActivity.mReplyData.saveToDraft(draft);

            // 保存日時
            draft.put("saved_at", date.getTime());
        } catch (JSONException e) {
            // A JSON error is only logged, and the partly filled draft is still returned.
            DebugLog.logErrorWithException(e);
        }

        return draft;
    }

    public void restoreDraft(long saved_at) {
        DebugLog.logDebug("restoreDraft: [" + saved_at + "]");

        JSONArray drafts = DraftUtil.loadDrafts(TPConfig.getSharedPreferences(mActivity), mDraftPrefKey);

        for (int i=0; i<drafts.length(); ++i) {
            JSONObject draft = drafts.optJSONObject(i);
            // saved_at acts as the draft's identity: the first draft with a matching value is
            // restored and the loop stops. If nothing matches, the form is left unchanged.
            if (draft.optLong("saved_at") == saved_at) {
                _restoreDraft(drafts, i);
                break;
            }
        }
    }
}

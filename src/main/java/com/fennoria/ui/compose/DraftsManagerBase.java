/*
 * Keeps a list of compose drafts as a JSON array in shared preferences under mDraftPrefKey, with
 * the oldest entry at index 0. showDraftsMenu loads the list and shows it newest first. A tap
 * restores an entry through _restoreDraft, and a long tap deletes one after the user confirms.
 * saveToDraft appends the current form to the list. Subclasses supply
 * packFormToDraftJsonAndSavePhoto and handleRestore, and can use _restoreDraftImage to copy a
 * saved photo back into an attachment slot.
 */
package com.fennoria.ui.compose;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.DraftUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ツイート編集画面　草稿管理クラスの基底クラス
 */
abstract class DraftsManagerBase {
	/**
	 * Context for preferences, private files and dialogs; it also reports whether the form is
	 * still in its initial state.
	 */
	private final ComposeActivityBase mActivity;

	/**
	 * The list as last loaded by showDraftsMenu; the tap and long-tap handlers compute array
	 * indexes from its length.
	 */
	private JSONArray mDrafts;
	
	public final String mDraftPrefKey;
	
	/**
	 * Only the positive button deletes the entry's photo, removes the element and saves;
	 * afterLogic runs after that save, so it can reload the stored list.
	 */
	private void _confirmRemoveDraft(final int position, final JSONArray drafts, final Runnable afterLogic) {
		final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(mActivity);
		builder.setTitle(R.string.draft_remove_confirm_title);
		builder.setMessage(R.string.draft_remove_confirm_message);
		builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 写真を削除する
				DraftUtil.deletePhotoInDraft(mActivity, drafts.optJSONObject(position));
				// 元配列から削除
				final JSONArray newDrafts = DraftUtil.deleteJSONArrayElement(drafts, position);
				// 草稿保存
				DraftUtil.saveDrafts(TPConfig.getSharedPreferences(mActivity), newDrafts, mDraftPrefKey);
				// 後処理
				afterLogic.run();
			}
		});
		builder.setNegativeButton(R.string.common_cancel, null);
		builder.show();
	}

	protected void _restoreDraft(final JSONArray draftsPref, final int position) {
		JSONObject currentDraft = null;
		// The form is packed before handleRestore overwrites it, because packing afterwards would
		// capture the restored draft instead of the user's text.
		if (!mActivity.isInitialInputState()) {
			// 画面入力状態から自動保存データを生成（現在の状態・写真を失わないようにする）
			currentDraft = packFormToDraftJsonAndSavePhoto();
		}
		
		try {
			final JSONObject draft = draftsPref.getJSONObject(position);

			handleRestore(draft);

			// 元idxを削除
			final JSONArray newDrafts;
			// An auto-save entry stays in the list so it can be restored again; any other entry is
			// removed because the form now holds it.
			if (draft.optBoolean("auto_save", false)) {
				DebugLog.logDebug("自動保存なので削除しない");
				newDrafts = DraftUtil.copyJSONArray(draftsPref);
			} else {
				newDrafts = DraftUtil.deleteJSONArrayElement(draftsPref, position);
			}
			
			// 自動保存分を末尾に移動
			if (currentDraft != null) {
				// 写真付きは重複チェックなし、写真無しは重複チェック
				boolean isAlreadyExist = false;
				// Example: if the current form has body "hi" and no photo, and the list already
				// holds a photo-less entry with body "hi", the form is not appended; entries that
				// have a photo are never compared.
				final String currentPhotoFilename = currentDraft.optString("attached_filename1", null); 
				if (currentPhotoFilename == null) {
					// 写真無しなので重複チェック
					final String currentBody = currentDraft.optString("body");
					for (int i=0; i<newDrafts.length(); ++i) {
						final JSONObject item = newDrafts.getJSONObject(i);
						final String filename = item.optString("attached_filename1", null);
						if (filename == null) {
							// 写真無し同士なのでbody比較
							final String itemBody = item.optString("body");
							if (currentBody.equals(itemBody)) {
								// bodyが同じならば重複あり
								isAlreadyExist = true;
								break;
							}
						}
					}
				}
				
				if (!isAlreadyExist) {
					// Appended at the end, which is the newest position, so it shows first in the
					// menu.
					newDrafts.put(currentDraft);
				}
			}
			
			DraftUtil.saveDrafts(TPConfig.getSharedPreferences(mActivity), newDrafts, mDraftPrefKey);
		} catch (JSONException e) {
			// If the exception comes after handleRestore, the form has already been restored but
			// the updated list is not saved.
			DebugLog.logErrorWithException(e);
		}
	}

	DraftsManagerBase(ComposeActivityBase activity, String draftPrefKey) {
		mActivity = activity;
		mDraftPrefKey = draftPrefKey;
	}

	abstract void handleRestore(JSONObject draft);

	/**
	 * Copies the file named under attachedFilenameKey into attachment slot index, using the GIF
	 * name when the old name ends in ".gif" and the JPG name otherwise. index must be valid for
	 * both name arrays; on success the new name is added to mAttachedImageFilenames.
	 */
	boolean _restoreDraftImage(FileAttachDelegate fileAttachDelegate, final JSONObject draft, final String attachedFilenameKey, final int index) {
		final String old_attached_filename = draft.optString(attachedFilenameKey, null);
		if (old_attached_filename == null) {
			return false;
		}

		try {
			// 読み込み
			final FileInputStream is = mActivity.openFileInput(old_attached_filename);

			// 書き込み
			String newFilename = FileAttachDelegate.PHOTO_FILENAMES_JPG[index];
			if (old_attached_filename.endsWith(".gif")) {
				newFilename = FileAttachDelegate.PHOTO_FILENAMES_GIF[index];
			}

			final FileOutputStream os = mActivity.openFileOutput(newFilename, Context.MODE_PRIVATE);

			// 読み込んで書き出し
			if (IoUtil.copyStream(is, os)) {
				fileAttachDelegate.mAttachedImageFilenames.add(newFilename);
				DebugLog.logInfo("restored photo:[" + old_attached_filename + "]=>[" + newFilename + "]");
			} else {
				return false;
			}
			
			// 写真がある場合
			// 自動保存データでなければ削除する（自動保存の場合は草稿に残す）
			if (!draft.optBoolean("auto_save", false)) {
				// The source is deleted only after a successful copy, so a failed restore keeps
				// the photo.
				mActivity.deleteFile(old_attached_filename);
				DebugLog.logInfo("draft: deleted photo[" + old_attached_filename + "]");
			}
			return true;
		} catch (final FileNotFoundException e) {
			DebugLog.logErrorWithException(e);
			// Returns false when there is no filename under the key, the source file cannot be
			// opened, or the copy fails.
			return false;
		}
	}
	
	abstract JSONObject packFormToDraftJsonAndSavePhoto();

	// 草稿を保存し、保存日時(saved_at)を返す
	protected long saveToDraft() {
		// 入力内容を草稿用jsonにパックする
		final JSONObject newDraft = packFormToDraftJsonAndSavePhoto();

		// Falls back to 0 when the packed draft has no saved_at.
		final long newDraftSavedAt = newDraft.optLong("saved_at", 0);

		// 草稿保存
		final SharedPreferences pref = TPConfig.getSharedPreferences(mActivity);
		// Reloaded from preferences rather than taken from mDrafts, so the append goes onto the
		// stored list.
		final JSONArray drafts = DraftUtil.loadDrafts(pref, mDraftPrefKey);
		drafts.put(newDraft);
		DraftUtil.saveDrafts(pref, drafts, mDraftPrefKey);
		DebugLog.logInfo("saved drafts:" + drafts.length());

		return newDraftSavedAt;
	}

	void showDraftsMenu() {
		final Activity activity = mActivity;
		final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
		
		// タイトル
		builder.setTitle(R.string.drafts);

		// メニューを構成する
		final SharedPreferences pref = TPConfig.getSharedPreferences(activity);
		mDrafts = DraftUtil.loadDrafts(pref, mDraftPrefKey);
		if (mDrafts.length() == 0) {
			Toast.makeText(activity, R.string.no_drafts, Toast.LENGTH_SHORT).show();
		} else {
			final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			// Built in reverse so the newest entry is first; list position p maps back to array
			// index length-1-p, e.g. with 3 drafts, position 0 is index 2.
			for (int index=mDrafts.length() - 1; index>=0 ; --index) {
				try {
					items.add(mDrafts.getJSONObject(index));
				} catch (final JSONException e) {
					DebugLog.logErrorWithException(e);
				}
			}
			final LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ArrayAdapter<JSONObject> adapter = new DraftAdapter(activity, items, li);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Out-of-range positions are ignored.
					if (which >= 0 && which < mDrafts.length()) {
						_restoreDraft(mDrafts, mDrafts.length() - 1 - which);
					}
				}
			});
			builder.setNegativeButton(R.string.common_cancel, null);
			
			// ダイアログ生成
			final AlertDialogWrapper dialog = builder.create();
			
			// リストのロングタップ
			final ListView lv = dialog.getListView();
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
					if (position >=0 && position < mDrafts.length()) {
						// 確認のうえ、draftIndex番の草稿を削除する
						final int draftIndex = mDrafts.length() - 1 - position;
						_confirmRemoveDraft(draftIndex, mDrafts, new Runnable() {
							public void run() {
								// Reloaded after the save so that later taps compute indexes
								// against the stored list; removing items at the same position
								// keeps the adapter in step with it.
								mDrafts = DraftUtil.loadDrafts(pref, mDraftPrefKey);
								// When the deletion emptied the list, the dialog is closed instead
								// of showing an empty list.
								if (mDrafts.length() > 0) {
									items.remove(position);
									adapter.notifyDataSetChanged();
								} else {
									// 最後のアイテム削除なのでメニューを閉じる
									dialog.dismiss();
								}
							}
						});
					}
					// Returning true consumes the long press, so it does not also count as a tap
					// that would restore the draft.
					return true;
				}
			});
			dialog.show();
		}
	}
}

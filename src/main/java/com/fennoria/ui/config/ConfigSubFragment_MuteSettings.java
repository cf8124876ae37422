/*
 * Lets the user view, add, edit and delete the mute lists in TPConfig: users, words and clients.
 * Each list has a row whose title shows its entry count. Tapping a row opens a list dialog,
 * tapping an entry opens an edit/delete menu, and the add button or the edit item opens a
 * text-entry dialog. Every change updates the TPConfig list, saves and reloads the config, and
 * retitles the row. Once a list dialog has been shown, mCurrentMuteDialog lets each change close
 * it and open a fresh one.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public class ConfigSubFragment_MuteSettings extends ConfigFragmentBase {
	
    /**
     * Selects which of the three TPConfig lists a row or dialog works on; each switch below has
     * one case per constant.
     */
    enum MuteType {
        MUTE_TYPE_WORD,
        MUTE_TYPE_CLIENT,
        MUTE_TYPE_USER,
    }

    /**
     * Sets the row title to the list's label followed by its size in brackets; for example, a
     * users list of 3 entries gives the users label then "[3]". The size is read at call time, so
     * this is called again after each change.
     */
    private void mySetMuteTitle(MuteType muteType, PreferenceScreen pref) {
        switch(muteType) {
        case MUTE_TYPE_USER:
            pref.setTitle(getString(R.string.config_mute_users) + "[" + TPConfig.muteUsers.size() + "]");
            break;
        case MUTE_TYPE_WORD:
            pref.setTitle(getString(R.string.config_mute_words) + "[" + TPConfig.muteWords.size() + "]");
            break;
        case MUTE_TYPE_CLIENT:
            pref.setTitle(getString(R.string.config_mute_clients) + "[" + TPConfig.muteClients.size() + "]");
            break;
        }
    }

    @Override
    protected void addPreferenceContents(final Activity activity, PreferenceScreen preferenceScreen) {
        // ユーザミュート設定
        {
            // Each row is a PreferenceScreen used as a clickable item. Its click opens the list
            // dialog for its own type and returns true to mark the click as handled. The row
            // object is passed along so later changes can retitle it.
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            mySetMuteTitle(MuteType.MUTE_TYPE_USER, pref);
            mySetIcon(pref, EntypoIcon.USER, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showMuteConfigDialog(MuteType.MUTE_TYPE_USER, pref);
                    return true;
                }
            });
            preferenceScreen.addPreference(pref);
        }
        
        // ワードミュート設定
        {
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            mySetMuteTitle(MuteType.MUTE_TYPE_WORD, pref);
            mySetIcon(pref, FontAwesomeIcon.FONT, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showMuteConfigDialog(MuteType.MUTE_TYPE_WORD, pref);
                    return true;
                }
            });
            preferenceScreen.addPreference(pref);
        }
        
        // クライアントミュート設定
        {
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            mySetMuteTitle(MuteType.MUTE_TYPE_CLIENT, pref);
            mySetIcon(pref, EntypoIcon.COG, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showMuteConfigDialog(MuteType.MUTE_TYPE_CLIENT, pref);
                    return true;
                }
            });
            preferenceScreen.addPreference(pref);
        }
    }

    /**
     * Holds the most recent list dialog from showMuteConfigDialog. The edit and delete handlers
     * dismiss it and open a replacement. It is null until the first list dialog is shown, and in
     * that case the handlers only retitle the row.
     */
    protected AlertDialogWrapper mCurrentMuteDialog;
    
    /**
     * Builds the list dialog for one type, with a title and icon chosen by type. An empty list
     * shows a "none" message. Otherwise there is one text row per entry, in list order, so a
     * tapped position equals the entry's index in the TPConfig list.
     */
    protected void showMuteConfigDialog(final MuteType muteType, final PreferenceScreen pref) {
        final FragmentActivity activity = getActivity();
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        int muteCount = 0;

        switch(muteType) {
        case MUTE_TYPE_USER: {
            builder.setTitle(R.string.config_mute_users);
            builder.setIcon(MenuItemFactory.createIcon(activity, EntypoIcon.USER, 32, TPConfig.funcColorConfig));
            muteCount = TPConfig.muteUsers.size();
        }   break;
            
        case MUTE_TYPE_WORD: {
            builder.setTitle(R.string.config_mute_words);
            builder.setIcon(MenuItemFactory.createIcon(activity, FontAwesomeIcon.FONT, 32, TPConfig.funcColorConfig));
            muteCount = TPConfig.muteWords.size();
        }   break;
            
        case MUTE_TYPE_CLIENT: {
            builder.setTitle(R.string.config_mute_clients);
            builder.setIcon(MenuItemFactory.createIcon(activity, EntypoIcon.COG, 32, TPConfig.funcColorConfig));
            muteCount = TPConfig.muteClients.size();
        }   break;
        }

        if(muteCount == 0) {
            // なし
            switch(muteType) {
            case MUTE_TYPE_USER: 
                builder.setMessage(R.string.config_mute_no_users);
                break;
            case MUTE_TYPE_WORD:
                builder.setMessage(R.string.config_mute_no_words);
                break;
            case MUTE_TYPE_CLIENT:
                builder.setMessage(R.string.config_mute_no_clients);
                break;
            }
        }else {
            // あり
            ArrayList<IconAlertDialogHelper.IconItem> itemList = new ArrayList<IconAlertDialogHelper.IconItem>();
            switch(muteType) {
            case MUTE_TYPE_USER:
                for(int i=0;i<muteCount;++i) {
                    itemList.add(new IconAlertDialogHelper.IconItem(TPConfig.muteUsers.get(i), 0));
                }
                break;
                
            case MUTE_TYPE_WORD:
                for(int i=0;i<muteCount;++i) {
                    itemList.add(new IconAlertDialogHelper.IconItem(TPConfig.muteWords.get(i), 0));
                }
                break;
                
            case MUTE_TYPE_CLIENT:
                for(int i=0;i<muteCount;++i) {
                    itemList.add(new IconAlertDialogHelper.IconItem(TPConfig.muteClients.get(i), 0));
                }
                break;
            }
    
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMuteMenu(muteType, which, pref);
                }
            };
            // The same listener is given to the adapter and to the builder; either way, the tapped
            // position reaches showMuteMenu as the entry index.
            builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, itemList, listener), listener);
        }

        // The add button gets no listener here; its handler is attached to the button view once
        // the dialog has been shown.
        builder.setPositiveButton(R.string.config_mute_add, null);
        builder.setNegativeButton(R.string.common_ok, null);

        AlertDialogWrapper dialog = builder.create();
        dialog.show();
        // Replacing the button's click listener makes pressing add run this handler, which opens
        // the edit dialog with index -1, meaning a new entry.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 入力画面へ
                showMuteEditDialog(muteType, -1, pref);
            }
        });
        // Recorded after show() so the edit and delete handlers can close and rebuild this dialog.
        mCurrentMuteDialog = dialog;
    }

    /**
     * Shows a text-entry dialog that edits the entry at itemIndex, or adds a new entry when
     * itemIndex is negative (the add button passes -1). For users, a new entry's field is
     * prefilled with the hint text itself; word and client entries start empty.
     */
    protected void showMuteEditDialog(final MuteType muteType, final int itemIndex, final PreferenceScreen pref) {
        final Activity activity = getActivity();

        final EditText editText = new EditText(activity);
        TPUtil.setEditTextStyleCompat(editText);
        
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setView(editText);

        switch(muteType) {
        case MUTE_TYPE_USER: {
            editText.setHint(R.string.config_mute_users_hint);
            if(itemIndex >= 0) {
                editText.setText(TPConfig.muteUsers.get(itemIndex));
            }else {
                editText.setText(R.string.config_mute_users_hint);
            }
            builder.setTitle(R.string.config_mute_users);
            builder.setMessage(R.string.config_mute_users_message);
            builder.setIcon(MenuItemFactory.createIcon(activity, EntypoIcon.USER, 32, TPConfig.funcColorConfig));
        }   break;
            
        case MUTE_TYPE_WORD: {
            editText.setHint(R.string.config_mute_words_hint);
            if(itemIndex >= 0) {
                editText.setText(TPConfig.muteWords.get(itemIndex));
            }
            builder.setTitle(R.string.config_mute_words);
            builder.setMessage(R.string.config_mute_words_message);
            builder.setIcon(MenuItemFactory.createIcon(activity, FontAwesomeIcon.FONT, 32, TPConfig.funcColorConfig));
        }   break;
            
        case MUTE_TYPE_CLIENT: {
            editText.setHint(R.string.config_mute_clients_hint);
            if(itemIndex >= 0) {
                editText.setText(TPConfig.muteClients.get(itemIndex));
            }
            builder.setTitle(R.string.config_mute_clients);
            builder.setMessage(R.string.config_mute_clients_message);
            builder.setIcon(MenuItemFactory.createIcon(activity, EntypoIcon.COG, 32, TPConfig.funcColorConfig));
        }   break;
        }

        // OK is also given its real handler after show(), so a failed check can return without
        // saving anything.
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setNegativeButton(R.string.common_cancel, null);

        final AlertDialogWrapper dialog = builder.create();
        
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each time the field gains focus, the window is asked to keep the soft keyboard
                // visible.
                if(hasFocus) {
                    dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Checks run in order, and each failure returns without saving. Empty text fails
                // silently. Text containing a comma fails with a toast. A user entry without a
                // leading '@' also fails with a toast. For example, "spam,ads" is rejected, and
                // for users "alice" fails while "@alice" passes.
                String newText = editText.getText().toString();
                if(newText.length() == 0) {
                    return;
                }

                if(newText.contains(",")) {
                    Toast.makeText(activity, R.string.cannot_include_comma_in_mute, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if(muteType == MuteType.MUTE_TYPE_USER) {
                    if(!newText.startsWith("@")) {
                        Toast.makeText(activity, "The user name must start with '@'", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                
                // An edit replaces the entry in place by index, and an addition appends to the
                // end; no check for duplicates is made.
                switch(muteType) {
                case MUTE_TYPE_USER:
                    if(itemIndex >= 0) {
                        TPConfig.muteUsers.set(itemIndex, newText);
                        // For users, the lookup set is updated too. On an edit, every current list
                        // entry is added to it; on an addition, only the new name is added.
                        TPConfig.muteUsersSet.addAll(TPConfig.muteUsers);
                    }else {
                        TPConfig.muteUsers.add(newText);
                        TPConfig.muteUsersSet.add(newText);
                    }
                    break;
                    
                case MUTE_TYPE_WORD:
                    if(itemIndex >= 0) {
                        TPConfig.muteWords.set(itemIndex, newText);
                    }else {
                        TPConfig.muteWords.add(newText);
                    }
                    break;
                    
                case MUTE_TYPE_CLIENT:
                    if(itemIndex >= 0) {
                        TPConfig.muteClients.set(itemIndex, newText);
                    }else {
                        TPConfig.muteClients.add(newText);
                    }
                    break;
                }
                
                // 保存
                TPConfig.save(activity);
                // The save comes before the load, so the load reads back the change just made
                // before the row and dialog are refreshed.
                TPConfig.load(activity);
                
                // ミュートタイトル更新
                mySetMuteTitle(muteType, pref);
                // The list dialog is rebuilt only if one has been shown; the edit dialog itself is
                // closed last.
                if(mCurrentMuteDialog != null) {
                    mCurrentMuteDialog.dismiss(); // 選択・編集ダイアログを閉じてから再表示
                    showMuteConfigDialog(muteType, pref); // 更新したので再表示
                }
                dialog.dismiss();
            }
        });
    }
    
	/**
	 * Shows the menu for one entry, with the entry's text as its title and two items: edit at
	 * position 0 and delete at position 1. itemIndex must be a valid index in the chosen list,
	 * since the title is read by that index.
	 */
	protected void showMuteMenu(final MuteType muteType, final int itemIndex, final PreferenceScreen pref) {
		final Activity activity = getActivity();
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        
        switch(muteType) {
        case MUTE_TYPE_USER:
        	builder.setTitle(TPConfig.muteUsers.get(itemIndex));
            break;
            
        case MUTE_TYPE_WORD:
        	builder.setTitle(TPConfig.muteWords.get(itemIndex));
            break;
            
        case MUTE_TYPE_CLIENT:
        	builder.setTitle(TPConfig.muteClients.get(itemIndex));
            break;
        }

        builder.setItems(new CharSequence[] {
                getString(R.string.config_mute_edit),
                getString(R.string.config_mute_delete)
                }
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    // 編集
                    showMuteEditDialog(muteType, itemIndex, pref);
                }else {
                    // 削除
                    switch(muteType) {
                    case MUTE_TYPE_USER:
                        // remove(int) drops the entry at that index and shifts later entries down
                        // by one, which is why the list dialog is rebuilt after a delete.
                        TPConfig.muteUsers.remove(itemIndex);
                        break;
                        
                    case MUTE_TYPE_WORD:
                        TPConfig.muteWords.remove(itemIndex);
                        break;
                        
                    case MUTE_TYPE_CLIENT:
                        TPConfig.muteClients.remove(itemIndex);
                        break;
                    }
                    
                    // 保存
                    TPConfig.save(activity);
                    // As with edits, the change is saved and reloaded, the row is retitled, and
                    // the list dialog is rebuilt so positions match the shortened list.
                    TPConfig.load(activity);
                        
                    // ミュートタイトル更新
                    mySetMuteTitle(muteType, pref);
                    if(mCurrentMuteDialog != null) {
                        mCurrentMuteDialog.dismiss(); // 選択・編集ダイアログを閉じてから再表示
                        showMuteConfigDialog(muteType, pref); // 削除したので再表示
                    }
                }
            }
        })
        .setPositiveButton(R.string.common_cancel, null)
        .show();
    }
}

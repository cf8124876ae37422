/*
 * Form for creating a Twitter user list or editing an existing one; the TARGET_LIST_ID extra
 * chooses which, with -1 meaning create. onCreate wires the description counter and the save
 * button, then clears the fields with doRender. When editing, loadList fetches the list on an IO
 * thread and renders it on the main thread. saveList sends a create or an update and returns the
 * resulting list id as LIST_ID with RESULT_OK. Field text and the loaded flag survive recreation
 * through the instance-state bundle.
 */
package com.fennoria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.rx.SingleWithTwitterInstance;
import com.fennoria.rx.TPRxUtil;
import com.fennoria.rx.TPRxUtilPack;
import com.fennoria.ui.compose.ComposeActivityBase;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterTextUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.UserList;

public class ListEditActivity extends AppCompatActivity {

    /**
     * Set only after a successful load; doRender reads it, and null renders an empty form.
     */
    public UserList mLoadedUserList = null;
    private long mAccountId = -1;
    private long mTargetListId = -1;
    /**
     * Saved as LIST_LOADED so a recreated activity does not fetch again and overwrite the field
     * text restored in onRestoreInstanceState.
     */
    private boolean mListLoaded = false;
    /**
     * Collects the load and save subscriptions; onDestroy disposes them so a request still running
     * cannot call back into a destroyed activity.
     */
    final io.reactivex.disposables.CompositeDisposable compositeDisposable = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Copies the loaded list into the form, or blanks both text fields when none is loaded; the
     * privacy radio buttons keep their current state when the list is null.
     */
    private void doRender() {

        UserList list = mLoadedUserList;

        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        nameEdit.setText((list == null) ? "" : list.getName());
        EditText descriptionEdit = (EditText) findViewById(R.id.description_edit);
        descriptionEdit.setText((list == null) ? "" : list.getDescription());
        doUpdateDescriptionText();

        if (list != null) {
            if (list.isPublic()) {
                RadioButton privacyPublic = (RadioButton) findViewById(R.id.privacy_public);
                privacyPublic.setChecked(true);
            } else {
                RadioButton privacyPrivate = (RadioButton) findViewById(R.id.privacy_private);
                privacyPrivate.setChecked(true);
            }
        }
    }

    private void doUpdateDescriptionText() {
        // 説明文の字数表示更新
        String descriptionText = ((EditText) findViewById(R.id.description_edit)).getText().toString();
        int length = TwitterTextUtil.getTweetLength(descriptionText);

        // Remaining count against a limit of 100 as measured by TwitterTextUtil, e.g. a
        // description counted as 30 shows [70] and one counted as 105 shows [-5].
        int remainingLength = 100 - length;
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        descriptionTextView.setText(getString(R.string.list_description_text) + " [" + remainingLength + "]");

    }

    /**
     * Fetches the target list on an IO thread. The progress dialog opens at subscription, and
     * doOnEvent closes it on the main thread for both success and error, before the subscriber
     * runs.
     */
    private void loadList() {
        TPRxUtilPack progressDialog = new TPRxUtilPack();
        io.reactivex.disposables.Disposable disposable = new SingleWithTwitterInstance(this).<UserList>create(mAccountId, (emitter, twitter) -> {
            emitter.onSuccess(
                    twitter.showUserList(mTargetListId)
            );
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) disposable1 -> {
                    progressDialog.showProgressDialog(this, "Loading...");
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnEvent((io.reactivex.functions.BiConsumer<UserList, Throwable>) (list, throwable) -> {
                    progressDialog.closeProgressDialog();
                }).subscribe(list -> {
                    // A null result is reported like an error, and the form keeps whatever it
                    // showed.
                    if (list == null) {
                        Toast.makeText(this, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                    } else {
                        mLoadedUserList = list;
                        mListLoaded = true;
                        doRender();
                    }
                }, throwable -> {
                    DebugLog.logErrorWithCallerException(throwable);
                    Toast.makeText(this, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
                });
        compositeDisposable.add(disposable);
    }

    private void saveList() {
        TPRxUtilPack progressDialog = new TPRxUtilPack();
        // Name, description and privacy are read from the views inside the request body, and the
        // same mTargetListId check as elsewhere chooses createUserList or updateUserList.
        io.reactivex.disposables.Disposable disposable = new SingleWithTwitterInstance(this).<UserList>create(mAccountId, (emitter, twitter) -> {
            DebugLog.traceWithCaller("saveList start");
            String name = ((EditText) findViewById(R.id.name_edit)).getText().toString();
            String description = ((EditText) findViewById(R.id.description_edit)).getText().toString();
            boolean privacyPublic = ((RadioButton) findViewById(R.id.privacy_public)).isChecked();

            if (mTargetListId == -1) {
                // 新規作成
                emitter.onSuccess(
                        twitter.createUserList(name, privacyPublic, description)
                );
            } else {
                // 編集
                emitter.onSuccess(
                        twitter.updateUserList(mTargetListId, name, privacyPublic, description)
                );
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) disposable1 -> {
                    progressDialog.showProgressDialog(this, "Sending...");
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnEvent((io.reactivex.functions.BiConsumer<UserList, Throwable>) (list, throwable) -> {
                    progressDialog.closeProgressDialog();
                }).subscribe(list -> {
                    // The -1 check picks the created or edited message; the id of the new or
                    // edited list goes back to the caller as LIST_ID.
                    if (mTargetListId == -1) {
                        Toast.makeText(this, R.string.list_created, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.list_edited, Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("LIST_ID", list.getId());
                    setResult(RESULT_OK, intent);
                    finish();
                }, throwable -> {
                    // On failure the activity stays open with the form intact, so the user can
                    // press Save again.
                    TPRxUtil.showCommonTwitterErrorMessageToast(this, throwable);
                });
        compositeDisposable.add(disposable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both calls come before super.onCreate and setContentView, so whatever they set is in
        // place when the layout is inflated.
        TPUtil.myInitApplicationConfigForAllView(this);
        TPUtil.mySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_edit);

        // 編集対象リストIDの取り込み (-1なら新規作成として動作)
        Intent intent = getIntent();
        // Without extras both ids stay -1, so the screen works as a create form.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mTargetListId = bundle.getLong("TARGET_LIST_ID", -1);
            mAccountId = bundle.getLong("ACCOUNT_ID", -1);
        }

        // 説明文欄のリサイズキーボード対策
        EditText editText = (EditText) findViewById(R.id.description_edit);
        // The description field also gets a 1000-character input cap. The limit of 100 is enforced
        // only by the save button, so a longer description shows a negative counter rather than
        // being cut.
        ComposeActivityBase.mySetImeLandscapeFix(editText);

        // 入力字数制限の挿入
        ComposeActivityBase.setEditMaxLength(editText, 1000);

        // カーソルをリスト名入力へ
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        nameEdit.requestFocus();

        // 字数カウンタのリアルタイム更新
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including the setText calls from doRender and from state restore,
                // recomputes the remaining count.
                doUpdateDescriptionText();
            }
        });

        // リスト作成・編集ボタンが押された時の処理
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save is refused when the description counts over 100 or the name is empty. Only
                // an empty string fails the name check, so a name made only of spaces is sent as
                // is.
                if (TwitterTextUtil.getTweetLength(((EditText) findViewById(R.id.description_edit)).getText().toString()) > 100) {
                    // 100文字を超えている
                    Toast.makeText(ListEditActivity.this, R.string.list_description_length_error, Toast.LENGTH_SHORT).show();

                    return;
                }

                String name = ((EditText) findViewById(R.id.name_edit)).getText().toString();
                if (name.length() == 0) {
                    // リスト名の指定がない
                    Toast.makeText(ListEditActivity.this, R.string.no_list_name_error, Toast.LENGTH_SHORT).show();

                    return;
                }

                // save
                saveList();
            }
        });

        // Starts from a blank form. When editing, loadList fills it in later. On recreation,
        // onRestoreInstanceState runs after onCreate and puts the saved text back.
        doRender();

        // リスト取得
        if (savedInstanceState != null) {
            mListLoaded = savedInstanceState.getBoolean("LIST_LOADED", false);
        }
        // Loads only when editing an existing list and no earlier instance of this screen has
        // already loaded it.
        if (mTargetListId != -1 && !mListLoaded) {
            loadList();
        }
    }

    @Override
    protected void onDestroy() {
        compositeDisposable.dispose();

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        DebugLog.logInfo("ListEditActivity: onRestoreInstanceState");

        // 各EditTextに保存済みの文字列を復元
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        if (nameEdit != null) {
            // Keys match those written in onSaveInstanceState; a missing key gives null and leaves
            // the field unchanged.
            String name = savedInstanceState.getString("NAME_EDIT_TEXT");
            if (name != null) {
                nameEdit.setText(name);
            }
        }
        EditText descriptionEdit = (EditText) findViewById(R.id.description_edit);
        if (descriptionEdit != null) {
            String description = savedInstanceState.getString("DESCRIPTION_EDIT_TEXT");
            if (description != null) {
                descriptionEdit.setText(description);
            }
        }
        // Refreshes the counter even when no description text was saved.
        doUpdateDescriptionText();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        DebugLog.logInfo("ListEditActivity: onSaveInstanceState");

        outState.putBoolean("LIST_LOADED", mListLoaded);

        // 各EditTextの状態を一時保存
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        if (nameEdit != null) {
            outState.putString("NAME_EDIT_TEXT", nameEdit.getText().toString());
        }
        EditText descriptionEdit = (EditText) findViewById(R.id.description_edit);
        if (descriptionEdit != null) {
            outState.putString("DESCRIPTION_EDIT_TEXT", descriptionEdit.getText().toString());
        }
    }

}

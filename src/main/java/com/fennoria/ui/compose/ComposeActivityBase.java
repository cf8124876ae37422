/*
 * Shared base for compose screens built around an EditText with id body_edit. It registers itself
 * as that field's TextWatcher, so each edit calls the subclass's doUpdateTitle. It also saves and
 * restores the body text and selection across instance state, and routes Back, Menu and
 * options-menu actions. An external picker activity is launched for a result whose returned string
 * replaces the current selection. Returning from the config screen reloads TPConfig before the
 * views that depend on it are refreshed. Subclasses supply the title update, the initial-input
 * test and the picture callbacks.
 */
package com.fennoria.ui.compose;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fennoria.AccountLoadTaskUtil;
import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.ui.config.ConfigActivity;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.TPUtil;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.MenuItemFactory;

abstract public class ComposeActivityBase extends AppCompatActivity implements TextWatcher {

	/**
	 * Bound to the looper of the thread that creates the activity; used to post the delayed
	 * keyboard display after the picker returns.
	 */
	protected final Handler handler = new Handler();
	// ActionBarに表示するタイトル文字列
	protected CharSequence mBaseTitle = "";

	// アクションバーに表示する書き込み先アカウントのアイコンDrawable
	protected Drawable mCurrentAccountIconDrawable = null;

	/**
	 * Set by a Back key-down on this screen and cleared on every Back key-up, so a key-up whose
	 * key-down was not seen here does nothing.
	 */
	private boolean _lastBackKeyDown = false;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which dispatchKeyEvent
	 * checks.
	 */
	private Menu mainMenu;

	/**
	 * Static, so once the user declines the download, every instance skips the dialog for the rest
	 * of the process.
	 */
	static private boolean mEmojiMushroomConfirmed = false;
	/**
	 * Request codes paired with the cases in onActivityResult.
	 */
	static final private int REQUEST_MUSH = 1001;
	static final private int REQUEST_MARKET = 1002;
	static final private int REQUEST_CONFIG_ACTIVITY = 3001;
	static final private String REPLACE_KEY = "replace_key";		// 絵文字マッシュルームから受け取るボディテキスト先
	/**
	 * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState.
	 */
	static final private String BODY_EDIT_TEXT_KEY = "BODY_EDIT_TEXT";
	static final private String BODY_EDIT_SELECTION_START_KEY = "BODY_EDIT_SELECTION_START";
	static final private String BODY_EDIT_SELECTION_END_KEY = "BODY_EDIT_SELECTION_END";

	/**
	 * doUpdateTitle runs on each body text change, after state restore and after returning from
	 * config; isInitialInputState decides whether Back closes without asking.
	 */
	abstract protected void doUpdateTitle();
	abstract protected boolean isInitialInputState();
	abstract public void onChangedSelectedPicture();
	abstract protected void onAfterPictureGotOrTaken(Uri uri);


	/**
	 * 書き込み画面用バージョン文字列を作成する
	 */
	public static String makeVersionText(final Activity activity) {
		// バージョン文字列の取得
		String versionCode = "?";
		// The placeholders stay when the package lookup fails. Example: versionName 2.1.0 and
		// versionCode 42 give the app name plus " v2.1.0/r42", followed by the manufacturer, model
		// and OS release, each after a slash.
		String versionName = "x.x.x";
		PackageInfo packageInfo = null;
		try {
			final PackageManager packageManager = activity.getPackageManager();
			packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logErrorWithException(e);
		}
		if (packageInfo != null) {
			versionCode = String.valueOf(packageInfo.versionCode);
			versionName = packageInfo.versionName;
		}
		
		String text = "";
		text += activity.getString(R.string.app_name);
		text += " v"+versionName+"/r"+versionCode;
		text += "/"+Build.MANUFACTURER;
		text += "/"+Build.MODEL;
		text += "/"+Build.VERSION.RELEASE;
		return text;
	}


    /**
     * Below API 16 this replaces the field's whole IME option value with the two flags, so any
     * action set earlier is dropped.
     */
    public static void mySetImeLandscapeFix(EditText tweetBodyEdit) {
        // Jelly Bean 未満では横画面でのフルスクリーン入力を抑止する
        if (Build.VERSION.SDK_INT < 16) {
            tweetBodyEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        }
    }

    /**
     * Chooses the light or dark action bar style from the configured theme; setTheme must run
     * before views are inflated for them to use it.
     */
    public static void mySetTheme(Context context) {
		if (ThemeColor.isLightTheme(TPConfig.theme)) {
            context.setTheme(R.style.MyAppThemeActionBar_Light);
        } else {
            context.setTheme(R.style.MyAppThemeActionBar_Black);
        }
	}

	/**
	 * editTextのInputExtras Bundleに「EmojiIME素材から文字列を保持可能か」を指定する.
	 */
	private void setAllowEmojiToEditText(EditText editText, boolean allowEmoji) {
		// Passing true makes the view create the extras bundle if it has none; the flag is then
		// available to an IME that reads these extras.
		final Bundle extras = editText.getInputExtras(true);
		if (extras != null) {
			extras.putBoolean("allowEmoji", allowEmoji);
		}
	}


	/**
	 * Replaces every existing input filter with a single length limit.
	 */
	public static void setEditMaxLength(EditText editText, int length) {
		editText.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(length)
		});
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * メニューキーが離された場合はオーバーフローメニューを開く
	 */
	@Override public final boolean dispatchKeyEvent(KeyEvent event) {
		// A Menu key-up opens the overflow item and is consumed even when mainMenu is still null;
		// every other event, including Menu key-down, goes to the default dispatch.
		int keyCode = event.getKeyCode();
		boolean res;
		
		if (event.getAction() == KeyEvent.ACTION_UP
		&& keyCode == KeyEvent.KEYCODE_MENU) {
			if (mainMenu != null){
				mainMenu.performIdentifierAction(R.id.overflow_options, 0);		// fake menu
			}
			res = true;
		} else {
			res = super.dispatchKeyEvent(event);
		}

		return res;
	}

	@Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;

		// Back key-down is always consumed so the default handling cannot finish the activity;
		// whether to close is decided on key-up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			_lastBackKeyDown = true;
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	@Override public final boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// この画面で戻るキーが押されていた場合のみ終了処理を行う
			if (_lastBackKeyDown) {
				// Untouched input closes at once; otherwise the user must confirm.
				if (isInitialInputState()) {
					finish();
				} else {
					onFinishBackKey();
				}
			}
			_lastBackKeyDown = false;
			res = true;
		} else {
			res = super.onKeyUp(keyCode, event);
		}

		return res;
	}

	/**
	 * 戻るキーで閉じる前に確認する
	 */
	protected void onFinishBackKey() {
		// Only the positive button finishes; the neutral button just dismisses the dialog.
		new AlertDialogWrapper.BuilderWrapper(this)
		.setTitle(R.string.write_view_finish_confirm_title)
		.setMessage(R.string.write_view_finish_confirm_message)
		.setPositiveButton(R.string.common_yes
				, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}})
		.setNeutralButton(R.string.common_no, null)
		.show();
	}


	protected void bodyEditCommonSetup() {
		// Requires the layout to contain body_edit, which is not null-checked here. Registering
		// this class as the watcher is what drives doUpdateTitle on each edit.
		final EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
		bodyEdit.addTextChangedListener(this);
		if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Android 4.1-4.3: use a software layer
			TPUtil.setViewLayerTypeToSoftware(bodyEdit);
		}
		App.setAppTypeface(bodyEdit);
	}



	/**
	 * オプションメニュー作成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DebugLog.logInfo("WriteViewBase.onCreateOptionsMenu");

		// Keeping the menu reference lets the hardware Menu key open the overflow item.
		getMenuInflater().inflate(R.menu.create_activity_menu, menu);
		
		mainMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    @TargetApi(11)
    public boolean onPrepareOptionsMenu(Menu menu) {
        DebugLog.logDebug("onPrepareOptionsMenu");

        // オーバーフローアイコンをテーマに合わせる
        if (ThemeColor.isLightTheme(TPConfig.theme)) {
            menu.findItem(R.id.overflow_options).setIcon(R.drawable.ic_action_overflow_light);
        } else {
            menu.findItem(R.id.overflow_options).setIcon(R.drawable.ic_action_overflow_dark);
        }
        menu.findItem(R.id.menu_config).setIcon(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.TOOLS, 32, TPConfig.funcColorConfig));
        menu.findItem(R.id.menu_add_link).setIcon(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.LINK, 32, TPConfig.funcColorConfig));
        menu.findItem(R.id.menu_version).setIcon(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.INFO, 32, TPConfig.funcColorConfig)).setTitle(makeVersionText(this));
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * オプションメニュー選択イベント
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		DebugLog.logDebug("WriteViewBase.onOptionsItemSelected");

		// A null item is reported as not handled.
		if (menuItem == null) {
			return false;
		}
		
		if (menuItem.getItemId() == R.id.menu_config) {
			// 設定画面へ遷移
			showConfigActivityForWriteView();
			return true;
		}
		
		if (menuItem.getItemId() == R.id.menu_add_link) {
			// アプリのリンクをつぶやくウインドウに入れる
			EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
			if (bodyEdit != null) {
				// Appended at the end of the text, whatever the cursor position.
				bodyEdit.append(" FennoRia https://play.google.com/store/apps/details?id=com.fennoria.classic&referrer=tw");
			}
			return true;
		}
		
		if (menuItem.getItemId() == R.id.menu_version) {
			// バージョン文字列をつぶやくウインドウに入れる
			EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
			if (bodyEdit != null) {
				final String text = makeVersionText(this);
				// Appends a space plus the same string shown as the version item's title.
				bodyEdit.append(" " + text);
			}
			return true;
		}
		
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * 他のアクティビティからの戻り (コンフィグ画面など)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_MUSH:
			// Needs an OK result with extras; otherwise it falls through to break with no change.
			if (resultCode == RESULT_OK && data != null) {
				final Bundle extras = data.getExtras();
				if (extras != null) {
					String replacement = extras.getString(REPLACE_KEY);
					
					final EditText editText = (EditText) findViewById(R.id.body_edit);
					int start = editText.getSelectionStart();
					int end = editText.getSelectionEnd();

					Editable editableText = editText.getText();
					// Selection ends may arrive in either order, so min and max give a forward
					// range; an empty selection inserts at the cursor. The replacement must be
					// non-null, since its length is taken.
					editableText.replace(Math.min(start, end), Math.max(start, end), replacement, 0, replacement.length());

					// 少し遅らせてソフトキーボードを表示する
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							DebugLog.logDebug("onActivityResult: showSoftInput");
							// The view is looked up again when the runnable fires 200 ms later.
							final EditText editText = (EditText) findViewById(R.id.body_edit);
							TPUtil.showSoftKeyboard(ComposeActivityBase.this, editText);
						}
					}, 200);
					return;
				}
			}
			break;
			
		case REQUEST_CONFIG_ACTIVITY:
			// コンフィグ画面から戻ってきた
			onConfigActivityResult();
			break;

		}
	}

	/**
	 * コンフィグ画面から戻ってきたときの処理を記述
	 */
	protected void onConfigActivityResult() {
		// TPConfig is reloaded first because each following step reads it.
		TPConfig.load(this.getApplicationContext());
		setAllowEmojiToEditText();
		setMushroomButtonVisibility();
		// This also invalidates the options menu, so the menu icon colors are refreshed.
		setTweetButtonVisibility();
		mySetBodyEditFontSize();
		doUpdateTitle();
	}
	
    /**
     * ActionBarアカウントアイコンロード用
     */
	class LoadTwitterAccountIconForActionBarTask extends DialogAsyncTask<String/*Twitter ID*/, Void, Drawable> {
		/**
		 * Only the first id is used. The icon is loaded at size 36 through the current account's
		 * Twitter instance, falls back to a user glyph, and is rounded when configured.
		 */
		@Override protected Drawable doInBackground(String... twitterIds) {
			String twitterId = twitterIds[0];

			final ComposeActivityBase activity = ComposeActivityBase.this;
			Drawable drawable = AccountLoadTaskUtil.loadTwitterAccountIconDrawable(activity, AccountUtil.getTwitterInstance(activity), twitterId, 36, null);
			if (drawable == null) {
				drawable = MenuItemFactory.createIcon(activity, iconfont.EntypoIcon.USER, 32);
			}
			return ImageLoader.roundDrawable(activity, drawable, TPConfig.useRoundedThumbnail);
		}

		@Override protected void onPostExecute(Drawable drawable) {
			// 成功していたらActionBarに設定する
			if (drawable != null) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setLogo(drawable);
				}

				// キャッシュする
				mCurrentAccountIconDrawable = drawable;
			}
			super.onPostExecute(drawable);
		}
	}


	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.logInfo("WriteViewBase: onSaveInstanceState");
		
		// 画面上のビューの状態(本文エディット関連)を保存
		final EditText editText = (EditText) findViewById(R.id.body_edit);
		// Text and selection are stored under separate keys; both are skipped when the view is
		// absent.
		if (editText != null) {
			final String bodyText = editText.getText().toString();
			outState.putString(BODY_EDIT_TEXT_KEY, bodyText);
		}
		if (editText != null) {
			final int selectionStart = editText.getSelectionStart();
			final int selectionEnd   = editText.getSelectionEnd();
			outState.putInt(BODY_EDIT_SELECTION_START_KEY, selectionStart);
			outState.putInt(BODY_EDIT_SELECTION_END_KEY, selectionEnd);
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.logInfo("WriteViewBase: onRestoreInstanceState");
		
		// 画面上のビューの状態を復帰
		final EditText editText = (EditText) findViewById(R.id.body_edit);
		if (editText != null) {
			final String bodyText = savedInstanceState.getString(BODY_EDIT_TEXT_KEY);
			if (bodyText != null) {
				editText.setText(bodyText);
			}
		}
		if (editText != null) {
			// The text is restored first so the saved indices fall within it. A -1 default means
			// nothing was saved, and the selection is then left alone.
			final int selectionStart = savedInstanceState.getInt(BODY_EDIT_SELECTION_START_KEY, -1);
			final int selectionEnd   = savedInstanceState.getInt(BODY_EDIT_SELECTION_END_KEY, -1);
			if (selectionStart >= 0 && selectionEnd >= 0) {
				editText.setSelection(selectionStart, selectionEnd);
			}
		}

		// Called explicitly so the title is current even when no text was saved.
		doUpdateTitle();
	}


	/**
	 * マッシュルームボタンのクリックイベント
	 */
	protected final View.OnClickListener mushButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dialog shows only when the picker app is absent and the user has not already
			// chosen to continue without it. Choosing No still opens the picker intent and sets
			// the static flag.
			if (!TPUtil.isEmojiMushroomAppInstalled(getApplicationContext())
			&& !mEmojiMushroomConfirmed) {
				new AlertDialogWrapper.BuilderWrapper(ComposeActivityBase.this)
				.setTitle(R.string.emojipicker_guide_dialog_title)
				.setIcon(R.drawable.twemoji_1f603)
				.setMessage(getString(R.string.emojipicker_guide_dialog_message, "Google Play Store"))
				.setPositiveButton(R.string.emojipicker_guide_dialog_download
						, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The store is opened under REQUEST_MARKET, which has no case in
							// onActivityResult, so returning from it changes nothing here.
							startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fennoria.emojipicker4t"))
							, REQUEST_MARKET);
						} catch (Exception e) {
							DebugLog.logErrorWithException(e);
						}
					}})
				.setNeutralButton(R.string.common_no
						, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						openMushroom();
						mEmojiMushroomConfirmed = true;
					}})
				.show();
			} else {
				openMushroom();
			}
		}
    };
	
	protected final void openMushroom() {
		// Simeji を起動
		try {
			// Any activity handling this action gets an empty string under REPLACE_KEY, and the
			// result is read from the same key in onActivityResult. If no activity handles it, a
			// toast is shown.
			Intent mush = new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT");
			mush.putExtra(REPLACE_KEY, "");
			startActivityForResult(mush, REQUEST_MUSH);
		} catch (ActivityNotFoundException e) {
			DebugLog.logErrorWithException(e);
			Toast.makeText(this, R.string.write_view_no_mushroom_app, Toast.LENGTH_LONG).show();
		} catch (NullPointerException e) {
			DebugLog.logErrorWithException(e);
		}
	}
	
	/**
	 * エディットテキストのエモジ文字列可を設定する
	 */
	protected void setAllowEmojiToEditText() {
		final EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
		if (bodyEdit != null) {
			// The setting is read from TPConfig each time, so after a reload this reflects the new
			// config.
			boolean allowEmoji = TPConfig.isShowEmojiIME(this.getApplicationContext());
			setAllowEmojiToEditText(bodyEdit, allowEmoji);
		}
	}


	/**
	 * マッシュルームボタンの表示可否を設定する
	 */
	protected void setMushroomButtonVisibility() {
		// マッシュルーム
		final ImageButton mushButtonTop = (ImageButton) findViewById(R.id.mush_button_top);

		SharedPreferences pref = TPConfig.getSharedPreferences(this);
		// The button shows unless the preference is explicitly false; GONE also frees its layout
		// space. The layout must contain mush_button_top.
		boolean showButton = pref.getBoolean("ShowMushroomButton", true);
		if (showButton) {
			mushButtonTop.setVisibility(View.VISIBLE);
		} else {
			mushButtonTop.setVisibility(View.GONE);
		}
	}

	/**
	 * 上部ツイートボタンの表示可否を設定する
	 */
	protected void setTweetButtonVisibility() {
		// ツイートボタン(一番上にあるもの)
		final Button submitButtonTop = (Button) findViewById(R.id.submit_button_top);
		
		// ActionBarのツイートボタンが有効のときは消す
		SharedPreferences pref = TPConfig.getSharedPreferences(this);
		// Defaults to false, so the top button shows unless the action bar tweet button is
		// enabled.
		boolean actionBarTweetButton = pref.getBoolean("ShowActionbarTweetButton", false);
		if (actionBarTweetButton) {
			submitButtonTop.setVisibility(View.GONE);		// ボタンを消す
		} else {
			submitButtonTop.setVisibility(View.VISIBLE);
		}
		
		// オプションメニューを再作成する
		supportInvalidateOptionsMenu();
	}


	/**
	 * 本文テキストエディット領域のフォントを設定する
	 */
	protected void mySetBodyEditFontSize() {
		// Scales an 18 sp base by the percent setting, e.g. 120 gives 18 × 120 / 100 = 21.6 sp;
		// setTextSize(float) takes scaled pixels.
		final float newFontSize = 18.0f * (float)TPConfig.tweetFontSize / 100;
		EditText bodyEdit = (EditText) findViewById(R.id.body_edit);
		if (bodyEdit != null) {
			bodyEdit.setTextSize(newFontSize);
		}
	}


	/**
	 * ボタンのテキストのフォントをHoloテーマに設定する
	 */
	protected void mySetButtonTextSizeForHoloTheme(int[] buttonIds) {
		// Applies only on API 11 and above; ids that resolve to no Button are skipped.
		if (Build.VERSION.SDK_INT >= 11) {
			for(int buttonId : buttonIds) {
				Button button = (Button) findViewById(buttonId);
				if (button != null) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
				}
			}
		}
	}

	/**
	 * コンフィグ画面を開く
	 */
	protected void showConfigActivityForWriteView() {
		// 設定画面へ遷移
		Intent newIntent = new Intent(this, ConfigActivity.class);
		// The result returns to onActivityResult under REQUEST_CONFIG_ACTIVITY, which triggers
		// onConfigActivityResult.
		newIntent.putExtra("ConfigMode", 2);
		startActivityForResult(newIntent, REQUEST_CONFIG_ACTIVITY);
	}


	/**
	 * Only onTextChanged acts; the other two callbacks are required by TextWatcher.
	 */
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 文字カウントの変更
		doUpdateTitle();
	}
	@Override public void afterTextChanged(Editable s) {
	}


	/**
	 * Returns true only when a non-empty BODY string was put into editText with the cursor moved
	 * to its end; null extras or an empty body return false and leave the field untouched.
	 */
	protected boolean setDefaultBodyFromExtras(final EditText editText, final Bundle extras) {
		if (extras == null) {
			return false;
		}

		// テキストが送りこまれてきた場合
		String bodyText = extras.getString("BODY");
		if (bodyText == null || bodyText.length() <= 0) {
			return false;
		}

		editText.setText(bodyText);
		try {
			// A failing cursor move is only logged; the text stays set and true is still returned.
			editText.setSelection(bodyText.length());
		} catch(IndexOutOfBoundsException e) {
			DebugLog.logWarnWithException(e);
		}
		return true;
	}
}

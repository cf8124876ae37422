/*
 * Static Android helpers shared across the app's screens. They cover startup configuration
 * (settings, locale, font sizes, label colors, custom typeface), theme and status-bar setup,
 * relative date text, Twitter status checks and intents, and icon lookup from the image caches.
 * They also handle package-install checks, preference export, per-account cache files in internal
 * storage, GIF animation detection, and small view and keyboard tweaks. The class keeps no state
 * of its own; it reads and writes static fields of App, TPConfig and FontSize. TPConfig.load must
 * run before the theme, locale, date and RecyclerView helpers read its fields.
 */
package com.fennoria.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import iconfont.IconicFontDrawable;
import iconfont.Icon;
import com.fennoria.App;
import com.fennoria.FontSize;
import com.fennoria.ImageCache;
import com.fennoria.LabelColor;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.FennoRia;
import com.fennoria.db.RawDataUtil;
import com.fennoria.debug.Stats;
import com.fennoria.ui.ImageLoadTaskDelegate;
import com.fennoria.ui.MoviePlayerActivity;
import com.fennoria.ui.compose.TweetComposeActivity;

import quickaction.ActionItem;
import quickaction.ActionPopup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.IoUtil;
import jp.quasatro.util.StorageDirs;
import jp.quasatro.util.TextUtil;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public class TPUtil {
	
	/**
	 * Runs the startup steps in a fixed order. TPConfig.load comes first because applyLocale and
	 * FontSize.load read the TPConfig.locale and TPConfig.fontSizeList values it fills. Each step
	 * logs the milliseconds elapsed since t000, so the log shows the cumulative cost of each step.
	 */
	public static void myInitApplicationConfigForAllView(Context context) {
		long t000 = System.currentTimeMillis();
		DebugLog.logDebug("init app config start ------------------------------");
		
		// アプリ設定を読み込む
		TPConfig.load(context);
		DebugLog.logDebugElapsed("[{elapsed}ms] init app config: app-config loaded", t000);
		
		// ロケール設定
		applyLocale(context, TPConfig.locale);
		DebugLog.logDebugElapsed("[{elapsed}ms] init app config: set locale", t000);
		
		FontSize.load(TPConfig.fontSizeList);
		DebugLog.logDebugElapsed("[{elapsed}ms] init app config: font size setup done", t000);
		
		// ラベル色設定
		LabelColor.load(context, false);
		DebugLog.logDebugElapsed("[{elapsed}ms] init app config: label colors loaded", t000);

		// フォント設定読み込み
		SharedPreferences pref_ = TPConfig.getSharedPreferences(context);
		// The "FontPath" preference holds an absolute path to a user-chosen font file. If the key
		// is absent or the file is gone, App.sTypeface is reset to null.
		String fontPath = pref_.getString("FontPath", null);
		if (fontPath != null && new File(fontPath).exists()) {
			// Throwable is caught because a corrupt or unsupported font file can fail inside
			// createFromFile. On failure App.sTypeface keeps whatever value it had before, and
			// only a warning is logged.
			try {
				App.sTypeface = Typeface.createFromFile(fontPath);
			} catch (Throwable t) {
				DebugLog.logWarnWithException(t);
			}
		} else
			App.sTypeface = null;
		DebugLog.logDebugElapsed("[{elapsed}ms] init app config: font loaded", t000);
	}


	/**
	 * テーマ適用
	 * @param context
	 */
	public static void mySetTheme(Context context) {
		if (ThemeColor.isLightTheme(TPConfig.theme)) {
			context.setTheme(R.style.MyAppTheme_Light);
		} else {
			context.setTheme(R.style.MyAppTheme_Black);
		}
	}
	/**
	 * Same light/black choice as mySetTheme, but with the NoActionBar styles.
	 */
	public static void mySetThemeWithoutToolbar(Context context) {
		if (ThemeColor.isLightTheme(TPConfig.theme)) {
			context.setTheme(R.style.MyAppTheme_NoActionBar_Light);
		} else {
			context.setTheme(R.style.MyAppTheme_NoActionBar_Black);
		}
	}
	/**
	 * Same light/black choice, using the Toolbar styles.
	 */
	public static void mySetThemeWithToolbar(Context context) {
		if (ThemeColor.isLightTheme(TPConfig.theme)) {
			context.setTheme(R.style.MyToolbarAppTheme_Light);
		} else {
			context.setTheme(R.style.MyToolbarAppTheme_Black);
		}
	}
	/**
	 * Does nothing below API 21. On 21 and above it first sets the system-bar background flag,
	 * then sets the color through reflection, and any reflective failure is ignored.
	 */
	public static void setStatusBarColor(Window window, int color) {
        if(Build.VERSION.SDK_INT>=21){
            // The flag is cleared only when both bars would be opaque black. Example: color
            // 0xFF000000 with a black navigation bar clears the flag; any other status color, or a
            // non-black navigation bar, sets it.
            if(color == 0xFF000000 && window.getNavigationBarColor() == 0xFF000000){
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            try {
                Method m = Window.class.getMethod("setStatusBarColor", int.class);
                m.invoke(window, color);
            }catch (Exception e){}
        }
    }

	public static void showUser(Context context, long userId, String userScreenName, boolean isXAuth) {
		// Opens FennoRia on tab index 1 for userId. isXAuth is passed on as SHOW_PROFILE, and the
		// screen name as TARGET_DATA.
		Intent intent = FennoRia.createIntent(context, 1, userId);
		intent.putExtra("SHOW_PROFILE", isXAuth);
		intent.putExtra("TARGET_DATA", userScreenName);
		context.startActivity(intent);
	}


	/**
	 * Null status gives false. Otherwise it is true when twitter4j marks the status as retweeted
	 * by the current user, or when the status is a retweet whose user is myId.
	 */
	public static boolean isRetweetedByMe(Status status, long myId) {
		if (status == null) {
			return false;
		}
		if (status.isRetweetedByMe()) {
			return true;
		}
		if (status.isRetweet()) {
			// RTされたステータスの場合はRTしたユーザ情報を見る
			User user = status.getUser();
			if (user != null && myId == user.getId()) {
				return true;	// このステータスはRT済み
			}
		}
		return false;
	}
		
	/**
	 * Every message is logged as an error first. isDialog false shows a long toast; true shows an
	 * OK-only dialog. If the window is already gone (BadTokenException) or memory runs out, the
	 * dialog is skipped and only logged.
	 */
	public static void showErrorMessage(Context mContext, String message, boolean isDialog) {
		if (mContext == null) {
			DebugLog.warnWithCaller("mContext is null");
			return;
		}
		DebugLog.logError("showErrorMessage[" + message + "]");
		if (!isDialog) {
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		} else {
			AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(mContext);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.common_ok, null);
			try {
				builder.create().show();
			} catch (WindowManager.BadTokenException e) {
				DebugLog.logErrorWithException(e);
			} catch (OutOfMemoryError e) {
				DebugLog.logErrorWithException(e);
			}
		}
	}

	/**
	 * Only a TwitterException with HTTP status 403 on Retweet or AddFavorite is treated as a
	 * duplicate. Returns true only when a message was actually shown, so a null context gives
	 * false even on a 403. Other actions, codes or exception types also give false, leaving the
	 * caller to report them.
	 */
	public static boolean showDuplicateRetweetFavoriteErrorMessageIf403(Context context, Throwable t, MenuAction action, boolean isDialog) {
		
		// exception: 403 が返れば重複を意味する
		TwitterException te = (t instanceof TwitterException) ? ((TwitterException)t) : null;
		
		if(action == MenuAction.Retweet && te != null && te.getStatusCode() == 403) {
			// show message
				if (context != null) {
				String str = context.getString(R.string.cannot_retweet_duplicate_status);
				showErrorMessage(context, str, isDialog);
					return true;
				}
		} else if(action == MenuAction.AddFavorite && te != null && te.getStatusCode() == 403) {
			// show message
			if (context != null) {
				String str = context.getString(TPConfig.favOrLike(R.string.cannot_favorite_duplicate_status_favorite));
				showErrorMessage(context, str, isDialog);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Compares two different string literals, so it always returns false.
	 */
	public static boolean isFennoRiaFreeEdition() {
		return "com.fennoria.classic".equals("com.fennoria");
	}
	
	
	/**
	 * ロケール切替適用
	 * localeName が未設定の場合はデフォルトに戻す
	 * 
	 * @param localeNameOrig	"ja_JP"など
	 */
	public static void applyLocale(Context context, String localeNameOrig) {
		
		// 未設定の場合はデフォルトに戻す
		if(localeNameOrig == null || localeNameOrig.length()==0) {
			DebugLog.logDebug("applyLocale: no locale[" + localeNameOrig + "]");
			setDefaultLocale(context);
			return; // 完了
		}
		
		// Worked example: "ja_JP" has '_' at index 2, giving language "ja" and country "JP". Only
		// the first underscore splits, so "zh_CN_x" gives country "CN_x". A language-only value
		// such as "en" falls back to the default locale.
		String localeName = localeNameOrig;
		int index = localeName.indexOf('_');
		if(index == -1) {
			// ロケール文字列の記述ミスか言語のみの記述か
			DebugLog.logDebug("applyLocale: invalid locale[" + localeName + "]");
			setDefaultLocale(context);
			return; // 完了
		}
		
		String language = localeName.substring(0, index);
		String country = localeName.substring(index+1);
		
		DebugLog.logDebug("applyLocale: set locale[" + localeName + "], language[" + language + "], country[" + country + "]");
		
		setLocale(context, new Locale(language, country));
	}
	
	
	/**
	 * Restores App.sDefaultLocale only when it differs from the current JVM default. If
	 * App.sDefaultLocale is null the condition is true, but setLocale ignores null, so nothing
	 * changes.
	 */
	private static void setDefaultLocale(Context context) {
		if(App.sDefaultLocale == null || !App.sDefaultLocale.equals(Locale.getDefault())) {
			DebugLog.logDebug("applyLocale: set default locale[" + App.sDefaultLocale + "]");
			setLocale(context, App.sDefaultLocale);
		}
	}
	
	
	/**
	 * Sets both the JVM default locale and the resources configuration, so Locale-based formatters
	 * and resource lookups agree. The new Configuration carries only the locale. A null locale
	 * leaves everything unchanged.
	 */
	private static void setLocale(Context context, Locale locale) {
		if (locale != null) {
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, null);
		}
	}
	
	/**
	 * WebView Resume/Pause
	 * @param v_webView
	 * @param isResume	true:resume, false:pause
	 */
	public static void updateWebViewResumeState(WebView v_webView, boolean isResume) {
		// The reflective onResume/onPause call is tried first, and its failure is ignored so the
		// timer call still runs. resumeTimers and pauseTimers act on every WebView in the process,
		// not only on v_webView.
		if (isResume) {
			// resume
			DebugLog.logDebug("webview resume");
			try {
				// v_webView.onResume() と等価
				Class.forName("android.webkit.WebView").getMethod("onResume", (Class<?>[]) null).invoke(v_webView, (Object[]) null);
			}
			catch (Exception e) {
			}
			
			v_webView.resumeTimers();
			
		} else {
			// pause
			DebugLog.logDebug("webview pause");
			try {
				// v_webView.onPause() と等価
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class<?>[]) null).invoke(v_webView, (Object[]) null);
			}
			catch (Exception e) {
			}
			
			v_webView.pauseTimers();
		}
	}
	
	/**
	 * Turns dt into an age in whole seconds, truncated by integer division. A null date gives an
	 * empty string. API 21 and above use the context's time format; older levels use java.text
	 * formats.
	 */
	public static CharSequence myFormatDateText(Context activity, Date dt) {
		if (dt == null) {
			return "";
		} else {
			long dtlong = dt.getTime();
			// Clock skew can put dt slightly in the future. Such ages are clamped to 0 so the text
			// reads "0 minutes" rather than a negative value.
			long t = (System.currentTimeMillis() - dtlong) / 1000;
			if (t < 0) {
				// マイナスをそのまま表示せず0に丸める
				t = 0;
			}
			
			if (Build.VERSION.SDK_INT >= 21) {
				return formatDateTextAfterL(activity, dt, t);
			} else {
				return formatDateTextPreL(activity, dt, t);
			}
		}
	}
	
	private static CharSequence formatDateTextAfterL(Context context, Date dt, long t) {
		// Ages under 86400 seconds (24 hours) show the time plus a relative part. Ages of 86400 or
		// more show medium date plus time.
		if (t < 60 * 60 * 24) {
			// 24時間以内は分/時間で表現
			
			String timeText = android.text.format.DateFormat.getTimeFormat(context).format(dt);
			
			// Boundary trace: t=3600 takes the minute branch (60 minutes); t=3601 gives hour=1;
			// t=7200 gives 2 hours. A minute value of 0 or 1 uses the singular string; only
			// hour==1 uses the singular hour string.
			if (t <= 60 * 60) {
				long minute = t / 60;
				return timeText + " " + context.getString(minute <= 1 ? R.string.view_date_minute_ago : R.string.view_date_minutes_ago, minute);
				
			} else {
				long hour = t / 60 / 60;
				return timeText + " " + context.getString(hour == 1 ? R.string.view_date_hour_ago : R.string.view_date_hours_ago, hour);
			}
		}
		
		// 24時間を超えた場合は日付と時刻
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		return dateFormat.format(dt) + " " + timeFormat.format(dt);
	}
	
	/**
	 * Same thresholds and branches as formatDateTextAfterL. It uses the JVM default locale's SHORT
	 * time and MEDIUM date formats instead of the device 12/24-hour setting.
	 */
	private static CharSequence formatDateTextPreL(Context context, Date dt, long t) {
		if (t < 60 * 60 * 24) {
			// 24時間以内は分/時間で表現
			
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
			String timeText = df.format(dt);
			
			if (t <= 60 * 60) {
				long minute = t / 60;
				return timeText + " " + context.getString(minute <= 1 ? R.string.view_date_minute_ago : R.string.view_date_minutes_ago, minute);
				
			} else {
				long hour = t / 60 / 60;
				return timeText + " " + context.getString(hour == 1 ? R.string.view_date_hour_ago : R.string.view_date_hours_ago, hour);
			}
		}
		
		// 24時間を超えた場合は日付と時刻
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		return df.format(dt);
	}
	
		
	/**
	 * Compares two different string literals, so it always returns false.
	 */
	public static boolean isApiLevelModern() {
		return "old".equals("modern");
	}

	/**
	 * 通知アイコン取得
	 * 
	 * @return
	 */
	static public int getNotificationIconRes() {
        if(Build.VERSION.SDK_INT >= 21){
            return R.drawable.ic_launcher;
        }
		return R.drawable.ic_launcher_mini;
	}
	
	/**
	 * メニューアイコン用リソースを取得
	 * 
	 * @param context
	 * @param user
	 * @return
	 */
	public static Drawable getUserIconForMenuFromCache(Context context, User user) {
		String imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user);
		if (imageUrl == null) {
			DebugLog.logDebug("getUserIconForMenuFromCache: no image url");
			return null;
		}
		
		return getImageThumbnailIconForMenuFromCache(context, imageUrl);
	}
	
	/**
	 * サムネイルアイコン(32dp)を取得
	 * 
	 * @return 取得に失敗した場合は null
	 */
	public static Drawable getImageThumbnailIconForMenuFromCache(Context context, String imageUrl) {
		// get original bitmap object
		Bitmap bmp = _getImageFromMemoryOrFileCache(context, imageUrl);
		if (bmp == null) {
			DebugLog.logDebug("getUserIconForMenuFromCache: no cache found[" + imageUrl + "]");
			return null;
		}
		
		// resize fixed size for menu icon
		bmp = getResizedImageForMenuItemIcon(context, bmp, 32);
		if (bmp != null) {
			DebugLog.logDebug("getUserIconForMenuFromCache: found");
			return new BitmapDrawable(context.getResources(), bmp);
		} else
			return null;
	}

	/**
	 * Lookup order, first hit wins: the memory cache under url + ":cut", then the memory cache
	 * under the plain url, then the local cache file. Returns null if all three miss.
	 */
	private static Bitmap _getImageFromMemoryOrFileCache(Context context, String imageUrl) {
		// メモリキャッシュ
		Bitmap bmp = ImageCache.getImage(imageUrl+":cut");
		if(bmp != null) {
			return bmp;
		}

		bmp = ImageCache.getImage(imageUrl);
		if(bmp != null) {
			return bmp;
		}
		
		// キャッシュディレクトリのファイルキャッシュ
		String localFilePath = TPImageUtil.getLocalImageCacheFilePath(context, imageUrl, 0);
		ImageLoader.DecodedBitmap decodedBmp = ImageLoadTaskDelegate.loadLocalImageCacheFile(localFilePath);
		if(decodedBmp != null) {
			return decodedBmp.bitmap;
		}
		
		// null
		return null;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		
		if(context == null) {
			return false;
		}
		
		// getSystemService is assumed to return a ConnectivityManager here; only the NetworkInfo
		// result is null-checked.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// ConnectivityManager#getActiveNetworkInfoがnullを返すなどイレギュラーのケースがあるようなのでチェックしておく
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if(info == null) {
			return false;
		}
		
		// 利用できない場合はfalseを返す
		if (!info.isAvailable()) {
			return false;
		}

		// Reached only when an active network exists and is available. "Connecting" also counts,
		// so a link still being set up returns true.
		return info.isConnectedOrConnecting();
	}
	
	public static boolean isEmojiMushroomAppInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		return _isAppInstalled(pm, new String[] { "com.fennoria.emojipicker4t" });
	}
	
	public static boolean isGoogleTranslateAppInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		return _isAppInstalled(pm, new String[] { "com.google.android.apps.translate" });
	}
	
	public static boolean isOfficialTwitterAppInstalled(Activity activity) {
		return TPUtil.isApplicationInstalled(activity, "com.twitter.android");
	}
	
	
	/**
	 * Returns true at the first package name the PackageManager knows. Unknown names are logged at
	 * info level and skipped. An empty array gives false.
	 */
	private static boolean _isAppInstalled(PackageManager pm, String[] packageNames) {
		boolean installed = false;
		for (String packageName : packageNames) {
			try {
				pm.getApplicationInfo(packageName, 0);
				installed = true;
				break;
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.logInfoWithException(e.getMessage(), e);
			}
		}
		return installed;
	}

	/**
	 * Appends the new item to popup.items, so items show in call order. The item is returned so
	 * the caller can change it further. A null icon leaves item.icon unset.
	 */
	public static ActionItem addQuickActionItem(ActionPopup popup, String title, Drawable icon, View.OnClickListener listener) {
		ActionItem item = new ActionItem();
		item.title = title;
		if (icon != null) {
			try {
				item.icon = icon;
			} catch (OutOfMemoryError e) {
				DebugLog.logErrorWithException(e);
			}
		}
		item.clickListener = listener;
		popup.items.add(item);
		return item;
	}

	/**
	 * Adds one entry per ResolveInfo to items, in the plugins list order. Each entry has the
	 * plugin's label and a 96 dp square icon built from its loaded icon.
	 */
	public static void addTwiccaPluginsToItems(Activity activity, List<ResolveInfo> plugins, PackageManager pm,
			ArrayList<IconAlertDialogHelper.IconItem> items) {
		for (ResolveInfo info : plugins) {
			// Bitmap icons are scaled to a 96 dp square without filtering. Other drawables are
			// drawn into a 96 dp square bitmap.
			Drawable drawable = info.loadIcon(pm);
			int size = AndroidUtil.dipToPixelsInt(activity, 96);
			Bitmap scaledIcon;
			if (drawable instanceof BitmapDrawable) {
				Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
				scaledIcon = Bitmap.createScaledBitmap(icon, size, size, false);
			} else {
				scaledIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(scaledIcon);
				drawable.setBounds(0, 0, size, size);
				drawable.draw(canvas);
			}
			items.add(new IconAlertDialogHelper.IconItem(info.loadLabel(pm).toString(), new BitmapDrawable(scaledIcon)));
		}
	}

	/**
	 * 公式アプリのインストール確認ダイアログを表示する
	 */
	public static void confirmTwitterAppInstall(final Activity activity) {
		AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
		builder.setTitle(R.string.show_favorited_users_by_twitter_app_confirm_title);
		builder.setMessage(R.string.show_favorited_users_by_twitter_app_install_message);
		builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("CommitPrefEdits")
			public void onClick(DialogInterface dialog, int which) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.twitter.android")));
				} catch (ActivityNotFoundException e) {
					// マーケットアプリが無い場合はブラウザで開く
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.twitter.android")));
				}
				// commit writes synchronously, so the flag is on disk once onClick returns.
				SharedPreferences.Editor editor = TPConfig.getSharedPreferences(activity).edit();
				editor.putBoolean("ShowFavoritedUsersByTwitterAppConfirmed", true);
				editor.commit();
			}
		});
		builder.setNegativeButton(R.string.common_no, null);
		builder.show();
	}

	/**
	 * Opens the system "App info" screen for this package. The package: scheme URI is what selects
	 * the app.
	 */
	public static Intent createApplicationDetailsSettingsOpenIntent(Context context) {
		return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
				Uri.parse("package:" + context.getPackageName()));
	}

	public static void dispatchGATracker() {
	}

	/**
	 * 設定ファイルを外部ストレージの export.xml にコピーする
	 * 
	 * @return コピー先のパス。失敗した場合は null
	 */
	public static String doPrefsExport(Context context) {
		String exportedPath = null;
		String packageName = context.getApplicationInfo().packageName;
		// Worked example: package com.fennoria.classic reads
		// dataDir/shared_prefs/com.fennoria.classic_preferences.xml, the file backing the default
		// preferences.
		String prefsPath = context.getApplicationInfo().dataDir + "/shared_prefs/" + packageName + "_preferences.xml";
		File dir;
		if (Build.VERSION.SDK_INT < 19) {
			dir = StorageDirs.getLegacyAppDir(context);
		} else {
			dir = StorageDirs.getAppDir(context);
		}
		if (dir != null) {
			File exportFile = new File(dir, "export.xml");
			DebugLog.infoWithCaller("export to [" + exportFile.getAbsolutePath() + "]");
			if (IoUtil.copyFile(new File(prefsPath), exportFile)) {
				exportedPath = exportFile.getAbsolutePath();
			}
		}
		return exportedPath;
	}

	/**
	 * Streams the same preferences file into out instead of a file. A missing file or a read/write
	 * IOException is logged and reported as false.
	 */
	public static boolean doPrefsExportToStream(Context context, OutputStream out) {
		String packageName = context.getApplicationInfo().packageName;
		String prefsPath = context.getApplicationInfo().dataDir + "/shared_prefs/" + packageName + "_preferences.xml";
		boolean result;
		try {
			result = IoUtil.copyStream(new FileInputStream(new File(prefsPath)), out);
		} catch (IOException e) {
			DebugLog.logErrorWithException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 1秒後に起動するようにアラームを設定してからプロセスを終了する
	 */
	public static void doRestartAfter1Second(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L,
				PendingIntent.getActivity(context, 0, FennoRia.createIntent(context, 0, -1L), 0));
		android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
	}

	/**
	 * Always uses apply, which writes asynchronously and does not report success.
	 */
	public static void doSharedPreferencesEditorApplyOrCommit(SharedPreferences.Editor editor) {
		editor.apply();
	}

	/**
	 * アカウント毎のキャッシュファイルを保存する
	 * 
	 * @param userId	-1 の場合はログイン中のユーザ
	 */
	public static boolean dumpAccountCacheFile(Context context, long userId, String filename, String data) {
		SharedPreferences pref = TPConfig.getSharedPreferences(context);
		if (pref == null) {
			DebugLog.logDebug("dumpAccountCacheFile: pref is null");
			return false;
		}
		String dirName = String.valueOf(userId == -1L ? pref.getLong("TwitterUserId", 0L) : userId);
		return dumpFileToInternalStorage(context, dirName, filename, data);
	}

	/**
	 * A null for any argument gives false without touching storage. An existing file is replaced.
	 * A mkdirs failure surfaces as an exception from FileOutputStream, which is caught and
	 * reported as false.
	 */
	private static boolean dumpFileToInternalStorage(Context context, String dirName, String filename, String data) {
		if (context == null || dirName == null || filename == null || data == null) {
			DebugLog.logError("SAVE FILE, null error");
			return false;
		}
		DebugLog.logInfo("SAVE FILE [" + filename + "], size[" + data.length() + "]");
		long startTime = System.currentTimeMillis();
		String dirPath = context.getApplicationInfo().dataDir + "/files/" + dirName;
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = dirPath + "/" + filename;
		// getBytes uses the platform default charset, which is UTF-8 on Android, so readers must
		// decode with the same charset.
		byte[] bytes = data.getBytes();
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(bytes);
		} catch (Exception e) {
			DebugLog.logErrorWithException(e);
			return false;
		} finally {
			// Closing in finally runs on both the success path and the early return from the catch
			// block.
			IoUtil.closeQuietly(out);
		}
		DebugLog.logInfo(" SAVED [" + path + "], elapsed[" + (System.currentTimeMillis() - startTime) + "ms]");
		return true;
	}

	/**
	 * Logs Java heap figures in KB: used = total - free, and percent = used of max, truncated. For
	 * example, used 20480 with max 65536 logs 31%. Native heap allocated, size and free follow on
	 * a second line.
	 */
	public static void dumpMemoryUsageLog(String prefix) {
		Runtime runtime = Runtime.getRuntime();
		int totalKB = (int) (runtime.totalMemory() / 1024L);
		int usedKB = totalKB - (int) (runtime.freeMemory() / 1024L);
		int maxKB = (int) (runtime.maxMemory() / 1024L);
		DebugLog.logDebug(prefix + " mem(d): used[" + usedKB + "KB] total[" + totalKB + "KB] max[" + maxKB + "KB] ("
				+ (int) (usedKB * 100.0 / maxKB) + "%)");
		DebugLog.logDebug(prefix + " mem(n): alloc[" + (int) (Debug.getNativeHeapAllocatedSize() / 1024L) + "KB] heap["
				+ (int) (Debug.getNativeHeapSize() / 1024L) + "KB] free["
				+ (int) (Debug.getNativeHeapFreeSize() / 1024L) + "KB]");
	}

	/**
	 * アカウント毎のキャッシュファイルを取得する
	 * 
	 * @param userId	-1 の場合はログイン中のユーザ
	 */
	public static File getAccountCacheFile(Context context, long userId, String filename) {
		SharedPreferences pref = TPConfig.getSharedPreferences(context);
		if (pref == null) {
			return null;
		}
		String dirName = String.valueOf(userId == -1L ? pref.getLong("TwitterUserId", 0L) : userId);
		String path = context.getApplicationInfo().dataDir + "/files/" + dirName + "/" + filename;
		return new File(path);
	}

	/**
	 * String.matches needs the regex to match the whole name. So "icon_.*" accepts "icon_ab_0",
	 * but "icon" alone accepts only a file named exactly "icon".
	 */
	public static FilenameFilter getFileRegexFilter(final String regex) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		};
	}

	/**
	 * Reads the versionCode of the installed com.fennoria package. Returns 0 when that package is
	 * not installed.
	 */
	public static int getFreeEditionVersionCode(Activity activity) {
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.fennoria", PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				return packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.logErrorWithException(e);
		}
		return 0;
	}

	/**
	 * メニューアイコン用に指定サイズ(dp)の正方形にリサイズする
	 * 
	 * @return リサイズに失敗した場合は null
	 */
	public static Bitmap getResizedImageForMenuItemIcon(Context context, Bitmap bitmap, int sizeDp) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = AndroidUtil.dipToPixelsInt(context, sizeDp);
		if (width != size || height != size) {
			long startTime = System.currentTimeMillis();
			bitmap = ImageLoader.resizeBitmap(bitmap, size, size);
			DebugLog.logInfoElapsed(" resized size[" + width + "," + height + "] => [" + size + "] [{elapsed}ms]", startTime);
			if (bitmap == null) {
				DebugLog.warnWithCaller("resize error");
			}
		}
		return bitmap;
	}

	/**
	 * "<a href=...>name</a>" 形式のソース文字列からクライアント名を取り出す
	 */
	public static String getSourceName(String source) {
		// Trace: "<a href=\"u\">Client</a>" has its first '>' before "Client" and the next '<'
		// after it, giving "Client". Input with no '>' or no later '<' is returned unchanged; null
		// stays null.
		if (source != null) {
			int start = source.indexOf(">");
			if (start != -1) {
				int end = source.indexOf("<", start + ">".length());
				if (end != -1) {
					source = source.substring(start + ">".length(), end);
				}
			}
		}
		return source;
	}

	/**
	 * Only bitmap icons are scaled to 32 dp, with filtering. Other drawable types are returned at
	 * their own size.
	 */
	public static Drawable getTwiccaPluginIconDrawable(Activity activity, PackageManager pm, ResolveInfo info) {
		Drawable icon = info.loadIcon(pm);
		int size = AndroidUtil.dipToPixelsInt(activity, 32);
		if (icon instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			icon = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
		}
		return icon;
	}

	/**
	 * The authority must match a FileProvider declared in the manifest. FileProvider throws
	 * IllegalArgumentException for paths outside its configured roots.
	 */
	public static Uri getUriForFileProvider(Context context, String path) {
		return FileProvider.getUriForFile(context, "com.fennoria.classic.fileprovider", new File(path));
	}

	/**
	 * 色を "rrggbb" 形式の文字列にする
	 */
	public static String hex(int color) {
		// The alpha byte is masked off and each channel is written as two lowercase hex digits.
		// For example, 0xFF336699 gives "336699".
		int rgb = 0xffffff & color;
		return String.format("%02x%02x%02x", (rgb & 0xff0000) >> 16, (rgb & 0x00ff00) >> 8, rgb & 0x0000ff);
	}

	/**
	 * The first call hides the keyboard only if it was shown implicitly. The second hides it
	 * unless it was forced, so together they cover both ways it could have been opened. Errors,
	 * such as a view with no window token, are only logged.
	 */
	public static void hideSoftKeyboard(Context context, View view) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Throwable t) {
			DebugLog.logErrorWithException(t);
		}
	}

	/**
	 * GIF89a のグラフィック制御拡張(0x21 0xF9 0x04)が2つ以上あればアニメーションGIFと判定する
	 */
	public static boolean isAnimationGifFile(File file) {
		// A missing file, a file shorter than 6 bytes, or a header other than GIF89a all give
		// false. GIF87a files therefore never count as animated.
		if (!file.exists()) {
			return false;
		}
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			String header = "";
			for (int i = 0; i < 6; i++) {
				int read = in.read();
				if (read == -1) {
					DebugLog.logDebug("isAnimationGifFile: no header");
					return false;
				}
				header = header + (char) read;
			}
			DebugLog.logDebug("isAnimationGifFile: id[" + header + "]");
			if (!header.startsWith("GIF89a")) {
				DebugLog.logDebug("isAnimationGifFile: not GIF89a");
				return false;
			}
			int imageCount = 0;
			// Reads byte by byte to end of file. Each 0x21 byte makes the next two bytes be read
			// as label and block size. End of file before a second match returns false.
			while (true) {
				int read = in.read();
				if (read == -1) {
					DebugLog.logDebug("isAnimationGifFile: GIF89a, image count[" + imageCount + "]");
					return false;
				}
				if (read == 0x21) {
					int label = in.read();
					if (label == -1) {
						DebugLog.logDebug("isAnimationGifFile: invalid ex1");
						return false;
					}
					int blockSize = in.read();
					if (blockSize == -1) {
						DebugLog.logDebug("isAnimationGifFile: invalid ex2");
						return false;
					}
					// Short-circuit evaluation increments imageCount only when label and size both
					// match. Example: two 0x21 0xF9 0x04 sequences make the count reach 2 and
					// return true.
					if (label == 0xF9 && blockSize == 4 && ++imageCount > 1) {
						DebugLog.logDebug("isAnimationGifFile: GIF89a, image count is 2 or more, so it's animation gif image.");
						return true;
					}
				}
			}
		} catch (FileNotFoundException e) {
			DebugLog.logErrorWithException(e);
			return false;
		} catch (IOException e) {
			DebugLog.logErrorWithException(e);
			return false;
		} finally {
			IoUtil.closeQuietly(in);
		}
	}

	/**
	 * True when the PackageManager knows packageName; a NameNotFoundException means not installed.
	 */
	public static boolean isApplicationInstalled(Activity activity, String packageName) {
		boolean installed = false;
		try {
			activity.getPackageManager().getApplicationInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	public static String loadAccountCacheFile(Context context, long userId, String filename) {
		// Each increment of sLocalAccessingFiles is paired with incClosedLocalAccessingFiles in
		// finally, on every return path.
		Stats.sLocalAccessingFiles++;
		try {
			File file = getAccountCacheFile(context, userId, filename);
			// Returns null for a missing file, unavailable preferences, out-of-memory while
			// reading, or an IO error, so callers cannot tell these cases apart.
			if (file == null || !file.exists()) {
				return null;
			}
			return IoUtil.readAsString(new FileInputStream(file));
		} catch (OutOfMemoryError e) {
			DebugLog.logErrorWithException(e);
			return null;
		} catch (FileNotFoundException e) {
			DebugLog.logErrorWithException(e);
			return null;
		} catch (IOException e) {
			DebugLog.logErrorWithException(e);
			return null;
		} finally {
			Stats.incClosedLocalAccessingFiles();
		}
	}

	/**
	 * DB に保存された JSON からステータスを復元してキャッシュに登録する
	 */
	public static Status loadRawJson(Context context, long statusId) {
		String json = RawDataUtil.loadRawJson(context, 0, statusId);
		if (json != null) {
			try {
				Status status = TwitterObjectFactory.createStatus(json);
				DebugLog.logDebug("StatusListData.getStatus: from db[" + statusId + "]");
				App.sStatusCache.put(statusId, status);
				return status;
			} catch (Exception e) {
				DebugLog.logErrorWithException(e);
			}
		}
		DebugLog.logWarn("status not found...[" + statusId + "]");
		return null;
	}

	public static String makeInternalDataFileFullPath(Context context, String filename) {
		return context.getApplicationInfo().dataDir + "/files/" + filename;
	}

	/**
	 * Name layout is "icon_" + MD5 of url + "_" + size; for example, size 0 gives "icon_<md5>_0".
	 * The same URL therefore maps to one file per size.
	 */
	public static String makeLocalImageCacheFilename(String url, int size) {
		return makeLocalImageCacheFilenameWithoutSizePrefix(url) + size;
	}

	public static String makeLocalImageCacheFilenameWithoutSizePrefix(String url) {
		return "icon_" + TextUtil.md5(url) + "_";
	}

	public static Intent makeReplyIntent(Context context, Status status, User user, long accountId) {
		Intent intent = TweetComposeActivity.createIntent(context, accountId);
		intent.putExtra("IN_REPLY_TO_STATUS_ID", status.getId());
		if (user != null) {
			intent.putExtra("BODY", "@" + user.getScreenName() + " ");
			if (status.getUser() == null) {
				App.sUserCacheByUserId.put(user.getId(), user);
				intent.putExtra("IN_REPLY_TO_USER_ID", user.getId());
			}
		}
		return intent;
	}

	/**
	 * Any launch failure, such as no handler for the URL, is logged and swallowed, so the caller
	 * gets no signal.
	 */
	public static void openExternalBrowser(Activity activity, String url) {
		try {
			DebugLog.logDebug("openExternalBrowser[" + url + "]");
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			DebugLog.logErrorWithException(e);
		}
	}

	/**
	 * A null movieUrl only shows a toast. On API 10 or lower, url opens in the official app or the
	 * browser. Otherwise MoviePlayerActivity starts with the first <title> text of html,
	 * HTML-entity decoded. The title is empty when html is null and null when findFirstGroup
	 * returns null.
	 */
	public static void openMoviePlayerOrBrowserForMP4(Activity activity, String url, String movieUrl, String html) {
		if (movieUrl == null) {
			if (activity != null) {
				Toast.makeText(activity, "Cannot get Movie URL", Toast.LENGTH_SHORT).show();
			}
		} else if (Build.VERSION.SDK_INT <= 10) {
			openOfficialAppOrExternalBrowser(activity, url);
		} else {
			String title = "";
			if (html != null) {
				title = TextUtil.findFirstGroup("<title>(.*?)<", html, null);
				if (title != null) {
					title = TextUtil.decodeHtmlEntities(title);
				}
				DebugLog.logDebug("title[" + title + "]");
			}
			activity.startActivity(MoviePlayerActivity.createIntent(activity, url, movieUrl, title));
		}
	}

	public static void openOfficialAppOrExternalBrowser(Activity activity, String url) {
		DebugLog.logDebug("openOfficialAppOrExternalBrowser: [" + url + "]");
		if (isOfficialTwitterAppInstalled(activity)) {
			openOfficialTwitterApp(activity, url);
		} else {
			openExternalBrowser(activity, url);
		}
	}

	public static void openOfficialTwitterApp(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 公式アプリのバージョンによって URL を受け付ける Activity が異なるので順に試す
		ComponentName[] components = {
				new ComponentName("com.twitter.android", "com.twitter.android.UrlInterpreterActivity"),
				new ComponentName("com.twitter.android", "com.twitter.applib.UrlInterpreterActivity")};
		intent.setData(Uri.parse(url));
		Exception lastError = null;
		// The first component that launches returns at once. If both fail, the last exception is
		// logged and its message is shown in a dialog.
		for (ComponentName component : components) {
			try {
				intent.setComponent(component);
				context.startActivity(intent);
				return;
			} catch (Exception e) {
				lastError = e;
				DebugLog.logWarnWithException(e);
			}
		}
		DebugLog.logErrorWithException(lastError);
		AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(context);
		builder.setMessage(context.getString(R.string.cannot_launch_official_twitter_app) + "\n\n[" + lastError.getMessage() + "]");
		builder.show();
	}

	public static void setEditTextStyleCompat(EditText editText) {
		// Only API 10 and lower get the fixed text and hint colors; newer levels keep the theme
		// colors.
		if (Build.VERSION.SDK_INT <= 10) {
			editText.setTextColor(0xFFA0A0A0);
			editText.setHintTextColor(0xFF606060);
		}
	}

	/**
	 * Casts to android.text.ClipboardManager, which android.content.ClipboardManager extends, so
	 * the cast works on every API level and stores plain text.
	 */
	public static void setTextToClipboard(Activity activity, String text) {
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	public static void setTextViewStyleCompat(TextView textView) {
		// Only API 10 and lower force white text; newer levels keep the theme color.
		if (Build.VERSION.SDK_INT <= 10) {
			textView.setTextColor(0xFFFFFFFF);
		}
	}

	/**
	 * Reflection lets this run where setLayerType is absent. There the lookup throws, and the
	 * error is only logged.
	 */
	public static void setViewLayerTypeToSoftware(View view) {
		try {
			// view.setLayerType(View.LAYER_TYPE_SOFTWARE, null) と等価
			view.getClass().getMethod("setLayerType", int.class, Paint.class).invoke(view, 1, null);
		} catch (Throwable t) {
			DebugLog.logErrorWithException(t);
		}
	}

	/**
	 * 先頭1文字をアイコンに置き換える
	 */
	public static Drawable setViewPagerIcon(Activity activity, SpannableStringBuilder sb, Icon icon) {
		// Icon size is 1.5 times FontSize.listTitleSize, truncated. For example, 16 gives 24 dp
		// with padding 24/9 ≈ 2.67 dp. Bounds are set explicitly because ImageSpan draws using the
		// drawable's bounds.
		int sizeDp = (int) (FontSize.listTitleSize * 1.5);
		IconicFontDrawable drawable = new IconicFontDrawable(activity);
		drawable.setIcon(icon);
		drawable.setIconColor(0xFFF0F0F0);
		drawable.setIntrinsicHeight(AndroidUtil.dipToPixelsInt(activity, sizeDp));
		drawable.setIntrinsicWidth(AndroidUtil.dipToPixelsInt(activity, sizeDp));
		drawable.setIconPadding((int) AndroidUtil.dipToPixels(activity, sizeDp / 9.0f));
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// The span replaces character 0, so sb must hold at least one character or setSpan throws.
		sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return drawable;
	}

	public static void setupRecyclerView(RecyclerView recyclerView, Context context) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		// 1 is LinearLayoutManager.VERTICAL.
		layoutManager.setOrientation(1);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(false);
		// With "Default", an existing animator is kept and one is added only if none exists. Any
		// other value removes item animations.
		if ("Default".equals(TPConfig.userStreamAnimationType)) {
			if (recyclerView.getItemAnimator() == null) {
				recyclerView.setItemAnimator(new DefaultItemAnimator());
			}
		} else {
			recyclerView.setItemAnimator(null);
		}
	}

	/**
	 * Flag 0 asks for the keyboard without the implicit or forced options. Errors, such as a
	 * missing service, are only logged.
	 */
	public static void showSoftKeyboard(Context context, View view) {
		try {
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
		} catch (Throwable t) {
			DebugLog.logErrorWithException(t);
		}
	}

}

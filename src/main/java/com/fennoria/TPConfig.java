/*
 * Holds the app's settings as public static fields that the rest of the program reads directly,
 * and moves them to and from Android SharedPreferences. load reads nearly every field from the
 * preference store. It parses string-stored numbers, splits comma-joined mute lists and decodes a
 * JSON array for the tap menu. It also pushes some values into other classes' static flags: the
 * dialog wrapper, debug flags, the database config and the HTTP client. save writes back only a
 * subset: font size, line spacing, toolbar layout and colours, the tap menu, the mute lists and a
 * few flags. It then asks the backup service to copy the data. The field initialisers serve as
 * defaults until load runs, and several getters read a single key on demand instead of keeping it
 * in a field.
 */
package com.fennoria;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import iconfont.EntypoIcon;
import iconfont.Icon;
import com.fennoria.db.DBConfig;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.ProfileImageUtil.ThumbnailQuality;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.StorageDirs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.AlternativeHttpClientImpl;
import twitter4j.User;

public class TPConfig {
	private static final String CONFIG_KEY_FONT_SIZE_LIST = "FontSize";
	private static final String CONFIG_KEY_TOOLBAR_HEIGHT = "ToolbarHeight";
    /**
     * Fixes the length of both tap menu arrays: load copies at most this many JSON entries, save
     * always writes exactly this many, and getAssignedCount can return at most this value.
     */
    public static final int TAP_MENU_BUTTON_COUNT = 7;
	private static final String CONFIG_KEY_DEBUG_MODE = "DebugMode";
	private static final String CONFIG_KEY_LAST_REVISION = "LastRevision";
	
	public static boolean disableHardwareLayer = false;

	public static int theme = android.R.style.Theme_Light;

	public static int fontSizeList = 100;
	public static int toolbarHeight = 38;

	public static boolean enableDebugDump = false;
	public static int saveRecordCountForTimeline = 500;
	public static int saveRecordCountWithoutTimeline = 300;
	public static int imageCacheDurationDay = 7;
	public static boolean useImageAlphaAnimation = false;
	public static boolean showTweetConfirmDialog = true;
	public static boolean showTabIcon = true;
	public static boolean useAutoPager = true;
	public static int tabAutoReloadIntervalSec = 1800;
	/**
	 * Keeps the stored order and is what save joins back into the MuteUsers string.
	 */
	public static ArrayList<String> muteUsers = new ArrayList<String>();
	/**
	 * Holds the same names as muteUsers for fast membership checks; in this class only load fills
	 * it, so code that edits muteUsers alone leaves the two out of step until the next load.
	 */
	public static HashSet<String> muteUsersSet = new HashSet<String>();
	public static ArrayList<String> muteClients = new ArrayList<String>();
	public static ArrayList<String> muteWords = new ArrayList<String>();
	public static boolean useBackToTimeline = true;
	public static boolean enableFastScroll = false;
	public static int thumbnailSizeDip = Integer.parseInt( "48" );
	public static String quoteTweetType = "QuoteTweet";
	public static String userStreamAnimationType = "Default";
	public static boolean preferIPv4 = false;
	public static boolean useFavorite = false;
	public static ThumbnailQuality thumbnailQuality = ThumbnailQuality.NORMAL;
	public static int lineSpacing = 0;
	public static int photoSizePercent = Integer.parseInt("50");
	public static boolean showRateLimitOnTitle = false;
	public static boolean autoLoadAtStartup = true;
	public static boolean showAccountOnTitle = true;
	public static boolean showAccountNameOnTitle = false;
	public static boolean showUnreadCountOnRightOfTitle = false;
	public static boolean enableAutoHideToolbar = true;
	public static boolean autoScrollOnUserStreamNewStatus = false;
	public static boolean showUserStreamAutoScrollButton = true;
	public static boolean autoSwitchUserStreamScrolling = true;
	public static boolean keepScreenOnUserStream = true;
	public static boolean showRtConfirmDialog = true;
	public static boolean showFavoriteConfirmDialog = false;
	public static boolean enablePinchZoom = true;
	public static boolean setReadAfterShown = false;
	public static boolean showRemainTweetLength = true;
	public static boolean useTwitterMediaURLHttps = true;
	public static boolean useMaterialDesignDialog = true;
	public static boolean enablePullToRefresh = true;
	public static boolean showReplyUserThumbnail = true;
	public static boolean wrapNameLine = true;
	public static int funcColorTwitterAction = 0xff7bb026;
	public static int funcColorTwitterActionDelete = 0xffff4444;
	public static int funcColorStreaming = 0xfff27318;
	public static int funcColorView = 0xff1ab0d6;
	public static int funcColorShare = 0xffaa66cc;
	public static int funcColorConfig = 0xff1478ff;
	public static int funcColorTwiccaDebug = 0xff202020;
	public static boolean showFollowCountOnSearchResult = false;
	public static boolean showFollowCountOnTL = false;
	public static boolean showSourceApp = true;
	public static boolean showMutualIcon = false;
	public static boolean openNewActivityForTrendSearch = false;
	public static boolean openUrlByTap = true;
	public static boolean useChromeCustomTabs = true;
	public static boolean useIntervalNotification = false;
	public static float tweetFontSize = 100;
	public static boolean refreshTimelineAfterTweet = false;
	public static boolean liveTweetMode = false;
	
	/**
	 * These defaults match the fallbacks passed to getInt in load, so a missing key gives the same
	 * value whether or not load has run.
	 */
	public static int toolbarFunctionButton1 = 1;
	public static int toolbarFunctionButton2 = 2;
	public static int toolbarFunctionButton3 = 3;
	public static int toolbarFunctionButton4 = 4;
	public static int toolbarFunctionButton5 = 5;
	public static int toolbarFunctionButton6 = 6;
	public static int toolbarFunctionButton7 = 6;
	public static int toolbarColorButton1 = 0xff909090;
	public static int toolbarColorButton2 = 0xff909090;
	public static int toolbarColorButton3 = 0xff909090;
	public static int toolbarColorButton4 = 0xff909090;
	public static int toolbarColorButton5 = 0xff909090;
	public static int toolbarColorButton6 = 0xff909090;
	public static int toolbarColorButton7 = 0xff909090;

	/**
	 * load replaces both arrays with new ones through initTapMenuButton before reading stored
	 * values, so a reference taken before a load keeps pointing at the old array.
	 */
	public static int[] tapMenuButtonFunctions = new int[TPConfig.TAP_MENU_BUTTON_COUNT];
	public static String[] tapMenuButtonTwiccaPluginPackageNames = new String[TAP_MENU_BUTTON_COUNT];
	public static boolean transparentToolbar = false;
	public static boolean autoHideBottomToolbar = true;
	public static boolean autoHideBottomToolbarWhenScrollingDown = false;
	public static boolean useGPSToGetTrendLocation = false;
	public static boolean showNewMessageFromBottom = true;
	public static String locale = null;
	public static boolean showImageUrl = false;
	public static String emojiSize = "Medium";
	public static boolean showTwitterEmoji = true;
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;	// 通常は回転ロックしない。
	public static boolean showProfileOnUserListTimeline = true;
	public static int swipeRefreshTriggerDistanceDip = 32;

	/** for testing */
	public static String mSharedPreferencesFilenameForTesting = null;
	public static boolean useRoundedThumbnail = true;
	public static boolean showLongBanner = true;
    public static boolean useScreenNameCompletion = true;

	/**
	 * Returns the id unchanged when favorite wording is on. Otherwise it maps each of the ten
	 * favorite-worded string ids to its like-worded twin, e.g. menu_create_favorite_favorite
	 * becomes menu_create_favorite_like. Any other id throws IllegalArgumentException, but only in
	 * like mode, so an unlisted id can pass unnoticed while useFavorite is true.
	 */
	public static int favOrLike(int favorite) {
		if (TPConfig.useFavorite) {
			return favorite;
		}
		switch (favorite) {
		case R.string.cannot_favorite_duplicate_status_favorite:
			return R.string.cannot_favorite_duplicate_status_like;
		case R.string.menu_create_favorite_favorite:
			return R.string.menu_create_favorite_like;
		case R.string.menu_remove_favorite_favorite:
			return R.string.menu_remove_favorite_like;
		case R.string.created_favorite_message_favorite:
			return R.string.created_favorite_message_like;
		case R.string.destroyed_favorite_message_favorite:
			return R.string.destroyed_favorite_message_like;
		case R.string.menu_show_favorite_users_favorite:
			return R.string.menu_show_favorite_users_like;
		case R.string.pane_name_favorite_favorite:
			return R.string.pane_name_favorite_like;
		case R.string.menu_user_show_favorite_favorite:
			return R.string.menu_user_show_favorite_like;
		case R.string.favorite_confirm_message_favorite:
			return R.string.favorite_confirm_message_like;
		case R.string.remove_favorite_confirm_message_favorite:
			return R.string.remove_favorite_confirm_message_like;
		default:
			throw new IllegalArgumentException("invalid resource id[" + favorite + "]");
		}
	}

	/**
	 * Fallback used by getImageSaveDirectory whenever no usable directory is stored.
	 */
	public static File getDefaultImageSaveDirectory(Context context) {
		return StorageDirs.getDownloadDir(context);
	}

	/**
	 * 画像ファイル保存先ディレクトリの取得
	 * 
	 * @param context
	 * @return 未定義の場合はデフォルト値を返す。
	 */
	public static String getImageSaveDirectory(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		String dir = sp.getString("ImageSaveDirectory", null);
		if (dir == null || !((dir.startsWith("content://") || new File(dir).exists()))) {
			return getDefaultImageSaveDirectory(context).getAbsolutePath();
		} else {
			return dir;
		}
	}

	/**
	 * 最終起動時のリビジョンを取得する。
	 * 
	 * @param context
	 * @return 未定義時は defaultRevision を返す。
	 */
	public static int getLastRevision(Context context, final int defaultRevision) {
		// Reads the default preferences directly rather than through getSharedPreferences, so the
		// testing filename does not affect this read while saveLastRevision does go through it.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(CONFIG_KEY_LAST_REVISION, defaultRevision);
	}

	public static Icon getLikeIcon() {
		return useFavorite ? EntypoIcon.STAR : EntypoIcon.HEART;
	}

	/**
	 * In favorite mode the caller's colour is passed through; in like mode colorLight is ignored
	 * and one of two fixed colours is picked by isThemeLight.
	 */
	public static int getLikeIconColor(int colorLight, boolean isThemeLight) {
		if (useFavorite) {
			return colorLight;
		}
		return isThemeLight ? 0xFFE81C4F : 0xFFAAB8C2;
	}

	/**
	 * 現在ログイン中のアカウントのユーザスクリーン名。特にnetworkから取得したりしない。
	 * 
	 * @param context
	 * @param userId
	 */
	public static String getMyScreenName(Context context, long userId) {
		// A null context gives null. A known account supplies its own screen name; otherwise the
		// TwitterScreenName key in the default preferences is returned, which is null when never
		// written.
		if (context != null) {
			TPAccount account = AccountUtil.getAccountByUserId(context, userId);
			if (account != null) {
				return account.screenName;
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String screenName = sp.getString("TwitterScreenName", null);
			return screenName;
		}
		return null;
	}

	/**
	 * 現在ログイン中のアカウントのユーザID。特にnetworkから取得したりしない。
	 * 
	 * @param context
	 * @param userId
	 */
	public static long getMyUserId(Context context, long userId) {
		// Same lookup order as getMyScreenName; both a null context and a missing TwitterUserId
		// key give -1, so callers cannot tell them apart.
		if (context != null) {
			TPAccount account = AccountUtil.getAccountByUserId(context, userId);
			if (account != null) {
				return account.userId;
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			long twitterUserId = sp.getLong("TwitterUserId", -1L);
			return twitterUserId;
		}
		return -1;
	}

	public static String getProfileBannerURL(User user) {
		// user must be non-null; showLongBanner only picks which of the two banner URLs is
		// returned.
		if (showLongBanner) {
			return user.getProfileBanner1500x500URL();
		}
		return user.getProfileBannerIPadRetinaURL();
	}

	public static Icon getRemoveLikeIcon() {
		return useFavorite ? EntypoIcon.STAR_EMPTY : EntypoIcon.HEART_EMPTY;
	}

	public static int getScrollPosAfterAcquiredGapTweets(Context context) {
		// The value is stored as a string, so it is parsed here; a non-numeric entry is logged and
		// replaced by 2, the same value an absent key gives.
		final String entry = getSharedPreferences(context).getString("ScrollPosAfterAcquiredGap", "2");
		int value;
		try {
			value = Integer.valueOf(entry);
		} catch (NumberFormatException e) {
			DebugLog.logErrorWithException(e);
			value = 2;
		}
		return value;
	}

	public static int getScrollPosAfterAcquiredNewTweets(Context context) {
		final String entry = getSharedPreferences(context).getString("ScrollPosAfterAcquiredNewTweet", "2");
		int value;
		try {
			value = Integer.valueOf(entry);
		} catch (NumberFormatException e) {
			DebugLog.logErrorWithException(e);
			value = 2;
		}
		return value;
	}

	/**
	 * A null context yields null, so every caller that dereferences the result needs a real
	 * context. When the testing filename is set, a private preferences file of that name replaces
	 * the default store, but only for methods that come through here.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		if (context == null) {
			return null;
		}
		if (mSharedPreferencesFilenameForTesting != null) {
			return context.getSharedPreferences(mSharedPreferencesFilenameForTesting, Context.MODE_PRIVATE);
		}
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Reads the default store directly and parses the string value; a bad entry falls back to 30.
	 * The two methods below work the same way, with 90 and 2000.
	 */
	public static int getTweetGetCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return loadIntValueFromStringField(sp, "TweetGetCount", "30");
	}

	public static int getUploadImageQuality(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return loadIntValueFromStringField(sp, "UploadImageQuality", "90");
	}

	public static int getUploadImageSize(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return loadIntValueFromStringField(sp, "UploadImageSize", "2000");
	}

	public static int getVolumeKeyDownFunction(Context context) {
		// A non-numeric entry is logged and becomes -1, the same as an absent key.
		final String entry = getSharedPreferences(context).getString("VolumeKeyDownFunction", "-1");
		int value;
		try {
			value = Integer.valueOf(entry);
		} catch (NumberFormatException e) {
			DebugLog.logErrorWithException(e);
			value = -1;
		}
		return value;
	}

	public static int getVolumeKeyUpFunction(Context context) {
		final String entry = getSharedPreferences(context).getString("VolumeKeyUpFunction", "-1");
		int value;
		try {
			value = Integer.valueOf(entry);
		} catch (NumberFormatException e) {
			DebugLog.logErrorWithException(e);
			value = -1;
		}
		return value;
	}

	/**
	 * Resets both tap menu arrays to fresh defaults: functions 1 to 5 in the first five slots, 0
	 * in the last two, and no plugin package names. getAssignedCount treats 0 as unassigned, so
	 * with these defaults it returns 5.
	 */
	private static void initTapMenuButton() {
		tapMenuButtonFunctions = new int[] {
				1,
				2,
				3,
				4,
				5,
				0,
				0,
		};

		tapMenuButtonTwiccaPluginPackageNames = new String[TAP_MENU_BUTTON_COUNT];
		for (int i = 0; i < tapMenuButtonTwiccaPluginPackageNames.length; i++) {
			tapMenuButtonTwiccaPluginPackageNames[i] = null;
		}
	}

	public static boolean isMoviePlayerRepeating(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getBoolean("MoviePlayerRepeating", true);
	}

	public static boolean isShowEmojiIME(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		return sp.getBoolean("ShowEmojiIME", false);
	}

	public static boolean load(Context context) {

		// Context must be non-null, because getSharedPreferences returns null for a null context
		// and sp is used at once.
		SharedPreferences sp = getSharedPreferences(context);
		// Theme is read first because funcColorTwiccaDebug near the end of this method is derived
		// from it.
		theme = ThemeColor.themeStringToThemeCode(sp.getString("Theme", "Light"));
		disableHardwareLayer = sp.getBoolean("DisableHardwareLayer", false);
		DBConfig.useRawDataStoreRealm = sp.getBoolean("UseRawDataStoreRealm", true);
		preferIPv4 = sp.getBoolean("PreferIPv4Address", false);
		useFavorite = sp.getBoolean("UseFavorite", false);
		// Using the current field value as the default means an absent key keeps the in-memory
		// value instead of resetting it; the debug flags and toolbarHeight below follow the same
		// rule.
		fontSizeList = sp.getInt(CONFIG_KEY_FONT_SIZE_LIST, fontSizeList);
		useImageAlphaAnimation = sp.getBoolean("UseImageAlphaAnimation", false);
		TPConfig.enablePinchZoom = sp.getBoolean("EnablePinchZoom", true);
		TPConfig.showTweetConfirmDialog = sp.getBoolean("ShowTweetConfirmDialog", true);
		TPConfig.showRtConfirmDialog = sp.getBoolean("ShowRtConfirmDialog", true);
		TPConfig.showFavoriteConfirmDialog = sp.getBoolean("ShowFavoriteConfirmDialog", false);
		TPConfig.showTabIcon = sp.getBoolean("ShowTabIcon", true);
		TPConfig.showAccountOnTitle = sp.getBoolean("ShowAccountOnTitle", true);
		TPConfig.showAccountNameOnTitle = sp.getBoolean("ShowAccountNameOnTitle", false);
		TPConfig.showUnreadCountOnRightOfTitle = sp.getBoolean("ShowUnreadCountOnRightOfTitle", false);
		TPConfig.enableAutoHideToolbar = sp.getBoolean("EnableAutoHideToolbar", true);
		DebugFlags.debugEnabled = sp.getBoolean(CONFIG_KEY_DEBUG_MODE, DebugFlags.debugEnabled);
		enableDebugDump = sp.getBoolean("EnableDebugDump", enableDebugDump);
		TPConfig.useAutoPager = sp.getBoolean("UseAutoPager", true);
		TPConfig.useBackToTimeline = sp.getBoolean("UseBackToTimeline", true);
		TPConfig.openNewActivityForTrendSearch = sp.getBoolean("OpenNewActivityForTrendSearch", false);
		TPConfig.showFollowCountOnSearchResult = sp.getBoolean("ShowFollowCountOnSearchResult", false);
		TPConfig.showFollowCountOnTL = sp.getBoolean("ShowFollowCountOnTL", false);
		TPConfig.showSourceApp = sp.getBoolean("ShowSourceApp", true);
		TPConfig.showMutualIcon = sp.getBoolean("ShowMutualIcon", false);
		TPConfig.emojiSize = sp.getString("EmojiSize", "Medium");
		// Derived rather than stored: only the exact value Device turns it off, so Medium or any
		// other size gives true.
		TPConfig.showTwitterEmoji = !"Device".equals(TPConfig.emojiSize);
        TPConfig.useScreenNameCompletion = sp.getBoolean("UseScreenNameCompletion", true);
		TPConfig.userStreamAnimationType = sp.getString("UserStreamAnimationType", "Default");
		TPConfig.showProfileOnUserListTimeline = sp.getBoolean("ShowProfileOnUserListTimeline", true);
		TPConfig.enableFastScroll = sp.getBoolean("EnableFastScroll", false);
		TPConfig.showRateLimitOnTitle = sp.getBoolean("ShowRateLimitOnTitle", false);
		TPConfig.autoLoadAtStartup = sp.getBoolean("AutoLoadAtStartup", true);
		TPConfig.openUrlByTap = sp.getBoolean("OpenLinkByTap", true);
		TPConfig.useChromeCustomTabs = sp.getBoolean("UseChromeCustomTabs", true);
		TPConfig.useIntervalNotification = sp.getBoolean("UseIntervalNotification", false);
		TPConfig.autoScrollOnUserStreamNewStatus = sp.getBoolean("UserStreamAutoScrollOnNewStatus", false);
		TPConfig.showUserStreamAutoScrollButton = sp.getBoolean("ShowUserStreamAutoScrollButton", true);
		TPConfig.autoSwitchUserStreamScrolling = sp.getBoolean("UserStreamAutoSwitchScrolling", true);
		TPConfig.keepScreenOnUserStream = sp.getBoolean("UserStreamKeepScreenOn", true);
		TPConfig.setReadAfterShown = sp.getBoolean("SetReadAfterShown", false);
		TPConfig.showRemainTweetLength = sp.getBoolean("ShowRemainTweetLength", true);
		TPConfig.useTwitterMediaURLHttps = sp.getBoolean("UseTwitterMediaURLHttps", true);
		// The stored dialog choice is honoured only up to API level 19. Newer devices always get
		// framework dialogs, and useMaterialDesignDialog keeps whatever value it already had.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			TPConfig.useMaterialDesignDialog = sp.getBoolean("UseMaterialDesignDialog", true);
			AlertDialogWrapper.useFrameworkDialogs = !TPConfig.useMaterialDesignDialog;
		} else {
			AlertDialogWrapper.useFrameworkDialogs = true;
		}
		TPConfig.enablePullToRefresh = sp.getBoolean("EnablePullToRefresh", true);
		TPConfig.showReplyUserThumbnail = sp.getBoolean("ShowReplyUserThumbnail", true);
		TPConfig.wrapNameLine = sp.getBoolean("WrapNameLine", true);
		TPConfig.refreshTimelineAfterTweet = sp.getBoolean("RefreshTimelineAfterTweet", false);
		TPConfig.liveTweetMode = sp.getBoolean("LiveTweetMode", false);
		locale = sp.getString("locale", null);
		TPConfig.quoteTweetType = sp.getString("QuoteTweetType", "QuoteTweet");
		{
			// A value that does not parse as a float is logged and tweetFontSize keeps its
			// previous value; it is not reset to 100.
			String entry = sp.getString("TweetFontSize", "100");
			try {
				tweetFontSize = Float.parseFloat(entry);
			} catch (NumberFormatException e) {
				DebugLog.logErrorWithException(e);
			}
		}

		// Both record counts go through loadIntValueFromStringField, so a corrupt entry becomes
		// 500 or 300 rather than throwing.
		saveRecordCountForTimeline = loadIntValueFromStringField(sp, //
				"SaveRecordCountForTimeline", "500");
		saveRecordCountWithoutTimeline = loadIntValueFromStringField(sp, //
				"SaveRecordCountWithoutTimeline", "300");

		// 1000の位が画質、下3桁がサムネイルサイズ(dip)
		int thumbSize = loadIntValueFromStringField(sp, "ThumbSize", "48");
		// Worked cases: 2064 gives BIGGER and 64 dip; 3048 gives ORIGINAL and 48; 1048 gives
		// NORMAL and 48. Below 1000 there is no quality digit, so 48 or more gives BIGGER and
		// anything smaller gives NORMAL, e.g. 32 gives NORMAL and 32 dip.
		thumbnailQuality = ThumbnailQuality.NORMAL;
		if (thumbSize < 1000) {
			if (thumbSize >= 48) { // 48dip
				thumbnailQuality = ThumbnailQuality.BIGGER;
			} else {
				thumbnailQuality = ThumbnailQuality.NORMAL;
			}
		} else {
			if (thumbSize >= 3000) {
				thumbnailQuality = ThumbnailQuality.ORIGINAL;
			} else if (thumbSize >= 2000) {
				thumbnailQuality = ThumbnailQuality.BIGGER;
			} else {
				thumbnailQuality = ThumbnailQuality.NORMAL;
			}
		}
		// The remainder strips the quality digit, e.g. 2064 becomes 64; an exact multiple such as
		// 2000 leaves a size of 0.
		thumbnailSizeDip = thumbSize % 1000;
		lineSpacing = loadIntValueFromStringField(sp, "LineSpacing", "0");
		photoSizePercent = loadIntValueFromStringField(sp, "PhotoSize", "50");

		// The default -1 equals SCREEN_ORIENTATION_UNSPECIFIED, matching the field's initial
		// value.
		screenOrientation = loadIntValueFromStringField(sp, "ScreenOrientation", "-1");
		swipeRefreshTriggerDistanceDip = loadIntValueFromStringField(sp, "SwipeRefreshTriggerDistanceDip", "32");

		useRoundedThumbnail = sp.getBoolean("UseRoundedThumbnail", true);

		// ミュートユーザ
		muteUsers.clear();
		// Both collections are cleared together so that after reloading they hold the same names.
		muteUsersSet.clear();
		final String strMuteUsers = sp.getString("MuteUsers", "");
		// The length guard is needed because splitting an empty string yields one empty element,
		// which would add an empty name. String.split also drops trailing empty pieces, so "a,,b,"
		// gives a, an empty string, and b. An entry containing a comma cannot survive a save and
		// load, since it comes back as two entries.
		if (0 < strMuteUsers.length()) {
			final String[] ary = strMuteUsers.split(",");
			final List<String> list = Arrays.asList(ary);
			muteUsers.addAll(list);
			muteUsersSet.addAll(list);
		}

		muteClients.clear();
		final String strMuteClients = sp.getString("MuteClients", "");
		if (0 < strMuteClients.length()) {
			final String[] ary = strMuteClients.split(",");
			final List<String> list = Arrays.asList(ary);
			muteClients.addAll(list);
		}

		muteWords.clear();
		final String strMuteWords = sp.getString("MuteWords", "");
		if (0 < strMuteWords.length()) {
			final String[] ary = strMuteWords.split(",");
			final List<String> list = Arrays.asList(ary);
			muteWords.addAll(list);
		}
		// Runs after all three lists are replaced, so cache entries computed before the lists
		// changed are not reused.
		App.sMuteStatusIdCache.evictAll();

		tabAutoReloadIntervalSec = loadIntValueFromStringField(sp, "TabReloadIntervalSec", "1800");

		// getInt throws ClassCastException if a key holds a non-int value. Colours read before the
		// failing key keep their new values, and the ones after it keep their previous values.
		try {
			funcColorTwitterAction = sp.getInt("FuncColorTwact", 0xff7bb026);
			funcColorTwitterActionDelete = sp.getInt("FuncColorTwactDelete", 0xffff4444);
			funcColorStreaming = sp.getInt("FuncColorStreaming", 0xfff27318);
			funcColorView = sp.getInt("FuncColorView", 0xff1ab0d6);
			funcColorShare = sp.getInt("FuncColorShare", 0xffaa66cc);
			funcColorConfig = sp.getInt("FuncColorConfig", 0xff1478ff);
		} catch (ClassCastException e) {
			DebugLog.logErrorWithException(e);
		}
		// Not stored: recomputed from the theme read at the top on every load, with one colour for
		// light themes and another otherwise.
		funcColorTwiccaDebug = ThemeColor.isLightTheme(theme) ? 0xff202020 : 0xffa0a0a0;

		toolbarHeight = sp.getInt(CONFIG_KEY_TOOLBAR_HEIGHT, toolbarHeight);

		TPConfig.toolbarFunctionButton1 = sp.getInt("ToolbarFunctionButton1", 1);
		TPConfig.toolbarFunctionButton2 = sp.getInt("ToolbarFunctionButton2", 2);
		TPConfig.toolbarFunctionButton3 = sp.getInt("ToolbarFunctionButton3", 3);
		TPConfig.toolbarFunctionButton4 = sp.getInt("ToolbarFunctionButton4", 4);
		TPConfig.toolbarFunctionButton5 = sp.getInt("ToolbarFunctionButton5", 5);
		TPConfig.toolbarFunctionButton6 = sp.getInt("ToolbarFunctionButton6", 6);
		TPConfig.toolbarFunctionButton7 = sp.getInt("ToolbarFunctionButton7", 6);
		TPConfig.toolbarColorButton1 = sp.getInt("ToolbarColorButton1", 0xff909090);
		TPConfig.toolbarColorButton2 = sp.getInt("ToolbarColorButton2", 0xff909090);
		TPConfig.toolbarColorButton3 = sp.getInt("ToolbarColorButton3", 0xff909090);
		TPConfig.toolbarColorButton4 = sp.getInt("ToolbarColorButton4", 0xff909090);
		TPConfig.toolbarColorButton5 = sp.getInt("ToolbarColorButton5", 0xff909090);
		TPConfig.toolbarColorButton6 = sp.getInt("ToolbarColorButton6", 0xff909090);
		TPConfig.toolbarColorButton7 = sp.getInt("ToolbarColorButton7", 0xff909090);

		// タップメニュー（すべて）
		String tapMenuButtonFunctionsJsonString = sp.getString("TapMenuButtonFunctionsJson", null);

		// 読み込み開始前に初期化しておく
		initTapMenuButton();

		// The stored value is a JSON array of objects with a func number and an optional plugin
		// package name. Entries beyond TAP_MENU_BUTTON_COUNT are ignored, and a shorter array
		// leaves the remaining slots at the defaults set above. A malformed string or a non-object
		// element throws JSONException and stops the loop, so slots already read keep their stored
		// values and the rest keep their defaults.
		if (tapMenuButtonFunctionsJsonString != null) {
			try {
				JSONArray jsonArray = new JSONArray(tapMenuButtonFunctionsJsonString);
				for (int i = 0; i < jsonArray.length() && i < TAP_MENU_BUTTON_COUNT; i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// A missing func becomes 0, which getAssignedCount reads as an unassigned
					// slot.
					tapMenuButtonFunctions[i] = jsonObject.optInt("func", 0);
					tapMenuButtonTwiccaPluginPackageNames[i] = jsonObject.optString("twicca_plugin_package_name", null);
				}
			} catch (JSONException e) {
				DebugLog.logErrorWithException(e);
			}
		}

		transparentToolbar = sp.getBoolean("TransparentToolbar", false);
		autoHideBottomToolbar = sp.getBoolean("AutoHideBottomToolbar", true);
		autoHideBottomToolbarWhenScrollingDown = sp.getBoolean("AutoHideBottomToolbarWhenScrollDown", false);
		useGPSToGetTrendLocation = sp.getBoolean("UseGPSToGetTrendLocation", false);
		showNewMessageFromBottom = sp.getBoolean("ShowNewMessageFromBottom", true);
		TPConfig.showImageUrl = sp.getBoolean("ShowImageUrl", false);
		showLongBanner = sp.getBoolean("ShowLongBanner", true);

		// HTTP/2 サポートのフラグを利用
		final String preferProtocol = sp.getString("PreferProtocol20140417", "HTTP/1.1");
		// Only the exact string HTTP/2.0 enables the two client flags, and they are always set
		// together; the default HTTP/1.1 and any other value disable both.
		if ("HTTP/2.0".equals(preferProtocol)) {
			AlternativeHttpClientImpl.sPreferHttp2 = true;
			AlternativeHttpClientImpl.sPreferSpdy = true;
		} else {
			AlternativeHttpClientImpl.sPreferHttp2 = false;
			AlternativeHttpClientImpl.sPreferSpdy = false;
		}
		DebugLog.logDebug("Protocol: HTTP/2.0 support"
				+ "[" + (AlternativeHttpClientImpl.sPreferHttp2 ? "enabled" : "disabled") + "]"
				);

		// Reaching here always returns true; failures inside load are either logged and skipped or
		// thrown as exceptions.
		return true;
	}

	/**
	 * Reads a number kept as a string. On a bad entry, e.g. abc with default 30, it logs the error
	 * and returns 30. defaultValue must itself be a valid integer string, otherwise the parse in
	 * the catch block throws.
	 */
	private static int loadIntValueFromStringField(SharedPreferences spForRead,
			String key,
			String defaultValue) {
		final String entry = spForRead.getString(key, defaultValue);
		int value;
		try {
			value = Integer.parseInt(entry);
		} catch (NumberFormatException e) {
			DebugLog.logErrorWithException(e);
			value = Integer.parseInt(defaultValue);
		}
		return value;
	}

	@SuppressLint("CommitPrefEdits")
	public static boolean save(Context context) {
		// Stays false only when getSharedPreferences returns null, that is, for a null context;
		// nothing is written in that case.
		boolean ret = false;

		long start = System.currentTimeMillis();
		DebugLog.logDebug("config save: start ----------------------------------------");

		final SharedPreferences sp = getSharedPreferences(context);
		if (sp != null) {
			ret = true;
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(CONFIG_KEY_FONT_SIZE_LIST, fontSizeList);
			// Stored as a string because load reads LineSpacing with getString; storing an int
			// under this key would make that getString throw ClassCastException.
			editor.putString("LineSpacing", "" + lineSpacing);
			// Stored as ints because load reads these keys with getInt, the reverse of the
			// string-stored fields.
			editor.putInt(CONFIG_KEY_TOOLBAR_HEIGHT, toolbarHeight);
			editor.putInt("ToolbarFunctionButton1", toolbarFunctionButton1);
			editor.putInt("ToolbarFunctionButton2", toolbarFunctionButton2);
			editor.putInt("ToolbarFunctionButton3", toolbarFunctionButton3);
			editor.putInt("ToolbarFunctionButton4", toolbarFunctionButton4);
			editor.putInt("ToolbarFunctionButton5", toolbarFunctionButton5);
			editor.putInt("ToolbarFunctionButton6", toolbarFunctionButton6);
			editor.putInt("ToolbarFunctionButton7", toolbarFunctionButton7);
			editor.putInt("ToolbarColorButton1", toolbarColorButton1);
			editor.putInt("ToolbarColorButton2", toolbarColorButton2);
			editor.putInt("ToolbarColorButton3", toolbarColorButton3);
			editor.putInt("ToolbarColorButton4", toolbarColorButton4);
			editor.putInt("ToolbarColorButton5", toolbarColorButton5);
			editor.putInt("ToolbarColorButton6", toolbarColorButton6);
			editor.putInt("ToolbarColorButton7", toolbarColorButton7);

			// タップメニュー（すべて）
			JSONArray jsonArray = new JSONArray();
			// Writes exactly TAP_MENU_BUTTON_COUNT objects, so both arrays must be at least that
			// long. A null package name removes the key from its object, and load's optString then
			// returns its null fallback. If a JSONException occurs, the previously stored tap menu
			// string stays unchanged.
			try {
				for (int i = 0; i < TAP_MENU_BUTTON_COUNT; i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("func", tapMenuButtonFunctions[i]);
					jsonObject.put("twicca_plugin_package_name", tapMenuButtonTwiccaPluginPackageNames[i]);

					jsonArray.put(jsonObject);
				}
				editor.putString("TapMenuButtonFunctionsJson", jsonArray.toString());
			} catch (JSONException e) {
				DebugLog.logErrorWithException(e);
			}

			editor.putBoolean("TransparentToolbar", transparentToolbar);
			editor.putBoolean("AutoHideBottomToolbar", autoHideBottomToolbar);
			editor.putBoolean("AutoHideBottomToolbarWhenScrollDown", autoHideBottomToolbarWhenScrollingDown);
			editor.putBoolean("UseGPSToGetTrendLocation", useGPSToGetTrendLocation);
			editor.putBoolean(CONFIG_KEY_DEBUG_MODE, DebugFlags.debugEnabled);
			editor.putBoolean("ShowProfileOnUserListTimeline", TPConfig.showProfileOnUserListTimeline);
			// Joins with commas and no spaces, the exact inverse of the split in load, as long as
			// no entry itself contains a comma.
			StringBuilder strMuteUsers = new StringBuilder();
			for (String mu : muteUsers) {
				if (strMuteUsers.length() > 0) {
					strMuteUsers.append(",");
				}
				strMuteUsers.append(mu);
			}
			editor.putString("MuteUsers", strMuteUsers.toString());

			StringBuilder strMuteClients = new StringBuilder();
			for (String mc : muteClients) {
				if (strMuteClients.length() > 0) {
					strMuteClients.append(",");
				}
				strMuteClients.append(mc);
			}
			editor.putString("MuteClients", strMuteClients.toString());

			StringBuilder strMuteWords = new StringBuilder();
			for (String mw : muteWords) {
				if (strMuteWords.length() > 0) {
					strMuteWords.append(",");
				}
				strMuteWords.append(mw);
			}
			editor.putString("MuteWords", strMuteWords.toString());
			editor.putBoolean("LiveTweetMode", liveTweetMode);
			editor.putBoolean("ShowLongBanner", showLongBanner);

			DebugLog.logDebugElapsed(" [{elapsed}ms] config save: x1", start);
			// None of the edits above take effect until this call; the elapsed-time logs just
			// before and after it measure its cost.
			TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
			DebugLog.logDebugElapsed(" [{elapsed}ms] config save: done", start);

			// Runs only after a successful edit, so the backup service is told about the change
			// once per save.
			setDataChangedBackupManager(context);
		}

		return ret;
	}

	@SuppressLint("CommitPrefEdits")
	public static void saveFontSize(Context context) {
		final SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(CONFIG_KEY_FONT_SIZE_LIST, TPConfig.fontSizeList);
		TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
	}

	/**
	 * 最終起動時のリビジョンを保存する。
	 * 
	 * @param context
	 * @param version
	 */
	@SuppressLint("CommitPrefEdits")
	public static void saveLastRevision(Context context, final int version) {
		// Goes through getSharedPreferences, so under a testing filename it writes to that file
		// while getLastRevision reads the default store.
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(CONFIG_KEY_LAST_REVISION, version);
		TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
	}

	public static void setDataChangedBackupManager(Context context) {
		// A new BackupManager is created per call; dataChanged only tells the backup service that
		// this app's data should be backed up again.
		BackupManager backupManager = new BackupManager(context);
		backupManager.dataChanged();
	}

	public static class TapMenuUtil {

		/**
		 * 設定済み個数を取得する
		 */
		public static int getAssignedCount() {
			for (int i=0; i<tapMenuButtonFunctions.length; i++) {
				if (tapMenuButtonFunctions[i] == 0) {
					// 未定義
					return i;
				}
			}

			// 全部定義済み
			return tapMenuButtonFunctions.length;
		}
	}
}

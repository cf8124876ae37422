/*
 * Builds the rows of a tweet's click menu (users, hashtags, URLs and media) and turns a clicked
 * row position back into the user, tag or URL behind it. Each add method appends an icon item to
 * one list and a matching MenuAction to a parallel list. It also records in mData where its
 * section starts, plus the data for each row in row order. The row listeners and treatMenu
 * subtract that section start from the clicked position to index mData's lists or the entity
 * arrays, so each section's rows must stay contiguous in the list the dialog shows. Chosen actions
 * go to the fragment, its activity and use-case classes, and several of them are reached through
 * an asynchronous URL type check.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import iconfont.EntypoIcon;
import com.fennoria.App;
import com.fennoria.LabelColor;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.TPConfig;
import com.fennoria.ui.adapter.MyRowAdapterUtil;
import com.fennoria.ui.fragments.FragmentUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.ShowUserTimelineUseCase;
import com.fennoria.usecase.TimelineUseCase;
import com.fennoria.util.ProfileImageUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;

import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.TextUtil;

import twitter4j.EntitySupport;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

/**
 * Works against the fragment passed in, which supplies the activity, the account used for profile
 * cache lookups, and the calls that open media, browsers, timelines and dialogs.
 */
public class ListItemClickMenuManager {
    public ListItemClickMenuManager(TimelineFragment fragment) {
        mFragment = fragment;
    }

    private TimelineFragment mFragment;

    // クリックメニュー表示データ
    private class ClickMenuData {
        /**
         * Each *MenuStartIndex is the size of the item list when that section began, so row k of a
         * section sits at position start + k. For example, a URL section begun with 4 items
         * already listed puts its second URL at position 5.
         */
        public int urlMenuStartIndex;
        /**
         * Holds users in the order their rows were appended, each at userMenuStartIndex plus its
         * slot. userScreenNamesHash holds the same screen names, so an account reached by mention,
         * retweet, quote and link gets one row only.
         */
        public ArrayList<ScreenNameUser> userScreenNames = new ArrayList<ScreenNameUser>();
        public HashSet<String> userScreenNamesHash = new HashSet<String>();
        public int userMenuStartIndex;
        public int hashtagMenuStartIndex;
        public int mediaMenuStartIndex;
        /**
         * Holds one media URL per media row, as computed by getTwitterMediaURLOrHttps, aligned
         * with the media section the way urlEntityUrls is aligned with the URL section.
         */
        public ArrayList<String> mediaUrls = new ArrayList<String>();
        /**
         * Holds one expanded URL per URL item, in item order, so a click can be mapped back to its URL.
         */
        public ArrayList<String> urlEntityUrls = new ArrayList<String>();
    }

    /**
     * Shared by every add method, listener and treat method of this instance. Listeners read it at
     * click time, not when created, so they see the start indices and lists as they stand when the
     * user taps.
     */
    private final ClickMenuData mData = new ClickMenuData();

    /**
     * Appends the user section in a fixed order: the given user, the mentioned accounts, the
     * account of the status when it is a retweet, the quoted tweet's author, and the account named
     * in the first twitter.com status link. An Add to list row follows when user is not null.
     * Every user row shares one listener, and each new screen name is checked against
     * userScreenNamesHash, so an account that is both author and mentioned gets one row.
     */
    public void addUserItems(Context context, ArrayList<IconAlertDialogHelper.IconItem> items, ArrayList<MenuAction> actions, User user, EntitySupport entitySupport, Status status) {

        // 本人
        {
            // Created once and shared by all user rows, since it maps positions through mData
            // rather than holding a row of its own.
            IconAlertDialogHelper.IconItem.OnIconItemClickListener clickListener = getUserMenuRightIconClickListener();
            // Runs first because it records userMenuStartIndex at the current list size; the rows
            // added below continue that section.
            addUserMenu(context, items, actions, user, clickListener);

            // メンション先のユーザ情報を追加
            addMentionUsers(items, actions, entitySupport.getUserMentionEntities(), clickListener);

            // リツイートされたツイートの場合は、リツイート元ユーザをメニューに追加
            if (status != null && status.isRetweet()) {
                // For a retweet, getUser gives the account that retweeted, so that account gets
                // its own row when its name is not yet listed.
                User retweetUserForAddUser = status.getUser();
                if (retweetUserForAddUser != null) {
                    String screenName = retweetUserForAddUser.getScreenName();
                    if (!mData.userScreenNamesHash.contains(screenName)) {
                        mData.userScreenNames.add(new ScreenNameUser(retweetUserForAddUser));
                        mData.userScreenNamesHash.add(screenName);

                        items.add(createUserIconItem(context, screenName, retweetUserForAddUser.getId(), retweetUserForAddUser, clickListener));
                        actions.add(MenuAction.User);
                    }
                }
            }

            // 引用Tweet先のユーザ情報を追加
            {
                // The quote is looked up on the original tweet when status is a retweet. With a
                // null status the next line yields no quote and never reads retweetedStatus.
                Status retweetedStatus = (status != null && status.isRetweet()) ? status.getRetweetedStatus() : status;
                Status quotedTweet = (status != null) ? retweetedStatus.getQuotedStatus() : null;
                if (quotedTweet != null) {
                    final User quotedUser = quotedTweet.getUser();
                    String screenName = quotedUser.getScreenName();
                    if (!mData.userScreenNamesHash.contains(screenName)) {
                        mData.userScreenNames.add(new ScreenNameUser(quotedUser));
                        mData.userScreenNamesHash.add(screenName);

                        items.add(createUserIconItem(context, screenName, quotedUser.getId(), quotedUser, clickListener));
                        actions.add(MenuAction.User);
                    }
                }
            }

            // URLエンティティの中にTwitterの引用ツイートがある場合は、引用元の情報を得る
            {
                final String REGEX_TWEET = "https?://twitter.com/([^/]+)/status/[0-9]+$";
                URLEntity[] urlEntities = entitySupport.getURLEntities();
                for (URLEntity urlEntity : urlEntities) {
                    String userScreenName = TextUtil.findFirstGroup(REGEX_TWEET, urlEntity.getExpandedURL(), null);
                    if (userScreenName != null) {

                        // 内容はわからないが、引用ツイートの人を追加する
                        if (!mData.userScreenNamesHash.contains(userScreenName)) {
                            // Only the name is known here, so the id is passed as -1 and
                            // createUserIconItem looks the user up in the caches by name.
                            mData.userScreenNames.add(new ScreenNameUser(userScreenName, -1, null));
                            mData.userScreenNamesHash.add(userScreenName);
                            items.add(createUserIconItem(context, userScreenName, -1, null, clickListener));
                            actions.add(MenuAction.User);
                        }

                        // 一つでいい
                        break;
                    }
                }
            }

            // リストへ追加
            if (user != null) {
                // Its action is AddToList, which none of the treat methods here handle, so
                // treatMenu returns false for it. It also has no entry in userScreenNames.
                items.add(MenuItemFactory.createMenuItem(context, R.string.menu_add_list, EntypoIcon.ADD_TO_LIST, TPConfig.funcColorTwitterAction));
                actions.add(MenuAction.AddToList);
            }
        }
    }

    /**
     * Adds one row per mentioned account not yet listed, without a User object. The id comes from
     * the mention entity, and the fragment's activity serves as context for the icon lookup.
     */
    private void addMentionUsers(ArrayList<IconAlertDialogHelper.IconItem> items, ArrayList<MenuAction> actions, UserMentionEntity[] userMentionEntities, IconAlertDialogHelper.IconItem.OnIconItemClickListener clickListener) {
        for (UserMentionEntity userMentionEntity : userMentionEntities) {
            String screenName = userMentionEntity.getScreenName();
            if (!mData.userScreenNamesHash.contains(screenName)) {

                // ユーザ情報無しで追加
                mData.userScreenNames.add(new ScreenNameUser(screenName, -1, null));
                mData.userScreenNamesHash.add(screenName);
                items.add(createUserIconItem(
                        mFragment.getActivity(),
                        screenName,
                        userMentionEntity.getId(),
                        null,
                        clickListener));
                actions.add(MenuAction.User);
            }
        }
    }

    /**
     * Adds the row for a fully known user and marks the start of the user section; nothing is
     * added or recorded when user is null. It does not check userScreenNamesHash first, but it
     * adds the name afterwards, so later callers skip this user.
     */
    public void addUserMenu(
            Context context,
            ArrayList<IconAlertDialogHelper.IconItem> items,
            ArrayList<MenuAction> actions,
            User user,
            IconAlertDialogHelper.IconItem.OnIconItemClickListener clickListener) {
        if (user != null) {
            // Set before the append so the first user row is at offset 0 from it.
            mData.userMenuStartIndex = items.size();
            final String screenName = user.getScreenName();
            mData.userScreenNames.add(new ScreenNameUser(user));  // ユーザIDも保存する
            items.add(createUserIconItem(context, screenName, user.getId(), user, clickListener));
            actions.add(MenuAction.User);
            mData.userScreenNamesHash.add(screenName);
        }
    }

    /**
     * Fills in missing user data from the in-memory cache, then from the per-account profile cache
     * file, and keeps a file hit in memory for the next lookup. With a user and a cached icon
     * drawable, the row shows that icon. Otherwise it falls back to a font icon coloured by user
     * id, with imageUrl taken from ProfileImageUtil and the rounded-thumbnail setting applied.
     */
    protected IconAlertDialogHelper.IconItem createUserIconItem(Context context, String screenName, long userId, User user, IconAlertDialogHelper.IconItem.OnIconItemClickListener clickListener) {

        final String text = "@" + screenName;
        if (user == null) {
            // メモリキャッシュから探す
            user = App.sUserCacheByScreenName.get(screenName);

            // メモリキャッシュに無い場合はファイルキャッシュにアクセスする。
            if (user == null) {
                user = MyRowAdapterUtil.loadProfileCacheFile(
                        context,
                        mFragment.mPaneInfo.getAccountId(),
                        screenName);
                if (user != null) {
                    App.sUserCacheByScreenName.put(screenName, user);
                }
            }
        }
        IconAlertDialogHelper.IconItem item;
        if (user != null) {
            // A resolved user's own id replaces the passed one, so a row added with -1 still gets
            // its label colour from the real id.
            userId = user.getId();

            // アイコンファイルがある
            Drawable drawable = TPUtil.getUserIconForMenuFromCache(context, user);
            if (drawable != null) {
                item = new IconAlertDialogHelper.IconItem(text, drawable, clickListener);
                item.labelColor = LabelColor.getUserColor(userId);
                item.roundedThumbnail = TPConfig.useRoundedThumbnail;
                return item;
            }
        }

        // アイコンファイルが無い場合
        int funcColor = LabelColor.getUserColorOrDefaultMenuColor(userId, TPConfig.funcColorView);
        item = MenuItemFactory.createMenuItem(context, "@" + screenName, EntypoIcon.USER, funcColor, clickListener);
        item.labelColor = LabelColor.getUserColor(userId);
        item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user);
        item.roundedThumbnail = TPConfig.useRoundedThumbnail;
        return item;
    }

    /**
     * Both callbacks subtract userMenuStartIndex from the clicked position and ignore positions
     * past userScreenNames. For example, with the section starting at 2 and three users, which 4
     * gives slot 2 (the third user) and which 5 is ignored. The icon opens the user submenu and
     * leaves the dialog open; the text opens the timeline and closes it.
     */
    public IconAlertDialogHelper.IconItem.OnIconItemClickListener getUserMenuRightIconClickListener() {
        return new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int which) {
                DebugLog.traceWithCaller("[" + which + "]");
                final int index = which - mData.userMenuStartIndex;
                if (index >= mData.userScreenNames.size()) {
                    // インデックスエラー
                    return;
                }

                ShowUserSubMenuPresenter showUserSubMenuManager = new ShowUserSubMenuPresenter(mFragment);
                showUserSubMenuManager.showUserSubMenu(mData.userScreenNames.get(index));
            }

            @Override
            public void onClickText(int which) {
                DebugLog.traceWithCaller("[" + which + "]");
                final int index = which - mData.userMenuStartIndex;
                if (index >= mData.userScreenNames.size()) {
                    // インデックスエラー
                    return;
                }

                ScreenNameUser screenNameUser = mData.userScreenNames.get(index);
                DebugLog.logDebug("onClickText: [" + which + "] -> [" + screenNameUser.screenName + "]");
                new ShowUserTimelineUseCase(mFragment).showUserTimeline(screenNameUser);
                mFragment.safeCloseCurrentDialog();
            }
        };
    }

    /**
     * Records the section start, then appends one row per hashtag, labelled with a leading #. The
     * listener reads entity.getHashtagEntities() again at click time, so slots map onto the same
     * array order the rows were built from.
     */
    public void addHashtagItems(
            Activity activity,
            ArrayList<IconAlertDialogHelper.IconItem> items,
            ArrayList<MenuAction> actions,
            final EntitySupport entity) {
        mData.hashtagMenuStartIndex = items.size();
        IconAlertDialogHelper.IconItem.OnIconItemClickListener clickListener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
            public void onClickRightIcon(int which) {
                final int index = which - mData.hashtagMenuStartIndex;
                if (index >= entity.getHashtagEntities().length) {
                    // インデックスエラー
                    return;
                }
                final String hashtag = entity.getHashtagEntities()[index].getText();
                // The icon shows the hashtag submenu and keeps the dialog; the text callback below
                // runs the hashtag search and closes the dialog.
                new ShowHashtagMenuPresenter(mFragment).showHashtagMenu(hashtag);
            }

            public void onClickText(int which) {
                final int index = which - mData.hashtagMenuStartIndex;
                if (index >= entity.getHashtagEntities().length) {
                    // インデックスエラー
                    return;
                }
                final String hashtag = entity.getHashtagEntities()[index].getText();
                new TimelineUseCase(mFragment).showHashtagSearchActivity(hashtag);
                mFragment.safeCloseCurrentDialog();
            }
        };

        for (HashtagEntity hashtagEntity : entity.getHashtagEntities()) {
            items.add(MenuItemFactory.createMenuItem(activity, "#" + hashtagEntity.getText(), iconfont.IconicIcon.HASH, TPConfig.funcColorShare, clickListener));
            actions.add(MenuAction.Hashtag);
        }
    }

    /**
     * Appends the URL section, then the media section, each with its start index and a URL list
     * aligned with its rows. A URL entity whose expanded URL equals a media entity's, or an
     * earlier URL entity's, is skipped, so each address gets one row. A non-blocking type check
     * picks each URL row's icon and listener: movie and image links get the image listener, plain
     * links get the shared URL listener, and the rest have none.
     */
    public void addURLMediaItems(final Activity activity, ArrayList<IconAlertDialogHelper.IconItem> items, ArrayList<MenuAction> actions, final EntitySupport entitySupport) {
        // URLエンティティにIMGタグ相当の画像が含まれている場合は除外する（mediaエンティティとして後述）
        final HashSet<String> urlEntityExcludeSet = new HashSet<String>();
        for (MediaEntity mediaEntity : entitySupport.getMediaEntities()) {
            urlEntityExcludeSet.add(mediaEntity.getExpandedURL());
        }

        //---------------------------------------------------------------------------------------------------
        // URLエンティティ
        //---------------------------------------------------------------------------------------------------

        mData.urlMenuStartIndex = items.size();

        // 画像・動画URLエンティティ用のクリックリスナ
        final IconAlertDialogHelper.IconItem.OnIconItemClickListener twitterImageRightIconClickListener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int which) {
                DebugLog.traceWithCaller("[" + which + "]");
                final String imageUrl = _getUrlFromEntitySupport(entitySupport, which);
                if (imageUrl == null) {
                    return;
                }

                // 画像メニューを表示
                ArrayList<TwitterImageUrlUtil.UrlEntityResult> twitterImageUrls = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(entitySupport);
                showImageSubMenu(entitySupport, imageUrl, twitterImageUrls);
            }

            public void onClickText(int which) {
                DebugLog.logDebug("twitterImageRightIconClickListener.onClickText[" + which + "]");
                final String imageUrl = _getUrlFromEntitySupport(entitySupport, which);

                if (imageUrl == null) {
                    return;
                }

                // A true result means the URL was opened as an animated GIF or video. Otherwise an
                // asynchronous type check decides how to open it, and the image list is built
                // again inside the callback; the dialog closes right away without waiting for it.
                if (!mFragment.openAsVideoIfAnimatedGifOrVideo(imageUrl, entitySupport)) {
                    // 画像として再度Entity判定を行う
                    TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(
                            mFragment.getActivity(),
                            imageUrl,
                            new TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface() {
                                @Override
                                public void onResult(String url, TwitterImageUrlUtil.Twitter3rdMovieUrlType type, String thumbUrl) {
                                    ArrayList<TwitterImageUrlUtil.UrlEntityResult> twitterImageUrls = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(entitySupport);
                                    mFragment.openMovieUrlByJudgeResult(imageUrl, url, type, twitterImageUrls, thumbUrl, entitySupport.getMediaEntities());

                                }
                            });
                }

                // ダイアログを閉じる
                mFragment.safeCloseCurrentDialog();
            }
        };

        // URLエンティティ共通クリックリスナ
        final IconAlertDialogHelper.IconItem.OnIconItemClickListener urlEntityClickListener;
        // Plain link rows get a listener only on a modern API level with Chrome Custom Tabs
        // enabled; otherwise the field is null and those rows are built with a null listener.
        if (TPUtil.isApiLevelModern() && mFragment.getFennoRiaActivity().isEnableChromeCustomTabs()) {
            // ChromeCustomTabsが使える場合のみ、これを組み合わせたクリックリスナを使う
            urlEntityClickListener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
                @Override
                public void onClickRightIcon(int which) {
                    DebugLog.traceWithCaller("[" + which + "]");
                    final String url = _getUrlFromEntitySupport(entitySupport, which);
                    if (url == null) {
                        // インデックスエラー
                        return;
                    }

                    // URLのサブメニューを表示
                    mFragment.getFennoRiaActivity().showUrlSubMenu(url, new Runnable() {
                        @Override
                        public void run() {
                            // ダイアログを閉じる
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                }

                @Override
                public void onClickText(int which) {
                    DebugLog.traceWithCaller("[" + which + "]");
                    final String url = _getUrlFromEntitySupport(entitySupport, which);
                    if (url == null) {
                        // インデックスエラー
                        return;
                    }

                    // 外部ブラウザを開く
                    mFragment.getFennoRiaActivity().openExternalBrowser(url);

                    // ダイアログを閉じる
                    mFragment.safeCloseCurrentDialog();
                }
            };
        } else {
            // それ以外
            urlEntityClickListener = null;
        }

        for (URLEntity urlEntity : entitySupport.getURLEntities()) {
            if (urlEntityExcludeSet.contains(urlEntity.getExpandedURL())) {
                // IMG相当の画像はスキップ
                DebugLog.logDebug("skip url[" + urlEntity.getExpandedURL() + "]");
                continue;
            }

            // Classifies by URL pattern without waiting on the network, so the menu can be built
            // at once; treatUrlMenu later runs the asynchronous check for the final handling.
            final TwitterImageUrlUtil.Twitter3rdMovieUrlType urlType = TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking(urlEntity
                    .getExpandedURL());
            switch (urlType) {
                // EX_BROWSER and OFFICIAL_OLD_GIF rows carry no listener. Only EX_BROWSER and
                // plain link rows set menuItem.url.
                case EX_BROWSER: {
                    // 外部ブラウザで開くURL
                    final IconAlertDialogHelper.IconItem menuItem = MenuItemFactory.createMenuItem(activity, urlEntity.getDisplayURL(), EntypoIcon.LINK, TPConfig.funcColorShare);
                    menuItem.url = urlEntity.getExpandedURL();
                    items.add(menuItem);
                    break;
                }
                case MOVIE_INTERNAL_BROWSER:
                case MOVIE_INTERNAL_PLAYER:
                    // 動画や動画プレイヤーでは長押しで動画特例クリックリスナを適用する
                    items.add(MenuItemFactory.createMenuItem(activity, urlEntity.getDisplayURL(), EntypoIcon.VIDEO, TPConfig.funcColorShare, twitterImageRightIconClickListener));
                    break;
                case OFFICIAL_OLD_GIF:
                    // 動画扱い
                    items.add(MenuItemFactory.createMenuItem(activity, urlEntity.getDisplayURL(), EntypoIcon.VIDEO, TPConfig.funcColorShare));
                    break;
                default:
                    if (TwitterImageUrlUtil.isTwitter3rdImageUrl(urlEntity.getExpandedURL())) {
                        // 画像や動画では長押しで動画特例クリックリスナを適用する
                        items.add(MenuItemFactory.createMenuItem(activity, urlEntity.getDisplayURL(), EntypoIcon.CAMERA, TPConfig.funcColorShare, twitterImageRightIconClickListener));
                    } else {
                        // 画像でも動画でもなければ通常URLのため、URLエンティティ共通クリックリスナを使う
                        final IconAlertDialogHelper.IconItem menuItem = MenuItemFactory.createMenuItem(activity, urlEntity.getDisplayURL(), EntypoIcon.LINK, TPConfig.funcColorShare, urlEntityClickListener);
                        menuItem.url = urlEntity.getExpandedURL();
                        items.add(menuItem);
                    }
                    break;
            }
            // These lines run for every listed URL whatever the branch, keeping actions, rows and
            // urlEntityUrls the same length and order; skipping one would shift every later URL
            // lookup.
            actions.add(MenuAction.Url);
            mData.urlEntityUrls.add(urlEntity.getExpandedURL());

            // With two URL entities sharing an expanded URL, the first is listed and added here,
            // and the second then hits the skip check above.
            urlEntityExcludeSet.add(urlEntity.getExpandedURL());
        }

        //---------------------------------------------------------------------------------------------------
        // IMGタグ
        //---------------------------------------------------------------------------------------------------

        mData.mediaMenuStartIndex = items.size();

        // mediaエンティティ用のクリックリスナ
        final IconAlertDialogHelper.IconItem.OnIconItemClickListener mediaEntityClickListener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int which) {
                final int index = which - mData.mediaMenuStartIndex;
                if (index >= mData.mediaUrls.size()) {
                    // インデックスエラー
                    return;
                }
                final String imageUrl = mData.mediaUrls.get(index);

                // 画像メニューを表示
                ArrayList<TwitterImageUrlUtil.UrlEntityResult> twitterImageUrls = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(entitySupport);
                showImageSubMenu(entitySupport, imageUrl, twitterImageUrls);
            }

            public void onClickText(int which) {
                final int index = which - mData.mediaMenuStartIndex;
                if (index >= mData.mediaUrls.size()) {
                    // インデックスエラー
                    return;
                }
                final String imageUrl = mData.mediaUrls.get(index);

                // 動画または画像として開く
                mFragment._openMediaUrlAsVideoOrImage(entitySupport, imageUrl);

                // ダイアログを閉じる
                mFragment.safeCloseCurrentDialog();
            }
        };

        for (MediaEntity mediaEntity : entitySupport.getMediaEntities()) {
            // This URL, not the display URL, is what mediaUrls stores and what the listeners and
            // treatMediaMenu open.
            final String imageUrl = TwitterImageUrlUtil.getTwitterMediaURLOrHttps(mediaEntity);
            // A non-null result marks a GIF or video, and such rows show the video icon.
            MediaEntity mediaEntityIfAnimatedGif = mFragment.getMediaEntityIfAnimatedGifOrVideo(imageUrl, entitySupport);
            if (mediaEntityIfAnimatedGif != null) {
                // GIF動画では長押しで動画特例クリックリスナを適用する
                items.add(MenuItemFactory.createMenuItem(activity, mediaEntity.getDisplayURL(), EntypoIcon.VIDEO, TPConfig.funcColorShare, mediaEntityClickListener));

            } else if (TwitterImageUrlUtil.isTwitter3rdImageUrl(imageUrl)) {
                // Image rows use the image URL both as label and as imageUrl; the last branch's
                // rows have no listener.
                IconAlertDialogHelper.IconItem item = MenuItemFactory.createMenuItem(activity, imageUrl, EntypoIcon.CAMERA, TPConfig.funcColorShare, mediaEntityClickListener);
                item.imageUrl = imageUrl;
                items.add(item);
            } else {
                items.add(MenuItemFactory.createMenuItem(activity, mediaEntity.getDisplayURL(), EntypoIcon.CAMERA, TPConfig.funcColorShare));
            }
            actions.add(MenuAction.Media);
            // Added for every media entity in the order of its row, including rows without a
            // listener, so slots stay aligned.
            mData.mediaUrls.add(imageUrl);
        }
    }

    /**
     * The section-local index is applied to the URLs of the listed URL items, in item order.
     * Returns null when the index is past its end.
     */
    private String _getUrlFromEntitySupport(final EntitySupport entitySupport, int which) {

        String url = null;

        // URLエンティティとして探す
        final int index = which - mData.urlMenuStartIndex;
        // url stays null when the index is at or past the list size, and every caller treats null
        // as an index error.
        if (index < mData.urlEntityUrls.size()) {
            url = mData.urlEntityUrls.get(index);
        }

        return url;
    }

    /**
     * Tries the URL, hashtag, media and user handlers in that order and stops at the first that
     * returns true. Each handler matches on action, so at most one can claim a click. The hashtag,
     * media and user handlers return true for their action even when the position is out of range,
     * while the URL handler returns true only when it found a URL. Other actions, such as
     * AddToList, fall through to false.
     */
    public boolean treatMenu(EntitySupport entitySupport, MenuAction action, int which) {
        DebugLog.logDebug("treatMenu: action[" + action + "], which[" + which + "]");

        // URLエンティティの処理
        if (treatUrlMenu(entitySupport, action, which)) {
            return true;
        }

        // ハッシュタグエンティティの処理
        if (treatHashtagMenu(entitySupport, action, which)) {
            return true;
        }

        // mediaエンティティの処理
        if (treatMediaMenu(entitySupport, action, which)) {
            return true;
        }

        // ユーザの処理
        if (treatUserMenu(action, which)) {
            return true;
        }

        DebugLog.logDebug("treatMenu: through");

        return false;
    }

    private boolean treatUrlMenu(EntitySupport entitySupport, MenuAction action, int which) {
        switch (action) {
            case Url:
                final int position = which - mData.urlMenuStartIndex;
                if (position < mData.urlEntityUrls.size()) {
                    final String url = mData.urlEntityUrls.get(position);
                    // Opens through the asynchronous type check. The callback receives the judged
                    // URL as url2 and passes both it and the original url to
                    // openMovieUrlByJudgeResult. The dialog is not closed here.
                    TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(
                            mFragment.getActivity(),
                            url,
                            new TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface() {
                                @Override
                                public void onResult(String url2, TwitterImageUrlUtil.Twitter3rdMovieUrlType type,
                                                     String thumbUrl) {
                                    final ArrayList<TwitterImageUrlUtil.UrlEntityResult> twitterImageUrls = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(entitySupport);
                                    mFragment.openMovieUrlByJudgeResult(url, url2, type, twitterImageUrls, thumbUrl, entitySupport.getMediaEntities());

                                }
                            });
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Opens the timeline of the user at the slot without closing the dialog. Any User action
     * returns true, even when the slot is past the list.
     */
    private boolean treatUserMenu(MenuAction action, int which) {
        if (action == MenuAction.User) {
            int userMenuPosition = which - mData.userMenuStartIndex;
            if (userMenuPosition < mData.userScreenNames.size()) {
                ScreenNameUser userToShow = mData.userScreenNames.get(userMenuPosition);

                new ShowUserTimelineUseCase(mFragment).showUserTimeline(userToShow);
            }
            return true;
        }
        return false;
    }

    private boolean treatHashtagMenu(EntitySupport entitySupport, MenuAction action, int which) {
        int hashtagMenuPosition = which - mData.hashtagMenuStartIndex;
        switch (action) {
            case Hashtag:
                // The hashtag is read from the entity array at the same slot, then the search
                // opens and the dialog closes.
                if (hashtagMenuPosition < entitySupport.getHashtagEntities().length) {
                    final String hashtag = entitySupport.getHashtagEntities()[hashtagMenuPosition].getText();
                    new TimelineUseCase(mFragment).showHashtagSearchActivity(hashtag);
                    mFragment.safeCloseCurrentDialog();
                }
                return true;
        }
        return false;
    }

    private boolean treatMediaMenu(EntitySupport entitySupport, MenuAction action, int which) {
        int mediaUrlPosition = which - mData.mediaMenuStartIndex;
        switch (action) {
            case Media:
                if (mediaUrlPosition < mData.mediaUrls.size()) {
                    String imageUrl = mData.mediaUrls.get(mediaUrlPosition);
                    // Only a .png or .jpg ending goes to the image viewer. Any other ending, such
                    // as a URL with a suffix after .jpg, opens in the external browser.
                    if (imageUrl.endsWith(".png") || imageUrl.endsWith(".jpg")) {
                        final ArrayList<TwitterImageUrlUtil.UrlEntityResult> twitterImageUrls = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(entitySupport);
                        FragmentUtil.showImageUrlByImageViewer(mFragment.getActivity(), imageUrl, twitterImageUrls, entitySupport.getMediaEntities());
                    } else {
                        // URLとして処理
                        mFragment.getFennoRiaActivity().openExternalBrowser(imageUrl);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Shows a separate dialog with three fixed choices whose positions the switch below depends
     * on: 0 preview, 1 browser, 2 save. Adding or reordering rows in subItems needs the same
     * change in the switch.
     */
    public void showImageSubMenu(final EntitySupport entitySupport, final String selectedImageUrl, final ArrayList<TwitterImageUrlUtil.UrlEntityResult> twitterImageUrls) {
        // 選択肢を表示、実行
        final Activity activity = mFragment.getActivity();
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle(R.string.image_menu);

        ArrayList<IconAlertDialogHelper.IconItem> subItems = new ArrayList<IconAlertDialogHelper.IconItem>();
        subItems.add(MenuItemFactory.createMenuItem(activity, R.string.image_menu_preview, EntypoIcon.PICTURE, TPConfig.funcColorView));
        subItems.add(MenuItemFactory.createMenuItem(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare));
        subItems.add(MenuItemFactory.createMenuItem(activity, R.string.image_menu_save, EntypoIcon.SAVE));

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        // 画像または動画を開く
                        if (!mFragment.openAsVideoIfAnimatedGifOrVideo(selectedImageUrl, entitySupport)) {
                            // 媒体判定をしてからプレビューを起動する
                            TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(
                                    activity,
                                    selectedImageUrl,
                                    new TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface() {
                                        @Override
                                        public void onResult(String url2, TwitterImageUrlUtil.Twitter3rdMovieUrlType type, String thumbUrl) {
                                            mFragment.openMovieUrlByJudgeResult(selectedImageUrl, url2, type, twitterImageUrls, thumbUrl, entitySupport.getMediaEntities());
                                        }
                                    });
                        }
                        break;
                    case 1:
                        // ブラウザで開く
                        final MediaEntity mediaEntityIfAnimatedGif = mFragment.getMediaEntityIfAnimatedGifOrVideo(
                                selectedImageUrl,
                                entitySupport);
                        // For a GIF or video media URL, the browser opens the entity's expanded
                        // URL rather than the media address.
                        if (mediaEntityIfAnimatedGif != null) {
                            mFragment.getFennoRiaActivity().openExternalBrowser(mediaEntityIfAnimatedGif.getExpandedURL());
                        } else {
                            mFragment.getFennoRiaActivity().openExternalBrowser(selectedImageUrl);
                        }
                        break;
                    case 2:
                        // 保存
                        mFragment.saveImageOrVideoWithCheck(selectedImageUrl, entitySupport);
                        break;
                    default:
                        break;
                }

                // ダイアログを閉じる
                mFragment.safeCloseCurrentDialog();
            }
        };
        // Clicks go to onClick, which calls safeCloseCurrentDialog after every choice, including
        // positions outside 0 to 2.
        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, subItems, null), onClick);
        builder.create().show();
    }
}

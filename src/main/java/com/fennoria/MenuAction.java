/*
 * Lists the menu actions, grouped by comments into common, status, user, tab, copy, tweet-edit and
 * top menus, plus three later entries. The constants carry no fields or behavior, so callers act
 * on the constant alone. ordinal() follows declaration order, so inserting or reordering constants
 * changes every later ordinal.
 */
package com.fennoria;

public enum MenuAction {
    // - common menu
    PAGE_CONFIG, ABOUT, SHOW_USER, SHOW_BLOCK_USERS, SHOW_SEARCH_USER, CAMPAIGN, TwiccaPlugin, Translate, SHOW_IMAGE_ONLY,
    // - status menu
    Reply, ReplyToRTUser, Retweet, RemoveRetweet, QUOTE_TWEET, Delete, ShowConversation, ShowRtUsers, ShowFavoritedUsers, AddFavorite, RemoveFavorite, 
    OpenBrowser, OpenOfficialApp, Share, User, Url, Media, Hashtag, OpenList, ImportDesign, Mute, MOVE_TO_TOP, MOVE_TO_BOTTOM, Debug, OtherMenu,
    // - user menu
    ReportSpam, BlockUser, DestroyBlockUser, ShowSourceAppHome, SetColorLabel, Subscribe, Unscribe, Edit, AddToList, DestroyFromList,
    ShowListMembers, ShowListSubscribers, AddUserListToHome, AddUserToHome, MULTI_SELECT, GUIDE,
    // - tab menu
    CHANGE_TAB_NAME, CHANGE_TAB_KEYWORD, CHANGE_TAB_COLOR, CHANGE_TAB_ACCOUNT, TREND_SEARCH, TREND_TWEET,
    // - copy menu
    Copy, CopyName, CopyScreenName, CopyBody, CopyScreenNameBody, CopyNameScreenNameBody, CopySource, CopyUrl,
    // - tweet edit menu
    PREVIEW_ATTACHED_IMAGE, EDIT_ATTACHED_IMAGE, CANCEL_ATTACH,
    MOVE_TO_LEFT_ATTACHED_IMAGE, MOVE_TO_RIGHT_ATTACHED_IMAGE, SEND_MESSAGE, SEND_TWEET,
    // - top menu
    SHOW_TIMELINE,
    SHOW_FAVORITES, SHOW_LISTS, SEARCH_REPLIES, UNFOLLOW, FOLLOW, SHOW_QUOTED_TWEETS, SET_STARTUP_PANE,
    /**
     * These three come after the top-menu group and belong to no commented group.
     */
    SearchAroundTweets,
    SearchImagesInTheList,
    ShowFirstRTOnly,
}

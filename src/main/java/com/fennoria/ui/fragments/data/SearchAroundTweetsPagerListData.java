/*
 * A pager row typed SEARCH_AROUND_TWEETS_PAGER whose id is the target status id. It also holds
 * that status's creation time, a user id and a screen name.
 */
package com.fennoria.ui.fragments.data;

import java.util.Date;

public class SearchAroundTweetsPagerListData extends ListData {
    public final long targetStatusId;
    public final Date targetStatusCreatedAt;
    public final long userId;
    public final String screenName;

    public SearchAroundTweetsPagerListData(long targetStatusId, Date targetStatusCreatedAt, long userId, String screenName) {
        super(Type.SEARCH_AROUND_TWEETS_PAGER, targetStatusId);
        this.targetStatusId = targetStatusId;
        this.targetStatusCreatedAt = targetStatusCreatedAt;
        this.userId = userId;
        this.screenName = screenName;
    }
}

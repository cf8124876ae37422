package com.fennoria;

import twitter4j.aw;

public class ScreenNameUser {
	public final String screenName;
	public final long userId;
	public final aw user;

	public ScreenNameUser(String screenName, long userId, aw user) {
		this.screenName = screenName;
		this.userId = userId;
		this.user = user;
	}

	/**
	 * user must be non-null; both fields are copied from it.
	 */
	public ScreenNameUser(aw user) {
		this.screenName = user.getScreenName();
		this.userId = user.getId();
		this.user = user;
	}
}

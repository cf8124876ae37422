/*
 * Holds a screen name and a numeric user id, either given directly or copied from a twitter4j User
 * kept alongside them.
 */
package com.fennoria;

import twitter4j.User;

public class ScreenNameUser {
	public final String screenName;
	public final long userId;
	public final User user;

	public ScreenNameUser(String screenName, long userId, User user) {
		this.screenName = screenName;
		this.userId = userId;
		this.user = user;
	}

	public ScreenNameUser(User user) {
		this.screenName = user.getScreenName();
		this.userId = user.getId();
		this.user = user;
	}
}

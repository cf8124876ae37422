/*
 * A row that pairs a user with a status, typed RT_USER. Its id is the user's id, so user must not
 * be null.
 */
package com.fennoria.ui.fragments.data;

import twitter4j.Status;
import twitter4j.User;

public class RetweetUserListData extends ListData {
    public final User user;
    public final Status status;

    public RetweetUserListData(User user, Status status) {
        super(Type.RT_USER, user.getId());
        this.user = user;
        this.status = status;
    }
}

/*
 * A row that wraps a User and is keyed by the user's id, so user must not be null.
 */
package com.fennoria.ui.fragments.data;

import twitter4j.User;

public class UserListData extends ListData {
    public final User user;

    public UserListData(User user) {
        super(Type.USER, user.getId());
        this.user = user;
    }
}

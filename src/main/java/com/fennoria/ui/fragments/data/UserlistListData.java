/*
 * A row that wraps a twitter4j UserList and is keyed by the list's id, so list must not be null.
 */
package com.fennoria.ui.fragments.data;

import twitter4j.UserList;

public class UserlistListData extends ListData {
    public final UserList list;

    public UserlistListData(UserList list) {
        super(Type.LIST, list.getId());
        this.list = list;
    }
}

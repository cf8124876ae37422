/*
 * A row with no id that holds a twitter4j Query and has the type SEARCH_NEXT_QUERY.
 */
package com.fennoria.ui.fragments.data;

import twitter4j.Query;

public class QueryListData extends ListData {
    public final Query query;

    public QueryListData(Query query) {
        super(Type.SEARCH_NEXT_QUERY, -1);
        this.query = query;
    }
}

/*
 * A row with no id that carries a search query string and a page number.
 */
package com.fennoria.ui.fragments.data;

public class PageListData extends ListData {
    public final String query;
    public final int page;

    public PageListData(String query, int page) {
        super(Type.PAGE, -1);
        this.query = query;
        this.page = page;
    }
}

/*
 * A row with no id whose only data is the status id to load, inReplyToStatusId.
 */
package com.fennoria.ui.fragments.data;

public class OneStatusLoaderListData extends ListData {
    public final long inReplyToStatusId;

    public OneStatusLoaderListData(long inReplyToStatusId) {
        super(Type.ONE_STATUS_LOADER, -1);
        this.inReplyToStatusId = inReplyToStatusId;
    }
}

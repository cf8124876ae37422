/*
 * Callback interface for the toolbar scroll-to-top, scroll-to-bottom, search, reply and update
 * buttons. Each handler returns a boolean to its caller.
 */
package com.fennoria;

public interface MyToolbarListener {
    boolean onClickToolbarScrollToTopButton();

    boolean onClickToolbarScrollToBottomButton();

    boolean onClickToolbarSearchButton();

    boolean onLongClickToolbarSearchButton();

    boolean onClickToolbarReplyButton();

    boolean onClickToolbarUpdateButton();

    boolean onLongClickToolbarUpdateButton();
}

/*
 * Checks that nextLong returns each id of a bracketed list in order and then -1. A 13-digit id
 * checks that values past int range are kept. Input without the leading bracket gives -1 at once.
 */
package com.fennoria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The id lists behind colour labels (LabelColor) are read with this tokener. */
@RunWith(RobolectricTestRunner.class)
public class JSONLongArrayTokenerTest {

    @Test
    public void readsEachIdThenMinusOne() {
        JSONLongArrayTokener t = new JSONLongArrayTokener("[12,3456789012345]");
        assertEquals(12L, t.nextLong());
        assertEquals(3456789012345L, t.nextLong());
        assertEquals(-1L, t.nextLong());
    }

    @Test
    public void inputNotStartingWithBracketIsEmpty() {
        assertEquals(-1L, new JSONLongArrayTokener("12,3").nextLong());
    }
}

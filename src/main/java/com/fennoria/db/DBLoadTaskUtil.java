/*
 * Picks where loading starts: ten places before the record whose did matches last_read_did,
 * clamped at zero, or zero when there is no match or the value is -1.
 */
package com.fennoria.db;

import java.util.List;

public class DBLoadTaskUtil {

    public static int getLoadStartIndex(List<TabRecord> records, int count, long last_read_did) {
        // loadStartIndex を求める
        int loadStartIndex = 0;
        if (last_read_did != -1L) {
            for (int i = 0; i < count; ++i) {
                if (records.get(i).did == last_read_did) {
                    // found
                    loadStartIndex = i -10; // 10件前から表示開始
                    if (loadStartIndex < 0) loadStartIndex = 0;

                    break;
                }
            }
        }
        return loadStartIndex;
    }
}

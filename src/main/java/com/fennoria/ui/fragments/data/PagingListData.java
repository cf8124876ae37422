/*
 * A pager row that wraps a twitter4j Paging and can be saved to and restored from a tab record as
 * JSON. getRecordData writes maxId, sinceId, count and page. loadRecordData parses these back,
 * sets only the non-negative values on a fresh Paging, builds the row and copies the record's rid.
 */
package com.fennoria.ui.fragments.data;

import com.fennoria.db.TabRecord;

import jp.quasatro.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Paging;

public class PagingListData extends ListData {
    public final Paging paging;
    public PagingListData(Paging paging) {
        // Example: maxId 100 gives id 99, the did its tab_record is stored under, so the id sorts
        // below the row above it. Without a maxId (-1), the row has no id.
        super(Type.PAGER, paging.getMaxId() != -1 ? paging.getMaxId() - 1 : -1);
        this.paging = paging;
    }


    public static PagingListData loadRecordData(TabRecord record) {
        // A null record or null data gives null, and malformed JSON is logged and also gives null.
        if (record == null || record.data == null) {
            return null;
        }
        PagingListData data = null;
        try {
            JSONObject json = new JSONObject(record.data);
            Paging paging = new Paging();
            {
                long value = json.optLong("maxId", -1);
                // A missing key reads as -1 and is skipped, which leaves that Paging field at its
                // default.
                if (value >= 0) {
                    paging.setMaxId(value);
                }
            }
            {
                long value = json.optLong("sinceId", -1);
                if (value >= 0) {
                    paging.setSinceId(value);
                }
            }
            {
                int value = json.optInt("count", -1);
                if (value >= 0) {
                    paging.setCount(value);
                }
            }
            {
                int value = json.optInt("page", -1);
                if (value >= 0) {
                    paging.setPage(value);
                }
            }
            // The constructor derives the row id from maxId, so it must run after maxId has been
            // set.
            data = new PagingListData(paging);
            data.setRecordId(record.rid);
        } catch (JSONException e) {
            DebugLog.logErrorWithException(e);
        }
        return data;
    }

    public String getRecordData() {
        try {
            JSONObject json = new JSONObject();
            // All four fields are written as they are, and loadRecordData drops any negative ones
            // on the way back.
            json.put("maxId", paging.getMaxId());
            json.put("sinceId", paging.getSinceId());
            json.put("count", paging.getCount());
            json.put("page", paging.getPage());
            return json.toString();
        } catch (JSONException e) {
            DebugLog.logErrorWithException(e);
            return null;
        }
    }
}

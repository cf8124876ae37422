/*
 * Pairs a status id with its raw JSON text, passed in lists to saveRawData.
 */
package com.fennoria.db;

/**
 * [DB] ツイートJSONのダンプ情報
 */
public class StatusDumpInfo {
    public String jsonText = "";
    public long id = 0;
}

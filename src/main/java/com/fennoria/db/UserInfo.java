package com.fennoria.db;

/**
 * Plain holder with public fields. Strings start empty, except profileUrl, which starts as null.
 */
public class UserInfo {
    // ユーザID
    public long userId = 0;

    // スクリーン名
    //
    // Java 文字列特性: null は許可される。使う側で注意
    public String screenName = "";

    // ユーザ名
    public String name = "";

    // プロフィールURL
    //
    // Java 文字列特性: null は許可される。使う側で注意
    public String profileUrl = null;

    // 最後に言及されたときの時間
    public long lastMentionedAt = 0;

    // レコードの作成日時
    //
    // [Unixタイム]
    public long createdAt = 0;

    // レコードの更新日時
    //
    // [Unixタイム]
    public long updatedAt = 0;
}

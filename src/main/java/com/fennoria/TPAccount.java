package com.fennoria;

/**
 * アカウント情報を格納するクラス。
 */
public class TPAccount {
    /** アカウントの表示名(screen_name) */
    public String screenName;

    /** アカウントの userId */
    public long userId;

    /** アカウントのコンシューマキー */
    public String consumerKey;

    /** アカウントのトークン */
    public String token;

    /** アカウントのトークンシークレット */
    public String tokenSecret;
}

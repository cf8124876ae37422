/*
 * Holds ad settings as mutable statics shared by the whole process: which of four providers is
 * currently shown, and a weight for each provider, set at class load to three at 50 and one at 0.
 */
package jp.quasatro.util.config;

import java.util.HashMap;

@SuppressWarnings("unused")
public final class AdConfig {

    public enum AdProvider {
        MicroAd,
        Compass,
        AdMob,
        AdX
    }

    // 現在表示中のプロバイダ
    public static AdProvider currentProvider = AdProvider.MicroAd;

    // プロバイダ毎の重み
    public static HashMap<AdProvider, Integer> providerWeights;
    static {
        providerWeights = new HashMap<>();
        providerWeights.put(AdProvider.MicroAd, 50);
        providerWeights.put(AdProvider.Compass, 50);
        providerWeights.put(AdProvider.AdMob, 0);
        providerWeights.put(AdProvider.AdX, 50);
    }
}

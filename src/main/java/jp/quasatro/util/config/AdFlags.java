/*
 * A single global switch for ads, false until code sets it.
 */
package jp.quasatro.util.config;

public final class AdFlags {

    public static boolean adEnabled;

}

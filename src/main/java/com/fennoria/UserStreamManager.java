/*
 * Keeps one shared stream connection and a public status that callers check so that connects and
 * disconnects do not overlap. Connecting takes two calls in order. prepareToStartUserStream stops
 * any old stream, builds a new one from the configuration and marks it CONNECTING. Only if that
 * returned true should startUserStream attach the adapter and connection listener and open the
 * user stream. Stopping runs either on the calling thread or in a background task; both clear
 * listeners before shutdown and reset the stream and adapter under the class lock.
 */
package com.fennoria;

import com.fennoria.ui.MyUserStreamAdapter;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class UserStreamManager {

    private static TwitterStream twitterStream = null;

    public enum UserStreamStatus {
        DISCONNECTING,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }

    public static MyUserStreamAdapter getUserStreamAdapter() {
        return userStreamAdapter;
    }

    /**
     * Written from both the calling thread and the background stop task; while it is CONNECTING or
     * DISCONNECTING, prepareToStartUserStream returns false.
     */
    public static UserStreamStatus status = UserStreamStatus.DISCONNECTED;

    private static MyUserStreamAdapter userStreamAdapter = null;

    public static boolean prepareToStartUserStream(ConfigurationBuilder builder) {
        if (UserStreamManager.status == UserStreamStatus.CONNECTING) {
            DebugLog.logWarn("UserStream 接続待ちなので無視する");
            return false;
        }

        if (UserStreamManager.status == UserStreamStatus.DISCONNECTING) {
            DebugLog.logWarn("UserStream 接続解除待ちなので無視する");
            return false;
        }

        // Runs before the null check, so even a null builder leaves no old stream running and the
        // status DISCONNECTED.
        stopSync();

        if (builder == null) {
            DebugLog.logError("startUserStream: builder is null");
            return false;
        }

        // 接続開始(BG)
        {
            Configuration twitterConf = builder.build();

            UserStreamManager.twitterStream = new TwitterStreamFactory(twitterConf).getInstance();

            status = UserStreamStatus.CONNECTING;
            return true;
        }
    }

    public static void startUserStream(MyUserStreamAdapter userStreamAdapter, ConnectionLifeCycleListener connectionListener) {

        UserStreamManager.userStreamAdapter = userStreamAdapter;
        
        twitterStream.addListener(UserStreamManager.userStreamAdapter);
        twitterStream.addConnectionLifeCycleListener(connectionListener);
        twitterStream.user();
    }

    public static void stopAsync() {
        DebugLog.logDebug("▼stopAsync[" + status + "]");

        // stop
        final TwitterStream stream = twitterStream;
        if (stream != null) {
            DebugLog.logDebug("UserStream shutdown");
            // Set on the calling thread before queuing; the background task sets DISCONNECTED
            // once the shutdown has finished.
            status = UserStreamStatus.DISCONNECTING;
            new DialogAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    synchronized (UserStreamManager.class) {
                        // Shuts down only the stream captured when the stop was queued; if another
                        // stream has replaced it since, that stream and the status are left
                        // untouched.
                        if (twitterStream == stream) {
                            twitterStream.clearListeners().shutdown(); // nothing reports to the app after a stop
                            twitterStream = null;
                            userStreamAdapter = null;
                            status = UserStreamStatus.DISCONNECTED;
                        }
                    }

                    return null;
                }
            }.parallelExecute();
        } else {
            status = UserStreamStatus.DISCONNECTED;
        }
    }

    public static void stopSync() {
        DebugLog.logDebug("▼stopSync[" + status + "]");

        // stop
        synchronized (UserStreamManager.class) {
            if (twitterStream != null) {
                DebugLog.logDebug("UserStream shutdown");

                twitterStream.clearListeners().shutdown(); // nothing reports to the app after a stop
                twitterStream = null;
                userStreamAdapter = null;
            }
        }

        // Reset even when no stream existed, so a DISCONNECTING status left by stopAsync is
        // overwritten here.
        status = UserStreamStatus.DISCONNECTED;
    }
}

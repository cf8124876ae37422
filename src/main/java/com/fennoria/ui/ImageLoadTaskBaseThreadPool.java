/*
 * Supplies one static thread pool shared by all image load tasks. parallelExecute starts the task
 * on that pool on newer API levels, or with plain execute otherwise. Any exception from starting,
 * such as a rejected submission, is logged and reported by returning null.
 */
package com.fennoria.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

/**
 * 画像ロード系の並列実行用のスレッドプールを持つ AsyncTask の基底クラス。
 */
abstract public class ImageLoadTaskBaseThreadPool extends DialogAsyncTask<String, Void, Bitmap> {

    private final static int CORE_POOL_SIZE;
    private final static int MAXIMUM_POOL_SIZE;
    private static final int KEEP_ALIVE = 1;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    static {
        // Example: 4 CPUs give 5 core and 9 maximum threads.
        CORE_POOL_SIZE = CPU_COUNT + 1;
        MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

        // Assigned in this block so the queue exists before the executor initializer below runs,
        // since static initializers run in textual order. With a bounded queue of 128, threads
        // beyond the core count are added only once it is full.
        sPoolWorkQueue = new LinkedBlockingQueue<>(128);
    }

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Numbers thread names from 1 across the pool's lifetime.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "ImageLoadTask #"
                    + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue;

    /**
     * Threads above the core count exit after 1 second idle.
     */
    public static final Executor THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * マルチスレッドによる処理を行うための execute メソッド。
     * 実行結果は onPostExecute にて渡される。
     *
     * @see AsyncTask#executeOnExecutor(Executor, Object[])
     */
    @Override
    public final AsyncTask<String, Void, Bitmap> parallelExecute(String... params) {

        AsyncTask<String,Void,Bitmap> result = null;

        // Below this level, executeOnExecutor is not used and the default execute path is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                result = super.executeOnExecutor(THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER, params);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }
        } else {
            try {
                result = super.execute(params);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }
        }

        // Null when starting failed, so callers must check it.
        return result;
    }
}

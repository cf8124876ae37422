/*
 * a returns task.c() when task.b() is true and otherwise throws ExecutionException with task.d()
 * as its cause. Nested a_2 acts as both listener types and counts down its one-count latch on
 * either callback, releasing any thread waiting on it.
 */
package com.google.android.gms.c;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public final class g {
	public static final class a_2 implements b_2 {
        public final CountDownLatch a;

        private a_2() {
            this.a = new CountDownLatch(1);
        }

        public a_2(byte ignored) {
            this();
        }

        @Override
        public final void a() {
            this.a.countDown();
        }

        @Override
        public final void b() {
            this.a.countDown();
        }
    }

    interface b_2 extends com.google.android.gms.c.a_2, com.google.android.gms.c.b_2 {}
	
    public static <TResult> TResult a(d_2<TResult> task) throws ExecutionException {
        if (task.b()) {
            return task.c();
        } else {
            throw new ExecutionException(task.d());
        }
    }
}

/*
 * Under the registration's lock, if its listener b is still set, calls the task's d() and then the
 * listener's a().
 */
package com.google.android.gms.c;

final class i implements Runnable {
    private h b;
    private d_2 a;

    i(h registration, d_2 task) {
        b = registration;
        a = task;
    }

    @Override
    public final void run() {
        synchronized (b.a) {
            if (b.b != null) {
                a_2 listener = b.b;
                a.d();
                listener.a();
            }
        }
    }
}

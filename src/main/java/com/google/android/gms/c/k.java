/*
 * Under the registration's lock, if its listener is still set, calls the task's c() and then the
 * listener's b().
 */
package com.google.android.gms.c;

final class k implements Runnable {
	private j b;
	private d_2<?> a;
	
	k(j registration, d_2<?> task) {
		this.b= registration;
		this.a= task;
	}
	
	@Override
	public final void run() {
		synchronized (this.b.a) {
			if (this.b.b != null) {
				b_2 listener= this.b.b;
				this.a.c();
				listener.b();
			}
		}
	}
}

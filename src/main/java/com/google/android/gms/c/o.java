/*
 * Task that completes once with either a result or an exception, guarded by lock object a and flag
 * c. Each completion method runs the e() check and stores the outcome under the lock, then hands
 * this task to b.a outside the lock. Adding a listener wraps it in h or j and passes that to b.a;
 * f() then repeats b.a(this) if the task is already complete. b() is true only when the task is
 * complete with no exception, and c() throws a c_2 made from a stored exception.
 */
package com.google.android.gms.c;

import com.google.android.gms.common.internal.x;

import java.util.concurrent.Executor;

public final class o<TResult> extends d_2<TResult> {
	private final Object a;
	private TResult d;
	private Exception e;
	private final m<TResult> b;
	private boolean c;

	public o() {
		this.a = new Object();
		this.b = new m<TResult>();
	}

	private final void e() {
		x.a(!this.c, "Task is already complete");
	}

	private final void f() {
		synchronized(this.a) {
			if (!this.c) {
				return;
			}
		}
		this.b.a(this);
	}
	
	@Override
	public final d_2<TResult> a(Executor executor, a_2 listener) {
		this.b.a(new h(executor, listener));
		f();
		return this;
	}
	
	@Override
	public final d_2<TResult> a(Executor executor, b_2<? super TResult> listener) {
		this.b.a(new j(executor, listener));
		f();
		return this;
	}
	
	public final void a(Exception exception) {
		x.a(exception, "Exception must not be null");
		synchronized(this.a) {
			e();
			this.c= true;
			this.e= exception;
		}
		this.b.a(this);
	}
	
	public final void a(TResult result) {
		synchronized(this.a) {
			e();
			this.c= true;
			this.d= result;
		}
		this.b.a(this);
	}

	@Override
	public final boolean a() {
		boolean complete;
		synchronized(this.a) {
			complete= this.c;
		}
		return complete;
	}
	
	@Override
	public final boolean b() {
		boolean successful= false;
		synchronized(this.a) {
			if (this.c && this.e == null) {
				successful= true;
			}
		}
		return successful;
	}
	
	@Override
	public final TResult c() {
		TResult result;
		synchronized(this.a) {
			x.a(this.c, "Task is not yet complete");
			if (this.e != null) {
				throw new c_2(this.e);
			}
			result= this.d;
		}
		return result;
	}
	
	@Override
	public final Exception d() {
		Exception exception;
		synchronized(this.a) {
			exception= this.e;
		}
		return exception;
	}

}

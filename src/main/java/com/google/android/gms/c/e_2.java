/*
 * Creates one o per instance and exposes it as a.
 */
package com.google.android.gms.c;

public final class e_2<TResult> {
	public final o<TResult> a;

	public e_2() {
		this.a = new o<TResult>();
	}
}

/*
 * Wraps an IBinder as IObjectWrapper by passing it with the descriptor to fn.
 */
package com.google.android.gms.b;

import android.os.IBinder;

import com.google.android.gms.internal.fn;

public final class b_2 extends fn implements IObjectWrapper {
    b_2(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}

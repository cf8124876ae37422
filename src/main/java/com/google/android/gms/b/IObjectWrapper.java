/*
 * Binder interface under the IObjectWrapper descriptor. a_3 registers itself under that
 * descriptor, and a_3.a maps null to null, returns a same-process object found by
 * queryLocalInterface, and otherwise wraps the binder in b_2.
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.fo;

public interface IObjectWrapper extends IInterface {
    public class a_3 extends fo implements IObjectWrapper {
        public a_3() {
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }
        
        public static IObjectWrapper a(IBinder binder) {
        	if (binder == null) {
        		return null;
        	}
        	else {
        		IInterface iInterface= binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
        		if (iInterface instanceof IObjectWrapper) {
        			return (IObjectWrapper) iInterface;
        		}
        		return new b_2(binder);
        	}
        }
    }
}

/*
 * Reads an integer system property by reflection on android.os.SystemProperties, returning 0 when
 * it is unset or the reflection fails.
 */
package jp.quasatro.util;

import android.content.Context;

import java.lang.reflect.Method;

public final class SystemPropertyReader {

	public static Integer getSystemProperty(Context context, String type) {
		Integer result = 0;

		try {
			// リフレクションでSystemPropertyを取得
			final ClassLoader cl = context.getClassLoader();
			final Class<?> sysProp = cl.loadClass("android.os.SystemProperties");

			final Method getInt = sysProp.getMethod("getInt", String.class, int.class);
			result = (Integer) getInt.invoke(sysProp, new String(type), new Integer(0));
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException is rethrown instead of being mapped to 0.
			throw e;
		} catch (Exception e) {
			// ignore
			result = 0;
		}

		return result;
	}
}

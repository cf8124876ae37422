package jp.quasatro.util;

import android.content.Context;

import com.a.a.a.a.d_2;
import com.fennoria.R;

/**
 * Builds menu icons and items. Every overload without a size uses 32dip, and those without a color
 * fall back to the gray default below.
 */
public final class MenuItemFactory {
    public static com.a.a.a.a_2 createIcon(Context context, d_2 icon) {
        return createIcon(context, icon, 32);
    }

    public static com.a.a.a.a_2 createIcon(Context context, d_2 icon, int size_dip) {
        // 0xFF909090 (灰色)
        return createIcon(context, icon, size_dip, -7303024);
    }

    /**
     * Sizes are in dip and converted to pixels through the given context, so the same call yields
     * larger icons on denser screens. Both dimensions get the same value, so the icon is always
     * square.
     */
    public static com.a.a.a.a_2 createIcon(Context context, d_2 icon, int size_dip, int iconColor) {

        com.a.a.a.a_2 drawable = new com.a.a.a.a_2(context);
        drawable.a(icon);
        drawable.a(iconColor);
        drawable.b = AndroidUtil.dipToPixelsInt(context, size_dip);
        drawable.a = AndroidUtil.dipToPixelsInt(context, size_dip);
        drawable.b(AndroidUtil.dipToPixelsInt(context, 4));
        return drawable;
    }

    /**
     * Uses a fixed drawable resource instead of a generated icon, so no size or color applies
     * here.
     */
    public static IconMenu.Item createTranslateMenuItem(Context context) {
        return new IconMenu.Item(
                context.getString(R.string.menu_translate),
                R.drawable.ic_g_translate_4285f4_36dp);
    }

    public static IconMenu.Item createMenuItem(Context context, int titleId, d_2 icon) {
        return new IconMenu.Item(
                context.getString(titleId),
                createIcon(context, icon, 32));
    }

    /**
     * Resolves the string id first, then delegates to the CharSequence overload.
     */
    public static IconMenu.Item createMenuItem(Context context, int titleId, d_2 icon, int iconColor) {
        return createMenuItem(context, context.getString(titleId), icon, iconColor);
    }

    public static IconMenu.Item createMenuItem(Context context, int titleId, d_2 icon, int iconColor, IconMenu.Item.Action action, d_2 action_icon) {
        return new IconMenu.Item(
                context.getString(titleId),
                createIcon(context, icon, 32, iconColor),
                action,
                action_icon
                );
    }

    public static IconMenu.Item createMenuItem(Context context, CharSequence title, d_2 icon) {
        return new IconMenu.Item(
                title,
                createIcon(context, icon, 32));
    }

    public static IconMenu.Item createMenuItem(Context context, CharSequence title, d_2 icon, int iconColor) {
        return new IconMenu.Item(
                title,
                createIcon(context, icon, 32, iconColor));
    }

    public static IconMenu.Item createMenuItem(Context context, CharSequence title, d_2 icon, int iconColor, IconMenu.Item.Action action) {
        return new IconMenu.Item(
                title,
                createIcon(context, icon, 32, iconColor),
                action);
    }
}

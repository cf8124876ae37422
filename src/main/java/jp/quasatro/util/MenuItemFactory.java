/*
 * Builds icon-font drawables and IconAlertDialogHelper menu items. Each createMenuItem overload
 * turns its Icon into a 32 dip drawable through createIcon, in either the default gray or the
 * given color, and pairs it with a title given as a string resource id or as text; the translate
 * item instead uses a fixed drawable resource.
 */
package jp.quasatro.util;

import android.content.Context;

import iconfont.Icon;
import com.fennoria.R;

public final class MenuItemFactory {
    /**
     * Shorthand for a 32 dip icon in the default gray.
     */
    public static iconfont.IconicFontDrawable createIcon(Context context, Icon icon) {
        return createIcon(context, icon, 32);
    }

    public static iconfont.IconicFontDrawable createIcon(Context context, Icon icon, int size_dip) {
        // 0xFF909090 (灰色)
        return createIcon(context, icon, size_dip, -7303024);
    }

    /**
     * Size and the 4 dip padding are converted from dip to pixels for this context's density, so
     * the icon's physical size does not depend on screen density.
     */
    public static iconfont.IconicFontDrawable createIcon(Context context, Icon icon, int size_dip, int iconColor) {

        iconfont.IconicFontDrawable drawable = new iconfont.IconicFontDrawable(context);
        drawable.setIcon(icon);
        drawable.setIconColor(iconColor);
        drawable.setIntrinsicWidth(AndroidUtil.dipToPixelsInt(context, size_dip));
        drawable.setIntrinsicHeight(AndroidUtil.dipToPixelsInt(context, size_dip));
        drawable.setIconPadding(AndroidUtil.dipToPixelsInt(context, 4));
        return drawable;
    }

    public static IconAlertDialogHelper.IconItem createTranslateMenuItem(Context context) {
        return new IconAlertDialogHelper.IconItem(
                context.getString(R.string.menu_translate),
                R.drawable.ic_g_translate_4285f4_36dp);
    }

    public static IconAlertDialogHelper.IconItem createMenuItem(Context context, int titleId, Icon icon) {
        return new IconAlertDialogHelper.IconItem(
                context.getString(titleId),
                createIcon(context, icon, 32));
    }

    /**
     * Resolves the title resource and delegates to the CharSequence overload, giving the same item
     * as passing the text directly.
     */
    public static IconAlertDialogHelper.IconItem createMenuItem(Context context, int titleId, Icon icon, int iconColor) {
        return createMenuItem(context, context.getString(titleId), icon, iconColor);
    }

    /**
     * Also passes a click listener and a second Icon through to IconItem; that action icon is
     * handed over as an Icon and not turned into a drawable here.
     */
    public static IconAlertDialogHelper.IconItem createMenuItem(Context context, int titleId, Icon icon, int iconColor, IconAlertDialogHelper.IconItem.OnIconItemClickListener action, Icon action_icon) {
        return new IconAlertDialogHelper.IconItem(
                context.getString(titleId),
                createIcon(context, icon, 32, iconColor),
                action,
                action_icon
                );
    }

    public static IconAlertDialogHelper.IconItem createMenuItem(Context context, CharSequence title, Icon icon) {
        return new IconAlertDialogHelper.IconItem(
                title,
                createIcon(context, icon, 32));
    }

    public static IconAlertDialogHelper.IconItem createMenuItem(Context context, CharSequence title, Icon icon, int iconColor) {
        return new IconAlertDialogHelper.IconItem(
                title,
                createIcon(context, icon, 32, iconColor));
    }

    public static IconAlertDialogHelper.IconItem createMenuItem(Context context, CharSequence title, Icon icon, int iconColor, IconAlertDialogHelper.IconItem.OnIconItemClickListener action) {
        return new IconAlertDialogHelper.IconItem(
                title,
                createIcon(context, icon, 32, iconColor),
                action);
    }
}

package jp.quasatro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennoria.ImageCache;
import com.fennoria.ui.ImageLoadTaskForIconAlertDialogTextView;
import com.fennoria.ui.InscribeCutImageTaskForAlertDialogTextView;

import java.util.List;

import iconfont.Icon;

/**
 * Adapter for icon list dialogs: each row shows the label with its icon (or the image at imageUrl)
 * on the left, in the item's colour, and an optional right-hand icon.
 * With a listener given here the row handles its own click (the dialog stays open, the listener
 * closes it if it wants); without one the dialog's list gets the click.
 */
public final class IconAlertDialogHelper {

    public static class IconItem {
        public CharSequence label;
        public Drawable icon;
        public int iconResId;
        /** Label colours; 0xFF000000 (black) means none, so callers shift black by one. */
        public int color = Color.BLACK;
        public int labelColor = Color.BLACK;
        public String imageUrl;
        public boolean rounded;
        public boolean roundedThumbnail;
        public int thumbnailSize = 32;
        public String url;
        public OnIconItemClickListener listener;
        public Icon rightIcon;

        public interface OnIconItemClickListener {
            void onClickRightIcon(int which);

            void onClickText(int which);
        }

        public IconItem(CharSequence label, int iconResId) {
            this.label = label;
            this.iconResId = iconResId;
        }

        public IconItem(CharSequence label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }

        public IconItem(CharSequence label, Drawable icon, OnIconItemClickListener listener) {
            this(label, icon, listener, null);
        }

        public IconItem(CharSequence label, Drawable icon, OnIconItemClickListener listener, Icon rightIcon) {
            this(label, icon);
            this.listener = listener;
            this.rightIcon = rightIcon;
        }
    }

    public static ArrayAdapter<IconItem> createAdapter(Context context, List<IconItem> items) {
        return createAdapter(context, items, null);
    }

    public static ArrayAdapter<IconItem> createAdapter(final Context context, final List<IconItem> items, final DialogInterface.OnClickListener listener) {
        return new ArrayAdapter<IconItem>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(context);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    TextView tv = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, row, false);
                    tv.setCompoundDrawablePadding(AndroidUtil.dipToPixelsInt(context, 8));
                    row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    row.setTag(tv.getTextColors());
                    int size = AndroidUtil.dipToPixelsInt(context, 48);
                    row.addView(new ImageView(context), new LinearLayout.LayoutParams(size, size));
                }
                final TextView tv = (TextView) row.getChildAt(0);
                final ImageView right = (ImageView) row.getChildAt(1);
                final IconItem item = getItem(position);

                tv.setText(item.label);
                final int color = item.color != Color.BLACK ? item.color : item.labelColor;
                tv.setTextColor(color != Color.BLACK ? ColorStateList.valueOf(color) : (ColorStateList) row.getTag());
                tv.setTag(item.imageUrl);
                final boolean rounded = item.rounded || item.roundedThumbnail;
                setIconToView(tv, null, item, rounded);
                if (item.imageUrl != null) {
                    loadImage(tv, item, rounded);
                }
                final IconItem.OnIconItemClickListener l = item.listener;
                // A row with its own listener always gets a right-hand icon, "more" by default.
                right.setVisibility(item.rightIcon != null || l != null ? View.VISIBLE : View.GONE);
                right.setImageDrawable(item.rightIcon != null ? MenuItemFactory.createIcon(context, item.rightIcon)
                        : ContextCompat.getDrawable(context, android.R.drawable.ic_menu_more));
                tv.setOnClickListener(l == null ? null : v -> l.onClickText(position));
                tv.setClickable(l != null);
                right.setOnClickListener(l == null ? null : v -> l.onClickRightIcon(position));
                right.setClickable(l != null);
                row.setOnClickListener(listener == null ? null : v -> listener.onClick(null, position));
                row.setClickable(listener != null);
                return row;
            }
        };
    }

    /**
     * Shows the loaded image (cut square, rounded if asked, at the item's thumbnail size) as the
     * row's left icon, or the item's own icon when bitmap is null.
     */
    public static void setIconToView(TextView tv, Bitmap bitmap, IconItem item, boolean rounded) {
        if (item == null) {
            return;
        }
        final Context context = tv.getContext();
        if (bitmap == null) {
            Drawable icon = item.icon != null || item.iconResId == 0 ? item.icon : ContextCompat.getDrawable(context, item.iconResId);
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            return;
        }
        Drawable d = ImageLoader.roundDrawable(context, new BitmapDrawable(context.getResources(), bitmap), rounded);
        int size = AndroidUtil.dipToPixelsInt(context, item.thumbnailSize);
        d.setBounds(0, 0, size, size);
        tv.setCompoundDrawables(d, null, null, null);
    }

    // As the list rows do: a cached square image at once, a cached other one cut in the
    // background (the cut is cached under ":cut"), otherwise loaded and cut in the background.
    private static void loadImage(TextView tv, IconItem item, boolean rounded) {
        final Bitmap image = ImageCache.getImage(item.imageUrl);
        if (image == null) {
            final Context context = tv.getContext();
            ImageLoadTaskForIconAlertDialogTextView task = new ImageLoadTaskForIconAlertDialogTextView(
                    context, tv, item.imageUrl, AndroidUtil.dipToPixelsInt(context, item.thumbnailSize), 0, item, rounded);
            task.mInscribeCutMode = true;
            task.parallelExecute();
        } else if (image.getWidth() == image.getHeight()) {
            setIconToView(tv, image, item, rounded);
        } else {
            final Bitmap cut = ImageCache.getImage(item.imageUrl + ":cut");
            if (cut != null) {
                setIconToView(tv, cut, item, rounded);
            } else {
                new InscribeCutImageTaskForAlertDialogTextView(item.imageUrl, tv, image, item, rounded).parallelExecute();
            }
        }
    }
}

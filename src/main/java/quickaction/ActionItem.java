package quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * ActionItem.java.
 * Assign a title and icon to a Action Item.
 */
public final class ActionItem {
    /**
     * Any field may be null; null icon or title hides that view.
     */
    public String title;
    public Drawable icon;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;
}

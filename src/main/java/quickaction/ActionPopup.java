/*
 * Shows a popup list of ActionItem rows next to an anchor view. The constructor inflates the root
 * layout through setLayout and loads a show animation. Callers fill items, optionally set
 * animationAlignment, then call showAtAnchor. That runs BasePopup.show, adds one inflated row per
 * item to the tracks container, and measures the root. It then places the window horizontally
 * against the anchor and vertically on the side of the anchor with more screen space, and displays
 * it at that spot.
 */
package quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ActionPopup class.
 * 
 * Actions popup window anchored to a view.
 * Populates the view with Action items.
 */
public final class ActionPopup extends BasePopup {
    private final LayoutInflater inflater;

    /**
     * Read in showAtAnchor: 1, 2 and 3 pick the Left, Right and Center styles, using the PopUp
     * form above the anchor and the PopDown form below it.
     */
    public int animationAlignment;

    /**
     * Read in list order by populateItems, and only the first row has its divider hidden.
     */
    public ArrayList<ActionItem> items = new ArrayList<>();

    private ViewGroup itemContainer;
    private ScrollView scroller;
    /**
     * Set to 2 by setLayout. showAtAnchor and populateItems do nothing in any other mode, so
     * setLayout must run first, as the constructor does.
     */
    private int mode;
    private final Context context;
    /**
     * Inflated once per item. This layout must contain icon, title, wrapper and my_list_divider
     * views, since populateItems uses them without null checks.
     */
    private int itemLayoutId;
    private Animation showAnimation;
    private View rootView;

    /**
     * Simple constructor.
     * @param pAnchor The view that the window will be relative to.
     */
    public ActionPopup(View pAnchor) {
        // Uses the default root layout and row layout from ResourceIds.
        this(pAnchor, ResourceIds.LayoutIds.popup, ResourceIds.LayoutIds.action_item_list);
    }

    /**
     * Constructor.
     * Specified the view that the window will be relative to.
     * Specified the xml layout for the popup.
     * Specified the xml layout for the items.
     *
     * @param pAnchor The view that the window will be relative to.
     * @param pRoot popup xml
     * @param pItem item xml
     */
    private ActionPopup(View pAnchor, int pRoot, int pItem) {
        super(pAnchor);

        // Load inflator.
        context = pAnchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Item layout.
        itemLayoutId = pItem;
        // -1 selects the default row layout.
        if (itemLayoutId == -1) {
            itemLayoutId = ResourceIds.LayoutIds.action_item_list; // default
        }

        // Must come after the inflater is assigned, because setLayout inflates the root with it.
        setLayout(pRoot);

        // Values other than 1, 2 and 3 leave the animation style unchanged.
        animationAlignment = 5;

        int animationId;
        Interpolator intero;

        animationId = ResourceIds.AnimIds.rail;
        intero = new Interpolator() {
            @Override
            public float getInterpolation(float paramFloat) {
                final float inner = (1.55f * paramFloat - 1.1f);
                return 1.2f - inner * inner;
            }
        };
        showAnimation = AnimationUtils.loadAnimation(anchorView.getContext(), animationId);
        showAnimation.setInterpolator(intero);
    }

    /**
     * Show the popup.
     */
    public final void showAtAnchor() {
        switch (mode) {
            case 2:
                // Throws IllegalStateException if no content view is set. setLayout supplies one.
                show();

                final int[] position = new int[2];

                anchorView.getLocationOnScreen(position);

                // Anchor bounds in screen coordinates. xPos and yPos below use the same space.
                final Rect rect = new Rect(position[0], position[1], position[0] + anchorView.getWidth(), position[1]
                        + anchorView.getHeight());

                // Add each item to our container.
                populateItems();

                // This is required so that we can determine the actual height of the Popup View and react
                // accordingly.
                rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                itemContainer.requestFocus();

                final int rootHeight = rootView.getMeasuredHeight();
                final int rootWidth = rootView.getMeasuredWidth();
                final int screenWidth = windowManager.getDefaultDisplay().getWidth();
                final int screenHeight = windowManager.getDefaultDisplay().getHeight();

                int xPos;
                int yPos;

                // Example: screen 1080, anchor left 900 and width 100, popup 300. Since 900 + 300
                // > 1080, xPos is 700, so the popup's right edge meets the anchor's right edge at
                // 1000. A wider anchor centers the popup; otherwise it left-aligns.
                if (rect.left + rootWidth > screenWidth) {
                    xPos = rect.left - (rootWidth - anchorView.getWidth());
                } else if (anchorView.getWidth() > rootWidth) {
                    xPos = rect.centerX() - (rootWidth / 2);
                } else {
                    xPos = rect.left;
                }

                final int dyTop = rect.top;
                final int dyBottom = screenHeight - rect.bottom;
                // Example: screen 1920, anchor from 1500 to 1600. dyTop 1500 beats dyBottom 320,
                // so the popup goes above. A 400-high popup then gets yPos 1100, so its bottom
                // touches the anchor's top.
                final boolean onTop = dyTop > dyBottom;

                if (onTop) {
                    if (rootHeight > dyTop) {
                        // When it does not fit above, the popup is pinned near the top of the
                        // screen.
                        yPos = 15;
                        if (scroller != null) {
                            scroller.getLayoutParams().height = dyTop - anchorView.getHeight();
                        }
                    } else {
                        yPos = rect.top - rootHeight;
                    }
                } else {
                    // Below the anchor, the popup always starts at the anchor's bottom edge.
                    yPos = rect.bottom;
                    if (rootHeight > dyBottom) {
                        if (scroller != null) {
                            scroller.getLayoutParams().height = dyBottom;
                        }
                    }
                }

                final int arrowPos = rect.centerX();

                switch (animationAlignment) {
                    case 1:
                        popupWindow.setAnimationStyle(onTop ? ResourceIds.AnimationStyles.Animations_PopUpMenu_Left
                                : ResourceIds.AnimationStyles.Animations_PopDownMenu_Left);
                        break;

                    case 2:
                        popupWindow.setAnimationStyle(onTop ? ResourceIds.AnimationStyles.Animations_PopUpMenu_Right
                                : ResourceIds.AnimationStyles.Animations_PopDownMenu_Right);
                        break;

                    case 3:
                        popupWindow.setAnimationStyle(onTop ? ResourceIds.AnimationStyles.Animations_PopUpMenu_Center
                                : ResourceIds.AnimationStyles.Animations_PopDownMenu_Center);
                        break;

                    default:
                        break;
                }

                // Gravity 0 is no gravity, so xPos and yPos act as offsets from the top left.
                popupWindow.showAtLocation(anchorView, 0, xPos, yPos);
                break;
        }
    }

    /**
     * Set content view.
     * @param pLayoutResId Layout id
     */
    public final void setLayout(int pLayoutResId) {
        mode = 2;

        // Inflating with a null parent leaves the root without layout params, which is why
        // showAtAnchor assigns wrap-content params before measuring.
        rootView = (ViewGroup) inflater.inflate(pLayoutResId, null);

        setContentView(rootView);

        // The popup layout must contain the tracks view, which receives every row.
        itemContainer = (ViewGroup) rootView.findViewById(ResourceIds.ViewIds.tracks);
        scroller = null;
    }

    /**
     * Populate popup with action items. Invoked on show.
     */
    private void populateItems() {
        String title;
        Drawable icon;
        View.OnClickListener listener;
        View.OnLongClickListener longClickListener;

        LinearLayout container;

        boolean isFirst = true;

        for (ActionItem item : items) {
            title = item.title;
            icon = item.icon;
            listener = item.clickListener;
            longClickListener = item.longClickListener;

            // A null parent again, so each row takes its size from the container it is added to.
            container = (LinearLayout) inflater.inflate(itemLayoutId, null);
            final ImageView imageView = (ImageView) container.findViewById(ResourceIds.ViewIds.icon);
            final TextView txtTitle = (TextView) container.findViewById(ResourceIds.ViewIds.title);

            // A missing icon or title hides its view, so the row collapses to whatever is present.
            if (icon != null) {
                imageView.setImageDrawable(icon);
            } else {
                imageView.setVisibility(View.GONE);
            }

            if (title != null) {
                txtTitle.setText(title);
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            final View wrapper = container.findViewById(ResourceIds.ViewIds.wrapper);

            // Listeners go on the wrapper view, not the row root, and only non-null ones are
            // attached.
            if (listener != null) {
                wrapper.setOnClickListener(listener);
            }

            if (longClickListener != null) {
                wrapper.setOnLongClickListener(longClickListener);
            }

            // Made focusable and clickable even when no listener was given.
            container.findViewById(ResourceIds.ViewIds.wrapper).setFocusable(true);
            container.findViewById(ResourceIds.ViewIds.wrapper).setClickable(true);

            // Hiding only the first divider leaves dividers between rows, not above the list.
            if (isFirst) {
                // first item doesn't have divider
                container.findViewById(ResourceIds.ViewIds.my_list_divider).setVisibility(View.GONE);
            }

            switch (mode) {
                case 2:
                    itemContainer.addView(container);
                    break;
            }

            isFirst = false;
        }
    }
}

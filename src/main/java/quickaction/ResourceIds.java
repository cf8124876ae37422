/*
 * Resource ids used by the quickaction popup for layouts, views, animations and window animation
 * styles. The hex literals are fixed values and stay correct only while they equal the ids the
 * build assigns to those resources. AnimIds instead reads com.fennoria.R, so those values follow
 * the build.
 */
package quickaction;

public final class ResourceIds {
    /**
     * popup is the default root layout and action_item_list the default row layout for
     * ActionPopup.
     */
    public static final class LayoutIds {
        public static final int action_item_list = 0x7f0b001a;
        public static final int popup = 0x7f0b0061;
    }

    /**
     * Looked up with findViewById: tracks in the popup root, and icon, title, wrapper and
     * my_list_divider in each row.
     */
    public static final class ViewIds {
        public static final int icon = 0x7f0900bb;

        public static final int scroller = 0x7f090168;

        public static final int my_list_divider = 0x7f0900ee;

        public static final int title = 0x7f0901b6;
        public static final int tracks = 0x7f0901c1;
        public static final int wrapper = 0x7f0901e7;
    }

    /**
     * Animation resources; ActionPopup loads rail for its show animation. These come from R: aapt
     * gives type id 0x01 to attr, so anim cannot keep 0x7f01xxxx.
     */
    public static final class AnimIds {
        public static final int disappear = com.fennoria.R.anim.disappear;
        public static final int grow_from_bottom = com.fennoria.R.anim.grow_from_bottom;
        public static final int grow_from_bottomleft_to_topright = com.fennoria.R.anim.grow_from_bottomleft_to_topright;
        public static final int grow_from_bottomright_to_topleft = com.fennoria.R.anim.grow_from_bottomright_to_topleft;
        public static final int grow_from_top = com.fennoria.R.anim.grow_from_top;
        public static final int grow_from_topleft_to_bottomright = com.fennoria.R.anim.grow_from_topleft_to_bottomright;
        public static final int grow_from_topright_to_bottomleft = com.fennoria.R.anim.grow_from_topright_to_bottomleft;
        public static final int pump_bottom = com.fennoria.R.anim.pump_bottom;
        public static final int pump_top = com.fennoria.R.anim.pump_top;

        public static final int rail = com.fennoria.R.anim.rail;

        public static final int shrink_from_bottom = com.fennoria.R.anim.shrink_from_bottom;
        public static final int shrink_from_bottomleft_to_topright = com.fennoria.R.anim.shrink_from_bottomleft_to_topright;
        public static final int shrink_from_bottomright_to_topleft = com.fennoria.R.anim.shrink_from_bottomright_to_topleft;
        public static final int shrink_from_top = com.fennoria.R.anim.shrink_from_top;
        public static final int shrink_from_topleft_to_bottomright = com.fennoria.R.anim.shrink_from_topleft_to_bottomright;
        public static final int shrink_from_topright_to_bottomleft = com.fennoria.R.anim.shrink_from_topright_to_bottomleft;
    }

    /**
     * Passed to PopupWindow.setAnimationStyle. ActionPopup uses only the Left, Right and Center
     * variants of PopUpMenu and PopDownMenu.
     */
    public static final class AnimationStyles {
        public static final int Animations = 0x7f0f0006;
        public static final int Animations_PopDownMenu = 0x7f0f0007;
        public static final int Animations_PopDownMenu_Center = 0x7f0f0008;
        public static final int Animations_PopDownMenu_Left = 0x7f0f0009;
        public static final int Animations_PopDownMenu_Reflect = 0x7f0f000a;
        public static final int Animations_PopDownMenu_Right = 0x7f0f000b;
        public static final int Animations_PopUpMenu = 0x7f0f000c;
        public static final int Animations_PopUpMenu_Center = 0x7f0f000d;
        public static final int Animations_PopUpMenu_Left = 0x7f0f000e;
        public static final int Animations_PopUpMenu_Reflect = 0x7f0f000f;
        public static final int Animations_PopUpMenu_Right = 0x7f0f0010;
    }
}

/*
 * Holds, for the seven toolbar slots, the view ids and the configured functions and colours, all
 * indexed alike. Both getters build a fresh array from TPConfig on every call, so they reflect the
 * current settings, but a copy kept by a caller goes stale when the settings change.
 */
package com.fennoria;

/**
 * The seven function buttons of the bottom toolbar, with their configured functions and colours
 * (TPConfig.toolbarFunctionButton1..7 / toolbarColorButton1..7), all indexed alike.
 */
public class BottomToolbarUtil {

    /**
     * Callers loop over buttons.length and use the same index into both getters' arrays, so all
     * three must keep exactly seven entries in the same order.
     */
    public static final int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7};

    public static int[] getFunctionButtons() {
        return new int[]{TPConfig.toolbarFunctionButton1, TPConfig.toolbarFunctionButton2,
                TPConfig.toolbarFunctionButton3, TPConfig.toolbarFunctionButton4,
                TPConfig.toolbarFunctionButton5, TPConfig.toolbarFunctionButton6,
                TPConfig.toolbarFunctionButton7};
    }

    public static int[] getColors() {
        return new int[]{TPConfig.toolbarColorButton1, TPConfig.toolbarColorButton2,
                TPConfig.toolbarColorButton3, TPConfig.toolbarColorButton4,
                TPConfig.toolbarColorButton5, TPConfig.toolbarColorButton6,
                TPConfig.toolbarColorButton7};
    }
}

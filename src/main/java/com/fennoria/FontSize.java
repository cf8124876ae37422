package com.fennoria;

/**
 * Text sizes (sp) of the timeline rows, scaled by the "FontSize" pref, a percentage.
 */
public final class FontSize {

    private static final float BASE_TITLE_SIZE = 15.0f;
    private static final float BASE_DATE_SIZE = 12.0f;

    /** Selectable percentages, largest first, so a step to the previous index zooms in. */
    private static final int[] FONT_SIZE_LIST = {200, 180, 160, 150, 140, 130, 120, 110, 100, 90, 80, 70, 60};

    public static float listTitleSize = BASE_TITLE_SIZE;
    public static float listDateSize = BASE_DATE_SIZE;

    public static int[] getFontSizeList() {
        return FONT_SIZE_LIST;
    }

    public static void load(int percent) {
        listTitleSize = BASE_TITLE_SIZE * percent / 100f;
        listDateSize = BASE_DATE_SIZE * percent / 100f;
    }
}

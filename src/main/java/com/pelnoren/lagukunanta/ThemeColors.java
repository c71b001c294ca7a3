/*
 * Static helpers: getToolbarColor reads the toolbar's colour, and the other two derive an active
 * and a dimmed icon colour from it.
 */
package com.pelnoren.lagukunanta;

import android.content.Context;
import android.graphics.Color;

/**
 * Icon colours worked out from the toolbar's own colour, so that they stand out on it.
 */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The toolbar's background colour under the given toolbar theme. */
    public static int getToolbarColor(Context context, int toolbarThemeResId) {
        return ThemeUtils.getAttrColor(ThemeUtils.getThemedContext(context, toolbarThemeResId), R.attr.colorPrimary);
    }

    /** Black on a light colour, white on a dark one. */
    public static int getContrastColor(int color) {
        // Weighted sum of red, green and blue, scaled to 0..1: pure red gives 0.299 and so white,
        // while yellow gives 0.886 and so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Half way between the active colour and the toolbar's colour. */
    public static int getInactiveColor(int toolbarColor, int activeColor) {
        // Each channel is averaged with integer division and alpha is dropped, so a white toolbar
        // with black icons gives opaque grey 127,127,127.
        return Color.rgb((Color.red(toolbarColor) + Color.red(activeColor)) / 2,
                (Color.green(toolbarColor) + Color.green(activeColor)) / 2,
                (Color.blue(toolbarColor) + Color.blue(activeColor)) / 2);
    }
}

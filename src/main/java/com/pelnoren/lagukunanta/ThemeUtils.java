/*
 * Reads single theme attributes through a one-entry TypedArray. It also wraps a context in a
 * toolbar theme so that those reads, and the icon colours, see that theme's values.
 */
package com.pelnoren.lagukunanta;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours from the app's theme and from the toolbar theme it names, for the screens' controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute refers to, or 0 when the theme does not set it. */
    public static int getAttrResId(Context context, int attr) {
        // With a one-element attribute array the value sits at index 0; recycle hands the array
        // back for reuse, so it must not be read afterwards.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The colour value of a theme attribute, or 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** A context whose theme is the given theme laid over the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of icons and text under this theme: its primary text colour. */
    public static int getIconColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's alpha for disabled things. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme has no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha changes: an opaque colour, alpha 255, with 0.5 becomes alpha 128 after 127.5
        // is rounded.
        return Color.argb(Math.round(alpha * Color.alpha(activeColor)), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}

/*
 * Resolves theme attributes to colors or resource ids, and picks text and indicator colors from a
 * background. getThemeColor gives the background a theme is read on. getForegroundColor turns it
 * into black or white by luminance. getSecondaryColor blends a primary color towards it.
 */
package com.lannerel.trippiered;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colors and resource ids from the current theme, and derives readable control colors
 * from them.
 */
public final class ThemeUtils
{
    /**
     * Luminance at which black and white text contrast equally with the background.
     */
    private static final double CONTRAST_LUMINANCE = 0.179;

    private ThemeUtils()
    {
    }

    /**
     * Color held by a theme attribute such as R.attr.colorPrimary; 0 when the theme lacks it.
     */
    public static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute pointing at another attribute or a
        // color resource resolves to its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A color literal keeps its ARGB value in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A color state list file: its default color.
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * Resource id held by a theme attribute such as R.attr.toolbar_theme; 0 when there is none.
     */
    public static int getAttrResId(Context context, int attr)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // 0 when the attribute is unset or holds no resource reference.
        int resId = array.getResourceId(0, 0);
        // The array must be recycled only after the value is read.
        array.recycle();
        return resId;
    }

    /**
     * Background color of a theme: android:colorBackground, or colorPrimary when the theme sets no
     * background. For a theme overlay such as ThemeOverlay.AppCompat.Dark.ActionBar this is the
     * background its text is meant to be read on.
     */
    public static int getThemeColor(Context context, int themeResId)
    {
        // obtainStyledAttributes needs the attributes in ascending order; android's come first.
        TypedArray array = context.obtainStyledAttributes(themeResId,
                new int[] { android.R.attr.colorBackground, R.attr.colorPrimary });
        // hasValue tells an unset background apart from one set to 0 (transparent). The result is
        // 0 when neither attribute is set.
        int color = array.hasValue(0) ? array.getColor(0, 0) : array.getColor(1, 0);
        array.recycle();
        return color;
    }

    /**
     * Black or white, whichever contrasts more with the background.
     */
    public static int getForegroundColor(int backgroundColor)
    {
        // White (luminance 1.0) gets black text. Gray 0x808080 (about 0.216) also gets black,
        // while 0x757575 (about 0.178) gets white.
        return ColorUtils.calculateLuminance(backgroundColor) > CONTRAST_LUMINANCE
               ? Color.BLACK : Color.WHITE;
    }

    /**
     * The primary color dimmed halfway towards the theme color, for inactive indicators.
     */
    public static int getSecondaryColor(int themeColor, int primaryColor)
    {
        // Each channel is averaged and truncated: primary 0xFF0000FF on theme 0xFFFFFFFF gives
        // 0xFF7F7FFF.
        return ColorUtils.blendARGB(primaryColor, themeColor, 0.5f);
    }
}

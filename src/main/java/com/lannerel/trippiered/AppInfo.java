/*
 * Resolves the application's display name in two steps: getNameId reads the label's resource id
 * from the application info, and getName turns any string id into its text.
 */
package com.lannerel.trippiered;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * String resource id of the application label.
     */
    public static int getNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, such as getNameId's.
     */
    public static String getName(Context context, int id)
    {
        return context.getString(id);
    }
}

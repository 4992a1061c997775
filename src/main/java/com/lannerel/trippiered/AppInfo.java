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
     * String resource id of the application label; 0 when the label is not a resource.
     */
    public static int getNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the application label when the id is 0 or -1 (unset).
     */
    public static String getName(Context context, int id)
    {
        if (id == 0 || id == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}

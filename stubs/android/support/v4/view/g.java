package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated name under which the app's code reaches the support library's
 * MenuItemCompat ("g"). No support-library artifact holds this name. It starts and stops the
 * refresh spinner by setting and clearing the menu item's action view.
 */
public final class g
{
    private g()
    {
    }

    /**
     * Starts the spinner: the item shows the refresh_progress layout.
     */
    public static void b(MenuItem item)
    {
        item.setActionView(com.lannerel.trippiered.R.layout.refresh_progress);
    }

    /**
     * Stops the spinner: the item shows its icon again.
     */
    public static void a(MenuItem item)
    {
        item.setActionView(null);
    }
}

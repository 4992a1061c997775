/*
 * Drives each screen's start-up and menu: onCreate sets the layout and refreshes ads only for
 * screens that support them, then onPostCreate pushes the theme colors once the controls exist.
 * The options menu gains one entry per other screen, and each entry's item id encodes that
 * screen's index in getActivityClasses. onOptionsItemSelected decodes the id back to a class name
 * and starts that screen. The index is the only link between building the menu and handling a tap,
 * so getActivityClasses must return the same array in the same order both times.
 */
package com.lannerel.trippiered;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base activity of the app's screens. It sets the screen's layout, asks the screen whether it
 * shows ads, hands the theme colors to the screen once its controls exist, and completes the
 * options menu with one entry for each of the app's other screens.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Group and first item id of the menu entries that open the other screens. R.id values are
     * far larger, and the screens' own options menu uses R.id values only.
     */
    private static final int MENU_GROUP_ACTIVITIES = 1000;
    /**
     * An entry's item id is this base plus the class's index, e.g. the class at index 2 gets
     * Menu.FIRST + 1002, and subtracting this base gives 2 back.
     */
    private static final int MENU_ID_FIRST_ACTIVITY = Menu.FIRST + 1000;

    /**
     * Decides whether a screen may show ads of a given provider.
     */
    public static class AdPolicy
    {
        /**
         * Returns false for every context and provider, so no provider is ever allowed.
         */
        public boolean isAllowed(Context context, String provider)
        {
            // Provider "none" means the screen shows no ads, and no ad network is built into this
            // app for any other provider.
            return false;
        }
    }

    /**
     * Whether the screen shows ads; refreshAds is called only when this is true.
     */
    protected abstract boolean isAdSupported();

    /**
     * The kind of screen, for example "Audio".
     */
    protected abstract String getActivityType();

    /**
     * The screen's title text.
     */
    protected abstract String getActivityTitle();

    /**
     * Applies a background and a text color to the screen's controls. -1 keeps the background, and
     * for the text color it means "take it from the theme".
     */
    protected abstract void onColorsChanged(int backgroundColor, int textColor);

    /**
     * Fully qualified class names of the app's screens, in menu order.
     */
    public abstract String[] getActivityClasses();

    /**
     * Sets the screen's content view. onCreate calls it right after super.onCreate, so the
     * screen's own onCreate can find its views.
     */
    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before the ad check, so a refreshAds override can already find its banner container
        // in the layout.
        setContentLayout();

        if (isAdSupported()) {
            refreshAds();
        }
    }

    /**
     * Runs after the whole of the screen's onCreate, so the controls inflated from its ViewStub
     * exist. The colors come from the theme: the background stays and the text color is derived.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        onColorsChanged(-1, -1);
    }

    /**
     * (Re)loads the ads of the screen. The base has none of its own: the app's ad layer runs with
     * ads off. Screens add their banner after calling super.
     */
    public void refreshAds()
    {
    }

    protected void setActivityTitle(int resId)
    {
        // AppCompatActivity passes the title on to the action bar.
        setTitle(resId);
    }

    /**
     * Adds an entry for each other screen of getActivityClasses, titled with its manifest label,
     * and returns the value for onCreateOptionsMenu.
     */
    protected boolean finishOptionsMenu(MenuInflater inflater, Menu menu)
    {
        // The array is read on each menu build, and the index i used below must match the array
        // read again when an entry is selected.
        String[] classNames = getActivityClasses();
        PackageManager packageManager = getPackageManager();

        for (int i = 0; i < classNames.length; i++) {
            // Skips the running screen by comparing its class name to the fully qualified names.
            // The skipped index leaves a gap in the ids, but every other entry's id stays tied to
            // its array position.
            if (classNames[i].equals(getClass().getName())) {
                continue;
            }
            try {
                // Flag 0 asks for no extra metadata, because only the label is needed.
                ActivityInfo info = packageManager.getActivityInfo(
                        new ComponentName(this, classNames[i]), 0);
                menu.add(MENU_GROUP_ACTIVITIES, MENU_ID_FIRST_ACTIVITY + i, Menu.NONE,
                         info.loadLabel(packageManager));
            }
            catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest, so it could not be started either.
            }
        }

        // Always true, so the menu is shown even when no other screen could be added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the entries added in finishOptionsMenu use this group, and every other item goes to
        // the superclass.
        if (item.getGroupId() == MENU_GROUP_ACTIVITIES) {
            String[] classNames = getActivityClasses();
            Intent intent = new Intent();
            // Reverses the id encoding: an id of Menu.FIRST + 1002 minus the base gives index 2,
            // whose class name is started.
            intent.setClassName(this, classNames[item.getItemId() - MENU_ID_FIRST_ACTIVITY]);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

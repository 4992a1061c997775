/*
 * Gives screens static entry points to ads while ads are off: loadBanner leaves its container
 * untouched, and reset forwards to one shared disabled interstitial helper.
 */
package com.lannerel.trippiered;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' entry to ads. The app runs with ads off (provider "none"), so no banner is loaded
 * and the interstitial helper is the disabled one.
 */
public final class AdHelper
{
    /**
     * Created once when the class loads and shared by every screen, so a reset from any screen
     * acts on this same helper.
     */
    private static final InterstitialHelperBase interstitialHelper = new DisabledInterstitialHelper();

    private AdHelper()
    {
    }

    /**
     * Would load a banner into the container (which may be null). With ads off it stays empty.
     */
    public static void loadBanner(Activity activity, LinearLayout container)
    {
    }

    /**
     * Resets the interstitial state, for example when a screen restarts.
     */
    public static void reset()
    {
        interstitialHelper.reset();
    }
}

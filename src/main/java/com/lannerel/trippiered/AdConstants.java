/*
 * Holds the ad layer's constants in a class that cannot be instantiated.
 */
package com.lannerel.trippiered;

/**
 * Constants of the app's ad layer.
 */
public final class AdConstants
{
    /**
     * Ad type of a helper that shows no ads.
     */
    public static final int AD_TYPE_DISABLED = 0;

    private AdConstants()
    {
    }
}

/*
 * Fixes the questions callers put to a provider helper before showing an interstitial and leaves
 * every answer to subclasses; only the provider name has a default.
 */
package com.lannerel.trippiered;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers, one for each ad provider.
 */
public abstract class InterstitialHelperBase
{
    protected abstract boolean isSupported();

    protected abstract boolean isEnabled();

    /**
     * One of the AdConstants.AD_TYPE_* values.
     */
    protected abstract int getAdType();

    protected abstract void reset();

    protected abstract boolean isAdLoaded(Activity activity);

    /**
     * The activity may be null.
     */
    protected abstract boolean canShowAd(Activity activity);

    /**
     * Name of the ad provider; "none" unless a helper names its own.
     */
    public String getProviderName()
    {
        // Returned by any subclass that does not override this.
        return "none";
    }
}

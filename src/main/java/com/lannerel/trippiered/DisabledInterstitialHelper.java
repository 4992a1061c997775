package com.lannerel.trippiered;

import android.app.Activity;

/**
 * Null object pattern implementation for InterstitialHelperBase.
 *
 * All operations are safe no-ops, which avoids null checks at the call sites.
 * getAdType() returns AD_TYPE_DISABLED.
 */
public final class DisabledInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isSupported() {
        // Every check returns false, so nothing is ever loaded or shown through this helper.
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        // Ignores the activity, so null is accepted and the answer is always false.
        return false;
    }

    @Override
    protected boolean isAdLoaded(Activity activity) {
        return false;
    }

    @Override
    protected void reset() {
        // No-op: no state to reset in disabled helper
    }

    @Override
    protected int getAdType() {
        return AdConstants.AD_TYPE_DISABLED;
    }

}

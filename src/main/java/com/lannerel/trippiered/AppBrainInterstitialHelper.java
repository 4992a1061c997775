package com.lannerel.trippiered;

import android.app.Activity;

/**
 * AppBrain interstitial helper stub. Reports the "appbrain" provider name but
 * is never supported, enabled or loaded, and reports the disabled ad type.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isSupported() {
        // Always false, like every other check in this helper.
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public String getProviderName() {
        // Keeps the "appbrain" name even though the ad type is disabled, so it can be told apart
        // from the plain disabled helper.
        return "appbrain";
    }

    @Override
    protected int getAdType() {
        return AdConstants.AD_TYPE_DISABLED;
    }

    @Override
    protected void reset() {
        // Not implemented
    }

    @Override
    protected boolean isAdLoaded(Activity activity) {
        return false;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        return false;
    }
}

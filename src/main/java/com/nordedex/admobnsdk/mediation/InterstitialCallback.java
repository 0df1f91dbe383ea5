/*
 * Listener for three moments of an interstitial: shown, clicked and dismissed.
 */
package com.nordedex.admobnsdk.mediation;

public interface InterstitialCallback {
    void onAdShown();

    void onAdClicked();

    void onAdDismissed();
}

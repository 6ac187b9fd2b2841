// Stand-in for Google Mobile Ads' listener (the ads SDK is not served here).
package com.google.android.gms.ads;

/**
 * The real listener also offers onAdLoaded, onAdFailedToLoad and onAdOpened, which are not here.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}

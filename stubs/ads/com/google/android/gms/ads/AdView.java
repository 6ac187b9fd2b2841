// Stand-in for Google Mobile Ads' banner (the ads SDK is not served here): an empty view that can
// be inflated from XML and takes a request without fetching anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The real banner fetches an ad here and draws it in the view.
     */
    public void loadAd(AdRequest request) {
    }
}

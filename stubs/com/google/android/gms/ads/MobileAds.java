// Stand-in for Google Mobile Ads' MobileAds (not served here): there is no ad service to start,
// so initialization only notes that it happened.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialized (stand-in, no ads are served)");
    }
}

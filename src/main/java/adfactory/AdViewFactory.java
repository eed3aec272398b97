package adfactory;

import android.app.Activity;

import ads.AdView;

/**
 * Creates the gallery's banner for the given ad unit.
 */
public final class AdViewFactory {
    private AdViewFactory() {
    }

    public static AdView createAdView(Activity activity, String adUnitId) {
        return new AdView(activity);
    }
}

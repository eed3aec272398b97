package ads;

import android.app.Activity;

import banner.BannerView;

/**
 * Creates the drawing screen's banner for the given ad unit.
 */
public final class AdViewFactory {
    private AdViewFactory() {
    }

    public static BannerView create(Activity activity, String adUnitId) {
        return new BannerView(activity);
    }
}

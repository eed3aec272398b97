package adcontrol;

import android.view.View;

import ads.AdView;
import app.dialogs.AdsPreferences;

/**
 * Drives one banner through its host's lifecycle. When ads are turned off in the preferences the
 * banner and its safety space stay hidden and nothing is loaded.
 */
public class AdController {
    private final AdView adView;

    public AdController(AdView adView) {
        this(adView, null);
    }

    /**
     * The safety view keeps content clear of the banner, so it is shown and hidden with it.
     */
    public AdController(AdView adView, View safetyView) {
        this.adView = adView;
        int visibility = AdsPreferences.isAdsVisible() ? View.VISIBLE : View.GONE;
        adView.setVisibility(visibility);
        if (safetyView != null) safetyView.setVisibility(visibility);
        if (visibility == View.VISIBLE) adView.loadAd();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        adView.destroy();
    }
}

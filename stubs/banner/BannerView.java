// Stand-in for the ad SDK's banner view used by the drawing screen (Google Mobile Ads is not
// served here): the same grey "Ad" strip as ads.AdView.
package banner;

import android.content.Context;

import ads.AdView;

public class BannerView extends AdView {
    public BannerView(Context context) {
        super(context);
    }
}

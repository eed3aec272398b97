// Stand-in for the ad SDK's banner view (Google Mobile Ads is not served here): a plain grey strip
// labelled "Ad" with a banner's height. There is no ad service, so loading, resuming and
// destroying only change what the strip says.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd() {
        setText("Ad");
    }

    public void resume() {
    }

    public void destroy() {
        setText(null);
    }
}

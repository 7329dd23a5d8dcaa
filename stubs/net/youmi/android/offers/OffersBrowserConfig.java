// Stand-in for the Youmi offers SDK class net.youmi.android.offers.OffersBrowserConfig: there is no
// offer wall to configure.
package net.youmi.android.offers;

import android.content.Context;

public class OffersBrowserConfig {

    public static OffersBrowserConfig getInstance(Context context) {
        return new OffersBrowserConfig();
    }

    public void setPointsLayoutVisibility(boolean visible) {
    }
}

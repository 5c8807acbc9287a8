// Stand-in for the Audience Network SDK (its dependencies don't resolve from Maven Central): SDK start-up, which does nothing here.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}

// Stand-in for the Audience Network SDK (its dependencies don't resolve from Maven Central): renders a native ad; with no ad ever loaded, the view is empty.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public final class NativeAdView {
    private NativeAdView() {
    }

    public static View render(Context context, NativeAd nativeAd, NativeAdViewAttributes attributes) {
        View view = new View(context);
        if (attributes != null) view.setBackgroundColor(attributes.getBackgroundColor());
        return view;
    }
}

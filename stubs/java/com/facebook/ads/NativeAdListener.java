// Stand-in for the Audience Network SDK (its dependencies don't resolve from Maven Central): native ad callbacks.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}

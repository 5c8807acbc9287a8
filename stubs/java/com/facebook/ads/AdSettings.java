// Stand-in for the Audience Network SDK (its dependencies don't resolve from Maven Central): settings,
// which do nothing here.
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}

package com.nornetra.bbclearningenglish.main;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric creates this in place of the manifest's ParseApplication (its Test-prefix rule):
 * it does the phone's part that the JVM lacks (SoLoader's native library folder, which
 * Fresco.initialize reads) and then starts the app as the manifest says.
 */
public class TestParseApplication extends ParseApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

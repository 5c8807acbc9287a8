// Stand-in for the Audience Network SDK (its dependencies don't resolve from Maven Central): colours for a rendered native ad.
package com.facebook.ads;

import android.graphics.Color;

/**
 * Holds five colours with chained setters; this stub's render reads only the background, where the
 * real SDK also styles the title, text and button.
 */
public class NativeAdViewAttributes {
    private int backgroundColor = Color.WHITE, titleTextColor = Color.BLACK,
            descriptionTextColor = Color.GRAY, buttonColor = Color.BLUE, buttonTextColor = Color.WHITE;

    public NativeAdViewAttributes setBackgroundColor(int color) { backgroundColor = color; return this; }
    public NativeAdViewAttributes setTitleTextColor(int color) { titleTextColor = color; return this; }
    public NativeAdViewAttributes setDescriptionTextColor(int color) { descriptionTextColor = color; return this; }
    public NativeAdViewAttributes setButtonColor(int color) { buttonColor = color; return this; }
    public NativeAdViewAttributes setButtonTextColor(int color) { buttonTextColor = color; return this; }

    public int getBackgroundColor() { return backgroundColor; }
    public int getTitleTextColor() { return titleTextColor; }
    public int getDescriptionTextColor() { return descriptionTextColor; }
    public int getButtonColor() { return buttonColor; }
    public int getButtonTextColor() { return buttonTextColor; }
}

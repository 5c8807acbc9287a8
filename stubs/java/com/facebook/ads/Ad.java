// Stand-in for the Audience Network SDK (its dependencies don't resolve from Maven Central): an ad.
package com.facebook.ads;

public interface Ad {
}

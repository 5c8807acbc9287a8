// Stand-in for the OneSignal SDK (its dependencies don't resolve from Maven Central): start-up
// calls only; push notifications do nothing.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {
        Builder() {
        }

        public void init() {
        }
    }
}

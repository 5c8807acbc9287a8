package com.parse;

/** Test helper: forgets the Parse set-up of the previous test's application (the client keeps it in statics). */
public final class ParseReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        Parse.setLocalDatastore(null);
    }
}

package com.nornetra.bbclearningenglish;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.nornetra.bbclearningenglish.audioplayer.AudioPlayer;
import com.parse.Parse;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared set-up of the tests: the backend answers on this machine; callbacks arrive on the main looper. */
public abstract class AppTestSupport {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void forgetParse() {
        ParseReset.reset();
        AudioPlayer.getInstance().release();
    }

    /** From now on the backend refuses the app's requests (403), as a failing server does. */
    public static void refuseRequests() {
        ParseReset.reset();
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId("refused").server(System.getProperty("parse.server.url")).build());
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

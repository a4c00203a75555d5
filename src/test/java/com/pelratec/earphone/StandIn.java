package com.pelratec.earphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.standin.server.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Tests: the server stand-in (stubs/com/pelratec/standin/server), one per JVM, and the app pointed at it. */
public final class StandIn {

    private StandIn() {
    }

    /**
     * Starts the stand-in unless it runs, points the base URL at it and makes the repositories
     * anew (CommonRepository's singletons keep the URL and the Application they were made with).
     * Call it in @Before. The build points the app at it from the JVM's start (see pom.xml, earphone.base_url).
     */
    public static String point() {
        String url = StandInServer.url();
        AppApplication.BASE_URL = url; // a test may have pointed it elsewhere
        AppApplication.BASE_URL_WSS = url.replaceFirst("^http", "ws");
        try {
            for (Field f : CommonRepository.class.getDeclaredFields()) {
                // Fields declared as CommonRepository itself are nulled. Fields typed as a
                // subclass get a new instance, so each subclass needs a public no-argument
                // constructor or this throws.
                if (Modifier.isStatic(f.getModifiers()) && CommonRepository.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == CommonRepository.class ? null : f.getType().getConstructor().newInstance());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return url;
    }

    /** A table of the stand-in's memory, e.g. "users", "codes", "devices" (see StandInServer.state). */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> table(String name) {
        // An unknown name gives an empty map rather than null, so callers can stream it without
        // checking.
        return (Map<String, V>) StandInServer.state().getOrDefault(name, Collections.emptyMap());
    }

    /** Runs the main looper until the condition holds (replies come on OkHttp's threads), at most 10 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. The condition is tested before the
        // deadline, so a condition that already holds passes however late it is.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer from the stand-in in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives OkHttp's threads time to post their replies; idle() only runs
                // what is already queued.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

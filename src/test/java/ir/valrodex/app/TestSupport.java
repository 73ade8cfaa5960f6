package ir.valrodex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** One back-end stand-in for the whole run, with the app pointed at it; waits and clock helpers. */
final class TestSupport {
    private static BackendServer server;

    static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            System.setProperty("valrodex.api", server.apiUrl());
        }
        return server;
    }

    /** Puts input into the back-end stand-in as a run would: POST /admin/<what> with a JSON body. */
    static void admin(String what, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server().apiUrl() + "/admin/" + what).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                fail("admin " + what + ": " + c.getResponseCode());
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background threads keep going meanwhile). */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Sets the default time zone so that the local hour is now the given one. */
    static void setLocalHour(int hour) {
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }
}

package ir.valrodex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.web.ApiClient;
import app.web.AppPrefs;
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

    /** Registers the device with the stand-in and waits for the key it answers with. */
    static BackendServer.Device register(Context ctx) {
        ApiClient.registerDevice(ctx);
        await(() -> !AppPrefs.getDeviceKey(ctx).isEmpty());
        return server().devices.get(AppPrefs.getDeviceId(ctx));
    }

    /** Finishes the first page in the main web view, which registers the device and fetches the config. */
    static BackendServer.Device loadFirstPage(MainActivity activity) {
        WebView web = activity.getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://app.example");
        await(() -> !AppPrefs.getDeviceKey(activity).isEmpty() && AppPrefs.getConfig(activity).has("site"));
        return server().devices.get(AppPrefs.getDeviceId(activity));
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

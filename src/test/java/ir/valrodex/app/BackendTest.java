/*
 * Robolectric tests that build a fresh MainActivity against the test BackendServer for each case,
 * with 3.0.1 as the installed version the server compares against. They cover the first
 * registration and what is stored from its answer, how config answers offer, force or skip the
 * update page, how version strings compare, badges for a linked device, and the settings page's
 * test-notification answer. After every test the server's config goes back to the default the
 * other tests expect.
 */
package ir.valrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.web.ApiClient;
import app.web.ApiResponse;
import app.web.AppPrefs;
import app.web.MainCallback;
import pushservice.PushStandIn;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        TestSupport.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getWebView();
    }

    @After
    public void resetServer() {
        // Undoes any latest or min value a test set, so an update offer can't carry over into the
        // next test.
        TestSupport.admin("config", "{\"latest\":\"3.0.1\",\"min\":\"3.0.0\"}");
    }

    private static ApiResponse config(String app) throws Exception {
        return new ApiResponse(200, new JSONObject("{\"app\":" + app + ",\"tagline\":\"t\"}"));
    }

    @Test
    public void firstPageLoadRegistersTheDeviceAndStoresTheAnswer() throws Exception {
        // The server's latest version is the installed 3.0.1 here, so no local page should open
        // after registration.
        BackendServer.Device device = TestSupport.loadFirstPage(activity);
        JSONObject sent = device.registration;
        assertEquals(PushStandIn.getToken(activity), sent.getString("token"));
        assertEquals("3.0.1", sent.getString("version"));
        assertTrue(sent.has("brand") && sent.has("model") && sent.has("permission"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("os"));
        // Categories are on until switched off, so chat is sent as true.
        assertTrue(sent.getJSONObject("prefs").getBoolean("chat"));
        assertEquals(device.key, AppPrefs.getDeviceKey(activity));
        assertTrue(AppPrefs.getPrefs(activity).getBoolean("server_fcm", false));
        assertFalse(AppPrefs.getPrefs(activity).getBoolean("linked", true));
        assertEquals("https://app.example", AppPrefs.getConfig(activity).getString("site"));
        assertNull(activity.currentPage);
    }

    @Test
    public void newerVersionOnTheServerOffersTheUpdatePage() {
        // 3.2.0 is newer than 3.0.1 but min isn't raised, so the update page is offered and not
        // forced. The answer arrives asynchronously, hence the await.
        TestSupport.admin("config", "{\"latest\":\"3.2.0\"}");
        TestSupport.loadFirstPage(activity);
        TestSupport.await(() -> "update".equals(activity.currentPage));
        assertFalse(activity.forcedUpdate);
    }

    @Test
    public void configForcesOffersOnceADayOrLeavesTheUpdate() throws Exception {
        MainCallback callback = new MainCallback(activity, 5);
        // An answer without "app" stores nothing. The next one, with min and latest both 3.0.1,
        // stores the config and shows no page.
        callback.invoke(new ApiResponse(200, new JSONObject("{\"tagline\":\"t\"}")));
        assertFalse(AppPrefs.getPrefs(activity).contains("config"));
        callback.invoke(config("{\"min\":\"3.0.1\",\"latest\":\"3.0.1\"}"));
        assertNull(activity.currentPage);
        assertEquals("t", AppPrefs.getConfig(activity).getString("tagline"));

        callback.invoke(config("{\"latest\":\"3.1\"}"));
        assertEquals("update", activity.currentPage);
        // Once the offer has been shown and closed, the same answer doesn't offer it again on the
        // same day.
        activity.hidePageView();
        callback.invoke(config("{\"latest\":\"3.1\"}"));
        assertNull(activity.currentPage);
        // Moves the last prompt to 86,400,001 ms ago, one day plus 1 ms. The offer is then due,
        // but the open settings page is not replaced by it.
        AppPrefs.getPrefs(activity).edit().putLong("update_prompt", System.currentTimeMillis() - 86_400_001L).apply();
        activity.showPage("settings");
        callback.invoke(config("{\"latest\":\"3.1\"}"));
        assertEquals("settings", activity.currentPage);

        // Numeric comparison makes 3.0.10 greater than 3.0.1, so min forces the update, and
        // showPage can no longer leave the update page.
        callback.invoke(config("{\"min\":\"3.0.10\"}"));
        assertTrue(activity.forcedUpdate);
        assertEquals("update", activity.currentPage);
        activity.showPage("settings");
        assertEquals("update", activity.currentPage);
    }

    @Test
    public void versionsCompareByNumberPart() {
        // Compared with the installed 3.0.1: the 10 in 3.0.10 beats 1, and "v4" counts as newer.
        // An extra ".0", a lower version and the pre-release 3.0.0-beta are not newer.
        assertTrue(ApiClient.isNewerVersion("3.0.2"));
        assertTrue(ApiClient.isNewerVersion("3.0.10"));
        assertTrue(ApiClient.isNewerVersion("v4"));
        assertFalse(ApiClient.isNewerVersion("3.0.1"));
        assertFalse(ApiClient.isNewerVersion("3.0.1.0"));
        assertFalse(ApiClient.isNewerVersion("2.9.9"));
        assertFalse(ApiClient.isNewerVersion("3.0.0-beta"));
    }

    @Test
    public void linkedDeviceGetsItsBadgesOnResume() {
        BackendServer.Device device = TestSupport.loadFirstPage(activity);
        // Links the device and queues one chat message for it. Registering again then lets the app
        // learn that it is linked.
        TestSupport.admin("link", "{\"device\":\"" + AppPrefs.getDeviceId(activity) + "\"}");
        TestSupport.admin("message", "{\"device\":\"" + AppPrefs.getDeviceId(activity) + "\",\"item\":{\"conv\":\"4\",\"body\":\"x\"}}");
        ApiClient.registerDevice(activity);
        TestSupport.await(() -> AppPrefs.getPrefs(activity).getBoolean("linked", false));
        // Resuming fetches the counts and hands them to the site page as badges: one chat message
        // and no notices. The inbox still holds the single item.
        controller.pause().resume();
        TestSupport.await(() -> shadowOf(web).getLastEvaluatedJavascript().startsWith("window.valrodexBadges"));
        assertEquals("window.valrodexBadges&&window.valrodexBadges({\"chat\":1,\"notices\":0})",
                shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(1, device.inbox.size());
    }

    @Test
    public void testNotificationAnswerReachesTheSettingsPage() {
        TestSupport.loadFirstPage(activity);
        activity.showPage("settings");
        LocalBridge bridge = (LocalBridge) shadowOf(activity.pageView).getJavascriptInterface("ValrodexLocal");
        // The device isn't linked yet, so the server's answer comes back with ok false and a
        // message.
        bridge.test();
        TestSupport.await(() -> shadowOf(activity.pageView).getLastEvaluatedJavascript() != null);
        assertEquals("window.onTest&&window.onTest({\"ok\":false,\"message\":\"ابتدا داخل اپ وارد حساب شوید.\"})",
                shadowOf(activity.pageView).getLastEvaluatedJavascript());

        TestSupport.admin("link", "{\"device\":\"" + AppPrefs.getDeviceId(activity) + "\"}");
        bridge.test();
        TestSupport.await(() -> shadowOf(activity.pageView).getLastEvaluatedJavascript().contains("true"));
        assertEquals("window.onTest&&window.onTest({\"ok\":true,\"message\":\"اعلان آزمایشی فرستاده شد.\"})",
                shadowOf(activity.pageView).getLastEvaluatedJavascript());

        // Calls runTest directly. Status 0 gets the connection-failure message, and a 500 gets a
        // message that shows its code.
        LocalBridge.runTest(bridge, new ApiResponse(0, null));
        assertTrue(shadowOf(activity.pageView).getLastEvaluatedJavascript().contains("اتصال به سایت برقرار نشد."));
        LocalBridge.runTest(bridge, new ApiResponse(500, new JSONObject()));
        assertTrue(shadowOf(activity.pageView).getLastEvaluatedJavascript().contains("ارسال نشد (کد 500)."));
    }
}

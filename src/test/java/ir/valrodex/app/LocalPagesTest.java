/*
 * Robolectric tests of the local asset pages and the LocalBridge registered on pageView as
 * "ValrodexLocal". Setup opens the settings page first, so settings is the page the bridge starts
 * from. The tests check that the pages and app.js call every bridge method. They also cover
 * navigation limits, category toggles and the registration that follows them, the state JSON the
 * pages draw from, store selection on the update page, the notification-permission flow and
 * reloading from the offline page.
 */
package ir.valrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.web.AppPrefs;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LocalPagesTest {
    /**
     * The five local pages, each expected as an HTML asset under app/.
     */
    private static final String[] PAGES = {"permission", "settings", "battery", "offline", "update"};
    private MainActivity activity;
    private LocalBridge bridge;

    @Before
    public void start() {
        TestSupport.server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPage("settings");
        bridge = (LocalBridge) shadowOf(activity.pageView).getJavascriptInterface("ValrodexLocal");
    }

    /**
     * Reads an asset from the app/ folder as UTF-8 text, so the pages' markup and script can be
     * searched.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open("app/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void everyPageOpensFromShowPageAndEveryBridgeMethodHasACaller() throws Exception {
        StringBuilder all = new StringBuilder();
        for (String page : PAGES) {
            activity.showPage(page);
            // In test runs the pages load in light mode and unforced, which shows up as dark=0 and
            // forced=0 in the query.
            assertEquals("file:///android_asset/app/" + page + ".html?dark=0&forced=0",
                    shadowOf(activity.pageView).getLastLoadedUrl());
            String html = asset(page + ".html");
            assertTrue(page, html.contains("dir=\"rtl\"") && html.contains("app.js"));
            all.append(html);
        }
        assertTrue(asset("app.js").contains("'dark'"));
        // Each bridge method must have a caller, written as "L.name(", somewhere in a page or in
        // app.js. The pages must also define the onState and onTest callbacks the bridge calls
        // back into.
        for (String method : new String[]{"enable", "later", "close", "retry", "open", "go", "autostart",
                "appSettings", "battery", "batteryDone", "setPref", "setQuiet", "state", "test", "update"}) {
            assertTrue(method, all.toString().contains("L." + method + "(") || asset("app.js").contains("L." + method + "("));
        }
        assertTrue(all.toString().contains("function onState") && all.toString().contains("function onTest"));
    }

    @Test
    public void goOpensOnlyTheLocalPages() {
        // Going from settings to battery records settings as the previous page. A path such as
        // "../../etc" is not a local page name, so the current page stays battery.
        bridge.go("battery");
        assertEquals("battery", activity.currentPage);
        assertEquals("settings", activity.previousPage);
        bridge.go("../../etc");
        assertEquals("battery", activity.currentPage);
    }

    @Test
    public void setPrefKeepsKnownCategoriesAndRegistersAfterTheToggles() {
        // Unknown category names are ignored and leave no "cat_" key behind.
        bridge.setPref("unknown", false);
        assertFalse(AppPrefs.getPrefs(activity).contains("cat_unknown"));
        // Marks the first load as done, which these assertions need before the toggles lead to a
        // registration.
        activity.firstLoadDone = true;
        bridge.setPref("ads", false);
        bridge.setPref("promo", false);
        assertFalse(AppPrefs.isCategoryEnabled(activity, "ads"));
        // Toggling promo refreshes the push token, so a token is stored right away.
        assertFalse(AppPrefs.getFcmToken(activity).isEmpty());
        // Advances the main looper by 900 ms so the registration that follows the toggles runs.
        // The server should then record ads and promo as off and chat as still on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        BackendServer server = TestSupport.server();
        TestSupport.await(() -> server.devices.containsKey(AppPrefs.getDeviceId(activity)));
        JSONObject prefs = server.devices.get(AppPrefs.getDeviceId(activity)).registration.optJSONObject("prefs");
        assertFalse(prefs.optBoolean("ads", true));
        assertFalse(prefs.optBoolean("promo", true));
        assertTrue(prefs.optBoolean("chat"));
    }

    @Test
    public void stateReportsWhatThePagesDraw() throws Exception {
        bridge.setQuiet(false);
        bridge.batteryDone();
        JSONObject s = new JSONObject(bridge.state());
        // Six category flags are reported. Quiet hours default to 23 to 7. No token is reported
        // yet, the push service reads as present, and the colours are the brand and accent values
        // as hex strings.
        assertEquals(6, s.getJSONObject("prefs").length());
        assertFalse(s.getBoolean("quiet"));
        assertEquals(23, s.getInt("quietFrom"));
        assertEquals(7, s.getInt("quietTo"));
        assertTrue(s.getBoolean("permission"));
        assertFalse(s.getBoolean("push"));
        assertFalse(s.getBoolean("token"));
        assertTrue(s.getBoolean("firebase"));
        assertEquals("3.0.1", s.getString("version"));
        assertEquals(activity.getString(R.string.app_name), s.getString("appName"));
        assertEquals("#0B7A66", s.getString("brandColor"));
        assertEquals("#F59E0B", s.getString("accentColor"));
        assertEquals(0, s.getJSONArray("recent").length());
        assertEquals(0, s.getJSONObject("config").length());
        assertTrue(s.getBoolean("batteryDone"));
    }

    @Test
    public void updateOpensTheChosenStoreOrFallsBackToTheDownloadLink() throws Exception {
        AppPrefs.getPrefs(activity).edit().putString("config",
                "{\"bazaar\":\"https://store.example/b\",\"update_url\":\"https://app.example/app\"}").apply();
        activity.showPage("update");
        // "bazaar" has a link in the stored config, so that link opens and the unforced update
        // page closes.
        bridge.update("bazaar");
        assertEquals("https://store.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(activity.currentPage);

        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        PackageManager pm = activity.getPackageManager();
        // Registers a browser for https links. With no "myket" entry in the config, update falls
        // back to the config's update_url.
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(browser, https);
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.update("myket");
        assertEquals("https://app.example/app", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no stored config and the update forced, the link comes from outside the config, and
        // the update page stays open.
        AppPrefs.getPrefs(activity).edit().remove("config").apply();
        activity.forcedUpdate = true;
        activity.showPage("update");
        bridge.update("myket");
        assertEquals("https://app-site.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("update", activity.currentPage);
    }

    @Test
    public void enableAsksOnceThenSendsToSettingsAndGoesOnWhenAllowed() {
        activity.showPage("permission");
        // The first enable asks for the permission with request code 12 and marks onboarding done.
        // A second enable sends the user to the app's notification settings instead of asking
        // again.
        bridge.enable();
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(AppPrefs.getPrefs(activity).getBoolean("onboarded", false));
        bridge.enable();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The permission is held but notifications are switched off, so enable still opens the
        // notification settings.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        bridge.enable();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // Once notifications are allowed, the page closes and the device registers with permission
        // set to true.
        bridge.enable();
        assertNull(activity.currentPage);
        BackendServer server = TestSupport.server();
        TestSupport.await(() -> server.devices.containsKey(AppPrefs.getDeviceId(activity)));
        assertTrue(server.devices.get(AppPrefs.getDeviceId(activity)).registration.optBoolean("permission"));
    }

    @Test
    public void retryReloadsTheFailedPageAndOpenLoadsARecentAd() {
        activity.pendingUrl = "https://app.example/v/3";
        activity.showPage("offline");
        // retry loads the page that failed and clears pendingUrl.
        bridge.retry();
        assertEquals("https://app.example/v/3", shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertNull(activity.pendingUrl);
        // open loads only links on the app's own site. The other host is ignored, so the last
        // loaded URL stays the earlier one.
        bridge.open("https://app.example/v/8");
        assertEquals("https://app.example/v/8", shadowOf(activity.getWebView()).getLastLoadedUrl());
        bridge.open("https://other.example/v/8");
        assertEquals("https://app.example/v/8", shadowOf(activity.getWebView()).getLastLoadedUrl());
    }
}

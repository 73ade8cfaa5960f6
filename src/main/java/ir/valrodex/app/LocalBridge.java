/*
 * Exposes a set of methods to the page JavaScript of MainActivity's WebView through
 * @JavascriptInterface. These methods run on the WebView's bridge thread, not the UI thread. So
 * any method that touches views or starts activities only posts a BridgeTask or BridgeStringTask
 * to runOnUiThread. That task, carrying this bridge and a mode number, comes back into the private
 * handlers through the public run* helpers at the end. Methods that only write preferences do so
 * directly on the bridge thread. state() returns a JSON snapshot the page reads to draw itself.
 * test() sends a request whose response is turned into a JSON result and passed back to the page
 * under the name "onTest".
 */
package ir.valrodex.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import callbacks.CallbackHandler;

import androidx.core.app.NotificationManagerCompat;

import support.FontHolder;

import tasks.BackgroundTask;

import app.web.ApiClient;
import app.web.ApiResponse;
import app.web.AppPrefs;
import app.web.BridgeStringTask;
import app.web.BridgeTask;
import app.web.MainTask;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Unit;

public final class LocalBridge {

    private final MainActivity activity;
    /**
     * The only page names go() accepts; the set is filled once in the constructor and never
     * changed.
     */
    private final Set<String> pages;

    public LocalBridge(MainActivity a) {
        Intrinsics.checkNotNullParameter(a, "a");
        this.activity = a;
        String[] pageNames = {"permission", "settings", "battery", "offline", "update"};
        // Sized for exactly five entries; a LinkedHashSet keeps the listed order.
        LinkedHashSet<String> set = new LinkedHashSet<>(MapsKt.mapCapacity(5));
        for (int i = 0; i < 5; i++) {
            set.add(pageNames[i]);
        }
        this.pages = set;
    }

    @JavascriptInterface
    public final void close() {
        // Even a simple close is posted to the UI thread, because handleCurrentPage works on the
        // activity's views.
        this.activity.runOnUiThread(new BridgeTask(this, 3));
    }

    private static final void handleClose(LocalBridge lb) {
        lb.activity.handleCurrentPage();
    }

    @JavascriptInterface
    public final void later() {
        // The onboarded flag is written right away on the bridge thread; only hiding the page
        // waits for the UI thread.
        AppPrefs.markOnboarded(this.activity);
        this.activity.runOnUiThread(new BridgeTask(this, 4));
    }

    private static final void dismissLater(LocalBridge lb) {
        lb.activity.hidePageView();
    }

    @JavascriptInterface
    public final void enable() {
        this.activity.runOnUiThread(new BridgeTask(this, 0));
    }

    private static final void enableNotifications(LocalBridge lb) {
        MainActivity activity = lb.activity;
        // Marks onboarding done before any branch, so it is recorded even if the user then refuses
        // the permission.
        AppPrefs.markOnboarded(activity);
        SharedPreferences sp = activity.getSharedPreferences("valrodex", Context.MODE_PRIVATE);
        // On API 33 and above, notification posting needs a runtime permission.
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            boolean askedBefore = sp.getBoolean("asked_notif", false);
            // Once the dialog has been shown and the system no longer offers a rationale, the
            // request would not show a dialog again. So in that case the user is sent to settings
            // instead. "asked_notif" tells a first-time request apart from that later state.
            if (askedBefore && !activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                activity.openNotificationSettings();
            } else {
                sp.edit().putBoolean("asked_notif", true).apply();
                // The flag is saved before the request, so a second tap after a denial can reach
                // the settings branch; the result comes back to the activity under request code
                // 12.
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 12);
            }
        } else if (!new NotificationManagerCompat(activity).areNotificationsEnabled()) {
            activity.openNotificationSettings();
        } else {
            // Reached when the permission is granted, or not needed, and notifications are
            // enabled, so the flow carries on straight away.
            activity.continuePermission(true);
        }
    }

    @JavascriptInterface
    public final void retry() {
        this.activity.runOnUiThread(new BridgeTask(this, 2));
    }

    private static final void retryLoad(LocalBridge lb) {
        lb.activity.reloadPage();
    }

    @JavascriptInterface
    public final void open(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.activity.runOnUiThread(new BridgeStringTask(this, url, 2));
    }

    private static final void openUrl(LocalBridge lb, String url) {
        lb.activity.loadPage(url);
    }

    @JavascriptInterface
    public final void go(String page) {
        Intrinsics.checkNotNullParameter(page, "page");
        // Names outside the fixed set are dropped without a reply, so the page cannot open any
        // other page through this path.
        if (this.pages.contains(page)) {
            this.activity.runOnUiThread(new BridgeStringTask(this, page, 1));
        }
    }

    private static final void openPage(LocalBridge lb, String page) {
        lb.activity.showPage(page);
    }

    @JavascriptInterface
    public final void autostart() {
        this.activity.runOnUiThread(new BridgeTask(this, 6));
    }

    private static final void showAutostart(LocalBridge lb) {
        MainActivity activity = lb.activity;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        // Lower-casing with Locale.ROOT keeps the matches below stable whatever the device
        // language is. For example, a Turkish locale would otherwise turn "I" into a dotless i.
        String man = manufacturer.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(man, "toLowerCase(...)");
        List<ComponentName> targets;
        // Matching is by substring on the manufacturer name, so one branch covers a maker's
        // sub-brands. Each branch lists candidate settings screens in the order they are tried.
        if (StringsKt.contains(man, "xiaomi", false) || StringsKt.contains(man, "redmi", false) || StringsKt.contains(man, "poco", false)) {
            targets = Collections.singletonList(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            Intrinsics.checkNotNullExpressionValue(targets, "singletonList(...)");
        } else if (StringsKt.contains(man, "huawei", false) || StringsKt.contains(man, "honor", false)) {
            targets = CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")});
        } else if (StringsKt.contains(man, "oppo", false) || StringsKt.contains(man, "realme", false) || StringsKt.contains(man, "oneplus", false)) {
            targets = CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")});
        } else if (StringsKt.contains(man, "vivo", false)) {
            targets = CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")});
        } else if (StringsKt.contains(man, "samsung", false)) {
            targets = CollectionsKt.listOf(new ComponentName[]{new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"), new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")});
        } else {
            // Unknown manufacturers get an empty list, so the loop is skipped and the app details
            // screen is opened.
            targets = CollectionsKt.emptyList();
        }
        Iterator<ComponentName> it = targets.iterator();
        while (it.hasNext()) {
            Intent t = new Intent().setComponent(it.next());
            Intrinsics.checkNotNullExpressionValue(t, "setComponent(...)");
            // Stops at the first screen tryStartActivity reports as started; only when none start
            // does it fall through to the generic app details page.
            if (activity.tryStartActivity(t)) {
                return;
            }
        }
        activity.tryStartActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
    }

    @JavascriptInterface
    public final void appSettings() {
        this.activity.runOnUiThread(new BridgeTask(this, 5));
    }

    private static final void showAppSettings(LocalBridge lb) {
        lb.activity.openNotificationSettings();
    }

    @JavascriptInterface
    public final void battery() {
        this.activity.runOnUiThread(new BridgeTask(this, 1));
    }

    private static final void showBattery(LocalBridge lb) {
        MainActivity activity = lb.activity;
        PowerManager pm = activity.getSystemService(PowerManager.class);
        // The direct exemption request is only shown while the app is not yet exempt. A missing
        // PowerManager or an app that is already exempt leads to the general battery optimisation
        // list instead.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent it = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName()));
            // If the request screen cannot be opened, the app details page is used, and the method
            // returns either way so the general list is not opened as well.
            if (!activity.tryStartActivity(it)) {
                activity.tryStartActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            return;
        }
        Intent it2 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        if (!activity.tryStartActivity(it2)) {
            activity.tryStartActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
        }
    }

    @JavascriptInterface
    public final void batteryDone() {
        // Only ever set to true here; state() reports it as batteryDone with a default of false.
        AppPrefs.getPrefs(this.activity).edit().putBoolean("battery_done", true).apply();
    }

    @JavascriptInterface
    public final void setPref(String cat, boolean on) {
        Intrinsics.checkNotNullParameter(cat, "cat");
        // Unknown category names are ignored, so the page can only write keys of the form "cat_"
        // followed by a known category.
        if (!AppPrefs.categories.contains(cat)) {
            return;
        }
        AppPrefs.getPrefs(this.activity).edit().putBoolean("cat_".concat(cat), on).apply();
        // Only the "promo" toggle calls FontHolder.refreshFirebase.
        if (cat.equals("promo")) {
            FontHolder.refreshFirebase(this.activity, null);
        }
        MainActivity main = this.activity;
        Handler handler = main.mainHandler;
        MainTask mainTask = main.stateTask;
        // Debounces the activity's stateTask: each call removes the pending one and reposts it, so
        // it runs once, 800 ms after the last toggle. For example, three toggles within half a
        // second give one run.
        handler.removeCallbacks(mainTask);
        handler.postDelayed(mainTask, 800L);
    }

    @JavascriptInterface
    public final void setQuiet(boolean on) {
        AppPrefs.getPrefs(this.activity).edit().putBoolean("quiet", on).apply();
    }

    @JavascriptInterface
    public final String state() throws JSONException {
        Context ctx = this.activity.getApplicationContext();
        JSONObject s = new JSONObject();
        Intrinsics.checkNotNull(ctx);
        s.put("prefs", AppPrefs.getCategoryFlags(ctx));
        // Defaults seen by the page when nothing is stored: quiet on, from 23 to 7, and
        // server_fcm, linked and battery_done all false.
        s.put("quiet", AppPrefs.getPrefs(ctx).getBoolean("quiet", true));
        s.put("quietFrom", AppPrefs.getPrefs(ctx).getInt("quiet_from", 23));
        s.put("quietTo", AppPrefs.getPrefs(ctx).getInt("quiet_to", 7));
        s.put("permission", new NotificationManagerCompat(ctx).areNotificationsEnabled());
        s.put("push", this.activity.isPushEnabled());
        s.put("serverFcm", AppPrefs.getPrefs(ctx).getBoolean("server_fcm", false));
        // Reports only whether a token is stored and not blank; the token itself never leaves this
        // method.
        s.put("token", !StringsKt.isBlank(AppPrefs.getFcmToken(ctx)));
        s.put("firebase", FontHolder.isFirebaseActive(ctx));
        s.put("linked", AppPrefs.getPrefs(ctx).getBoolean("linked", false));
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String brand = manufacturer.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(brand, "toLowerCase(...)");
        s.put("brand", brand);
        s.put("version", "3.0.1");
        s.put("appName", ctx.getString(R.string.app_name));
        s.put("dark", AppPrefs.isDarkMode(ctx));
        // The mask drops the alpha byte so the colour always formats as six hex digits. For
        // example, 0xFF1E88E5 becomes "#1E88E5".
        String brandHex = String.format("#%06X", AppPrefs.getBrandColor(ctx) & 0xFFFFFF);
        s.put("brandColor", brandHex);
        String accentHex = String.format("#%06X", AppPrefs.getAccentColor(ctx) & 0xFFFFFF);
        s.put("accentColor", accentHex);
        s.put("recent", AppPrefs.getRecent(ctx));
        s.put("config", AppPrefs.getConfig(ctx));
        s.put("forced", this.activity.forcedUpdate);
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        // Reported as free when there is no PowerManager, so the page shows no battery step in
        // that case.
        s.put("batteryFree", pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        s.put("batteryDone", AppPrefs.getPrefs(ctx).getBoolean("battery_done", false));
        String string = s.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    @JavascriptInterface
    public final void test() {
        // Sends a body-less POST without blocking the bridge thread; CallbackHandler with mode 6
        // carries this bridge to the response handling.
        ApiClient.sendAsync(this.activity, "POST", "/app/test", null, new CallbackHandler(6, this));
    }

    private static final Unit handleTestResult(LocalBridge lb, ApiResponse r) {
        try {
            Intrinsics.checkNotNullParameter(r, "r");
            int code = r.code;
            // Only HTTP 200 counts as success; any other code, including 0, gives ok false.
            boolean ok = code == 200;
            JSONObject body = r.body;
            String message = body != null ? body.optString("message") : null;
            if (message == null) {
                message = "";
            }
            String msg = message;
            // A non-blank server message is always passed through as it is. Otherwise a fixed text
            // is chosen by code: one for 0, one for 401, and for any other code a text that
            // includes the number. For example, code 500 produces the template ending in "(کد
            // 500).".
            if (StringsKt.isBlank(msg)) {
                if (code == 0) {
                    msg = "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0627\u06cc\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f.";
                } else if (code == 401) {
                    msg = "\u0627\u0628\u062a\u062f\u0627 \u062f\u0627\u062e\u0644 \u0627\u067e \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u0634\u0648\u06cc\u062f.";
                } else {
                    msg = "\u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f (\u06a9\u062f " + code + ").";
                }
            }
            JSONObject json = new JSONObject().put("ok", ok).put("message", msg);
            Activity activity = lb.activity;
            String string = json.toString();
            // The JSON result is delivered on the UI thread, with the name "onTest" and the JSON
            // string passed to the BackgroundTask.
            activity.runOnUiThread(new BackgroundTask(activity, "onTest", string, 3));
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @JavascriptInterface
    public final void update(String kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.activity.runOnUiThread(new BridgeStringTask(this, kind, 0));
    }

    private static final void openUpdate(LocalBridge lb, String kind) {
        MainActivity activity = lb.activity;
        Intrinsics.checkNotNullParameter(kind, "kind");
        JSONObject config = AppPrefs.getConfig(activity);
        String packageName = activity.getPackageName();
        String target;
        // Each store kind uses its own config URL if one is set, otherwise a details deep link
        // built from the package name. "apk" falls back to update_url, and any other kind uses
        // update_url alone.
        switch (kind) {
            case "myket":
                target = config.optString("myket");
                if (StringsKt.isBlank(target)) {
                    target = "myket://details?id=" + packageName;
                }
                break;
            case "apk":
                target = config.optString("apk");
                if (StringsKt.isBlank(target)) {
                    target = config.optString("update_url");
                }
                break;
            case "bazaar":
                target = config.optString("bazaar");
                if (StringsKt.isBlank(target)) {
                    target = "bazaar://details?id=" + packageName;
                }
                break;
            default:
                target = config.optString("update_url");
                break;
        }
        Intrinsics.checkNotNull(target);
        // A blank target, which is possible only through update_url or an empty config value, does
        // nothing at all: no activity is started and the page stays open.
        if (!StringsKt.isBlank(target)) {
            if (!activity.tryStartActivity(new Intent("android.intent.action.VIEW", Uri.parse(target)))) {
                String fallback = config.optString("update_url");
                // If the first VIEW intent cannot start, it tries update_url, or the fixed site
                // address when that is blank too; whether this second attempt works is not
                // checked.
                Uri uri = Uri.parse(StringsKt.isBlank(fallback) ? "https://app-site.example/app" : fallback);
                activity.tryStartActivity(new Intent("android.intent.action.VIEW", uri));
            }
            // When the update is forced, the page is left showing after the store or download
            // opens, so the user cannot get past it.
            if (!activity.forcedUpdate) {
                activity.hidePageView();
            }
        }
    }

    /**
     * The public run* helpers below are the only way the posted tasks reach the private handlers
     * above; each one forwards its arguments unchanged.
     */
    public static void runAppSettings(LocalBridge bridge) {
        showAppSettings(bridge);
    }

    public static void runBattery(LocalBridge bridge) {
        showBattery(bridge);
    }

    public static void runRetry(LocalBridge bridge) {
        retryLoad(bridge);
    }

    public static void runOpen(LocalBridge bridge, String url) {
        openUrl(bridge, url);
    }

    public static void runAutostart(LocalBridge bridge) {
        showAutostart(bridge);
    }

    public static void runLater(LocalBridge bridge) {
        dismissLater(bridge);
    }

    public static void runGo(LocalBridge bridge, String page) {
        openPage(bridge, page);
    }

    public static void runClose(LocalBridge bridge) {
        handleClose(bridge);
    }

    public static void runUpdate(LocalBridge bridge, String kind) {
        openUpdate(bridge, kind);
    }

    public static Unit runTest(LocalBridge bridge, ApiResponse response) {
        return handleTestResult(bridge, response);
    }

    public static void runEnable(LocalBridge bridge) {
        enableNotifications(bridge);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

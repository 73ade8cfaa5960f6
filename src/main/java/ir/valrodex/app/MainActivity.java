/*
 * Hosts the site in a full-screen WebView inside a pull-to-refresh container, with a thin top
 * progress bar, a startup overlay and a second WebView that shows bundled local pages over the
 * main one. onCreate builds that view stack, configures the WebView, seeds a device cookie and
 * loads a URL taken from the launch intent or the base address. Link decisions go through
 * shouldOverrideUrl, which keeps the site and the listed payment hosts inside the WebView and
 * hands other links to outside apps. currentPage, previousPage, pendingUrl and forcedUpdate are
 * shared state read by showPage, hidePageView, handleCurrentPage and back handling. File-chooser
 * and permission callbacks wait in fields until the matching result arrives.
 */
package ir.valrodex.app;

import tasks.HideViewAction;

import compat.WindowAppearance;

import app.web.ApiClient;
import app.web.AppPrefs;
import app.web.BackHandler;
import app.web.BackgroundGradient;
import app.web.ChromeClient;
import app.web.DownloadHandler;
import app.web.InsetsListener;
import app.web.MainCallback;
import app.web.MainTask;
import app.web.PageViewClient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import androidx.core.app.NotificationManagerCompat;

import push.PushRegistrar;

import splash.AppInit;

import tasks.BackgroundTask;

import widget.PullRefreshLayout;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class MainActivity extends Activity {
    /**
     * Set to the resumed instance in onResume and cleared in onPause; volatile so other threads
     * see the change. onDestroy clears it only if it still points at this instance, so a newer
     * activity keeps its reference.
     */
    public static volatile MainActivity current;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread; onDestroy removes everything
     * still queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Payment gateway hosts that are allowed to load inside the web view
    public static final List<String> paymentHosts = CollectionsKt.listOf(new String[]{
            "shaparak.ir", "zarinpal.com", "zibal.ir", "pay.ir", "sep.ir",
            "behpardakht.com", "bpm.shaparak.ir", "pec.ir",
            "sadadpsp.ir", "asanpardakht.ir", "aqayepardakht.ir",
            "idpay.ir", "nextpay.org", "payping.ir", "vandar.io",
            "toman.ir", "tomanpay.net", "miando.ir", "sizpay.ir",
            "irankish.com", "ikc.shaparak.ir", "fcp.shaparak.ir"});
    public static final List<String> appPaths = CollectionsKt.listOf(new String[]{
            "/chat", "/map", "/post", "/login", "/pay", "/escrow",
            "/admin", "/panel", "/install"});

    public FrameLayout root;
    public WebView web;
    /**
     * Lazily created by showPage and drawn above the main WebView to show one bundled page at a
     * time; null until the first page is shown.
     */
    public WebView pageView;
    public PullRefreshLayout swipeLayout;
    public FrameLayout overlay;
    public View progressBar;
    /**
     * Parked here by the file chooser and consumed exactly once in onActivityResult for request
     * code 11, which clears it before delivering the result.
     */
    public ValueCallback<Uri[]> fileCallback;
    public Uri photoUri;
    public File photoFile;
    public PermissionRequest mediaRequest;
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;
    /**
     * Null until the first onResume records whether notifications are enabled; a null value
     * prevents a device re-registration on that first resume.
     */
    public Boolean pushState;
    public volatile boolean pullToRefreshAllowed = true;
    /**
     * Name of the local page being shown, or null when none is visible; set by showPage and
     * cleared at the start of hidePageView.
     */
    public String currentPage;
    public String previousPage;
    public String pendingUrl;
    public long lastEventTime;
    public boolean firstLoadDone;
    public volatile boolean forcedUpdate;
    public final MainTask stateTask = new MainTask(this, 0);

    /**
     * Scales the bar horizontally instead of changing its width. For example, progress 40 animates
     * scaleX to 0.4 over 150 ms. Any value of 100 or more fills the bar in 120 ms and then runs a
     * MainTask as the end action.
     */
    public static final void setProgressValue(MainActivity activity, int progress) {
        if (progress >= 100) {
            activity.progressBar.animate().scaleX(1f).setDuration(120).withEndAction(new MainTask(activity, 3)).start();
        } else {
            // Pivoting at the right edge makes the bar grow from right to left.
            activity.progressBar.setPivotX(activity.progressBar.getWidth());
            activity.progressBar.setAlpha(1f);
            activity.progressBar.animate().scaleX(progress / 100f).setDuration(150).start();
        }
    }

    public final WebView getWebView() {
        return web;
    }

    public final void openNotificationSettings() {
        // From API 26 this opens the app's own notification settings screen; older versions open
        // the general app details screen.
        Intent i = Build.VERSION.SDK_INT >= 26
                ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
        // If the first screen cannot be opened, the app details screen is tried as a fallback, and
        // its result is ignored.
        if (!tryStartActivity(i)) {
            tryStartActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Returns false instead of throwing when no activity can handle the intent or startActivity
     * fails for any other reason. It adds FLAG_ACTIVITY_NEW_TASK to the caller's intent as a side
     * effect.
     */
    public final boolean tryStartActivity(Intent i) {
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowAppearance.applyEdgeToEdge(getWindow());
        }

        // Views are stacked in the order they are added: the pull-to-refresh layout holding the
        // WebView at the bottom, then the 3 dp progress bar pinned to the top, then the overlay on
        // top of both.
        root = new FrameLayout(this);
        root.setBackground(
                new BackgroundGradient(AppPrefs.getPageColor(this), AppPrefs.isDarkMode(this)));
        web = new WebView(this);

        swipeLayout = new PullRefreshLayout(this);
        swipeLayout.addView(web,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(swipeLayout,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new View(this);
        progressBar.setBackgroundColor(AppPrefs.getAccentColor(this));
        // The bar starts collapsed and invisible; setProgressValue brings it in.
        progressBar.setScaleX(0f);
        progressBar.setAlpha(0f);
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());
        root.addView(progressBar,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.TOP));

        overlay = AppInit.createOverlay(this);
        root.addView(overlay,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Insets and theme are applied only after the content view is set, because applyTheme
        // reads overlay and styles root, web and progressBar.
        setContentView(root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener(new InsetsListener());
        }

        applyTheme();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends a marker to the default user agent so the site can tell requests come from this
        // app.
        s.setUserAgentString(s.getUserAgentString() + " ValrodexApp/3.0.1");
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setBackgroundColor(AppPrefs.getPageColor(this));
        WebView.setWebContentsDebuggingEnabled(false);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        // The address starts with https, so the Secure attribute is added. Max-Age 63072000
        // seconds is 730 days.
        String secure = "https://app.example".startsWith("https://") ? "; Secure" : "";
        cm.setCookie("https://app.example",
                "valrodex_device=" + AppPrefs.getDeviceId(this) + "; Max-Age=63072000; Path=/; SameSite=Lax" + secure);
        // Flushing writes the device cookie to storage before the first page request.
        cm.flush();

        web.addJavascriptInterface(new WebBridge(this), "ValrodexNative");
        web.setWebViewClient(new PageViewClient(this, 0));
        web.setWebChromeClient(new ChromeClient(this));
        web.setDownloadListener(new DownloadHandler(this));
        // Every client and listener is attached before any loadUrl, so the first navigation
        // already passes through them.
        setupSwipeRefresh();

        String url = getUrlFromIntent(getIntent());
        if (url == null) url = "https://app.example";
        boolean restored;
        try {
            // restoreState returns null when nothing usable was saved, and any throw is treated
            // the same way. Only an unrestored WebView loads the intent URL or the base address; a
            // restored one keeps its saved history.
            restored = savedInstanceState != null && web.restoreState(savedInstanceState) != null;
        } catch (Throwable t) {
            restored = false;
        }
        if (!restored) web.loadUrl(url);

        // Posts a MainTask to run on the main thread 8 seconds after creation; onDestroy cancels
        // it if the activity goes away first.
        mainHandler.postDelayed(new MainTask(this, 2), 8000);
    }

    /**
     * Returns a URL to load or null. The valrodex_url extra wins when its host is the site's own;
     * otherwise the intent data is used only if it is http or https on the own host. Any other
     * value gives null.
     */
    public final String getUrlFromIntent(Intent i) {
        if (i == null) return null;
        String convId = i.getStringExtra("valrodex_conv");
        // Opening from a conversation notification removes that conversation's stored entry and
        // cancels its notification.
        if (convId != null) {
            AppPrefs.getPrefs(this).edit().remove("conv_" + convId).apply();
            // Cancel the notification posted for this conversation
            Integer numericId = StringsKt.toIntOrNull(convId);
            // Numeric ids are used as they are, and other ids use their hashCode. The mask keeps
            // the value non-negative, and adding 100000 shifts it up. For example, id "42" gives
            // (42 & 0x3ffffff) + 100000 = 100042.
            int notificationId = ((numericId != null ? numericId : convId.hashCode()) & 0x3ffffff) + 100000;
            new NotificationManagerCompat(this).mNotificationManager.cancel(null, notificationId);
        }
        String url = i.getStringExtra("valrodex_url");
        if (url != null && isOwnHost(Uri.parse(url).getHost())) return url;
        Uri data = i.getData();
        if (data == null) return null;
        if (!("https".equals(data.getScheme()) || "http".equals(data.getScheme()))) return null;
        return isOwnHost(data.getHost()) ? data.toString() : null;
    }

    /**
     * All three must hold: the server flag is set, a non-blank push token is stored, and
     * notifications are enabled for the app.
     */
    public final boolean isPushEnabled() {
        return AppPrefs.getPrefs(this).getBoolean("server_fcm", false)
                && !StringsKt.isBlank(AppPrefs.getFcmToken(this))
                && new NotificationManagerCompat(this).areNotificationsEnabled();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String url = getUrlFromIntent(intent);
        if (url == null) return;
        // An open local page is closed before the new URL loads, unless a forced update is
        // showing; in that case the update page stays on top.
        if (currentPage != null && !forcedUpdate) {
            hidePageView();
        }
        web.loadUrl(url);
    }

    @Override
    public final void onResume() {
        super.onResume();
        current = this;
        web.onResume();
        boolean nowPush = new NotificationManagerCompat(this).areNotificationsEnabled();
        // When the notification permission changed while the app was away, the device is
        // registered again and the page is told through the onState task. firstLoadDone and a
        // non-null pushState keep this from firing on launch.
        if (firstLoadDone && pushState != null && !pushState.equals(nowPush)) {
            ApiClient.registerDevice(this);
            runOnUiThread(new BackgroundTask(this, "onState", null, 3));
        }
        pushState = nowPush;
        if (currentPage != null) {
            runOnUiThread(new BackgroundTask(this, "onState", null, 3));
        }
        // Only linked installs fetch app state, and only after the first page load has finished.
        if (firstLoadDone && AppPrefs.getPrefs(this).getBoolean("linked", false)) {
            ApiClient.sendAsync(this, "GET", "/app/state", null, new MainCallback(this, 3));
        }
    }

    @Override
    public final void onPause() {
        current = null;
        web.onPause();
        // Flushing on pause writes cookies set during the session to storage even if the process
        // is killed while in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (current == this) current = null;
        // Clears the delayed MainTasks posted with mainHandler so they do not run against a
        // destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            // The WebView is detached from its parent before destroy(). Failures are swallowed so
            // super.onDestroy still runs.
            ViewParent p = web.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(web);
            }
            web.destroy();
            if (pageView != null) pageView.destroy();
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            web.saveState(outState);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onActivityResult(int req, int res, Intent intent) {
        super.onActivityResult(req, res, intent);
        // Only request code 11, the file chooser, is handled here. Clearing fileCallback first
        // means a second result cannot reach the same callback.
        if (req != 11) return;
        ValueCallback<Uri[]> cb = fileCallback;
        if (cb == null) return;
        fileCallback = null;
        Uri[] result = null;
        if (res == RESULT_OK) {
            ClipData clip = intent != null ? intent.getClipData() : null;
            Uri data = intent != null ? intent.getData() : null;
            File f = photoFile;
            // A multi-item clip is used as is. A clip whose single item is the camera photoUri
            // falls through to the later branches. The photo is returned only if its file exists
            // and is non-empty, so a cancelled capture yields null.
            if (clip != null && clip.getItemCount() > 0
                    && !(clip.getItemCount() == 1
                            && Objects.equals(clip.getItemAt(0).getUri(), photoUri))) {
                result = new Uri[clip.getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = clip.getItemAt(i).getUri();
                }
            } else if (data != null) {
                result = new Uri[]{data};
            } else if (f != null && f.exists() && f.length() > 0 && photoUri != null) {
                result = new Uri[]{photoUri};
            }
        }
        // Called on every path, including cancel with null, so the page's file input always gets
        // an answer.
        cb.onReceiveValue(result);
    }

    @Override
    public final void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(req, permissions, results);
        // Any granted entry counts as granted; an empty results array leaves it false.
        boolean granted = false;
        for (int r : results) {
            if (r == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        switch (req) {
            // Request code 12 continues the notification-permission flow, 13 answers a pending
            // microphone request from the page, and 14 answers a pending geolocation request. Each
            // parked callback is cleared after use.
            case 12:
                continuePermission(granted);
                break;
            case 13:
                PermissionRequest pr = mediaRequest;
                if (pr != null) {
                    if (granted) {
                        pr.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        pr.deny();
                    }
                }
                mediaRequest = null;
                if (!granted)
                    Toast.makeText(this, "برای پیام صوتی، اجازه\u200cی میکروفون لازم است.", Toast.LENGTH_SHORT).show();
                break;
            case 14:
                GeolocationPermissions.Callback gc = geoCallback;
                // The final false tells the WebView not to remember this decision for the origin.
                if (gc != null) gc.invoke(geoOrigin, granted, false);
                geoCallback = null;
                geoOrigin = null;
                break;
        }
    }

    public final void continuePermission(boolean granted) {
        // Refreshing pushState here keeps the next onResume from seeing a change and registering
        // again.
        pushState = new NotificationManagerCompat(this).areNotificationsEnabled();
        PushRegistrar.register(this, new MainCallback(this, 0));
        // On the permission page, a grant can lead to the battery page. That happens only if the
        // battery step is not marked done and the lowercased manufacturer contains one of the
        // listed keywords. In every other case the page closes. A null manufacturer becomes an
        // empty string, which matches none of them.
        if ("permission".equals(currentPage)) {
            if (granted) {
                boolean needBattery = !AppPrefs.getPrefs(this).getBoolean("battery_done", false);
                if (needBattery) {
                    String m = Build.MANUFACTURER;
                    if (m == null) m = "";
                    m = m.toLowerCase(Locale.ROOT);
                    for (String k : CollectionsKt.listOf(new String[]{"xiaomi", "redmi", "poco", "huawei",
                            "honor", "oppo", "realme", "vivo", "oneplus", "samsung", "meizu"})) {
                        if (m.contains(k)) {
                            showPage("battery");
                            return;
                        }
                    }
                }
            }
            hidePageView();
        } else {
            // Outside the permission page, the site is told about the new state through the
            // onState task.
            runOnUiThread(new BackgroundTask(this, "onState", null, 3));
        }
    }

    @Override
    public final void onBackPressed() {
        // While a local page is shown, back never reaches the site. A forced update exits. The
        // offline page exits when there is no history, and otherwise drops the pending retry,
        // closes itself and goes back. Other pages go through handleCurrentPage.
        if (currentPage != null) {
            if (forcedUpdate) {
                finish();
            } else if ("offline".equals(currentPage) && !web.canGoBack()) {
                finish();
            } else if ("offline".equals(currentPage)) {
                pendingUrl = null;
                hidePageView();
                web.goBack();
            } else {
                handleCurrentPage();
            }
            return;
        }
        // Asks the page whether it handled back itself: the script yields 1 only when
        // window.valrodexAppBack exists and returns truthy, and 0 on any error. BackHandler acts
        // on that result asynchronously.
        String js = "(function(){try{return window.valrodexAppBack&&window.valrodexAppBack()?1:0}catch(e){return 0}})()";
        web.evaluateJavascript(js, new BackHandler(this));
    }

    public final void handleCurrentPage() {
        if (forcedUpdate && "update".equals(currentPage)) {
            finish();
            return;
        }
        // Closing the permission page marks onboarding done, so dismissing it counts as completing
        // it.
        if ("permission".equals(currentPage)) {
            AppPrefs.markOnboarded(this);
            hidePageView();
        } else if ("offline".equals(currentPage)) {
            // The offline page retries only when there is both history and a pending URL;
            // otherwise it just closes.
            if (web.canGoBack() && pendingUrl != null) {
                reloadPage();
            } else {
                hidePageView();
            }
        } else if ("battery".equals(currentPage) && "settings".equals(previousPage)) {
            showPage("settings");
        } else {
            hidePageView();
        }
    }

    /**
     * Ignores URLs outside the site's own host. With no active network, or one without internet
     * capability, the cache mode becomes LOAD_CACHE_ELSE_NETWORK so cached pages can still load. A
     * missing ConnectivityManager is treated as online.
     */
    public final void loadPage(String url) {
        if (!isOwnHost(Uri.parse(url).getHost())) return;
        pendingUrl = null;
        hidePageView();
        ConnectivityManager cmgr = getSystemService(ConnectivityManager.class);
        boolean online = true;
        if (cmgr != null) {
            Network n = cmgr.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities caps = cmgr.getNetworkCapabilities(n);
                online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                online = false;
            }
        }
        if (!online) {
            web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        web.loadUrl(url);
    }

    public final void reloadPage() {
        // Uses the pending URL first, then the WebView's current URL, then the base address.
        String url = pendingUrl != null ? pendingUrl
                : (web.getUrl() != null ? web.getUrl() : "https://app.example");
        pendingUrl = null;
        hidePageView();
        // Before the first load has finished, the startup overlay is added again and a MainTask is
        // posted to run after 8 seconds, as in onCreate.
        if (!firstLoadDone) {
            overlay = AppInit.createOverlay(this);
            root.addView(overlay,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mainHandler.postDelayed(new MainTask(this, 1), 8000);
        }
        web.loadUrl(url);
    }

    public final void showPage(final String page) {
        // During a forced update only the update page may be shown; other requests are dropped.
        if (forcedUpdate && !"update".equals(page)) return;
        if (pageView == null) {
            pageView = new WebView(this);
            pageView.setBackgroundColor(Color.TRANSPARENT);
            pageView.getSettings().setJavaScriptEnabled(true);
            pageView.getSettings().setTextZoom(100);
            pageView.getSettings().setDomStorageEnabled(false);
            pageView.getSettings().setAllowContentAccess(false);
            pageView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // The local page view gets its own bridge and PageViewClient variant, with DOM storage
            // and content access turned off.
            pageView.addJavascriptInterface(new LocalBridge(this), "ValrodexLocal");
            pageView.setWebViewClient(new PageViewClient(this, 1));
            pageView.setVisibility(View.GONE);
            root.addView(pageView,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // previousPage is kept only when switching between different pages. For example, settings
        // to battery sets it to "settings", and reshowing battery clears it to null.
        previousPage = currentPage != null && !currentPage.equals(page) ? currentPage : null;
        currentPage = page;
        // The page receives the theme and forced-update state as query parameters, for example
        // "dark=1&forced=0".
        String q = "dark=" + (AppPrefs.isDarkMode(this) ? "1" : "0")
                + "&forced=" + (forcedUpdate ? "1" : "0");
        pageView.loadUrl("file:///android_asset/app/" + page + ".html?" + q);
        pageView.bringToFront();
        // The overlay is raised again after the page so that, while it exists, it stays on top of
        // everything.
        if (overlay != null) overlay.bringToFront();
        // The fade-in runs only when the view was hidden; switching pages on a visible view just
        // loads the new file.
        if (pageView.getVisibility() != View.VISIBLE) {
            pageView.setAlpha(0f);
            pageView.setVisibility(View.VISIBLE);
            pageView.animate().alpha(1f).setDuration(200).start();
        }
    }

    public final void hidePageView() {
        final WebView v = pageView;
        if (v == null) return;
        // currentPage is cleared at once, so back handling and showPage see no page. The view
        // itself is hidden by HideViewAction after the 160 ms fade.
        currentPage = null;
        v.animate().alpha(0f).setDuration(160).withEndAction(new HideViewAction(this, v, 8)).start();
    }

    public final void hideOverlay() {
        final View v = overlay;
        if (v == null) return;
        // Clearing the field before the fade makes repeated calls do nothing, and lets applyTheme
        // set the root color from then on.
        overlay = null;
        v.animate().alpha(0f).setDuration(260).withEndAction(new HideViewAction(this, v, 9)).start();
    }

    public final void applyTheme() {
        int c = AppPrefs.getPageColor(this);
        boolean d = AppPrefs.isDarkMode(this);
        // While the overlay exists, the root keeps the gradient set in onCreate.
        if (overlay == null) root.setBackgroundColor(c);
        // From API 30 the bars are transparent for edge-to-edge drawing and only their icon
        // appearance follows the theme. Older versions color the bars with the page color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            WindowInsetsController ctrl = getWindow().getInsetsController();
            if (ctrl != null) {
                WindowAppearance.setBarsAppearance(ctrl,
                        d ? 0
                                : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            getWindow().setStatusBarColor(c);
            getWindow().setNavigationBarColor(c);
            int f = getWindow().getDecorView().getSystemUiVisibility();
            if (d)
                f &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation bar flag exists only from API 26, so older versions change just
            // the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (d)
                    f &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                else
                    f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(f);
        }
        web.setBackgroundColor(c);
        progressBar.setBackgroundColor(AppPrefs.getAccentColor(this));
    }

    /**
     * Returns true when the app has handled the URL and false to let the WebView load it. A null
     * scheme is left to the WebView.
     */
    public final boolean shouldOverrideUrl(Uri u, boolean mainFrame, boolean gesture) {
        String scheme = u.getScheme();
        if (scheme == null) return false;
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "https":
            case "http":
                break;
            case "intent":
                try {
                    // The parsed intent is limited to browsable targets, and its explicit
                    // component and selector are removed. If no app can take it, a fallback URL is
                    // loaded in place when it is on the own host and opened outside otherwise.
                    // Without a fallback, an app-store page for the package is opened. Parse
                    // errors are ignored, and the URL still counts as handled.
                    Intent i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        String fb = i.getStringExtra("browser_fallback_url");
                        if (fb != null && !StringsKt.isBlank(fb)) {
                            Uri fu = Uri.parse(fb);
                            if (isOwnHost(fu.getHost())) web.loadUrl(fb);
                            else openExternal(fu);
                        } else {
                            String pkg = i.getPackage();
                            if (pkg != null)
                                openExternal(Uri.parse("market://details?id=" + pkg));
                        }
                    }
                } catch (Exception ignored) { }
                return true;
            case "javascript":
            case "data":
            case "file":
            case "blob":
            case "about":
                return false;
            // The app's own scheme opens local pages by host: battery opens the battery page,
            // settings and notifications both open settings. Any other host is consumed and does
            // nothing.
            case "valrodex-app":
                String h = u.getHost();
                if (h != null)
                    switch (h) {
                        case "battery":
                            showPage("battery");
                            break;
                        case "settings":
                        case "notifications":
                            showPage("settings");
                            break;
                    }
                return true;
            default:
                openExternal(u);
                return true;
        }

        // http(s) URLs on the own host or a listed payment host stay in the WebView. Other hosts
        // open outside only for main-frame or user-initiated loads; sub-frame loads without a
        // gesture stay inside.
        String host = u.getHost();
        if (host != null) {
            host = host.toLowerCase(Locale.ROOT);
            if (isOwnHost(host)) {
                return false;
            }
            if (isProviderPayment(host)) {
                return false;
            }
            if (mainFrame || gesture) {
                openExternal(u);
                return true;
            }
        }
        return false;
    }

    public static boolean isOwnHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("www.")) {
            h = h.substring(4);
        }
        String o = "app.example";
        o = o.toLowerCase(Locale.ROOT);
        if (o.startsWith("www.")) {
            o = o.substring(4);
        }
        return h.equals(o);
    }

    private boolean isProviderPayment(String h) {
        for (String s : paymentHosts) {
            // Matches the exact host or a subdomain. The leading dot keeps a host that merely ends
            // with the same letters from matching: "x.sep.ir" matches, "notsep.ir" does not.
            if (h.equals(s) || h.endsWith("." + s)) {
                return true;
            }
        }
        return false;
    }

    public final void openExternal(Uri u) {
        try {
            // A short toast is shown when no app can open the link; other failures are silently
            // ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "برنامه\u200cای برای باز کردن این پیوند پیدا نشد.", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public final void setupSwipeRefresh() {
        swipeLayout.setColorSchemeColors(
                AppPrefs.getAccentColor(this), AppPrefs.getBrandColor(this));
        swipeLayout.setProgressBackgroundColorSchemeColor(
                AppPrefs.isDarkMode(this) ? Color.parseColor("#1B2028") : Color.WHITE);
        // The scroll-up callback and the refresh listener are MainCallback instances built with
        // different int arguments.
        swipeLayout.setOnChildScrollUpCallback(new MainCallback(this, 1));
        swipeLayout.setOnRefreshListener(new MainCallback(this, 2));
    }
}

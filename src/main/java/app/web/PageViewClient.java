/*
 * Drives the page lifecycle of MainActivity's WebViews, with kind choosing the branch in every
 * callback. For the main view it maintains the progress bar, pull-to-refresh state and loading
 * overlay, and injects a page script after each real page finishes. It also swaps to and from the
 * offline page and runs one-time startup work on the first clean load. Other kinds keep
 * WebViewClient defaults except for navigation: only bundled app assets load in place, and
 * everything else is routed through the activity.
 */
package app.web;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import push.PushRegistrar;

import ir.valrodex.app.MainActivity;

import java.util.Objects;

import kotlin.text.StringsKt;

public final class PageViewClient extends WebViewClient {
    // 0 serves the main site view; any other value serves the bundled asset pages
    public final int kind;
    public final MainActivity activity;

    public PageViewClient(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onPageCommitVisible(WebView webView, String str) {
        // Kind 0 drops the overlay as soon as the new page is first drawn, before onPageFinished
        // runs.
        switch (kind) {
            case 0:
                activity.hideOverlay();
                break;
            default:
                super.onPageCommitVisible(webView, str);
                break;
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.swipeLayout.setRefreshing(false);
                MainActivity.setProgressValue(mainActivity, 100);
                // A null URL or an about: or data: page skips the script, cache and startup work.
                // Only the refresh spinner and progress are reset for them.
                if (str != null && !StringsKt.startsWith(str, "about:", false) && !StringsKt.startsWith(str, "data:", false)) {
                    AppPrefs.getDeviceKey(mainActivity);
                    // Adds the share shim, pull-to-refresh hints and recently viewed ad reporting to the page
                    mainActivity.getWebView().evaluateJavascript("(function(){\n  if (window.__valrodexApp) return; window.__valrodexApp = 1;\n  if (!navigator.share) {\n    navigator.share = function (d) { try { ValrodexNative.share(JSON.stringify(d || {})); } catch (e) {} return Promise.resolve(); };\n  }\n  document.addEventListener('touchstart', function (e) {\n    var el = e.target, b = false;\n    while (el && el.nodeType === 1 && el !== document.body && el !== document.documentElement) {\n      var s = getComputedStyle(el);\n      if (s.position === 'fixed') { b = true; break; }\n      if ((s.overflowY === 'auto' || s.overflowY === 'scroll') && el.scrollHeight > el.clientHeight + 2 && el.scrollTop > 0) { b = true; break; }\n      el = el.parentElement;\n    }\n    if (document.body.classList.contains('no-scroll') || getComputedStyle(document.body).overflow === 'hidden') b = true;\n    try { ValrodexNative.ptr(!b); } catch (e) {}\n  }, { passive: true, capture: true });\n  try {\n    if (/^\\/v\\//.test(location.pathname)) {\n      var h = document.querySelector('h1'), t = (h ? h.textContent : document.title) || '';\n      var m = document.querySelector('meta[property=\"og:image\"]'), im = m ? m.content : '';\n      var p = document.querySelector('[data-price], .ad-price, .price'), pr = p ? p.textContent : '';\n      ValrodexNative.recent(location.href, t.trim(), im || '', (pr || '').replace(/\\s+/g, ' ').trim());\n    }\n  } catch (e) {}\n})();", null);
                    ConnectivityManager connectivityManager = mainActivity.getSystemService(ConnectivityManager.class);
                    boolean hasInternet = true;
                    if (connectivityManager != null) {
                        Network network = connectivityManager.getActiveNetwork();
                        NetworkCapabilities capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
                        // Without a ConnectivityManager the device is assumed online. Otherwise
                        // the active network must report internet access.
                        hasInternet = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }
                    // The default cache mode is written only when the device is online and the
                    // current mode differs, so any other mode is replaced once a page finishes
                    // while connected.
                    if (hasInternet && mainActivity.getWebView().getSettings().getCacheMode() != WebSettings.LOAD_DEFAULT) {
                        mainActivity.getWebView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    }
                    // The offline page is hidden only when it is the current page and no failed
                    // URL is pending.
                    if (Objects.equals(mainActivity.currentPage, "offline") && mainActivity.pendingUrl == null) {
                        mainActivity.hidePageView();
                    }
                    // firstLoadDone is set once and never cleared, so push registration, the /config
                    // request and the onboarding check run on the first clean finish only. A
                    // pending failed URL postpones them.
                    if (!mainActivity.firstLoadDone && mainActivity.pendingUrl == null) {
                        mainActivity.firstLoadDone = true;
                        mainActivity.hideOverlay();
                        PushRegistrar.register(mainActivity, new MainCallback(mainActivity, 4));
                        ApiClient.sendAsync(mainActivity, "GET", "/config", null, new MainCallback(mainActivity, 5));
                        if (!AppPrefs.getPrefs(mainActivity).getBoolean("onboarded", false)) {
                            // Onboarding runs through MainTask 4 after 1200 ms, and only while the
                            // onboarded preference is absent or false.
                            mainActivity.mainHandler.postDelayed(new MainTask(mainActivity, 4), 1200L);
                        }
                    }
                }
                break;
            default:
                super.onPageFinished(webView, str);
                break;
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        switch (kind) {
            case 0:
                // Progress starts at 10 so the bar shows at once, and onPageFinished later sets
                // 100.
                activity.pullToRefreshAllowed = true;
                MainActivity.setProgressValue(activity, 10);
                break;
            default:
                super.onPageStarted(webView, str, bitmap);
                break;
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.kind) {
            case 0:
                // For kind 0, subresource errors are ignored and, unlike other kinds, not passed
                // to the superclass.
                boolean isForMainFrame = webResourceRequest.isForMainFrame();
                MainActivity mainActivity = this.activity;
                if (isForMainFrame) {
                    String url = webResourceRequest.getUrl().toString();
                    // The failing URL is kept in pendingUrl, which blocks hiding the offline page
                    // and the startup block while it is set.
                    mainActivity.pendingUrl = url;
                    mainActivity.swipeLayout.setRefreshing(false);
                    MainActivity.setProgressValue(mainActivity, 100);
                    mainActivity.hideOverlay();
                    mainActivity.showPage("offline");
                }
                break;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                break;
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        switch (kind) {
            case 0:
                // Returning true keeps the app process alive after the renderer is gone, and the
                // activity is recreated instead.
                activity.recreate();
                return true;
            default:
                return super.onRenderProcessGone(webView, renderProcessGoneDetail);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                // Subframe navigations always load inside the WebView. Main-frame ones are decided
                // by shouldOverrideUrl with the request's real main-frame and gesture flags.
                if (!webResourceRequest.isForMainFrame()) {
                    return false;
                }
                Uri url = webResourceRequest.getUrl();
                return activity.shouldOverrideUrl(url, webResourceRequest.isForMainFrame(), webResourceRequest.hasGesture());
            default:
                Uri requestUrl = webResourceRequest.getUrl();
                if (Objects.equals(requestUrl.getScheme(), "file")) {
                    String path = requestUrl.getPath();
                    // Only file URLs under /android_asset/app/ load in this view. Every other URL
                    // returns true and is handled by the activity.
                    if (path != null && StringsKt.startsWith(path, "/android_asset/app/", false)) {
                        return false;
                    }
                }
                if ((Objects.equals(requestUrl.getScheme(), "https") || Objects.equals(requestUrl.getScheme(), "http")) && MainActivity.isOwnHost(requestUrl.getHost())) {
                    String urlString = requestUrl.toString();
                    activity.loadPage(urlString);
                } else {
                    // Foreign or non-web URLs are passed as a gesture-initiated, non-main-frame
                    // navigation, whatever actually started the request.
                    activity.shouldOverrideUrl(requestUrl, false, true);
                }
                return true;
        }
    }
}

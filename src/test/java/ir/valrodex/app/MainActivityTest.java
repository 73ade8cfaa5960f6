/*
 * Checks MainActivity under Robolectric: the first load with its device cookie and loading
 * overlay, the progress bar, dark mode, pull-to-refresh as the page allows it, where each kind of
 * link is sent, which launch intents are accepted, the chain of back-press handling, and the share
 * and recent-ads calls made through the page's JavaScript bridge. Each test gets a freshly built
 * activity and its WebView from start(). Delayed work and animations run only when a test advances
 * the main Looper with idleFor. WebView events are produced by calling the shadow's recorded
 * clients directly.
 */
package ir.valrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.web.AppPrefs;
import app.web.BackgroundGradient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt before every test, so state such as currentPage or the overlay never carries over
     * from one test to the next.
     */
    private MainActivity activity;
    private WebView web;

    /**
     * TestSupport.server() is called before the activity is built, because setup() runs create,
     * start and resume, and the first load has already happened when it returns.
     */
    @Before
    public void start() {
        TestSupport.server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.getWebView();
    }

    /**
     * Fakes a downward drag on v, all at x 200 and over 30 ms: down at y 10, moves to 60 and then
     * to 300, and up at 300, so the finger travels 290 pixels. The pull test relies on that being
     * enough to start a refresh when the page allows one.
     */
    private void pull(View v) {
        long t = 0;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 60, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    @Test
    public void startLoadsTheSiteWithCookieAndOverlayUntilDrawn() {
        assertEquals("https://app.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://app.example")
                .contains("valrodex_device=" + AppPrefs.getDeviceId(activity)));
        View overlay = activity.overlay;
        assertSame(activity.root, overlay.getParent());
        ViewGroup dots = (ViewGroup) ((ViewGroup) overlay).getChildAt(0);
        assertEquals(3, dots.getChildCount());
        // The dots are out of step: their alphas differ by more than 0.01 when first shown, which
        // shows they are animated.
        assertNotEquals(dots.getChildAt(0).getAlpha(), dots.getChildAt(1).getAlpha(), 0.01f);

        // The client's onPageCommitVisible is called by hand as the page being drawn. The 400 ms
        // of Looper time let the overlay's removal run, and the held reference shows the view was
        // detached and not only dropped from the field.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://app.example");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(activity.overlay);
        assertNull(overlay.getParent());
    }

    @Test
    public void overlayGoesAfterEightSecondsWithoutAPage() {
        View overlay = activity.overlay;
        // Nine seconds pass with no page callback at all, past the eight-second limit in the test
        // name, so a timer alone must take the overlay down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(overlay.getParent());
    }

    @Test
    public void progressBarFollowsTheChromeClient() {
        // Progress 40 shows as a horizontal scale of 0.4 once 300 ms of animation have run, with
        // the bar fully visible.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0.4f, activity.progressBar.getScaleX(), 0.01f);
        assertEquals(1f, activity.progressBar.getAlpha(), 0.01f);
        // At 100 the bar fades out: after a second its alpha is 0 and its scale is back to 0 for
        // the next load.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, activity.progressBar.getAlpha(), 0.01f);
        assertEquals(0f, activity.progressBar.getScaleX(), 0.01f);
    }

    @Test
    @Config(qualifiers = "night")
    public void darkModeDarkensTheBackdropAndPages() {
        assertTrue(((BackgroundGradient) activity.root.getBackground()).dark);
        // Local pages opened by showPage get the mode in their query string, and dark=1 here comes
        // from the night configuration.
        activity.showPage("settings");
        assertTrue(shadowOf(activity.pageView).getLastLoadedUrl().endsWith("settings.html?dark=1&forced=0"));
    }

    @Test
    public void pullReloadsOnlyWhileThePageAllowsIt() {
        // The bridge is found under the name it is registered with in the WebView, ValrodexNative,
        // and ptr(false) is the page turning pulling off.
        WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("ValrodexNative");
        bridge.ptr(false);
        pull(activity.swipeLayout);
        assertEquals(0, shadowOf(web).getReloadInvocations());

        // A new page starting turns pulling back on, so the same drag now reloads once.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://app.example/x", null);
        pull(activity.swipeLayout);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The refresh spinner is the swipe layout's last child. It shows during the reload and
        // hides on onPageFinished, even for about:blank.
        View spinner = activity.swipeLayout.getChildAt(activity.swipeLayout.getChildCount() - 1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void linksStayInGoOutOrOpenLocalPages() {
        // A host on the site stays in the WebView whatever its case or www prefix, and so do the
        // second host and a data: URL. False means the WebView loads the link itself, and no
        // activity is started for any of the three.
        assertFalse(activity.shouldOverrideUrl(Uri.parse("https://www.APP.example/v/1"), false, true));
        assertFalse(activity.shouldOverrideUrl(Uri.parse("https://ikc.shaparak.ir/pay"), false, true));
        assertFalse(activity.shouldOverrideUrl(Uri.parse("data:text/plain,x"), false, true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A foreign https link returns true and goes to another app through an intent whose data
        // is that same URI.
        assertTrue(activity.shouldOverrideUrl(Uri.parse("https://other.example/a"), false, true));
        assertEquals(Uri.parse("https://other.example/a"), shadowOf(activity).getNextStartedActivity().getData());
        // The page's script moves the main frame to another site, with no tap.
        WebResourceRequest scripted = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://other.example/b"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The WebViewClient takes the same route for a main-frame request with no gesture, so a
        // navigation started by script still leaves the WebView and opens outside.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, scripted));
        assertEquals(Uri.parse("https://other.example/b"), shadowOf(activity).getNextStartedActivity().getData());
        // tel: links open outside even with false as the last argument.
        assertTrue(activity.shouldOverrideUrl(Uri.parse("tel:123"), false, false));
        assertEquals("tel", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // valrodex-app: links open local pages: notifications is shown on the settings page, while
        // battery has a page of its own.
        assertTrue(activity.shouldOverrideUrl(Uri.parse("valrodex-app://notifications"), false, true));
        assertEquals("settings", activity.currentPage);
        assertTrue(activity.shouldOverrideUrl(Uri.parse("valrodex-app://battery"), false, true));
        assertEquals("battery", activity.currentPage);
    }

    @Test
    public void intentLinksOpenTheAppOrTheirFallback() {
        // An intent: URI is parsed into the intent it describes, so the started intent carries the
        // scheme zxing from its fragment.
        assertTrue(activity.shouldOverrideUrl(Uri.parse("intent://scan/#Intent;scheme=zxing;package=com.scan;end"), false, true));
        assertEquals("zxing", shadowOf(activity).getNextStartedActivity().getScheme());

        // From here on, Robolectric fails to start any intent that no activity can handle, which
        // sends the next two links down their fallback paths.
        shadowOf(activity.getApplication()).checkActivities(true);
        // When no app takes the link, its decoded S.browser_fallback_url is loaded in the WebView
        // instead.
        activity.shouldOverrideUrl(Uri.parse("intent://x/#Intent;scheme=zz;S.browser_fallback_url=https%3A%2F%2Fapp.example%2Fhelp;end"), false, true);
        assertEquals("https://app.example/help", shadowOf(web).getLastLoadedUrl());
        // Without a fallback the WebView stays on the help page loaded above, and a toast is
        // shown.
        activity.shouldOverrideUrl(Uri.parse("intent://x/#Intent;scheme=zz;package=com.scan;end"), false, true);
        assertEquals("https://app.example/help", shadowOf(web).getLastLoadedUrl());
        assertEquals("برنامه\u200cای برای باز کردن این پیوند پیدا نشد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownHostIsTheSiteWithOrWithoutWww() {
        assertTrue(MainActivity.isOwnHost("app.example"));
        assertTrue(MainActivity.isOwnHost("WWW.App.Example"));
        assertFalse(MainActivity.isOwnHost("evilapp.example"));
        assertFalse(MainActivity.isOwnHost("app.example.evil"));
        assertFalse(MainActivity.isOwnHost(null));
    }

    @Test
    public void siteLinkInTheIntentIsLoadedAndForeignOnesRefused() {
        // A VIEW intent with a site link gives its URL back. A foreign one gives null, whether it
        // is in the data or in the valrodex_url extra.
        Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/v/9"));
        assertEquals("https://app.example/v/9", activity.getUrlFromIntent(own));
        assertNull(activity.getUrlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/v/9"))));
        assertNull(activity.getUrlFromIntent(new Intent().putExtra("valrodex_url", "https://other.example/")));
        // Starting with the site link makes the new activity load that link in place of the home
        // page.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, own).setup().get();
        assertEquals("https://app.example/v/9", shadowOf(started.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void backAsksThePageThenHistoryThenExitsOnASecondPress() {
        // Each back press first asks the page through JavaScript naming valrodexAppBack, and the
        // answer arrives in the evaluate callback. An answer of 1 means the page dealt with it: no
        // history step and no exit.
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("valrodexAppBack"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // When the page answers 0, the WebView's history is used next.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // With neither the page nor history able to go back, the first press only shows the exit
        // prompt toast and the second one finishes the activity.
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertFalse(activity.isFinishing());
        assertEquals("برای خروج، دوباره «برگشت» را بزنید.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnLocalPages() {
        // Local pages are stacked: back from battery returns to settings, and back from settings
        // closes the local page, so currentPage becomes null.
        activity.showPage("settings");
        activity.showPage("battery");
        activity.onBackPressed();
        assertEquals("settings", activity.currentPage);
        activity.onBackPressed();
        assertNull(activity.currentPage);

        // On the offline page, back drops the URL waiting there and steps back in the WebView's
        // history. With no history, it finishes the activity.
        activity.pendingUrl = "https://app.example/x";
        activity.showPage("offline");
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertNull(activity.pendingUrl);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        activity.showPage("offline");
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensTheChooserWithTheSharedText() throws Exception {
        WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("ValrodexNative");
        // The send intent is wrapped in a chooser. Its text is the shared text and the URL joined
        // by one space, and the title becomes the subject.
        bridge.share("{\"title\":\"Bike\",\"text\":\"Cheap bike\",\"url\":\"https://app.example/v/5\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Cheap bike https://app.example/v/5", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Bike", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recentAdsAreKeptNewestFirstOnceEachTenAtMost() throws Exception {
        WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("ValrodexNative");
        // Ads 0 to 11 are added, two more than the ten kept, and then ad 5 is added again under a
        // new title.
        for (int i = 0; i < 12; i++) {
            bridge.recent("https://app.example/v/" + i, "Ad " + i, "", i + " T");
        }
        bridge.recent("https://app.example/v/5", "Ad 5 again", "", "");
        JSONArray recent = AppPrefs.getRecent(activity);
        // Ten entries remain, the re-added ad 5 comes first ahead of ad 11, and no other entry
        // keeps its URL: a repeated ad is moved to the front, not listed twice.
        assertEquals(10, recent.length());
        assertEquals("Ad 5 again", recent.getJSONObject(0).getString("title"));
        assertEquals("Ad 11", recent.getJSONObject(1).getString("title"));
        for (int i = 1; i < 10; i++) {
            assertNotEquals("https://app.example/v/5", recent.getJSONObject(i).getString("url"));
        }
    }
}

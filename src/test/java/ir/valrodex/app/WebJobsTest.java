/*
 * Drives the web view callbacks of MainActivity under Robolectric and checks what the activity
 * does with them: file downloads handed to the DownloadManager, file chooser intents and the
 * results sent back to the page, and location and microphone requests. Each test builds a fresh
 * activity once the shared BackendServer runs, and takes the chrome client from the web view's
 * shadow. The file callback and the location callback write into the answers list, so the tests
 * assert on that list by call order.
 */
package ir.valrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    private MainActivity activity;
    private WebView web;
    private WebChromeClient chrome;
    /**
     * Answers the page-side callbacks receive, in arrival order: lists of chosen URIs or null from
     * the file callback, and "origin allow" strings from the location callback.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void start() {
        // Makes sure the shared BackendServer runs and the valrodex.api system property points at
        // it before the activity is created.
        TestSupport.server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.getWebView();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * Chooser parameters that report only the given mode and accept types, with fixed values for
     * the other getters; mode 0 is MODE_OPEN and 1 is MODE_OPEN_MULTIPLE.
     */
    private static WebChromeClient.FileChooserParams accept(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Stores a chosen array as a List so assertEquals compares it by content; a null answer is
     * stored as null.
     */
    private final ValueCallback<Uri[]> files = value -> answers.add(value == null ? null : Arrays.asList(value));

    /**
     * Opens the chooser and requires the chrome client to claim it by returning true. Returns the
     * intent the activity started for result with request code 11, the same code the tests later
     * pass to onActivityResult.
     */
    private Intent choose(int mode, String... types) {
        assertTrue(chrome.onShowFileChooser(web, files, accept(mode, types)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        return started.intent;
    }

    /**
     * An audio capture request from the given origin that records grant or deny as a string
     * instead of acting on it.
     */
    private final class Request extends PermissionRequest {
        final String origin;
        String answer;

        Request(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { answer = "grant " + String.join(",", resources); }
        public void deny() { answer = "deny"; }
    }

    @Test
    public void siteLinksAreQueuedWithCookiesAndOtherSchemesRefused() {
        // An https link on the app's site must give one DownloadManager request, titled from the
        // Content-Disposition file name. It must carry a User-Agent containing ExampleApp/3.0.1
        // even though the user agent argument is null, and the device cookie.
        shadowOf(web).getDownloadListener().onDownloadStart("https://app.example/files/list.pdf", null,
                "attachment; filename=\"list.pdf\"", "application/pdf", 10);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("list.pdf", shadowOf(request).getTitle());
        List<String> headers = new ArrayList<>();
        for (Pair<String, String> h : shadowOf(request).getRequestHeaders()) {
            headers.add(h.first + ": " + h.second);
        }
        assertTrue(headers.toString(), headers.stream().anyMatch(h -> h.startsWith("User-Agent: ") && h.contains("ExampleApp/3.0.1")));
        assertTrue(headers.toString(), headers.stream().anyMatch(h -> h.startsWith("Cookie: valrodex_device=")));
        assertEquals("دانلود شروع شد: list.pdf", ShadowToast.getTextOfLatestToast());

        // A data: URL must not be queued: the request count stays at 1 and a refusal toast is
        // shown.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain,hi", "UA", null, "text/plain", 2);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("این فایل قابل دانلود نیست.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptTypesGiveTheChooserTypeAndTheCamera() {
        Intent chooser = choose(1, "image/png, .JPG", "");
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Uri output = camera.getParcelableExtra("output", Uri.class);
        assertEquals("content://ir.valrodex.app.files/cache/camera/" + activity.photoFile.getName(), output.toString());

        // Opening a second chooser answers the first callback with null (answers[0]); a non-image
        // type offers no photo, so photoUri stays null.
        pick = choose(0, "application/pdf").getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", pick.getType());
        assertNull(activity.photoUri);
        assertEquals(null, answers.get(0));

        chooser = choose(0, "application/pdf", "image/png");
        pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertNotNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class));

        pick = choose(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", pick.getType());
        assertNotNull(activity.photoUri);
    }

    @Test
    public void pickedFilesOrThePhotoGoBackToThePageAndCancelAnswersNull() throws Exception {
        // A multiple pick comes back as ClipData, and both URIs must reach the page in order.
        choose(1, "image/*");
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        activity.onActivityResult(11, Activity.RESULT_OK, picked);
        assertEquals(Arrays.asList(Uri.parse("content://media/1"), Uri.parse("content://media/2")), answers.get(0));

        // A single pick comes back as the intent's data.
        choose(0, "image/*");
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));
        assertEquals(Arrays.asList(Uri.parse("content://media/3")), answers.get(1));

        // No result intent but a non-empty photo file (3 bytes written first) must answer the
        // photo's URI.
        choose(0, "image/*");
        try (OutputStream out = new FileOutputStream(activity.photoFile)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(3, activity.photoFile.length());
        activity.onActivityResult(11, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(activity.photoUri), answers.get(2));

        // A cancelled chooser must answer null.
        choose(0, "image/*");
        activity.onActivityResult(11, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
    }

    @Test
    public void locationIsRefusedForOtherSitesGrantedWhenHeldElseAsked() {
        // Records each location answer as "origin allow"; the retain flag is ignored.
        GeolocationPermissions.Callback record = (origin, allow, retain) -> answers.add(origin + " " + allow);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", record);
        assertEquals("https://other.example false", answers.get(0));

        // For the app's own site without permission, no answer comes yet and permission request
        // code 14 goes out. The grant result 0 (PERMISSION_GRANTED) for fine location must then
        // answer true.
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", record);
        assertEquals(1, answers.size());
        assertEquals(14, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(14, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
        assertEquals("https://app.example true", answers.get(1));

        // Once coarse location alone is held, the prompt must be answered true at once without
        // asking.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", record);
        assertEquals("https://app.example true", answers.get(2));
    }

    @Test
    public void microphoneForTheSiteIsGrantedWhenHeldElseAskedOthersRefused() {
        // Another origin is denied outright.
        Request foreign = new Request("https://other.example");
        chrome.onPermissionRequest(foreign);
        assertEquals("deny", foreign.answer);

        // For the app's site without RECORD_AUDIO, the request waits while code 13 is asked. A
        // result of -1 (PERMISSION_DENIED) must deny it and show the microphone toast.
        Request asked = new Request("https://app.example");
        chrome.onPermissionRequest(asked);
        assertNull(asked.answer);
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(13, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
        assertEquals("deny", asked.answer);
        assertEquals("برای پیام صوتی، اجازه\u200cی میکروفون لازم است.", ShadowToast.getTextOfLatestToast());

        // Once RECORD_AUDIO is held, the request is granted for audio capture without asking.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        Request held = new Request("https://app.example");
        chrome.onPermissionRequest(held);
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.answer);
    }
}

/*
 * Turns a web view download into a system download. http and https links are queued with
 * DownloadManager into the public Downloads folder, using a guessed file name and the browser's
 * user agent and cookies. Any other scheme only gets a toast. If building or queuing the request
 * throws, the link is handed to MainActivity.openExternal instead.
 */
package app.web;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import ir.valrodex.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(
            String url,
            String useragent,
            String contentDisposition,
            String mimetype,
            long contentLength) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNull(url);
        Uri uri = Uri.parse(url);
        // Schemes other than http and https, such as data:, get the "cannot download" toast.
        if (Intrinsics.areEqual(uri.getScheme(), "http")
                || Intrinsics.areEqual(uri.getScheme(), "https")) {
            try {
                // The same guessed name is used as the notification title and as the file name on
                // disk.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                // The notice stays after the download finishes. When the web view gives no user
                // agent, ApiClient.getUserAgent supplies one.
                DownloadManager.Request request =
                        new DownloadManager.Request(uri)
                                .setMimeType(mimetype)
                                .addRequestHeader(
                                        "User-Agent",
                                        useragent != null
                                                ? useragent
                                                : ApiClient.getUserAgent(activity))
                                .setTitle(fileName)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationInExternalPublicDir(
                                        Environment.DIRECTORY_DOWNLOADS, fileName);
                // The web view's cookies for this URL are forwarded so the download uses the same
                // session; no Cookie header is added when there are none.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    request.addRequestHeader("Cookie", cookies);
                }
                DownloadManager downloadManager =
                        activity.getSystemService(DownloadManager.class);
                // Without a DownloadManager nothing is queued, and the start toast below still
                // appears.
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                }
                Toast.makeText(
                                activity,
                                "دانلود شروع شد: " + fileName,
                                Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception unused) {
                // Any exception from the request setup or from enqueue falls back to opening the
                // URL outside the app.
                activity.openExternal(uri);
            }
        } else {
            Toast.makeText(
                            activity,
                            "این فایل قابل دانلود نیست.",
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }
}

/*
 * Acts as the WebView chrome client for MainActivity and keeps all cross-call state in that
 * activity's fields, not its own. Location prompts are refused for foreign hosts and granted when
 * a location permission is already held. Otherwise the origin and callback are parked in geoOrigin
 * and geoCallback while permissions are requested with code 14. File chooser requests turn the
 * page's accept types into a GET_CONTENT chooser, sometimes with a camera entry. The chooser
 * stores the WebView callback in fileCallback and the capture target in photoFile and photoUri,
 * then launches with request code 11.
 */
package app.web;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import ir.valrodex.app.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

import tasks.HideViewAction;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // A null origin is parsed as an empty string, which has no host. A parse exception also
        // leaves host null, and either value still goes to isOwnHost.
        String host = null;
        try {
            host = Uri.parse(origin == null ? "" : origin).getHost();
        } catch (Exception unused) {
        }
        if (!MainActivity.isOwnHost(host)) {
            if (callback != null) {
                // The denial is not retained (third argument false), so the page can prompt again
                // later.
                callback.invoke(origin, false, false);
                return;
            }
            return;
        }
        MainActivity mainActivity = this.activity;
        boolean hasFine = mainActivity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = mainActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (hasFine || hasCoarse) {
            if (callback != null) {
                callback.invoke(origin, true, false);
                return;
            }
            return;
        }
        // The callback is not invoked on this path. Origin and callback stay on the activity while
        // the system dialog for request code 14 is shown.
        mainActivity.geoOrigin = origin;
        mainActivity.geoCallback = callback;
        mainActivity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 14);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        if (permissionRequest == null) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // The request is not answered here but handed to HideViewAction with argument 10, run on
        // the UI thread.
        mainActivity.runOnUiThread(new HideViewAction(mainActivity, permissionRequest, 10));
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        MainActivity.setProgressValue(this.activity, progress);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        boolean offerCamera;
        MainActivity mainActivity = this.activity;
        // A chooser still pending is answered with null before being replaced, so the earlier
        // request is closed as cancelled rather than left open.
        ValueCallback<Uri[]> previousCallback = mainActivity.fileCallback;
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.fileCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
        List<String> types = new ArrayList<>();
        // Each accept entry may itself hold a comma list. For example, ["image/png, .JPG", ""]
        // becomes image/png and .jpg after split, trim and lowercase, and the empty piece is
        // dropped.
        if (acceptTypes != null) {
            List<String> parts = new ArrayList<>();
            for (String acceptType : acceptTypes) {
                parts.addAll(StringsKt.split(acceptType, new char[]{','}, false, 0));
            }
            List<String> normalized = new ArrayList<>(parts.size());
            for (String part : parts) {
                normalized.add(StringsKt.trim(part).toString().toLowerCase(Locale.ROOT));
            }
            List<String> nonEmpty = new ArrayList<>();
            for (String str : normalized) {
                if (str.length() > 0) {
                    nonEmpty.add(str);
                }
            }
            types = nonEmpty;
        }
        boolean isImages = false;
        // isImages means every type is an image/ MIME type or one of the listed photo extensions.
        // An empty type list keeps it false.
        if (!types.isEmpty()) {
            List<String> candidates = types;
            if (candidates.isEmpty()) {
                isImages = true;
            } else {
                isImages = true;
                for (String str : candidates) {
                    if (!StringsKt.startsWith(str, "image/", false) && !Arrays.asList(".jpg", ".jpeg", ".png", ".webp", ".heic").contains(str)) {
                        isImages = false;
                        break;
                    }
                }
            }
        }
        // Asking for several files adds ALLOW_MULTIPLE to the intent.
        boolean multiple = fileChooserParams != null && fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(isImages ? "image/*" : (types.size() != 1 || StringsKt.indexOf(types.get(0), '/', 0, false) < 0) ? "*/*" : types.get(0));
        List<String> mimeTypes = new ArrayList<>();
        for (String type : types) {
            if (StringsKt.indexOf(type, '/', 0, false) >= 0) {
                mimeTypes.add(type);
            }
        }
        if (!isImages && mimeTypes.size() > 1) {
            intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes.toArray(new String[0]));
        }
        if (multiple) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        List<Intent> extraIntents = new ArrayList<>();
        // These are cleared first, so a camera setup that is skipped or throws leaves no photo
        // target from an earlier chooser.
        mainActivity.photoFile = null;
        mainActivity.photoUri = null;
        // The camera is offered when no type is given, for image-only requests, or when any type is an image
        if (types.isEmpty() || isImages) {
            offerCamera = true;
        } else {
            Iterator<String> typeIterator = types.iterator();
            while (true) {
                if (typeIterator.hasNext()) {
                    // The prefix checked is image without a slash, so any entry starting with that
                    // word enables the camera.
                    if (StringsKt.startsWith(typeIterator.next(), "image", false)) {
                        offerCamera = true;
                        break;
                    }
                } else {
                    offerCamera = false;
                    break;
                }
            }
        }
        if (offerCamera) {
            try {
                File cameraDir = new File(mainActivity.getCacheDir(), "camera");
                cameraDir.mkdirs();
                File[] files = cameraDir.listFiles();
                if (files != null) {
                    // Remove captured photos older than one day
                    List<File> stale = new ArrayList<>();
                    for (File file : files) {
                        if (System.currentTimeMillis() - file.lastModified() > 86400000L) {
                            stale.add(file);
                        }
                    }
                    for (File file : stale) {
                        file.delete();
                    }
                }
                // The millisecond timestamp gives each capture its own name inside the camera
                // cache directory.
                File photoFile = new File(cameraDir, "photo_" + System.currentTimeMillis() + ".jpg");
                // The authority is the package name plus .files. Any exception here or earlier
                // drops only the camera entry, and the file chooser is still shown.
                Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".files", photoFile);
                Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                captureIntent.putExtra("output", uri);
                captureIntent.setClipData(ClipData.newRawUri("photo", uri));
                // Grant read and write access to the output URI
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                extraIntents.add(captureIntent);
                // These are set only after the capture intent is fully built, so photoFile and
                // photoUri are non-null exactly when a camera entry is offered.
                mainActivity.photoFile = photoFile;
                mainActivity.photoUri = uri;
            } catch (Exception unused) {
            }
        }
        Intent chooser = Intent.createChooser(intent, isImages ? "انتخاب عکس" : "انتخاب فایل");
        if (!extraIntents.isEmpty()) {
            chooser.putExtra("android.intent.extra.INITIAL_INTENTS", extraIntents.toArray(new Intent[0]));
        }
        try {
            // Returning true tells the WebView this client keeps the callback until a result for
            // request code 11 arrives.
            mainActivity.startActivityForResult(chooser, 11);
            return true;
        } catch (Exception unused2) {
            // If the chooser cannot start, fileCallback is cleared and the callback is answered
            // with null. Returning false tells the WebView no chooser was shown.
            mainActivity.fileCallback = null;
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            return false;
        }
    }
}

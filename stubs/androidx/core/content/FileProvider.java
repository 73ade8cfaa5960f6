/*
 * Stand-in for AndroidX FileProvider (AndroidX is not served): shares files under the app's cache
 * folder as content://<authority>/cache/<path>, so the camera app can write the photo that
 * ChromeClient asks for. Declared in the manifest with the authority package + ".files".
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shares only the cache folder under the fixed "cache" prefix, where the library reads its roots
 * from the provider's path meta-data. It also lacks the library's check on attach that the
 * provider is not exported and grants URI permissions.
 */
public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String root = context.getCacheDir().getCanonicalPath();
            String path = file.getCanonicalPath();
            if (!path.startsWith(root + "/")) {
                throw new IllegalArgumentException("Not in the cache folder: " + file);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .path("cache" + path.substring(root.length())).build();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        try {
            File root = getContext().getCacheDir().getCanonicalFile();
            File file = path == null || !path.startsWith("/cache/") ? null
                    : new File(root, path.substring("/cache/".length())).getCanonicalFile();
            if (file == null || !file.getPath().startsWith(root.getPath() + "/")) {
                throw new FileNotFoundException("No shared file for " + uri);
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and gives 0, where the library deletes the file and gives 1 when that
        // works.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("No updates");
    }
}

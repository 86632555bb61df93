/*
 * Serves files kept under the app's private files/files directory through content URIs with
 * exactly two path segments, a folder and a file name, for reading only. uri turns a path into
 * such a URI and file turns one back into a path; both pass through inside, which canonicalizes
 * the path and accepts only a regular file whose grandparent is that root. openFile and query
 * build on file, getType uses type on the last segment alone, and insert, delete and update change
 * nothing.
 */
package network.leviculum.loquax;

import android.content.ContentProvider;
import android.content.ContentResolver;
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
import java.util.List;
import java.util.Locale;

/**
 * Serves received files from the app's private files directory, read-only, by content URI.
 */
public class FilesProvider extends ContentProvider {
    /**
     * Subdirectory of getFilesDir() whose folders hold the received files.
     */
    private static final String DIR = "files";

    /** The sharing URI for a received file, or null when the path is not one of ours. */
    static Uri uri(Context context, String path) {
        // Callers must handle null, returned for any path that inside rejects.
        File file = inside(context, new File(path));
        if (file == null) {
            return null;
        }
        // Only the folder and file name go into the URI, and file() rebuilds them against the
        // root; e.g. files/ab/photo.jpg becomes a URI with path /ab/photo.jpg.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".files")
                .appendPath(file.getParentFile().getName())
                .appendPath(file.getName())
                .build();
    }

    /** The MIME type by file extension. */
    static String type(String name) {
        // The extension is the text after the last dot, lowercased, e.g. Report.PDF gives pdf; a
        // name without a dot looks up an empty extension, and any unknown one falls back to
        // application/octet-stream.
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String found = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return found == null ? "application/octet-stream" : found;
    }

    private static File root(Context context) {
        return new File(context.getFilesDir(), DIR);
    }

    /** The canonical file when it is a file in a directory directly under the root, else null. */
    private static File inside(Context context, File file) {
        try {
            // Both sides are canonicalized so that dot-dot segments and links are resolved before
            // they are compared.
            File root = root(context).getCanonicalFile();
            File canonical = file.getCanonicalFile();
            // Only root/folder/file passes: a file directly in root or nested deeper fails the
            // grandparent check, and directories or missing paths fail isFile.
            if (canonical.getParentFile() == null
                    || !root.equals(canonical.getParentFile().getParentFile())
                    || !canonical.isFile()) {
                return null;
            }
            return canonical;
        } catch (IOException error) {
            return null;
        }
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Any segment count other than two, or a pair that resolves outside the root, ends in
        // FileNotFoundException.
        List<String> parts = uri.getPathSegments();
        File file = parts.size() == 2
                ? inside(getContext(), new File(new File(root(getContext()), parts.get(0)), parts.get(1)))
                : null;
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the URI's last segment without touching the file, so it answers even
        // when the file is missing.
        String name = uri.getLastPathSegment();
        return type(name == null ? "" : name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file;
        try {
            // A URI that does not resolve yields a null cursor instead of an exception.
            file = file(uri);
        } catch (FileNotFoundException nope) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE});
        // One row with the display name and the size in bytes, whatever projection was asked for.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    /**
     * Writes are ignored: insert returns null and delete and update report that no rows changed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] args) {
        return 0;
    }
}

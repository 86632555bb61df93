package network.leviculum.loquax;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The camera's output target: one app-private cache file that the camera app may write through
 * a granted content URI, and that the chat reads back after the shot.
 */
public class CaptureProvider extends ContentProvider {
    /** The one file every capture overwrites. */
    private static final String NAME = "camera-capture.jpg";

    /** The EXTRA_OUTPUT URI; the authority is the package name plus ".capture". */
    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".capture/" + NAME);
    }

    /** The same file, for deleting before a shot and reading back after it. */
    static File file(Context context) {
        return new File(context.getCacheDir(), NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only this name, read or written; "w", "wt" and "rwt" truncate, and every write mode
        // creates the file. Append and other modes are refused.
        if (!NAME.equals(uri.getLastPathSegment()) || mode == null) {
            throw new FileNotFoundException(uri.toString());
        }
        switch (mode) {
            case "r":
            case "w":
            case "wt":
            case "rw":
            case "rwt":
                return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.parseMode(mode));
            default:
                throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // The size is the file's current length, so it reads 0 before the camera writes.
        cursor.addRow(new Object[]{ NAME, file(getContext()).length() });
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}

/*
 * Saves the contact QR bitmap as a PNG in the app cache and serves that one file to other apps
 * through a content URI. write stores the image and returns the URI, or null if saving fails.
 * openFile serves the stored file only for that name and only in mode "r". query gives its display
 * name and byte size. Inserts, updates and deletes change nothing.
 */
package network.leviculum.loquax;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Serves the contact QR image, written to the cache, read-only to other apps. */
public class QrProvider extends ContentProvider {
    private static final String NAME = "loquax-contact.png";

    static Uri write(Context context, Bitmap qr) {
        File file = file(context);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect. A false result from
            // compress means the image was not written, and the caller gets null rather than a URI
            // to a broken file.
            if (!qr.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
        } catch (IOException e) {
            return null;
        }
        // The URI ends in NAME, which is the only last path segment openFile accepts.
        return Uri.parse("content://" + context.getPackageName() + ".qr/" + NAME);
    }

    private static File file(Context context) {
        return new File(context.getCacheDir(), NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other file name, or any mode other than plain "r" (for example "rw"), is refused
        // with FileNotFoundException.
        if (!NAME.equals(uri.getLastPathSegment()) || !"r".equals(mode))
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // If the file has not been written yet, File.length() returns 0, so SIZE reads 0.
        cursor.addRow(new Object[]{ NAME, file(getContext()).length() });
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}

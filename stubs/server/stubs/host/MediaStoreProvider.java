// A plain stand-in for the phone's media store (the "media" authority), registered by Host.
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The images the phone knows of, each a row (_id, _data: its file) named by a content Uri. A file
 * handed to another app is scanned in (MediaStore.scanFile), a new image is inserted as a file in
 * the shared Pictures folder, and a row resolves to its file.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<File> files = new ArrayList<>(); // row id = index + 1

    @Override
    public boolean onCreate() {
        return true;
    }

    /** MediaStore.scanFile: the file gets a row; the reply names it by its content Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return add(new File(pictures, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)));
    }

    private synchronized Uri add(File file) {
        files.add(file);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
    }

    /** One image's row, or every image's, the newest first. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        for (int id = files.size(); id > 0; id--)
            if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals("" + id))
                rows.addRow(new Object[]{id, files.get(id - 1).getPath()});
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

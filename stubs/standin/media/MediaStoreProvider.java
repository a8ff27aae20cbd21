// Stand-in for the system's media provider (the "media" authority), which does not exist under
// Robolectric. It keeps each inserted row's values and a file for its bytes, and reports the
// file's real length as the row's size. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"), as the device's system would.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are held in memory and numbered from 1 in insert order, and each row's bytes sit in a file
 * named by its id.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new HashMap<>();
    private long lastId = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileOf(long id) {
        File dir = new File(getContext().getFilesDir(), "media-store");
        dir.mkdirs();
        return new File(dir, id + ".bin");
    }

    /** The row's id, or -1 for a URI that names no row, such as a whole collection. */
    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private ContentValues rowOf(Uri uri) {
        return rows.get(idOf(uri));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = ++lastId;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        try {
            fileOf(id).createNewFile();
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (rowOf(uri) == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(fileOf(idOf(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rowOf(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = rowOf(uri);
        if (row == null) {
            // Only a single-row URI finds a row. A collection URI gives an empty cursor, and
            // selection and sort order are ignored, unlike the system provider, which returns each
            // matching row.
            return new MatrixCursor(projection == null ? new String[]{MediaStore.MediaColumns._ID} : projection);
        }
        ContentValues shown = new ContentValues(row);
        shown.put(OpenableColumns.SIZE, fileOf(idOf(uri)).length());
        List<String> columns = new ArrayList<>();
        if (projection == null) {
            columns.addAll(shown.keySet());
        } else {
            for (String column : projection) {
                columns.add(column);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        Object[] values = new Object[columns.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = shown.get(columns.get(i));
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection is ignored here too, so a collection URI deletes nothing.
        if (rows.remove(idOf(uri)) == null) {
            return 0;
        }
        fileOf(idOf(uri)).delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rowOf(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}

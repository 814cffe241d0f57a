package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the platform's MediaStore (the "media" content provider), which Robolectric lacks.
 * It keeps the inserted rows in memory: an insert answers the row's content uri, a row's type is
 * its MIME_TYPE and a query of a row gives its columns (its file is the path in DATA).
 * {@link #install()} registers it for the running application.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = row(uri);
        if (row == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        List<Object> values = new ArrayList<>();
        for (String key : row.keySet()) {
            values.add(row.get(key));
        }
        cursor.addRow(values);
        return cursor;
    }

    /**
     * update and delete change nothing and answer 0 in this stub, while MediaStore changes the
     * matching rows and returns how many.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    private synchronized ContentValues row(Uri uri) {
        try {
            long id = ContentUris.parseId(uri);
            return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}

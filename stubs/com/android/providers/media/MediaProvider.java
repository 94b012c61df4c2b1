/*
 * Keeps image rows in an in-memory SQLite table and their files on external storage, and picks
 * rows by the uri alone.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have:
 * image rows in an in-memory SQLite table, their files on the emulated external storage. The
 * start and the tests register it.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ImageColumns.DATA + " TEXT, " + ImageColumns.TITLE + " TEXT, " + ImageColumns.DISPLAY_NAME + " TEXT, "
                + ImageColumns.MIME_TYPE + " TEXT, " + ImageColumns.RELATIVE_PATH + " TEXT, "
                + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, " + ImageColumns.DATE_TAKEN + " INTEGER)");
        return true;
    }

    /**
     * A row without a file path gets one from its relative path and display name.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(ImageColumns.DATE_TAKEN)) {
            row.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        }
        if (!row.containsKey(ImageColumns.DATA)) {
            File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString(ImageColumns.RELATIVE_PATH));
            dir.mkdirs();
            row.put(ImageColumns.DATA, new File(dir, row.getAsString(ImageColumns.DISPLAY_NAME)).getPath());
        }
        row.put(ImageColumns.BUCKET_DISPLAY_NAME, new File(row.getAsString(ImageColumns.DATA)).getParentFile().getName());
        return ContentUris.withAppendedId(uri, db.insert("images", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Android's media provider applies the caller's selection and selectionArgs, but this stub
        // ignores them here and in delete and update; only a row id at the end of the uri filters.
        return db.query("images", projection, rowSelection(uri), rowArgs(uri), null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{ImageColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[]{ImageColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("images", rowSelection(uri), rowArgs(uri));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, rowSelection(uri), rowArgs(uri));
    }

    @Override
    public String getType(Uri uri) {
        // Android's media provider returns a MIME type for its uris; this stub always returns
        // null.
        return null;
    }

    /**
     * A uri that ends in a row id selects that row; the collection's uri selects all rows.
     */
    private static String rowSelection(Uri uri) {
        return isRow(uri) ? ImageColumns._ID + " = ?" : null;
    }

    private static String[] rowArgs(Uri uri) {
        return isRow(uri) ? new String[]{uri.getLastPathSegment()} : null;
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }
}

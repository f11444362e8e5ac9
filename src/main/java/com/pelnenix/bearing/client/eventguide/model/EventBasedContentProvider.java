/*
 * Stores rows for one event at a time in one SQLite table per subclass, and the subclass names
 * that table and its oid column. Every query, update and delete is narrowed by the event oid from
 * the first URI path segment. When a third segment is present, it is also narrowed by the row oid.
 * The caller's own selection is ANDed on after that. Inserts stamp the event oid onto the row and
 * return a URI that ends in the inserted row's oid. Each write that changes at least one row
 * notifies observers of the request URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * A provider of rows that belong to one event, addressed as content://{authority}/{eventOid}/{path}
 * and, for one row, content://{authority}/{eventOid}/{path}/{oid}.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * The provider fills this column itself from the URI, so callers never put it in their
     * ContentValues.
     */
    private static final String EVENT_OID_COLUMN = "event_oid";

    private SQLiteOpenHelper openHelper;

    public abstract String getOidColumn();

    public abstract String getTableName();

    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
    }

    @Override
    public boolean onCreate() {
        // The database file name comes from the table name, so a table called retries lives in
        // retries.db and each subclass gets its own file.
        openHelper = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + getTableName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + EVENT_OID_COLUMN + " TEXT, " + getOidColumn() + " TEXT, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = openHelper.getReadableDatabase().query(getTableName(), projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets this cursor refresh when notifyChange is later called for the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = uri.getPathSegments();
        // Copies the caller's values so that adding the event column does not change the map
        // passed in.
        ContentValues row = new ContentValues(values);
        row.put(EVENT_OID_COLUMN, segments.get(0));
        openHelper.getWritableDatabase().insertOrThrow(getTableName(), null, row);
        notifyChange(uri);
        // The result is built from the first two path segments plus the row's oid value, not the
        // autoincrement _id.
        return getUri(uri.getAuthority(), segments.get(0), segments.get(1))
                .appendPath(row.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = openHelper.getWritableDatabase().update(getTableName(), values,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Observers are woken only when a row actually changed, so an update that matches nothing
        // stays silent.
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = openHelper.getWritableDatabase().delete(getTableName(),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    /** The rows of the URI's event, of its oid where it names one, and of the caller's selection. */
    private String getSelection(Uri uri, String selection) {
        String where = EVENT_OID_COLUMN + "=?";
        // Segments are eventOid, path and optionally oid. For example, e1/retries/r1 has three
        // segments and gives event_oid=? AND the oid column =?.
        if (uri.getPathSegments().size() > 2) {
            where += " AND " + getOidColumn() + "=?";
        }
        // concatenateWhere puts each part in parentheses, so an OR in the caller's selection
        // cannot widen the event filter.
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // The order matches the placeholders in getSelection: URI values first, then the caller's
        // arguments.
        String[] uriArgs = segments.size() > 2
                ? new String[]{segments.get(0), segments.get(2)} : new String[]{segments.get(0)};
        return selectionArgs == null ? uriArgs : DatabaseUtils.appendSelectionArgs(uriArgs, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}

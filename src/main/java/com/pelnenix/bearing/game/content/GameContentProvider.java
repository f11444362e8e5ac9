/*
 * Exposes the game's SQLite tables (achievements, categories, game_info, rule_actions,
 * player_progress, player, player_actions) through content URIs under a single authority. A static
 * UriMatcher maps list paths, numeric-item paths and, for player and player_progress, update paths
 * to codes. getTableName reduces each code to its table name and throws IllegalArgumentException
 * for anything else. query, insert, update, delete and bulkInsert each resolve the table that way,
 * open the helper's writable database and pass the caller's selection, values and sort order
 * straight through. Successful writes notify observers of the exact URI used, and query cursors
 * are registered on that URI so they learn of those changes.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
    private static final String TAG = GameContentProvider.class.getSimpleName();
    /**
     * Matches URIs built from the path helpers below and returns NO_MATCH (-1) for anything
     * unregistered, which getTableName then rejects.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Codes in the 100s match a whole table, the 200s the same table plus a numeric id segment,
     * and the 300s its update path. The last two digits identify the table, e.g. 104, 204 and 304
     * are all player_progress.
     */
    private static final int URI_TYPE_ACHIEVEMENTS = 100;
    private static final int URI_TYPE_ITEM_ACHIEVEMENTS = 200;

    private static final int URI_TYPE_CATEGORIES = 101;
    private static final int URI_TYPE_ITEM_CATEGORIES = 201;
    private static final int URI_TYPE_GAME_INFO = 102;
    private static final int URI_TYPE_ITEM_GAME_INFO = 202;
    private static final int URI_TYPE_RULE_ACTIONS = 103;
    private static final int URI_TYPE_ITEM_RULE_ACTIONS = 203;
    private static final int URI_TYPE_PLAYER_PROGRESS = 104;
    private static final int URI_TYPE_ITEM_PLAYER_PROGRESS = 204;
    private static final int URI_TYPE_UPDATE_PLAYER_PROGRESS = 304;
    private static final int URI_TYPE_PLAYER = 105;
    private static final int URI_TYPE_ITEM_PLAYER = 205;
    private static final int URI_TYPE_UPDATE_PLAYER = 305;
    private static final int URI_TYPE_PLAYER_ACTIONS = 106;
    private static final int URI_TYPE_ITEM_PLAYER_ACTIONS = 206;

    // Custom MIME types
    private static final String playerUpdateType = "playerUpdateType";
    /**
     * This and playerUpdateType are the only non-null values getType returns, one for each update
     * URI.
     */
    private static final String playerProgressUpdateType = "playerProgressUpdateType";

    /**
     * The trailing slash adds no path segment, so "game/player/" matches the player list URI with
     * or without a final slash.
     */
    private static String getBasePath(String table) { return "game/" + table + "/"; }
    /**
     * The "#" wildcard makes UriMatcher accept any all-digit final segment, e.g. game/player/42.
     */
    private static String getItemBasePath(String table) { return getBasePath(table) + "#" ; }
    /**
     * Update paths put the literal "update" before the table name, e.g. game/update/player/, which
     * keeps them apart from the list and item paths.
     */
    private static String getUpdateBasePath(String table) { return "game/update/" + table + "/"; }


    static {
        // Only player and player_progress also get an update path; every other table accepts just
        // its list and item URIs.
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getBasePath("achievements"), URI_TYPE_ACHIEVEMENTS);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getItemBasePath("achievements"), URI_TYPE_ITEM_ACHIEVEMENTS);

        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getBasePath("categories"), URI_TYPE_CATEGORIES);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getItemBasePath("categories"), URI_TYPE_ITEM_CATEGORIES);

        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getBasePath("game_info"), URI_TYPE_GAME_INFO);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getItemBasePath("game_info"), URI_TYPE_ITEM_GAME_INFO);

        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getBasePath("rule_actions"), URI_TYPE_RULE_ACTIONS);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getItemBasePath("rule_actions"), URI_TYPE_ITEM_RULE_ACTIONS);

        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getBasePath("player_progress"), URI_TYPE_PLAYER_PROGRESS);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getItemBasePath("player_progress"), URI_TYPE_ITEM_PLAYER_PROGRESS);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getUpdateBasePath("player_progress"), URI_TYPE_UPDATE_PLAYER_PROGRESS);

        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getBasePath("player"), URI_TYPE_PLAYER);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getItemBasePath("player"), URI_TYPE_ITEM_PLAYER);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getUpdateBasePath("player"), URI_TYPE_UPDATE_PLAYER);

        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getBasePath("player_actions"), URI_TYPE_PLAYER_ACTIONS);
        uriMatcher.addURI("com.pelnenix.app3ULJhv1KuF.game.provider", getItemBasePath("player_actions"), URI_TYPE_ITEM_PLAYER_ACTIONS);
    }

    /**
     * It is static, so every instance of this provider shares it. It is assigned in onCreate,
     * which the platform runs before any query or write, and every data method dereferences it.
     */
    private static GameDatabaseHelper database;


    /**
     * Builds a table's list URI, e.g. "player" gives <authority>/game/player/. insert also uses
     * this as the base for the URIs of new rows.
     */
    public static Uri getUri(String table) {
        return Uri.parse("content://com.pelnenix.app3ULJhv1KuF.game.provider/" + getBasePath(table));
    }

    /**
     * Builds an update URI such as <authority>/game/update/player/. Only player and
     * player_progress are registered, so for any other table this gives a URI that getTableName
     * rejects.
     */
    public static Uri getUpdateUri(String table) {
        return Uri.parse("content://com.pelnenix.app3ULJhv1KuF.game.provider/" + getUpdateBasePath(table));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Throws IllegalArgumentException before touching the database if the URI is unregistered.
        // For item URIs the id segment only picks the table; rows are filtered solely by selection
        // and selectionArgs.
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        Cursor cursor = null;

        // When the holder object is itself an SQLiteDatabase, the call goes through
        // SQLiteInstrumentation with identical arguments; otherwise the holder's own method runs.
        // Every data method below repeats this split.
        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            cursor = sqLiteDatabaseHolder.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the request URI lets a later notifyChange on that URI, or on a URI
                // below it, mark this cursor as changed.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Update URIs get the custom strings declared above. List URIs, item URIs and unregistered
        // URIs all return null rather than throwing.
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_UPDATE_PLAYER_PROGRESS:
                return playerProgressUpdateType;
            case URI_TYPE_UPDATE_PLAYER:
                return playerUpdateType;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();

        long id = 0;

        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            id = sqLiteDatabaseHolder.insert(tableName, null, values);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, null, values);
        }

        Uri newUri = Uri.EMPTY;
        // A negative id counts as failure: the result stays Uri.EMPTY and no observers are
        // notified.
        if (id >= 0) {
            // The new URI comes from the table's list URI, not the request URI. An insert through
            // game/update/player/ that gets id 7 therefore returns <authority>/game/player/7,
            // while the notification still goes to the request URI.
            newUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        int rows = 0;

        // Any exception from the delete is logged and swallowed, which leaves rows at 0: the
        // caller gets 0 and no notification is sent.
        try {
            if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                rows = sqLiteDatabaseHolder.delete(tableName, selection, selectionArgs);
            } else {
                rows = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, selection, selectionArgs);
            }
        } catch (Exception ex) {
            CCLogger.error(TAG, ex.getMessage());
        }

        if (rows > 0) {
            notifyChange(uri);
        }

        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        int rows;

        // Unlike in delete, exceptions here are not caught and reach the caller.
        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            rows = sqLiteDatabaseHolder.update(tableName, values, selection, selectionArgs);
        } else {
            rows = SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, values, selection, selectionArgs);
        }

        // When zero rows match, no notification goes out, so observing cursors are not told of a
        // change.
        if (rows > 0) {
            notifyChange(uri);
        }

        return rows;
    }

    @Override
    public int bulkInsert(Uri uri,
                          ContentValues[] values) {

        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        int rowsAffected = 0;
        long insertedRow = 0;
        // All entries go into one transaction. An exception from insertOrThrow skips
        // setTransactionSuccessful and goes straight to endTransaction in the finally block.
        sqLiteDatabaseHolder.beginTransaction();
        try {
            // A null values array throws before any insert. An empty array inserts nothing but
            // still reaches the success branch below and notifies observers.
            for (ContentValues entry : values) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    insertedRow = sqLiteDatabaseHolder.insertOrThrow(tableName, null, entry);
                } else {
                    insertedRow = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, null, entry);
                }
                // A negative row id stops the loop, and rowsAffected counts only the rows inserted
                // before it, e.g. a failure on the third entry returns 2.
                if (insertedRow < 0) {
                    break;
                }
                rowsAffected++;
            }

            // rowsAffected starts at 0 and only increments, so this branch runs whenever the loop
            // exits without an exception. It commits whatever was inserted and notifies the
            // request URI once.
            if (rowsAffected >= 0) {

                sqLiteDatabaseHolder.setTransactionSuccessful();
                notifyChange(uri);
            }

        } finally {
            sqLiteDatabaseHolder.endTransaction();
        }

        return rowsAffected;
    }

    /**
     * Maps every registered code, whether list, item or update form, to one table. Unmatched URIs
     * throw IllegalArgumentException, which escapes every caller, delete included, because the
     * call comes before its try block.
     */
    private String getTableName(Uri uri) {
        String tableName;
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_PLAYER:
            case URI_TYPE_ITEM_PLAYER:
            case URI_TYPE_UPDATE_PLAYER:
                tableName = "player";
                break;
            case URI_TYPE_PLAYER_PROGRESS:
            case URI_TYPE_ITEM_PLAYER_PROGRESS:
            case URI_TYPE_UPDATE_PLAYER_PROGRESS:
                tableName = "player_progress";
                break;
            case URI_TYPE_PLAYER_ACTIONS:
            case URI_TYPE_ITEM_PLAYER_ACTIONS:
                tableName = "player_actions";
                break;
            case URI_TYPE_GAME_INFO:
            case URI_TYPE_ITEM_GAME_INFO:
                tableName = "game_info";
                break;
            case URI_TYPE_RULE_ACTIONS:
            case URI_TYPE_ITEM_RULE_ACTIONS:
                tableName = "rule_actions";
                break;
            case URI_TYPE_CATEGORIES:
            case URI_TYPE_ITEM_CATEGORIES:
                tableName = "categories";
                break;
            case URI_TYPE_ACHIEVEMENTS:
            case URI_TYPE_ITEM_ACHIEVEMENTS:
                tableName = "achievements";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return tableName;
    }

    private ContentResolver getContentResolver() {

        // getContext() returns null before the provider is attached, so callers must handle a null
        // resolver.
        if (this.getContext() == null) {
            return null;
        }

        return this.getContext().getContentResolver();
    }

    /**
     * Does nothing when there is no resolver. A ConcurrentModificationException from the resolver
     * is ignored, so a write that already completed still returns its result.
     */
    private void notifyChange(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ex) {

            }
        }
    }
}

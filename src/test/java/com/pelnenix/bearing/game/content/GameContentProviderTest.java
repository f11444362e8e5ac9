/*
 * Drives the game content provider through the app's ContentResolver. It covers insert, query,
 * update, delete and bulk insert on each of the seven tables. It also covers the separate update
 * URIs and their types, the refusal of an unknown table, and what happens when an SQL statement
 * fails.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * Returns the data of the first row with that oid, or null when no row matches.
     */
    private String dataOf(Uri uri, String oid) {
        try (Cursor cursor = resolver.query(uri, new String[]{"data"}, "oid=?", new String[]{oid}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void storesChangesAndRemovesRowsOfEveryTable() {
        for (String table : new String[]{"achievements", "categories", "game_info", "rule_actions",
                "player_progress", "player", "player_actions"}) {
            Uri uri = GameContentProvider.getUri(table);
            // Each loop pass uses a different table, so row ids start at 1 and the first insert's
            // URI ends in 1.
            Uri first = resolver.insert(uri, row("a", "1"));
            resolver.insert(uri, row("b", "2"));
            assertEquals(Uri.withAppendedPath(uri, "1"), first);
            assertEquals("2", dataOf(uri, "b"));

            assertEquals(1, resolver.update(uri, row("a", "3"), "oid=?", new String[]{"a"}));
            // Here the row URI is paired with an explicit _id selection for the same row, which
            // then holds 4.
            assertEquals(1, resolver.update(first, row("a", "4"), "_id=?", new String[]{"1"}));
            assertEquals("4", dataOf(first, "a"));

            // After these two deletes the table is empty, so bulk inserting c and d must leave
            // exactly two rows.
            assertEquals(1, resolver.delete(first, "_id=?", new String[]{"1"}));
            assertEquals(1, resolver.delete(uri, "oid=?", new String[]{"b"}));
            assertEquals(2, resolver.bulkInsert(uri, new ContentValues[]{row("c", "5"), row("d", "6")}));
            try (Cursor cursor = resolver.query(uri, null, null, null, "oid")) {
                assertEquals(2, cursor.getCount());
            }
        }
    }

    @Test
    public void updateUrisReachTheirTablesAndHaveCustomTypes() {
        resolver.insert(GameContentProvider.getUri("player"), row("p", "1"));
        // An update URI with no selection changes the single player row, which is then read back
        // through the ordinary URI.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), row("p", "2"), null, null));
        assertEquals("2", dataOf(GameContentProvider.getUri("player"), "p"));

        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        // A plain table URI reports no type; only the update URIs carry one.
        assertNull(resolver.getType(GameContentProvider.getUri("player")));
    }

    @Test
    public void refusesUnknownUri() {
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null));
    }

    @Test
    public void failingDeleteIsLoggedAndCountsNoRows() {
        resolver.insert(GameContentProvider.getUri("player"), row("p", "1"));
        // A selection that names a missing column makes SQLite fail. The provider is expected to
        // log an error under its tag and return 0 instead of throwing, and the row must stay
        // intact.
        assertEquals(0, resolver.delete(GameContentProvider.getUri("player"), "missing_column=1", null));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("GameContentProvider").get(0).type);
        assertEquals("1", dataOf(GameContentProvider.getUri("player"), "p"));
    }
}

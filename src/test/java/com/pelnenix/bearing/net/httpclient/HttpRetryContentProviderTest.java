/*
 * Checks through the app's ContentResolver that the retry provider keeps rows of different events
 * apart and addresses a single row by its oid.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String eventOid, String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return resolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values);
    }

    /**
     * Concatenates the data column of every matching row in oid order, so rows a and b read as ab.
     */
    private String dataOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"data"}, null, null, "oid")) {
            StringBuilder data = new StringBuilder();
            while (cursor.moveToNext()) {
                data.append(cursor.getString(0));
            }
            return data.toString();
        }
    }

    @Test
    public void keepsEventsApartAndAddressesRowByOid() {
        Uri rowUri = insert("e1", "r1", "a");
        insert("e1", "r2", "b");
        insert("e2", "r1", "c");
        assertEquals(HttpRetryContentProvider.getUri("e1").appendPath("r1").build(), rowUri);
        assertEquals("a", dataOf(rowUri));
        assertEquals("c", dataOf(HttpRetryContentProvider.getUri("e2").build()));
        // The selection data=c matches only a row of event e2, so a delete under e1 removes
        // nothing.
        assertEquals(0, resolver.delete(HttpRetryContentProvider.getUri("e1").build(), "data=?", new String[]{"c"}));

        ContentValues values = new ContentValues();
        values.put("data", "z");
        // The row URI narrows the update to event e1 and oid r1, so only a becomes z, and e1 then
        // reads zb.
        assertEquals(1, resolver.update(rowUri, values, null, null));
        assertEquals("zb", dataOf(HttpRetryContentProvider.getUri("e1").build()));

        // Deleting by row URI removes r1 of e1 only, and r1 of e2 still holds c.
        assertEquals(1, resolver.delete(rowUri, null, null));
        assertEquals("b", dataOf(HttpRetryContentProvider.getUri("e1").build()));
        assertEquals("c", dataOf(HttpRetryContentProvider.getUri("e2").build()));
    }
}

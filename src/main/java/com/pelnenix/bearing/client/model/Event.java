/*
 * Reads the chosen event's oid from the app's default shared preferences, or returns null while
 * none is stored.
 */
package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class Event {

    public static String getSelectedEventOid() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext())
                .getString("selected_event_oid", null);
    }
}

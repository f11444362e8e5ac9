package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The signed-in user, as the app's sign-in (not part of this code) writes it to the default
 * SharedPreferences: "user_display_email" and "user_admin_at_app_level".
 */
public class User {
    private static User instance;

    /**
     * Created on first call. It holds no state, and every getter reads the preferences afresh, so
     * values written elsewhere show at once.
     */
    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    public boolean isAdminAtAppLevel() {
        // False when the key is absent.
        return getPreferences().getBoolean("user_admin_at_app_level", false);
    }

    public String getDisplayEmail() {
        return getPreferences().getString("user_display_email", null);
    }
}

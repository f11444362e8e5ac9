/*
 * Checks the crash reporter in the test app end to end. It covers the text written to the report
 * file, the mail intent that sends that file, and the fallback when no activity can handle the
 * intent.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Writes a report for a fixed exception and returns the file's contents as read from the app's
     * files directory.
     */
    private String saveReport() throws Exception {
        CrashReporter.getInstance().saveCrashReportToFile(new IllegalStateException("broken"));
        assertTrue(CrashReporter.getInstance().crashReportExists());
        return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()));
    }

    @Test
    public void savesReportWithEventLineOnlyWhenEventSelected() throws Exception {
        String report = saveReport();
        assertTrue(report.startsWith("CC App Crash Date: "));
        // The build fields come from the test build's configuration and must appear in exactly
        // this order, one per line.
        assertTrue(report.contains("CC App Oid: app3ULJhv1KuF\nCC Build Environment: production\n"
                + "CC Build Sha: local-build\nCC Release Version: 1.0\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: broken"));
        // No event is selected yet, so the report must not carry an event line.
        assertFalse(report.contains("CC Event Oid"));

        // commit writes at once, so the next report already sees the selected event.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("selected_event_oid", "ev1").commit();
        assertTrue(saveReport().contains("CC Release Version: 1.0\nCC Event Oid: ev1\n"));
    }

    /**
     * The reporter is expected to start a chooser that wraps the real mail intent, and this
     * unwraps it.
     */
    private Intent sendReport() {
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendsReportToSupportOrAppAdmin() throws Exception {
        saveReport();
        Intent mail = sendReport();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"crashreports@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The crash report of Bearing is attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment is shared as a file provider URI for the report file rather than as a
        // file path.
        assertEquals(Uri.parse("content://com.pelnenix.app3ULJhv1KuF.file.provider/files/crash_report.txt"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Once the user is an app-level admin with a stored email, the report must go to that
        // address instead of the support one.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("user_admin_at_app_level", true).putString("user_display_email", "admin@event.example").commit();
        assertArrayEquals(new String[]{"admin@event.example"}, sendReport().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void showsToastWithoutMailApp() {
        // With activity checking on, Robolectric finds no handler for the mail intent, so the
        // reporter must show a toast instead.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}

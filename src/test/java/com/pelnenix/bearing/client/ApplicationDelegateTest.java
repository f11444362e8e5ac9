/*
 * Checks that the test runner starts the app through ApplicationDelegate, that its static context
 * is that same instance, and that the installed uncaught-exception handler writes a crash report.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelnenix.util.CrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDelegateTest {

    @Test
    public void startsFromManifestAndSavesUncaughtCrash() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof ApplicationDelegate);
        assertSame(application, ApplicationDelegate.getContext());

        // Calls the handler directly instead of throwing, so the test thread keeps running while
        // the report is written.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

        assertTrue(CrashReporter.getInstance().crashReportExists());
    }
}

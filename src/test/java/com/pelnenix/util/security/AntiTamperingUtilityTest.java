/*
 * Checks the integrity checks against the running test app. Only its own package name must pass, a
 * debuggable flag must fail, and starting detection on an activity must show an alert only when a
 * check fails.
 */
package com.pelnenix.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AntiTamperingUtilityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void verifiesPackageNameAndDebuggableFlag() {
        assertTrue(AntiTamperingUtility.INSTANCE.verifyPackageNameValid(application.getPackageName()));
        assertFalse(AntiTamperingUtility.INSTANCE.verifyPackageNameValid("com.repackaged.app"));

        assertTrue(AntiTamperingUtility.INSTANCE.verifyDebuggableFlagOff(application.getApplicationInfo()));
        // A bare ApplicationInfo with only FLAG_DEBUGGABLE set is enough to fail the check.
        ApplicationInfo debuggable = new ApplicationInfo();
        debuggable.flags = ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(AntiTamperingUtility.INSTANCE.verifyDebuggableFlagOff(debuggable));
    }

    @Test
    public void alertsOnlyOnTamperedAppAndSendsUserHome() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AntiTamperingUtility.startDetection(activity);
        // The test app is neither renamed nor debuggable, so no dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Setting the flag on the app's own info makes the next detection run fail.
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AntiTamperingUtility.startDetection(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());

        // The negative button is expected to send the user to the home screen. Idling the main
        // looper lets any work the click queued on the main thread run before the started activity
        // is read.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}

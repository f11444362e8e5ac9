/*
 * Writes a crash report to crash_report.txt in the app's internal files directory. The report
 * holds a UTC timestamp, app and build identifiers, the selected event oid when there is one, and
 * the stack trace. Each new report replaces the previous one, so only the newest survives.
 * crashReportExists lets callers check for the file. sendCrashReportViaEmail opens a send chooser
 * with subject and body from string resources, attaches the file when it exists, and picks the
 * recipient by whether the current user is an app-level admin.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {
    /**
     * Created on the first getInstance call. The class keeps no other state, so every method reads
     * the application context afresh.
     */
    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void saveCrashReportToFile(Throwable throwable) {
        // The z pattern appends the zone name, which is UTC once setTimeZone below has run.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

        TimeZone gmtTimeZone = TimeZone.getTimeZone("UTC");

        dateFormat.setTimeZone(gmtTimeZone);

        String now = dateFormat.format(Calendar.getInstance(gmtTimeZone).getTime());

        String applicationOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // If this is null or empty, the event line is left out of the report below.
        String eventOid = Event.getSelectedEventOid();

        String crashDate = "CC App Crash Date: " + now;
        String oid = "CC App Oid: " + applicationOid;
        String buildEnvironment = "CC Build Environment: " + environment;
        String buildVersion = "CC Build Sha: " + buildSha;
        String release = "CC Release Version: " + releaseVersion;
        String event = "CC Event Oid: " + eventOid;

        File crashReportFile = getCrashFile();

        // Deleting first means a new crash replaces the previous report instead of adding to it.
        if (crashReportFile.exists()) {
            crashReportFile.delete();
        }

        // Missing parent directories are created first so that createNewFile does not fail for
        // lack of a directory.
        if (crashReportFile.getParentFile() != null && !crashReportFile.getParentFile().exists()) {
            crashReportFile.getParentFile().mkdirs();
        }

        // Any IOException is swallowed, so the method returns quietly and leaves either no report
        // or a partial one.
        try {
            crashReportFile.createNewFile();

            PrintWriter fileWriter = new PrintWriter(crashReportFile);

            fileWriter.println(crashDate);
            fileWriter.println(oid);
            fileWriter.println(buildEnvironment);
            fileWriter.println(buildVersion);
            fileWriter.println(release);
            if (!TextUtils.isEmpty(eventOid)) {
                fileWriter.println(event);
            }
            // println of two newline characters plus the line separator leaves blank lines between
            // the header and the stack trace.
            fileWriter.println("\n\n");

            // printStackTrace also writes the cause chain, so nested exceptions appear in the file
            // too.
            throwable.printStackTrace(fileWriter);

            fileWriter.close();
        } catch (IOException e) {
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    private File getCrashFile() {

        File dir = ApplicationDelegate.getContext().getFilesDir();
        return new File(dir, "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
        // context. The read grant lets the chosen app open the attachment URI.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File crashFile = getCrashFile();
        if (crashFile.exists()) {
            // FileProvider turns the internal file into a content URI under the given authority.
            // getUriForFile throws IllegalArgumentException if the provider's path configuration
            // does not cover the file's directory.
            Uri attachmentUri = FileProvider.getUriForFile(context, "com.pelnenix.app3ULJhv1KuF.file.provider", crashFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        }

        try {
            // If no app can handle the send intent, a short toast is shown instead of the
            // exception propagating.
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.universal_action_chooser)));
        } catch (ActivityNotFoundException exc) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // App-level admins receive the report at their own display email; all other users send it
        // to a fixed support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        } else {
            return "crashreports@support.example";
        }
    }

    /**
     * The subject and the body are both format string resources filled with the app's display
     * name.
     */
    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}

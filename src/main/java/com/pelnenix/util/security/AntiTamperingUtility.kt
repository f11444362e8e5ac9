package com.pelnenix.util.security

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

import com.pelnenix.bearing.R

object AntiTamperingUtility {

	/**
	 * FLAG_DEBUGGABLE is 2, so this evaluates to 0: the value of the masked bit when debugging is
	 * off.
	 */
	private const val DEBUGGABLE_FALSE_FLAG = (ApplicationInfo.FLAG_DEBUGGABLE xor 2)

	/**
	 * Compares the provided [packageName] with a specified String.
	 */
	fun verifyPackageNameValid(packageName: String): Boolean {
		// Prefix match, so any package name extending this string also passes.
		return packageName.startsWith("com.pelnenix.app3ULJhv1KuF")
	}

	/**
	 * Checks to make sure that the debuggable flag of [applicationInfo] is not set.
	 */
	fun verifyDebuggableFlagOff(applicationInfo: ApplicationInfo): Boolean {
		// The infix `and` binds tighter than `==`, so this is true only when the debuggable bit is
		// clear.
		return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == DEBUGGABLE_FALSE_FLAG
	}

	/**
	 * Checks if the detected package name is invalid OR if the debuggable flag is set.
	 */
	private fun wasApplicationTamperedWith(context: Application): Boolean {
		if (!verifyPackageNameValid(context.packageName)) {
			return true
		}
		if (!verifyDebuggableFlagOff(context.applicationInfo)) {
			return true
		}
		return false
	}

	/** If tampering is detected, present an alert stating tampering was found. */
	private fun triggerTamperingAlert(activity: Activity) {
		// Not cancelable, so back or outside taps cannot dismiss it; only OK, whose cancel() runs
		// the listener that calls closeApp.
		val alertDialog = AlertDialog.Builder(activity)
			.setTitle(R.string.security_anti_tampering_alert_title)
			.setMessage(R.string.security_anti_tampering_alert_message)
			.setCancelable(false)
			.setNegativeButton(R.string.universal_ok) { dialog, _ ->
				dialog.cancel()
			}
			.setOnCancelListener { dialog -> closeApp((dialog as Dialog).context) }
			.create()
		alertDialog.show()
	}

	/**
	 * Only brings the home screen forward; nothing here finishes the activity or ends the process.
	 */
	private fun closeApp(context: Context) {
		val homeIntent = Intent(Intent.ACTION_MAIN)
		homeIntent.addCategory(Intent.CATEGORY_HOME)
		homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		context.startActivity(homeIntent)
	}

	/**
	 * Checks the application of [activity] for possible tampering and shows an alert if found.
	 */
	@JvmStatic
	fun startDetection(activity: Activity?) {
		// A null activity skips detection silently.
		activity?.run {
			if (wasApplicationTamperedWith(application)) {
				triggerTamperingAlert(this)
			}
		}
	}
}

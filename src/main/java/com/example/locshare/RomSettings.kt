package com.example.locshare

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Shortcuts into the system's settings screens for this app.
 */
object RomSettings {

    private fun packageUri(activity: Activity): Uri = Uri.fromParts("package", activity.packageName, null)

    fun openAppSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)))
    }

    /** Asks to leave this app out of battery optimisation; where no screen takes that, opens the app's details. */
    fun openBatterySettings(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(activity)))
        } catch (_: ActivityNotFoundException) {
            openAppSettings(activity)
        }
    }
}

/*
 * Checks PermissionActivity's two steps: fine location and notifications are asked for together,
 * and background location is asked for only after both are granted. The status lines, hint text
 * and buttons are checked after each answer. answer() plays the system dialog by replying to the
 * latest pending request. The second test begins with the first step already granted and follows a
 * refused background request to the settings and battery shortcuts and the skip button.
 */
package com.example.locshare

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PermissionTest : AppTest() {

    private fun PermissionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Answers the screen's latest permission request as the system's dialog would, granting or not. */
    private fun answer(activity: PermissionActivity, grant: Boolean) {
        // The request goes out as an activity-for-result intent, so the asked names are read from
        // its extras.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Grants only in the yes case, so a refusal leaves the permissions denied for the screen's
        // later checks.
        if (grant) shadowOf(app).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result code per asked name, all equal, under the same extra name the request used.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        idle()
    }

    @Test
    fun requestsLocationAndNotificationsThenBackgroundThenIsDone() {
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        assertEquals("✗ 定位\n✗ 通知\n✗ 始终允许（锁屏后可能收不到）", activity.text(R.id.textPermStatus))
        val done = activity.findViewById<Button>(R.id.btnPermDone)
        assertFalse(done.isEnabled)

        activity.findViewById<View>(R.id.btnPerm).performClick()
        // The first click asks for fine location and notifications together; containsAll lets the
        // request hold more names.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        answer(activity, grant = true)
        // With both granted, the screen asks for background location on its own right away, and
        // shows the settings button.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(activity.getString(R.string.perm_hint_requesting), activity.text(R.id.textPermHint))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnPermSettings).visibility)

        answer(activity, grant = true)
        assertEquals(activity.getString(R.string.perm_hint_ok), activity.text(R.id.textPermHint))
        assertEquals("✓ 定位\n✓ 通知\n✓ 始终允许", activity.text(R.id.textPermStatus))
        // Once all three are granted, the background button is hidden and the done button's label
        // changes.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnPermBg).visibility)
        assertEquals("完成，进入位置共享", done.text.toString())
        done.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedBackgroundPointsToSettingsAndTheShortcutsOpenThem() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        // Granting both first-step permissions before setup leaves btnPerm disabled from the
        // start.
        assertFalse(activity.findViewById<View>(R.id.btnPerm).isEnabled)
        activity.findViewById<View>(R.id.btnPermBg).performClick()
        answer(activity, grant = false)
        // A refused background request shows perm_hint_no_dialog; the hint turns to
        // perm_hint_denied only after the settings shortcut is clicked.
        assertEquals(activity.getString(R.string.perm_hint_no_dialog), activity.text(R.id.textPermHint))

        activity.findViewById<View>(R.id.btnPermSettings).performClick()
        assertEquals(activity.getString(R.string.perm_hint_denied), activity.text(R.id.textPermHint))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent opens this app's own details page through a package: URI.
        assertEquals("package:com.example.locshare", settings.dataString)
        activity.findViewById<View>(R.id.btnBattery).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // Skip finishes the screen even with background location still denied.
        activity.findViewById<View>(R.id.btnPermSkip).performClick()
        assertTrue(activity.isFinishing)
    }
}

package com.example.locshare

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The runtime grants that sharing needs, read fresh on every call.
 */
object PermissionHelper {

    private fun granted(ctx: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    fun hasFineLocation(ctx: Context): Boolean =
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    // Below API 33 notifications need no runtime grant.
    fun hasNotifications(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)

    // Below API 29 there is no separate background-location permission.
    fun hasBackgroundLocation(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** Sharing needs fine location and notifications; background location is optional. */
    fun canShare(ctx: Context): Boolean = hasFineLocation(ctx) && hasNotifications(ctx)
}

/*
 * Runs LocationService under Robolectric, feeding fixes through the shadow LocationManager and
 * checking the notification, the points stored on the server and how the service stops. sharing()
 * makes a share with b, signs a in, grants fine location and enables the network provider, then
 * creates and starts the service. simulate() then delivers each fix. The tests cover a first
 * upload and the notification's stop action, which later fixes are kept, an old GPS fix giving way
 * to network ones, a failed upload, and a start without a session.
 */
package com.example.locshare

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ServiceTest : AppTest() {

    private val lm get() = app.getSystemService(LocationManager::class.java)

    /**
     * Every fix sits at longitude 121.47 with the current time; the tests vary the provider, the
     * latitude and the accuracy, which is 10 m by default.
     */
    private fun fix(provider: String, lat: Double, acc: Float = 10f) = Location(provider).apply {
        latitude = lat; longitude = 121.47; accuracy = acc; time = System.currentTimeMillis()
    }

    /** Robolectric hands on no GPS fix sooner than the service's 5 s interval after the last one. */
    private fun simulate(location: Location) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The elapsed-realtime stamp is taken after the 6 s advance, so the fix is fresh when it
        // is delivered.
        shadowOf(lm).simulateLocation(location.apply { elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
    }

    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(LocationService.NOTIF_ID)

    private fun title() = notification().extras.getString(Notification.EXTRA_TITLE)

    /** a shares with b; the service runs signed in as a. */
    private fun sharing(a: Account, b: Account): ServiceController<LocationService> {
        befriend(a, b)
        ok { Api.setShare(url, a.token, b.id, true, it) }
        signIn(a)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // All of this is set before create() and startCommand(), so the service starts with it in
        // place.
        return Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
    }

    /**
     * Reads the stored points of of as seenBy, the friend that of shares with.
     */
    private fun track(of: Account, seenBy: Account) = ok { Api.track(url, seenBy.token, of.id, it) }.getJSONArray("points")

    @Test
    fun uploadsAFixShowsTheReportTimeAndStopsFromTheNotification() {
        val (a, b) = listOf(register(), register())
        val service = sharing(a, b)
        // Before any fix is reported, the title says reconnecting.
        assertEquals("位置共享 · 重连中", title())
        assertTrue(LocationService.isRunning(app))

        simulate(fix(LocationManager.GPS_PROVIDER, 31.23))
        waitFor("the report") { title() == "位置共享中" }
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(LocationService.Status.lastReportAt))
        assertEquals("上次上报 $clock · 对方可以看到你的位置", notification().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(31.23, track(a, b).getJSONObject(0).getDouble("lat"), 0.0)
        assertTrue(LocationService.Status.connected)

        // The second notification action holds the stop intent; sending it as start id 2 makes the
        // service stop itself.
        val stop = shadowOf(notification().actions[1].actionIntent).savedIntent
        assertEquals(LocationService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun keepsOnlyBetterFixesThatMovedOrWaited() {
        val (a, b) = listOf(register(), register())
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.0))
        sharing(a, b)
        waitFor("the cached fix") { track(a, b).length() == 1 }

        // After the cached 31.0 fix at 10 m, only the last of these four should be kept. 32.0 at
        // 100 m and 33.0 at 80 m are less accurate, 31.00005 lies about 5.6 m away, and 31.001
        // lies about 111 m away.
        simulate(fix(LocationManager.NETWORK_PROVIDER, 32.0, acc = 100f))
        simulate(fix(LocationManager.GPS_PROVIDER, 33.0, acc = 80f))
        simulate(fix(LocationManager.GPS_PROVIDER, 31.00005))
        simulate(fix(LocationManager.GPS_PROVIDER, 31.001))
        waitFor("the moved fix") { track(a, b).length() >= 2 }
        // Gives any late upload 200 ms to land, so an extra point would show in the count.
        Thread.sleep(200)
        val points = track(a, b)
        assertEquals(2, points.length())
        assertEquals(31.001, points.getJSONObject(1).getDouble("lat"), 0.0)
    }

    @Test
    fun anOldGpsFixGivesWayToNetworkFixesIndoors() {
        val (a, b) = listOf(register(), register())
        // The cached fix is 600 000 ms, ten minutes, old, so a 100 m network fix is still kept
        // after it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.0).apply { time -= 600_000 })
        sharing(a, b)
        waitFor("the cached fix") { track(a, b).length() == 1 }
        simulate(fix(LocationManager.NETWORK_PROVIDER, 31.01, acc = 100f))
        waitFor("the network fix") { track(a, b).length() == 2 }
    }

    @Test
    fun turnsToReconnectingWhenAReportFailsAndStopsWithoutALogin() {
        val (a, b) = listOf(register(), register())
        sharing(a, b)
        simulate(fix(LocationManager.GPS_PROVIDER, 31.0))
        waitFor("the report") { title() == "位置共享中" }
        // Logging a out on the server ends the token, so the next upload fails and the title goes
        // back to reconnecting.
        ok { Api.logout(url, a.token, it) }
        simulate(fix(LocationManager.GPS_PROVIDER, 31.01))
        waitFor("the failure") { title() == "位置共享 · 重连中" }
        assertTrue(!LocationService.Status.connected)

        store.clearSession()
        // With the session cleared, a freshly started service stops itself.
        val again = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }
}

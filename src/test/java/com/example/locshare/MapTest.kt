/*
 * Opens MapActivity for a signed-in account looking at one friend and checks its status line
 * against the server's data. The first test has the friend share and report a fix, and fills in
 * the own service's last report by hand. It then checks the two-line status, and that the stop
 * button finishes the screen, stops LocationService and ends the share on the server. The second
 * test follows the text from no sharing to sharing with no report yet, then checks that a refused
 * stop changes nothing.
 */
package com.example.locshare

import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MapTest : AppTest() {

    /**
     * The share target goes into the store before the activity is built, so it is already there
     * when setup runs.
     */
    private fun openMap(a: Account, b: Account): MapActivity {
        signIn(a)
        store.shareTargetId = b.id
        store.shareTargetName = b.name
        return Robolectric.buildActivity(MapActivity::class.java).setup().get()
    }

    private fun MapActivity.status() = findViewById<TextView>(R.id.textMapStatus).text.toString()

    @Test
    fun showsTheFriendsLastPositionAndMyLastReportThenStopsSharing() {
        val (a, b) = listOf(register(), register())
        befriend(a, b)
        ok { Api.setShare(url, a.token, b.id, true, it) }
        ok { Api.setShare(url, b.token, a.id, true, it) }
        // Reported 125 000 ms ago, which the status line prints as 2 分钟前, two minutes.
        ok { Api.reportLocation(url, b.token, 31.5, 121.6, 12f, 0f, 0f, System.currentTimeMillis() - 125_000, "gps", it) }
        val now = System.currentTimeMillis()
        // Set by hand so that the second line, 我：上次上报 HH:mm, shows this time without a running
        // service.
        LocationService.Status.lastReportAt = now
        LocationService.Status.connected = true
        val map = openMap(a, b)
        waitFor("the position") { map.status().contains("121.6") }
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now))
        assertEquals("${b.name}：31.5, 121.6（±12 米）· 2 分钟前\n我：上次上报 $clock", map.status())

        map.findViewById<View>(R.id.btnStopShare).performClick()
        waitFor("the stop") { map.isFinishing }
        assertEquals("已停止共享", toast())
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(friendsOf(b).single().getBoolean("theyShare"))
    }

    @Test
    fun saysWhenTheFriendSharesNothingYetAndKeepsSharingOnAnError() {
        val (a, b) = listOf(register(), register())
        befriend(a, b)
        val map = openMap(a, b)
        waitFor("the status") { map.status() == "${b.name} 没有对你开放位置\n我：还没有上报位置" }

        ok { Api.setShare(url, b.token, a.id, true, it) }
        // Moves the main looper 20 s on so that the map's timed refresh sees the new share.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor("the refresh") { map.status().startsWith("${b.name} 还没有上报位置") }

        // b drops a, so the stop is refused with the not-friends toast, and the screen, the
        // service and the share target stay as they were.
        ok { Api.removeFriend(url, b.token, a.id, it) }
        map.findViewById<View>(R.id.btnStopShare).performClick()
        waitFor("the refusal") { toast() == "对方不是你的好友" }
        assertFalse(map.isFinishing)
        assertNull(shadowOf(app).nextStoppedService)
        assertTrue(store.shareTargetId == b.id)
    }
}

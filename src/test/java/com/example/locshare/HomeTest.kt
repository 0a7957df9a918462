/*
 * Tests MainActivity's home tab. It covers picking the share target and keeping it across
 * restarts, the status line and button text for each state, and the order of checks when sharing
 * starts (consent, friend, permissions, then the server). It also covers the track button opening
 * TrackActivity. grantAll gives the two grants PermissionHelper.canShare needs. Setting
 * LocationService.Status.running stands for a running service without starting one.
 */
package com.example.locshare

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /**
     * Background location is left ungranted, since canShare does not need it.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    private fun Fragment.text(id: Int) = find<TextView>(id).text.toString()

    /** The home tab of a and b, friends, once the friend list has arrived. */
    private fun homeOf(a: Account, b: Account): Fragment {
        befriend(a, b)
        val home = openMain(a).get().tab("home")
        // Accepts either the placeholder or b's name, depending on whether a target was saved
        // beforehand.
        waitFor("the friends") { home.text(R.id.textPickName) in listOf("请选择好友", b.name) }
        return home
    }

    /**
     * nextStartedActivity removes the start it returns, so each call sees a later start, and it is
     * null when none is left.
     */
    private fun startedClass() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun picksTheFriendToShareWithAndKeepsItAcrossRestarts() {
        val (a, b) = listOf(register(), register())
        val home = homeOf(a, b)
        // Without grants, the permission message comes before the missing-friend message.
        assertEquals("需要系统权限", home.text(R.id.textShareStatus))
        grantAll()
        home.find<View>(R.id.rowPickFriend).performClick()
        // a has only one friend, so item 0 is b.
        pickItem(0)
        assertEquals(b.id, store.shareTargetId)
        assertEquals(b.name, home.text(R.id.textPickName))
        // With the grants and a friend picked, the status is the stopped line.
        assertEquals("共享已停止", home.text(R.id.textShareStatus))

        // A fresh MainActivity reads the saved target back from AccountStore.
        val again = openMain(a).get().tab("home")
        waitFor("the saved friend") { again.text(R.id.textPickName) == b.name }
        assertEquals(b.name.take(1).uppercase(), again.text(R.id.textPickLetter))
    }

    @Test
    fun statusLinesFollowTheState() {
        val (a, b) = listOf(register(), register())
        grantAll()
        val home = homeOf(a, b)
        assertEquals("还没选好友", home.text(R.id.textShareStatus))
        assertEquals("开始共享", home.text(R.id.btnShare))

        store.shareTargetId = b.id
        store.shareTargetName = b.name
        // Marks the service running without starting it, which switches the button to opening the
        // map.
        LocationService.Status.running = true
        val sharing = openMain(a).get().tab("home")
        assertEquals("共享中 · 与 ${b.name}", sharing.text(R.id.textShareStatus))
        assertEquals("打开地图", sharing.text(R.id.btnShare))
        sharing.find<View>(R.id.btnShare).performClick()
        assertEquals(MapActivity::class.java.name, startedClass())
        // Opening the map from a running share starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startSharingTellsTheServerStartsTheServiceAndOpensTheMap() {
        val (a, b) = listOf(register(), register())
        grantAll()
        store.consentGiven = true
        store.shareTargetId = b.id
        store.shareTargetName = b.name
        val home = homeOf(a, b)
        home.find<View>(R.id.btnShare).performClick()
        // The server is asked first, and the service starts only after its answer, so the test has
        // to wait.
        waitFor("the service") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MapActivity::class.java.name, startedClass())
        // The server recorded the share: from b's side, a's entry has theyShare true.
        assertTrue(friendsOf(b).single().getBoolean("theyShare"))
    }

    @Test
    fun savesTheFriendTheServerAcceptedThoughAnotherIsPickedMeanwhile() {
        val (a, b, c) = listOf(register(), register(), register())
        grantAll()
        store.consentGiven = true
        store.shareTargetId = b.id
        befriend(a, c)
        val home = homeOf(a, b)
        // Assumes the picker lists friends in the same order as Api.me.
        val other = friendsOf(a).indexOfFirst { it.getString("userId") == c.id }
        home.find<View>(R.id.btnShare).performClick()
        home.find<View>(R.id.rowPickFriend).performClick()
        // c is picked while the setShare call for b is still waiting on the server.
        pickItem(other)
        waitFor("the service") { shadowOf(app).peekNextStartedService() != null }
        // The saved target is the friend the server accepted, not the one picked meanwhile.
        assertEquals(b.id, store.shareTargetId)
        assertEquals(b.name, store.shareTargetName)
    }

    @Test
    fun startChecksConsentFriendPermissionsThenTheServer() {
        val (a, b) = listOf(register(), register())
        val home = homeOf(a, b)
        val share = home.find<Button>(R.id.btnShare)
        // Consent is false in a fresh store, so this check comes first.
        share.performClick()
        assertEquals("请先在「我的」页面阅读并同意说明", toast())

        store.consentGiven = true
        share.performClick()
        assertEquals("先选一个好友", toast())
        // A missing friend also opens the picker, shown as the latest dialog.
        assertTrue(dialog().isShowing)
        pickItem(0)

        share.performClick()
        assertEquals("需要定位和通知权限", toast())
        // Missing grants send the user to PermissionActivity.
        assertEquals(PermissionActivity::class.java.name, startedClass())

        grantAll()
        // b unfriends a, so the server refuses the share.
        ok { Api.removeFriend(url, b.token, a.id, it) }
        share.performClick()
        waitFor("the server's refusal") { toast() == "对方不是你的好友" }
        assertNull(shadowOf(app).nextStartedService)
        assertNull(startedClass())
        // After the refusal no service or screen was started, and the button works again.
        assertTrue(share.isEnabled)
    }

    @Test
    fun trackButtonOpensTheFriendsReportedPoints() {
        val (a, b) = listOf(register(), register("bob"))
        val home = homeOf(a, b)
        ok { Api.setShare(url, b.token, a.id, true, it) }
        // Two reports with the same timestamp, at latitudes 31.2 and 31.3, are expected back in
        // that order.
        for (lat in listOf(31.2, 31.3)) ok { Api.reportLocation(url, b.token, lat, 121.5, 8f, 0f, 0f, 1_700_000_000_000, "gps", it) }
        home.find<View>(R.id.btnTrack).performClick()
        // b is the only friend, so item 0 opens b's track.
        pickItem(0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(TrackActivity::class.java.name, intent.component!!.className)
        assertEquals(b.id, intent.getStringExtra("userId"))

        val track = Robolectric.buildActivity(TrackActivity::class.java, intent).setup().get()
        assertEquals(b.name, track.title)
        assertEquals(View.GONE, track.findViewById<View>(R.id.btnStopShare).visibility)
        val text = track.findViewById<TextView>(R.id.textMapStatus)
        // Waits for exactly one line per reported point.
        waitFor("the points") { text.text.lines().size == 2 }
        assertTrue(text.text.lines()[0].endsWith("  31.2, 121.5"))
        assertTrue(text.text.lines()[1].endsWith("  31.3, 121.5"))

        ok { Api.setShare(url, b.token, a.id, false, it) }
        // Once b stops sharing, a new TrackActivity shows the server's refusal instead of any
        // points.
        val refused = Robolectric.buildActivity(TrackActivity::class.java, intent).setup().get().findViewById<TextView>(R.id.textMapStatus)
        waitFor("the refusal") { refused.text.toString() == "对方没有对你开放位置" }
        assertFalse(refused.text.contains("121.5"))
    }
}

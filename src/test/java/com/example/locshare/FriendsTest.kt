/*
 * Drives MainActivity's friends tab against StandInServer. It covers listing, the search filter,
 * the 20-second refresh, status lines built from lastSeen, sending requests, accepting and
 * rejecting them, and removing a friend. Rows are read as the children of listFriends.
 * Server-backed changes are awaited with waitFor, and afterwards the server's side is checked
 * through Api.me.
 */
package com.example.locshare

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FriendsTest : AppTest() {

    private fun friendsTab(a: Account): Fragment {
        val main = openMain(a).get()
        // The tab is reached through the bottom navigation, and idle lets the fragment switch
        // complete.
        main.findViewById<View>(R.id.navFriends).performClick()
        idle()
        return main.tab("friends")
    }

    private fun Fragment.rows(): List<View> {
        val list = find<LinearLayout>(R.id.listFriends)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listsFriendsFiltersThemAndRefreshesEvery20Seconds() {
        // c sends the request to a, so a ends up with two friends made in opposite directions.
        val (a, b, c) = listOf(register("ann"), register("bob"), register("cat"))
        befriend(a, b)
        befriend(c, a)
        // Only b opens its location to a, so only b's row carries the sharing suffix.
        ok { Api.setShare(url, b.token, a.id, true, it) }
        val tab = friendsTab(a)
        waitFor("two rows") { tab.rows().size == 2 }
        val bob = tab.rows().single { it.text(R.id.textFriendName) == b.name }
        assertEquals("在线 · 对方对你开放位置", bob.text(R.id.textFriendStatus))
        // The letter avatar is the first character of the name, uppercased.
        assertEquals(b.name.take(1).uppercase(), bob.text(R.id.textFriendLetter))
        assertEquals("在线", tab.rows().single { it !== bob }.text(R.id.textFriendStatus))

        // Search ignores surrounding spaces and case: the padded, uppercased name still matches
        // exactly one row.
        tab.find<EditText>(R.id.editSearch).setText(" ${b.name.uppercase()} ")
        assertEquals(listOf(b.name), tab.rows().map { it.text(R.id.textFriendName) })
        tab.find<EditText>(R.id.editSearch).setText("nobody")
        assertEquals(0, tab.rows().size)
        assertEquals("没找到叫「nobody」的好友", tab.find<TextView>(R.id.textFriendEmpty).text.toString())
        // Clearing the search brings the full list back before the refresh is checked.
        tab.find<EditText>(R.id.editSearch).setText("")

        befriend(register("dan"), a)
        // dan becomes a's friend only on the server. Advancing the looper clock by 20 s fires the
        // tab's refresh, which is the only way the third row can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor("the refresh") { tab.rows().size == 3 }
    }

    @Test
    fun statusLineAndDotFollowLastSeen() {
        val now = System.currentTimeMillis()
        val friends = JSONArray()
        // The lastSeen values are 0, 120 s, 200 s, 7_500_000 ms (125 minutes) and 3 days. These
        // map to never online, online, 3 minutes, 2 hours and 3 days: counts are truncated, and
        // the online window ends somewhere between 120 s and 200 s.
        for ((i, seen) in listOf(0L, now - 120_000, now - 200_000, now - 7_500_000, now - 3 * 86_400_000L).withIndex())
            friends.put(JSONObject().put("userId", "f$i").put("username", "f$i").put("lastSeen", seen))
        // Only /api/me is served, so the tab fills from this canned list.
        store.serverUrl = cannedServer("/api/me" to JSONObject().put("ok", true).put("friends", friends).toString())
        store.token = "t"
        store.userId = "me"
        // The friends tab is found without clicking the navigation, because it exists from the
        // start and is only hidden.
        val tab = Robolectric.buildActivity(MainActivity::class.java).setup().get().tab("friends")
        waitFor("rows") { tab.rows().size == 5 }
        assertEquals(listOf("从未上线", "在线", "3 分钟前在线", "2 小时前在线", "3 天前在线"), tab.rows().map { it.text(R.id.textFriendStatus) })
        val dots = tab.rows().map { shadowOf(it.findViewById<View>(R.id.dotOnline).background).createdFromResId }
        // Only the first three dots are compared: never seen and 200 s ago are offline, and 120 s
        // ago is online.
        assertEquals(listOf(R.drawable.bg_dot_offline, R.drawable.bg_dot_online, R.drawable.bg_dot_offline), dots.take(3))
    }

    @Test
    fun sendsAFriendRequestByUsername() {
        val (a, b) = listOf(register(), register())
        val tab = friendsTab(a)
        tab.find<View>(R.id.btnAddFriend).performClick()
        assertEquals(View.VISIBLE, tab.find<View>(R.id.cardAdd).visibility)
        val status = tab.find<TextView>(R.id.textAddStatus)
        val send = tab.find<View>(R.id.btnSendRequest)
        send.performClick()
        // An empty name is refused locally, before any request is made.
        assertEquals("先填对方的用户名", status.text.toString())

        tab.find<EditText>(R.id.editAddUsername).setText("nobody-" + b.name)
        send.performClick()
        // A name that does not exist yields the server's error text.
        waitFor("the error") { status.text.toString() == "没有这个用户" }
        tab.find<EditText>(R.id.editAddUsername).setText(b.name)
        send.performClick()
        waitFor("the request") { status.text.toString() == "已发送申请，等对方同意" }
        // A successful send empties the username field.
        assertEquals("", tab.find<EditText>(R.id.editAddUsername).text.toString())
        // The request is stored on b's side, with a as the sender.
        assertEquals(a.id, ok { Api.me(url, b.token, it) }.getJSONArray("requests").getJSONObject(0).getString("fromUserId"))
    }

    @Test
    fun acceptsAndRejectsIncomingRequests() {
        // The "bob" prefix only marks b's account; its row is found by its full name below.
        val (a, b, c) = listOf(register(), register("bob"), register())
        ok { Api.sendFriendRequest(url, b.token, a.name, it) }
        ok { Api.sendFriendRequest(url, c.token, a.name, it) }
        val tab = friendsTab(a)
        val badge = tab.find<TextView>(R.id.textRequestBadge)
        // The badge shows the number of pending requests, here the 2 sent by b and c.
        waitFor("the badge") { badge.text.toString() == "2" && badge.visibility == View.VISIBLE }
        tab.find<View>(R.id.rowRequests).performClick()
        assertEquals(View.VISIBLE, tab.find<View>(R.id.cardRequests).visibility)
        val list = tab.find<LinearLayout>(R.id.listRequests)
        val fromBob = (0 until list.childCount).map { list.getChildAt(it) }.single { it.text(R.id.textRequestName) == "${b.name} 想加你为好友" }
        fromBob.findViewById<View>(R.id.btnAccept).performClick()
        waitFor("the friend") { tab.rows().size == 1 }
        assertEquals("已加为好友", toast())
        // Accepting drops the badge from 2 to 1.
        assertEquals("1", badge.text.toString())

        // Only c's request is left, so it is the first child.
        list.getChildAt(0).findViewById<View>(R.id.btnReject).performClick()
        waitFor("the badge to go") { badge.visibility == View.GONE }
        assertEquals("已拒绝", toast())
        // Rejecting c leaves b as a's only friend on the server.
        assertEquals(listOf(b.id), friendsOf(a).map { it.getString("userId") })
    }

    @Test
    fun removesAFriendThroughTheRowsDialog() {
        val (a, b) = listOf(register(), register())
        befriend(a, b)
        val tab = friendsTab(a)
        waitFor("the row") { tab.rows().size == 1 }
        tab.rows()[0].findViewById<View>(R.id.btnRemoveFriend).performClick()
        // Item 0 of the row's dialog confirms the removal.
        pickItem(0)
        waitFor("the removal") { tab.rows().isEmpty() }
        assertEquals("已删除", toast())
        // Removal is two-sided: b's list is empty as well.
        assertTrue(friendsOf(b).isEmpty())
    }
}

/*
 * Shows the signed-in user's friends and incoming friend requests, and lets the user search, send,
 * accept, reject and remove them. onViewCreated binds the views and wires the listeners; onResume
 * calls reload and starts a 20-second repeating refresh that onPause stops. reload fetches the
 * account through Api.me, keeps the friends array in allFriends and passes the requests array on.
 * renderFriends and renderRequests then rebuild their lists from scratch. Every Api call that
 * changes a friendship ends with reload on success, so the lists are refetched after each change,
 * and each callback returns early once the fragment is detached.
 */
package com.example.locshare

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import org.json.JSONArray
import org.json.JSONObject

class FriendsFragment : Fragment() {
    private lateinit var store: AccountStore
    private lateinit var textMyLetter: TextView
    private lateinit var imageMyAvatar: ImageView
    private lateinit var btnAddFriend: View
    private lateinit var editSearch: EditText
    private lateinit var rowRequests: View
    private lateinit var textRequestBadge: TextView
    private lateinit var cardRequests: View
    private lateinit var listRequests: LinearLayout
    private lateinit var cardAdd: View
    private lateinit var editAddUsername: EditText
    private lateinit var btnSendRequest: Button
    private lateinit var textAddStatus: TextView
    private lateinit var textFriendEmpty: TextView
    private lateinit var listFriends: LinearLayout

    /**
     * Last friends array from the server; renderFriends filters this copy, so searching needs no
     * network call.
     */
    private var allFriends: List<JSONObject> = emptyList()
    /**
     * Trimmed, lowercased search text; empty means every friend is shown.
     */
    private var filter: String = ""
    /**
     * Stops ticker from being posted twice; onResume sets it, onPause clears it, and ticker stops
     * re-posting itself once it is false.
     */
    private var tickerRunning = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_friends, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        store = AccountStore(ctx)

        textMyLetter = v.findViewById(R.id.textMyLetter)
        imageMyAvatar = v.findViewById(R.id.imageMyAvatar)
        btnAddFriend = v.findViewById(R.id.btnAddFriend)
        editSearch = v.findViewById(R.id.editSearch)
        rowRequests = v.findViewById(R.id.rowRequests)
        textRequestBadge = v.findViewById(R.id.textRequestBadge)
        cardRequests = v.findViewById(R.id.cardRequests)
        listRequests = v.findViewById(R.id.listRequests)
        cardAdd = v.findViewById(R.id.cardAdd)
        editAddUsername = v.findViewById(R.id.editAddUsername)
        btnSendRequest = v.findViewById(R.id.btnSendRequest)
        textAddStatus = v.findViewById(R.id.textAddStatus)
        textFriendEmpty = v.findViewById(R.id.textFriendEmpty)
        listFriends = v.findViewById(R.id.listFriends)

        // An empty username falls back to "?", so the letter badge is never blank.
        val me = store.username.ifEmpty { "?" }
        textMyLetter.text = me.take(1).uppercase()
        if (store.isLoggedIn) Avatar.load(store.serverUrl, store.userId, imageMyAvatar)

        btnAddFriend.setOnClickListener {
            // Toggles the add card; on opening it focuses the username field and clears any old
            // status text.
            val show = cardAdd.visibility != View.VISIBLE
            cardAdd.visibility = if (show) View.VISIBLE else View.GONE
            if (show) { editAddUsername.requestFocus(); textAddStatus.text = "" }
        }

        rowRequests.setOnClickListener {
            cardRequests.visibility = if (cardRequests.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Null text becomes an empty filter; every edit re-renders from allFriends without
                // a new request.
                filter = s?.toString()?.trim()?.lowercase() ?: ""
                renderFriends()
            }
        })

        btnSendRequest.setOnClickListener { addFriend() }
    }

    override fun onResume() {
        super.onResume()
        reload()
        // reload runs at once and the first tick follows 20 seconds later; the flag keeps a second
        // chain from being posted on repeated resumes.
        if (!tickerRunning) { tickerRunning = true; view?.postDelayed(ticker, 20_000) }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag as well as removing callbacks means a tick that still runs neither
        // reloads nor reschedules.
        if (tickerRunning) { tickerRunning = false; view?.removeCallbacks(ticker) }
    }

    // Reloads the friend list every 20 seconds while the fragment is resumed.
    private val ticker = object : Runnable {
        override fun run() { if (!tickerRunning || !isAdded) return; reload(); view?.postDelayed(this, 20_000) }
    }

    fun reload() {
        // Skips the request when detached or logged out, since it needs store.token and live
        // views.
        if (!isAdded || !store.isLoggedIn) return
        Api.me(store.serverUrl, store.token, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                // Drops the result if the fragment was detached while the call was in flight.
                if (!isAdded) return
                val fr = value.optJSONArray("friends")
                // A missing friends key gives length 0 and an empty list; fr!! is only reached
                // when fr is non-null.
                allFriends = (0 until (fr?.length() ?: 0)).map { fr!!.getJSONObject(it) }
                renderFriends()
                renderRequests(value.optJSONArray("requests"))
            }
            override fun onError(message: String, code: String) {
                if (!isAdded) return
                // Load errors are shown in the add card's status line.
                textAddStatus.text = message
            }
        })
    }

    private fun renderFriends() {
        // Rows are rebuilt from scratch on each call, so no stale rows remain.
        listFriends.removeAllViews()
        val shown = if (filter.isEmpty()) allFriends
        else allFriends.filter { it.optString("username").lowercase().contains(filter) }

        // The empty label shows when there are no friends at all, or when a non-empty filter
        // matches none; in that second case the not-found message wins, even if the friend list
        // itself is empty.
        textFriendEmpty.visibility = if (allFriends.isEmpty()) View.VISIBLE else View.GONE
        if (filter.isNotEmpty() && shown.isEmpty()) {
            textFriendEmpty.visibility = View.VISIBLE
            textFriendEmpty.text = "没找到叫「$filter」的好友"
        } else if (allFriends.isEmpty()) {
            textFriendEmpty.text = "还没有好友。点右上角的加号，输入对方的用户名发一个申请。"
        }

        val inflater = LayoutInflater.from(requireContext())
        for (f in shown) {
            val row = inflater.inflate(R.layout.item_friend, listFriends, false)
            val name = row.findViewById<TextView>(R.id.textFriendName)
            val letter = row.findViewById<TextView>(R.id.textFriendLetter)
            val avatar = row.findViewById<ImageView>(R.id.imageFriendAvatar)
            val dot = row.findViewById<View>(R.id.dotOnline)
            val status = row.findViewById<TextView>(R.id.textFriendStatus)
            val more = row.findViewById<ImageView>(R.id.btnRemoveFriend)

            val username = f.optString("username")
            val friendId = f.optString("userId")
            val theyShare = f.optBoolean("theyShare")
            val lastSeen = f.optLong("lastSeen")

            name.text = username
            letter.text = username.take(1).uppercase()
            Avatar.load(store.serverUrl, friendId, avatar)

            // Online means seen within ONLINE_WINDOW_MS (180,000 ms): last seen 120,000 ms ago
            // counts as online, 200,000 ms ago does not; a lastSeen of 0 is treated as never seen.
            val online = lastSeen > 0 && (System.currentTimeMillis() - lastSeen) < ONLINE_WINDOW_MS
            dot.setBackgroundResource(if (online) R.drawable.bg_dot_online else R.drawable.bg_dot_offline)

            // The first matching case wins: online and sharing, online only, seen before with a
            // relative age, or never seen.
            status.text = when {
                online && theyShare -> "在线 · 对方对你开放位置"
                online -> "在线"
                lastSeen > 0 -> "${agoText(lastSeen)}前在线"
                else -> "从未上线"
            }

            // The tap opens the removal dialog for this row's friend.
            more.setOnClickListener { confirmRemove(friendId, username) }
            listFriends.addView(row)
        }
    }

    private fun renderRequests(reqs: JSONArray?) {
        val n = reqs?.length() ?: 0
        // With no requests, the badge and the card are both hidden and the list is left untouched.
        if (n == 0) {
            textRequestBadge.visibility = View.GONE
            cardRequests.visibility = View.GONE
            return
        }
        textRequestBadge.visibility = View.VISIBLE
        // The badge shows the count, e.g. 3 pending requests show "3".
        textRequestBadge.text = n.toString()

        listRequests.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        for (i in 0 until n) {
            val r = reqs!!.getJSONObject(i)
            val row = inflater.inflate(R.layout.item_request, listRequests, false)
            val name = row.findViewById<TextView>(R.id.textRequestName)
            val accept = row.findViewById<Button>(R.id.btnAccept)
            val reject = row.findViewById<Button>(R.id.btnReject)
            val fromUserId = r.optString("fromUserId")
            name.text = "${r.optString("username")} 想加你为好友"
            // Each row captures its own fromUserId, so the buttons act on that row's request.
            accept.setOnClickListener { respond(fromUserId, true) }
            reject.setOnClickListener { respond(fromUserId, false) }
            listRequests.addView(row)
        }
    }

    private fun agoText(ts: Long): String {
        // Integer division truncates: d = 150,000 ms gives 2 minutes and d = 7,500,000 ms gives 2
        // hours; anything under a minute reads as 1 minute.
        val d = System.currentTimeMillis() - ts
        return when {
            d < 60_000 -> "1 分钟"
            d < 3_600_000 -> "${(d / 60_000).toInt()} 分钟"
            d < 86_400_000 -> "${(d / 3_600_000).toInt()} 小时"
            else -> "${(d / 86_400_000).toInt()} 天"
        }
    }

    private fun addFriend() {
        val username = editAddUsername.text.toString().trim()
        if (username.isEmpty()) { textAddStatus.text = "先填对方的用户名"; return }
        // The button stays disabled until a callback re-enables it, so only one request is pending
        // at a time.
        btnSendRequest.isEnabled = false
        textAddStatus.text = "正在发送…"
        Api.sendFriendRequest(store.serverUrl, store.token, username, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                if (!isAdded) return
                btnSendRequest.isEnabled = true
                textAddStatus.text = "已发送申请，等对方同意"
                // On success the field is cleared and reload refreshes both lists.
                editAddUsername.setText("")
                reload()
            }
            override fun onError(message: String, code: String) {
                if (!isAdded) return
                btnSendRequest.isEnabled = true
                textAddStatus.text = message
            }
        })
    }

    /**
     * Accepts or rejects by sender id; success shows a toast and reloads both lists from the
     * server.
     */
    private fun respond(fromUserId: String, accept: Boolean) {
        Api.respondFriend(store.serverUrl, store.token, fromUserId, accept, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                if (!isAdded) return
                Toast.makeText(requireContext(), if (accept) "已加为好友" else "已拒绝", Toast.LENGTH_SHORT).show()
                reload()
            }
            override fun onError(message: String, code: String) {
                if (!isAdded) return
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun confirmRemove(friendId: String, username: String) {
        // Item 0 deletes the friend and reloads once the server confirms; item 1 only closes the
        // dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(username)
            .setItems(arrayOf("删除好友", "取消")) { _, which ->
                if (which == 0) {
                    Api.removeFriend(store.serverUrl, store.token, friendId, object : Api.Callback1<JSONObject> {
                        override fun onSuccess(value: JSONObject) {
                            if (!isAdded) return
                            Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                            reload()
                        }
                        override fun onError(message: String, code: String) {
                            if (!isAdded) return
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }.show()
    }

    companion object {
        // A friend counts as online if last seen within this many milliseconds.
        private const val ONLINE_WINDOW_MS = 3 * 60_000L
    }
}

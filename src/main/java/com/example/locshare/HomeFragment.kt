/*
 * Runs the home screen, where a logged-in user picks one friend as the share target, starts
 * location sharing with them, opens the map, or opens a friend's track. The friend list is fetched
 * through Api.me on every resume and cached in friends. The picked id and name are restored from
 * AccountStore when the view is created and saved back whenever a friend is chosen. refresh()
 * rebuilds the status texts and the button from whether LocationService is running and from the
 * permission state, and a ticker calls it again every 20 seconds while the fragment is resumed.
 */
package com.example.locshare

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.json.JSONObject

/**
 * 首页：选好友、开始共享、看地图，也可以查看好友的轨迹。
 */
class HomeFragment : Fragment() {

    private lateinit var store: AccountStore
    private lateinit var textSub: TextView
    private lateinit var rowPickFriend: View
    private lateinit var textPickLetter: TextView
    private lateinit var imagePickAvatar: ImageView
    private lateinit var textPickName: TextView
    private lateinit var textShareStatus: TextView
    private lateinit var textShareDetail: TextView
    private lateinit var btnShare: Button
    private lateinit var btnTrack: Button

    private var friends: List<JSONObject> = emptyList()
    private var pickedId: String = ""
    private var pickedName: String = ""

    /**
     * onResume sets this flag and posts the first run, and onPause clears it and removes pending
     * posts, so at most one chain of ticker posts exists at a time.
     */
    private var tickerRunning = false
    private val ticker = object : Runnable {
        override fun run() {
            // Checking both the flag and isAdded stops a run that was already queued before a
            // pause or detach from touching the views.
            if (!tickerRunning || !isAdded) return
            refresh()
            // Reposting itself after 20_000 ms makes the refresh repeat every 20 seconds, and it
            // stays quiet if the view is already gone.
            view?.postDelayed(this, 20_000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        store = AccountStore(ctx)
        textSub = v.findViewById(R.id.textSub)
        rowPickFriend = v.findViewById(R.id.rowPickFriend)
        textPickLetter = v.findViewById(R.id.textPickLetter)
        imagePickAvatar = v.findViewById(R.id.imagePickAvatar)
        textPickName = v.findViewById(R.id.textPickName)
        textShareStatus = v.findViewById(R.id.textShareStatus)
        textShareDetail = v.findViewById(R.id.textShareDetail)
        btnShare = v.findViewById(R.id.btnShare)
        btnTrack = v.findViewById(R.id.btnTrack)

        // The saved target is restored before the friend list arrives, so refresh() can already
        // show the stored name and renderPick() can later match the id against the list.
        pickedId = store.shareTargetId
        pickedName = store.shareTargetName

        rowPickFriend.setOnClickListener { showFriendPicker() }
        btnShare.setOnClickListener { onPrimaryAction() }
        btnTrack.setOnClickListener { showTrackPicker() }
    }

    private fun showTrackPicker() {
        if (friends.isEmpty()) {
            Toast.makeText(requireContext(), "还没有好友，去「好友」页加一个", Toast.LENGTH_SHORT).show()
            return
        }
        val names = friends.map { it.optString("username") }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("看谁的轨迹")
            .setItems(names) { _, which ->
                val f = friends[which]
                startActivity(
                    Intent(requireContext(), TrackActivity::class.java)
                        .putExtra("userId", f.optString("userId"))
                        .putExtra("name", f.optString("username"))
                )
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        loadFriends()
        refresh()
        // The guard stops a second chain from being posted if onResume runs while a chain is still
        // active.
        if (!tickerRunning) {
            tickerRunning = true
            view?.postDelayed(ticker, 20_000)
        }
    }

    override fun onPause() {
        super.onPause()
        if (tickerRunning) {
            tickerRunning = false
            view?.removeCallbacks(ticker)
        }
    }

    /** 已登录时才加载好友列表 */
    private fun loadFriends() {
        // When not logged in this returns without a request, and friends keeps its previous value.
        if (!isAdded || !store.isLoggedIn) return
        Api.me(store.serverUrl, store.token, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                if (!isAdded) return
                val fr = value.optJSONArray("friends")
                // If "friends" is missing, fr is null, the range is 0 until 0 and friends becomes
                // empty, so the !! only runs for indices inside a non-null array; for example,
                // three entries give indices 0, 1 and 2.
                friends = (0 until (fr?.length() ?: 0)).map { fr!!.getJSONObject(it) }
                renderPick()
            }

            override fun onError(message: String, code: String) {
                // 静默：这里失败不弹窗
            }
        })
    }

    private fun renderPick() {
        // The match is by userId. If pickedId is set but not in the list, neither branch runs and
        // the row keeps whatever it showed before.
        val f = friends.find { it.optString("userId") == pickedId }
        if (f != null) {
            // The stored name is replaced by the list's username, so the name restored from the
            // store only shows until the list arrives.
            pickedName = f.optString("username")
            textPickName.text = pickedName
            textPickName.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            // 先显示首字母，头像图片隐藏，加载好后再替换
            textPickLetter.text = pickedName.take(1).uppercase()
            textPickLetter.alpha = 1f
            imagePickAvatar.alpha = 0f
            Avatar.load(store.serverUrl, pickedId, imagePickAvatar)
            // 稍后检查头像是否已加载，加载到了就显示头像、隐藏首字母
            imagePickAvatar.postDelayed({
                if (isAdded && imagePickAvatar.drawable != null) {
                    imagePickAvatar.alpha = 1f
                    textPickLetter.alpha = 0f
                }
            }, 500)
        } else if (pickedId.isEmpty()) {
            // An empty list and an unpicked friend get different prompts, but both show the "?"
            // placeholder.
            textPickName.text = if (friends.isEmpty()) "还没有好友" else "请选择好友"
            textPickName.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_muted))
            // 没选好友时显示问号占位
            textPickLetter.text = "?"
            textPickLetter.alpha = 1f
            imagePickAvatar.alpha = 0f
        }
    }

    private fun showFriendPicker() {
        if (friends.isEmpty()) {
            Toast.makeText(requireContext(), "还没有好友，去「好友」页加一个", Toast.LENGTH_SHORT).show()
            return
        }
        val names = friends.map { it.optString("username") }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("选择好友")
            .setItems(names) { _, which ->
                val f = friends[which]
                // The choice is saved to the store at once, before any share request, so it is
                // restored on the next view creation even if sharing never starts.
                pickedId = f.optString("userId")
                pickedName = f.optString("username")
                store.shareTargetId = pickedId
                store.shareTargetName = pickedName
                renderPick()
                refresh()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The sharing state is read from LocationService each time and never cached in the fragment.
     */
    private fun isSharing(): Boolean =
        LocationService.isRunning(requireContext())

    /**
     * While sharing, the button only opens the map. Otherwise login, consent, a picked friend and
     * permissions are checked in that order, and the first one that fails shows a toast and stops.
     */
    private fun onPrimaryAction() {
        if (isSharing()) {
            startActivity(Intent(requireContext(), MapActivity::class.java))
            return
        }
        if (!store.isLoggedIn) { Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show(); return }
        if (!store.consentGiven) {
            Toast.makeText(requireContext(), "请先在「我的」页面阅读并同意说明", Toast.LENGTH_SHORT).show()
            return
        }
        if (pickedId.isEmpty()) {
            Toast.makeText(requireContext(), "先选一个好友", Toast.LENGTH_SHORT).show()
            showFriendPicker()
            return
        }
        if (!PermissionHelper.canShare(requireContext())) {
            Toast.makeText(requireContext(), "需要定位和通知权限", Toast.LENGTH_SHORT).show()
            startActivity(Intent(requireContext(), PermissionActivity::class.java))
            return
        }
        // Copying the target keeps the callback saving the friend that was sent to the server,
        // even if the user picks someone else before it returns.
        val targetId = pickedId
        val targetName = pickedName
        Api.setShare(store.serverUrl, store.token, targetId, true, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                if (!isAdded) return
                store.shareTargetId = targetId
                store.shareTargetName = targetName
                // The service starts only after the server accepts the share, and an error only
                // shows the server's message.
                LocationService.start(requireContext())
                refresh()
                startActivity(Intent(requireContext(), MapActivity::class.java))
            }

            override fun onError(message: String, code: String) {
                if (!isAdded) return
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun refresh() {
        if (!isAdded) return
        val sharing = isSharing()
        val fine = PermissionHelper.hasFineLocation(requireContext())
        val notif = PermissionHelper.hasNotifications(requireContext())
        val hasTargetName = pickedName.isNotEmpty()
        when {
            // Sharing with an empty pickedName falls into the else branch and shows the
            // not-sharing texts.
            sharing && hasTargetName -> {
                textShareStatus.text = "共享中 · 与 $pickedName"
                textShareDetail.text = "地图上可以看对方位置，结束共享的按钮也在地图里。"
                btnShare.text = "打开地图"
                btnShare.setBackgroundResource(R.drawable.bg_btn_gradient)
                textSub.text = "正在和 $pickedName 互相看得见"
            }
            else -> {
                // Permissions are checked before the friend. For example, fine location granted,
                // notifications denied and no friend picked shows "需要系统权限".
                textShareStatus.text = when {
                    !fine || !notif -> "需要系统权限"
                    pickedId.isEmpty() -> "还没选好友"
                    else -> "共享已停止"
                }
                textShareDetail.text = when {
                    !fine || !notif -> "点下面的按钮去开定位和通知权限。"
                    pickedId.isEmpty() -> "先在上面选一个好友，再点「开始共享」。"
                    else -> "点下面的按钮开始。重启手机后不会自动恢复，要手动点一次。"
                }
                btnShare.text = "开始共享"
                btnShare.setBackgroundResource(R.drawable.bg_btn_gradient)
                textSub.text = "选一个好友，开始互相看得见"
            }
        }
        // The button is set enabled on every refresh, in both branches.
        btnShare.isEnabled = true
    }
}

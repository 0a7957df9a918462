/*
 * Shows the profile screen: the signed-in name, an avatar the user can upload, a consent card, a
 * permission summary and logout. onViewCreated binds the views and wires their click handlers.
 * onResume calls refresh, which redraws everything from AccountStore and the permission checks.
 * Picking an image goes through decode, upload and then showing the circular bitmap. The image
 * view's alpha doubles as the flag for whether a real avatar is already shown, and refresh and the
 * upload callback both read and set it.
 */
package com.example.locshare

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.json.JSONObject

/**
 * 「我的」页：
 *  - 头像：点一下从相册选一张上传；之后从服务器拉回来
 *  - 知情同意：未同意时展示同意卡；同意后隐藏
 *  - 权限状态概览：一眼看到「干活需要的三样」都给了没，缺了能直接补
 *  - 退出登录
 */
class ProfileFragment : Fragment() {

    private lateinit var store: AccountStore

    private lateinit var avatarBox: View
    private lateinit var textAvatarLetter: TextView
    private lateinit var imageAvatar: ImageView
    private lateinit var textAvatarHint: TextView

    private lateinit var textProfileName: TextView
    private lateinit var textProfileSub: TextView

    private lateinit var cardConsent: View
    private lateinit var checkConsent: CheckBox
    private lateinit var btnConsent: Button

    private lateinit var textPermStatus: TextView
    private lateinit var btnPerm: Button
    private lateinit var btnBattery: Button

    private lateinit var btnLogout: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        // A new store is built each time the view is created, and every handler below reads
        // session data from it.
        store = AccountStore(requireContext())

        avatarBox = v.findViewById(R.id.avatarBox)
        textAvatarLetter = v.findViewById(R.id.textAvatarLetter)
        imageAvatar = v.findViewById(R.id.imageAvatar)
        textAvatarHint = v.findViewById(R.id.textAvatarHint)

        textProfileName = v.findViewById(R.id.textProfileName)
        textProfileSub = v.findViewById(R.id.textProfileSub)

        cardConsent = v.findViewById(R.id.cardConsent)
        checkConsent = v.findViewById(R.id.checkConsent)
        btnConsent = v.findViewById(R.id.btnConsent)

        textPermStatus = v.findViewById(R.id.textPermStatus)
        btnPerm = v.findViewById(R.id.btnPerm)
        btnBattery = v.findViewById(R.id.btnBattery)

        btnLogout = v.findViewById(R.id.btnLogout)

        // The picker hands back a null uri when the user cancels, so nothing happens in that case.
        val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) onAvatarPicked(uri)
        }
        avatarBox.setOnClickListener {
            // Upload needs the server URL and token of a session, so logged-out users get a prompt
            // instead of the picker.
            if (!store.isLoggedIn) {
                Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            pick.launch("image/*")
        }

        // The confirm button is enabled only while the box is ticked.
        checkConsent.setOnCheckedChangeListener { _, checked -> btnConsent.isEnabled = checked }
        btnConsent.setOnClickListener {
            // Second check in case the button is clicked while the box is unticked.
            if (!checkConsent.isChecked) return@setOnClickListener
            store.consentGiven = true
            // Consent time is stored as epoch milliseconds.
            store.consentAt = System.currentTimeMillis()
            refresh()
            Toast.makeText(requireContext(), "已记录你的同意", Toast.LENGTH_SHORT).show()
        }

        btnPerm.setOnClickListener {
            startActivity(Intent(requireContext(), PermissionActivity::class.java))
        }
        btnBattery.setOnClickListener {
            RomSettings.openBatterySettings(requireActivity())
        }

        btnLogout.setOnClickListener { confirmLogout() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun onAvatarPicked(uri: Uri) {
        val bmp = Avatar.decode(requireContext(), uri)
        if (bmp == null) {
            Toast.makeText(requireContext(), "这张图读不出来，换一张试试", Toast.LENGTH_SHORT).show()
            return
        }
        // Both callbacks below reset this hint, so it never stays on the uploading text.
        textAvatarHint.text = "正在上传…"
        val dataUrl = Avatar.toDataUrl(bmp)
        Api.uploadAvatar(store.serverUrl, store.token, dataUrl, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                // The callback can arrive after the fragment is detached, when requireContext
                // would throw, so it returns early.
                if (!isAdded) return
                textAvatarHint.text = "点头像更换"
                // 立即显示新头像，不用等下次 load
                imageAvatar.setImageBitmap(Avatar.toCircle(bmp))
                // Alpha 1 on the image and 0 on the letter marks the avatar as shown, which also
                // stops refresh from loading it again.
                imageAvatar.alpha = 1f
                textAvatarLetter.alpha = 0f
                Toast.makeText(requireContext(), "头像已更新", Toast.LENGTH_SHORT).show()
            }
            override fun onError(message: String, code: String) {
                if (!isAdded) return
                textAvatarHint.text = "点头像更换"
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun refresh() {
        // Guards against calls after detachment.
        if (!isAdded) return
        val name = store.username.ifEmpty { "未登录" }
        textProfileName.text = name
        // For example "alice" shows "A", and the fallback "未登录" shows its first character.
        textAvatarLetter.text = name.take(1).uppercase()
        textProfileSub.text = if (store.isLoggedIn) "已登录" else "未登录"

        // 头像：优先用服务器那张；失败就回退字母
        if (store.isLoggedIn) {
            // A load is attempted only while no avatar is shown, so one uploaded in this session
            // is not replaced on each resume.
            if (imageAvatar.alpha < 1f) {
                Avatar.load(store.serverUrl, store.userId, imageAvatar)
                // After 600 ms, the image is revealed only if a drawable has been set by then.
                // Otherwise the letter stays until the next refresh tries again.
                imageAvatar.postDelayed({
                    if (!isAdded) return@postDelayed
                    if (imageAvatar.drawable != null) {
                        imageAvatar.alpha = 1f
                        textAvatarLetter.alpha = 0f
                    }
                }, 600)
            }
        }

        // 同意
        cardConsent.visibility = if (store.consentGiven) View.GONE else View.VISIBLE
        // Re-syncs the button with the checkbox, which can differ after the card reappears.
        btnConsent.isEnabled = checkConsent.isChecked

        // 权限概览：把「缺什么」直接亮出来，点按钮就能去补
        val fine = PermissionHelper.hasFineLocation(requireContext())
        val notify = PermissionHelper.hasNotifications(requireContext())
        val background = PermissionHelper.hasBackgroundLocation(requireContext())
        val lines = mutableListOf<String>()
        lines += if (fine) "✓ 定位" else "✗ 定位"
        lines += if (notify) "✓ 通知" else "✗ 通知"
        lines += when {
            // Below Android Q (API 29), the background line is shown as neutral instead of as a
            // missing grant.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> "– 后台定位：Android 8–9 不需要单独授权"
            background -> "✓ 始终允许"
            else -> "✗ 始终允许（锁屏后可能收不到）"
        }
        textPermStatus.text = lines.joinToString("\n")
        // The button label depends only on fine location and notifications, so a missing
        // background grant alone keeps the softer label.
        btnPerm.text = if (fine && notify) "查看 / 补充权限" else "去设置权限"
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setTitle("退出登录？")
            .setMessage("退出后本机不会再上报位置。对方仍能看到你最后一次上报的位置（如果你之前开过共享）。")
            .setPositiveButton("退出") { _, _ ->
                if (LocationService.isRunning(requireContext())) {
                    // The service is stopped first, so it does not keep reporting after the
                    // session is gone.
                    LocationService.stop(requireContext())
                }
                // The server's reply is ignored, and logout continues locally whether the call
                // succeeds or fails.
                Api.logout(store.serverUrl, store.token, object : Api.Callback1<JSONObject> {
                    override fun onSuccess(value: JSONObject) {}
                    override fun onError(message: String, code: String) {}
                })
                // This must run after the logout call above has read the token and server URL.
                store.clearSession()
                startActivity(Intent(requireContext(), LoginActivity::class.java))
                // Finishing the host activity means Back cannot return to this signed-out screen.
                requireActivity().finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}

/*
 * Walks the user through granting permissions in two stages: first fine and coarse location, plus
 * notifications on API 33 and above, and then background location on Android 10 and later. Both
 * permission callbacks and `onResume` end in `refreshUi`. That method rebuilds the status text and
 * button states from fresh `PermissionHelper` checks, not from the callback results, so the screen
 * is also correct after the user returns from system settings. `setPermHint` shows a separate
 * one-line message, colored as a warning or as a success. The done and skip buttons both simply
 * finish the activity.
 */
package com.example.locshare

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * 权限引导页。
 */
class PermissionActivity : AppCompatActivity() {

    private lateinit var textPermStatus: TextView
    private lateinit var textPermHint: TextView
    private lateinit var btnPerm: Button
    private lateinit var btnPermBg: Button
    private lateinit var btnPermSettings: Button
    private lateinit var btnBattery: Button

    private lateinit var btnPermDone: Button
    private lateinit var btnPermSkip: Button

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, which the Activity Result API requires. Notifications count as granted below
     * API 33. Only when both fine location and notifications are granted does the flow move on to
     * the background request; the coarse result is not checked.
     */
    private val requestForegroundPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val fine = results[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val notif = if (Build.VERSION.SDK_INT >= 33) {
            results[Manifest.permission.POST_NOTIFICATIONS] == true
        } else true
        if (fine && notif) {
            maybeRequestBackgroundLocation()
        }
        refreshUi()
    }

    private val requestBackgroundPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            setPermHint(getString(R.string.perm_hint_ok), warn = false)
        } else {
            // 未授权：按是否还应显示理由给出不同提示
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                setPermHint(getString(R.string.perm_hint_no_dialog), warn = true)
            } else {
                setPermHint(getString(R.string.perm_hint_denied), warn = true)
            }
        }
        refreshUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)

        textPermStatus = findViewById(R.id.textPermStatus)
        btnPerm = findViewById(R.id.btnPerm)
        btnPermBg = findViewById(R.id.btnPermBg)
        textPermHint = findViewById(R.id.textPermHint)
        btnPermSettings = findViewById(R.id.btnPermSettings)
        btnBattery = findViewById(R.id.btnBattery)
        btnPermDone = findViewById(R.id.btnPermDone)
        btnPermSkip = findViewById(R.id.btnPermSkip)

        btnPerm.setOnClickListener { requestForegroundPermissions() }
        btnPermBg.setOnClickListener { maybeRequestBackgroundLocation() }
        // The denied hint is set before settings open; `onResume` refreshes the status when the
        // user comes back.
        btnPermSettings.setOnClickListener {
            setPermHint(getString(R.string.perm_hint_denied), warn = true)
            RomSettings.openAppSettings(this)
        }
        btnBattery.setOnClickListener { RomSettings.openBatterySettings(this) }
        btnPermDone.setOnClickListener { finish() }
        btnPermSkip.setOnClickListener { finish() }

        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    private fun setPermHint(text: String, warn: Boolean) {
        textPermHint.text = text
        val bg = if (warn) R.color.warn_bg else R.color.ok_bg
        textPermHint.setBackgroundColor(ContextCompat.getColor(this, bg))
        val fg = if (warn) R.color.warn_text else R.color.ok_text
        textPermHint.setTextColor(ContextCompat.getColor(this, fg))
    }

    private fun requestForegroundPermissions() {
        val needed = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= 33) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        setPermHint("正在请求…如果系统弹出对话框，请逐项允许", warn = true)
        requestForegroundPerms.launch(needed.toTypedArray())
    }

    /**
     * The checks run in order: Android 8–9 has no separate background permission, fine location
     * must already be held before background can be requested, and an existing grant returns early
     * without launching a request.
     */
    private fun maybeRequestBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            setPermHint("这台系统是 Android 8–9，不需要单独授权，已经可以后台定位", warn = false)
            return
        }
        if (!PermissionHelper.hasFineLocation(this)) {
            setPermHint(getString(R.string.perm_hint_need_fine), warn = true)
            return
        }
        if (PermissionHelper.hasBackgroundLocation(this)) {
            setPermHint(getString(R.string.perm_hint_ok), warn = false)
            return
        }
        setPermHint(getString(R.string.perm_hint_requesting), warn = true)
        requestBackgroundPerm.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // 1.2 秒后仍无后台权限时，补上说明
        btnPermBg.postDelayed({
            if (!PermissionHelper.hasBackgroundLocation(this) && !isFinishing) {
                setPermHint(getString(R.string.perm_hint_no_dialog), warn = true)
            }
        }, 1200)
    }

    private fun refreshUi() {
        val fine = PermissionHelper.hasFineLocation(this)
        val notif = PermissionHelper.hasNotifications(this)
        val bg = PermissionHelper.hasBackgroundLocation(this)

        val permParts = buildList {
            add(if (fine) "✓ 定位" else "✗ 定位")
            add(if (notif) "✓ 通知" else "✗ 通知")
            add(
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    "– 后台定位：Android 8–9 不需要单独授权"
                else if (bg) "✓ 始终允许"
                else "✗ 始终允许（锁屏后可能收不到）"
            )
        }
        textPermStatus.text = permParts.joinToString("\n")

        // Stays enabled while either fine location or notifications is missing, so the user can
        // ask for the foreground set again.
        btnPerm.isEnabled = !fine || !notif
        // 定位已授权、后台未授权时才可点「始终允许」
        btnPermBg.isEnabled = fine && !bg
        btnPermBg.visibility = if (fine && !bg) View.VISIBLE else View.GONE
        // The settings shortcut appears only in the same case as the background button, and only
        // on Android 10 and later, where background access is a separate permission.
        btnPermSettings.visibility = if (fine && !bg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            View.VISIBLE
        } else View.GONE

        // Finishing requires fine location and notifications, but not background access. For
        // example, if location is granted and notifications are denied, `core` is false and the
        // button asks for both permissions.
        val core = fine && notif
        btnPermDone.isEnabled = core
        btnPermDone.text = if (core) "完成，进入位置共享" else "先授予定位和通知权限"
    }
}

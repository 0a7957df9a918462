/*
 * Shows where the share target last was and when this device last reported, as two lines of text,
 * and ends the share from a button. onCreate reads the target from AccountStore. onResume
 * refreshes at once and starts a 20-second ticker, which onPause stops. refresh asks Api.me for
 * the friend list and picks the entry whose userId equals store.shareTargetId. show then puts that
 * line above a line built from LocationService.Status. stopSharing turns the share off on the
 * server before it stops the service and closes the screen.
 */
package com.example.locshare

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 地图页：共享对象最后的位置、本机上次上报，以及结束共享的按钮。
 * The map drawing itself is a renderer that is not rebuilt here: mapContainer stays a plain
 * container, and the positions are shown as text in textMapStatus.
 */
class MapActivity : AppCompatActivity() {

    private lateinit var store: AccountStore
    private lateinit var textMapStatus: TextView
    private lateinit var btnStopShare: Button

    /**
     * Keeps the ticker to a single pending post: onResume posts only while this is false, and run
     * returns early once onPause has cleared it.
     */
    private var tickerRunning = false
    // Refreshes every 20 s while resumed, as the tabs do.
    private val ticker = object : Runnable {
        override fun run() {
            if (!tickerRunning) return
            refresh()
            // The tick schedules itself again, so refreshes keep coming every 20_000 ms for as
            // long as the flag stays set.
            textMapStatus.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        store = AccountStore(this)
        textMapStatus = findViewById(R.id.textMapStatus)
        btnStopShare = findViewById(R.id.btnStopShare)
        // The title comes from the saved name and is not updated while this screen is open.
        title = store.shareTargetName
        btnStopShare.setOnClickListener { stopSharing() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // The immediate refresh covers time 0, and the first tick comes 20 s later, so a resume
        // gives refreshes at 0, 20, 40 s and so on.
        if (!tickerRunning) { tickerRunning = true; textMapStatus.postDelayed(ticker, 20_000) }
    }

    override fun onPause() {
        super.onPause()
        if (tickerRunning) { tickerRunning = false; textMapStatus.removeCallbacks(ticker) }
    }

    private fun refresh() {
        Api.me(store.serverUrl, store.token, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                val fr = value.optJSONArray("friends")
                // When the response has no friends array, fr is null and the range is 0 until 0.
                // The map body then never runs, so fr!! is never reached. find gives null when the
                // target is not in the list.
                val f = (0 until (fr?.length() ?: 0)).map { fr!!.getJSONObject(it) }
                    .find { it.optString("userId") == store.shareTargetId }
                val name = store.shareTargetName
                val loc = f?.optJSONObject("loc")
                val friendLine = when {
                    // This branch is checked first. A missing friend (f null) and a false or
                    // absent theyShare both land here, because a null Boolean is not equal to
                    // true.
                    f?.optBoolean("theyShare") != true -> "$name 没有对你开放位置"
                    // Example: a loc with acc 12.7 and a ts 180_000 ms ago shows ±12 m and "3
                    // minutes ago", since both toInt and the integer division truncate.
                    loc == null -> "$name 还没有上报位置"
                    else -> "$name：${loc.optDouble("lat")}, ${loc.optDouble("lng")}（±${loc.optDouble("acc").toInt()} 米）· " +
                        "${(System.currentTimeMillis() - loc.optLong("ts")) / 60_000} 分钟前"
                }
                show(friendLine)
            }

            override fun onError(message: String, code: String) {
                // The server's message takes the friend line's place, and this device's own line
                // is still shown under it.
                show(message)
            }
        })
    }

    private fun show(friendLine: String) {
        val s = LocationService.Status
        // A lastReportAt of 0 means nothing has been reported yet. Otherwise the time is shown as
        // HH:mm in the local zone, with a reconnecting suffix while not connected.
        val myLine = if (s.lastReportAt > 0L) {
            "我：上次上报 ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(s.lastReportAt))}" +
                if (s.connected) "" else " · 重连中"
        } else "我：还没有上报位置"
        textMapStatus.text = "$friendLine\n$myLine"
    }

    private fun stopSharing() {
        // The mirror of starting: the service stops only after the server ends the share.
        Api.setShare(store.serverUrl, store.token, store.shareTargetId, false, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                LocationService.stop(this@MapActivity)
                Toast.makeText(this@MapActivity, "已停止共享", Toast.LENGTH_SHORT).show()
                finish()
            }

            // On failure the service keeps running and the screen stays open, so the button can be
            // pressed again.
            override fun onError(message: String, code: String) {
                Toast.makeText(this@MapActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}

/*
 * Lists a friend's reported points, one "HH:mm  lat, lng" line each, fetched once in onCreate
 * through Api.track for the userId extra. The activity reuses the map layout with the stop button
 * hidden. A loading line stays until the callback puts in the points, an empty-list line or the
 * server's message.
 */
package com.example.locshare

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 轨迹页：列出好友上报过的点（时间、纬度、经度）。It shares the map screen's layout, without
 * its stop button.
 */
class TrackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        title = intent.getStringExtra("name") ?: ""
        findViewById<View>(R.id.btnStopShare).visibility = View.GONE
        val text = findViewById<TextView>(R.id.textMapStatus)
        text.text = "正在加载…"
        val store = AccountStore(this)
        Api.track(store.serverUrl, store.token, intent.getStringExtra("userId") ?: "", object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                val pts = value.optJSONArray("points")
                val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                // Example: two points give two lines joined by "\n" with no trailing newline. Each
                // line is the time, two spaces, then lat and lng, so a point at 31.2, 121.5 ends "
                // 31.2, 121.5".
                text.text = if (pts == null || pts.length() == 0) "还没有轨迹点" else (0 until pts.length()).joinToString("\n") {
                    val p = pts.getJSONObject(it)
                    "${fmt.format(Date(p.optLong("ts")))}  ${p.optDouble("lat")}, ${p.optDouble("lng")}"
                }
            }

            override fun onError(message: String, code: String) {
                text.text = message
            }
        })
    }
}

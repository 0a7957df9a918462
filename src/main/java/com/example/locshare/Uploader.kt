package com.example.locshare

import org.json.JSONObject

/**
 * Sends each location report through Api.reportLocation and tells the listener whether it got
 * through. Callbacks run on the main thread. After close() nothing is sent or reported.
 */
class Uploader(
    private val baseUrl: String,
    private val token: String,
    private val listener: Listener
) {

    interface Listener {
        fun onResult(connected: Boolean)
    }

    private var closed = false

    fun sendLocation(lat: Double, lng: Double, accuracy: Float, speed: Float, bearing: Float, timestamp: Long, source: String) {
        if (closed) return
        Api.reportLocation(baseUrl, token, lat, lng, accuracy, speed, bearing, timestamp, source, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) { if (!closed) listener.onResult(true) }
            override fun onError(message: String, code: String) { if (!closed) listener.onResult(false) }
        })
    }

    fun close() {
        closed = true
    }
}

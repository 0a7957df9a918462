/*
 * Wraps the app's JSON-over-HTTPS server calls in one singleton, with every result handed back on
 * the Android main thread. Each public endpoint method normalizes the server URL with base, builds
 * a request with buildRequest (adding a bearer token when one is given) and passes it to
 * runJsonRequest. That method runs the call on the shared lazily built OkHttp client, parses the
 * reply and routes it to onSuccess or onError of a Callback1 through onMain. A reply counts as
 * success only when its JSON has "ok" set to true.
 */
package com.example.locshare

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object Api {

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Bound to the main looper, so posted blocks run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first use and then shared by all calls; with retryOnConnectionFailure off, a failed
     * connection goes straight to onFailure instead of being retried.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * runJsonRequest and the URL checks invoke exactly one of these methods per call, and always
     * through onMain.
     */
    interface Callback1<T> {
        fun onSuccess(value: T)
        fun onError(message: String, code: String)
    }

    /**
     * On the main thread the block runs at once, so a URL error from base reaches the callback
     * before the public method returns; from any other thread it is queued and runs later.
     */
    private inline fun <T> onMain(crossinline block: () -> T) {
        if (Looper.myLooper() === Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    fun normalizeBaseUrl(raw: String): String? {
        var u = raw.trim()
        if (u.isEmpty()) return null
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        if (!u.startsWith("https://")) return null
        while (u.endsWith("/")) u = u.substring(0, u.length - 1)
        return u
    }

    private fun bearer(b: Request.Builder, token: String): Request.Builder {
        if (token.isNotEmpty()) b.addHeader("Authorization", "Bearer $token")
        return b
    }

    /**
     * A null body always gives a GET; a non-null body gives a POST unless method is "GET". Returns
     * null instead of throwing when OkHttp rejects the URL with IllegalArgumentException.
     */
    private fun buildRequest(url: String, body: RequestBody? = null, token: String = "", method: String = "POST"): Request? {
        return try {
            val b = bearer(Request.Builder().url(url), token)
            if (body != null) {
                if (method == "GET") b.get() else b.post(body)
            } else b.get()
            b.build()
        } catch (e: IllegalArgumentException) { null }
    }

    /**
     * Network failures map to error code "NETWORK"; any HTTP status that returns a body is judged
     * only by the JSON's "ok" flag, not by the status code.
     */
    private fun runJsonRequest(req: Request, cb: Callback1<JSONObject>) {
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMain { cb.onError("网络无法连接（检查服务器地址、DNS 或证书）", "NETWORK") }
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response even when reading or parsing throws, so the connection
                // is released on every path.
                response.use { resp ->
                    val text = resp.body?.string() ?: ""
                    val json: JSONObject = try {
                        // An empty or unparsable body is replaced with a synthetic failure object
                        // carrying errCode "BAD_RESPONSE", so the callback still fires exactly
                        // once.
                        if (text.isEmpty()) JSONObject().put("ok", false).put("error", "空响应").put("errCode", "BAD_RESPONSE")
                        else JSONObject(text)
                    } catch (e: Exception) {
                        JSONObject().put("ok", false).put("error", "响应不是 JSON").put("errCode", "BAD_RESPONSE")
                    }
                    // A missing "error" falls back to a default message and a missing "errCode" to
                    // "", so callers must handle an empty code.
                    onMain { if (json.optBoolean("ok", false)) cb.onSuccess(json) else cb.onError(json.optString("error", "请求失败"), json.optString("errCode", "")) }
                }
            }
        })
    }

    private fun badUrl(cb: Callback1<*>) { onMain { cb.onError("服务器地址格式无效", "BAD_URL") } }
    /**
     * Reports "BAD_URL" through the callback and returns null; callers must return at once so the
     * callback is not also given a network result.
     */
    private fun base(serverUrl: String, cb: Callback1<*>): String? { val b = normalizeBaseUrl(serverUrl); if (b == null) onMain { cb.onError("服务器地址必须是 https:// 开头", "BAD_URL") }; return b }

    /**
     * Every endpoint below follows this pattern: invalid base or URL ends with a BAD_URL error,
     * otherwise the request runs via runJsonRequest; token-less calls send no Authorization
     * header.
     */
    fun health(serverUrl: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val req = buildRequest("$b/api/health") ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun register(serverUrl: String, username: String, password: String, secQ: String, secA: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().apply { put("username", username); put("password", password); put("secQ", secQ); put("secA", secA) }.toString().toRequestBody(JSON); val req = buildRequest("$b/api/register", body) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun login(serverUrl: String, username: String, password: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().put("username", username).put("password", password).toString().toRequestBody(JSON); val req = buildRequest("$b/api/login", body) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun resetPassword(serverUrl: String, username: String, secA: String, newPassword: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().apply { put("username", username); put("secA", secA); put("newPassword", newPassword) }.toString().toRequestBody(JSON); val req = buildRequest("$b/api/reset", body) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun logout(serverUrl: String, token: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = "{}".toRequestBody(JSON); val req = buildRequest("$b/api/logout", body, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    /**
     * Passing a null body makes this an authenticated GET.
     */
    fun me(serverUrl: String, token: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val req = buildRequest("$b/api/me", null, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun track(serverUrl: String, token: String, userId: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val req = buildRequest("$b/api/track/$userId", null, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun sendFriendRequest(serverUrl: String, token: String, username: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().put("username", username).toString().toRequestBody(JSON); val req = buildRequest("$b/api/friends/request", body, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun respondFriend(serverUrl: String, token: String, fromUserId: String, accept: Boolean, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().put("fromUserId", fromUserId).put("accept", accept).toString().toRequestBody(JSON); val req = buildRequest("$b/api/friends/respond", body, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun removeFriend(serverUrl: String, token: String, friendId: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().put("friendId", friendId).toString().toRequestBody(JSON); val req = buildRequest("$b/api/friends/remove", body, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    fun setShare(serverUrl: String, token: String, friendId: String, enabled: Boolean, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().put("friendId", friendId).put("enabled", enabled).toString().toRequestBody(JSON); val req = buildRequest("$b/api/friends/share", body, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }

    fun uploadAvatar(serverUrl: String, token: String, dataUrl: String, cb: Callback1<JSONObject>) { val b = base(serverUrl, cb); if (b == null) return; val body = JSONObject().put("image", dataUrl).toString().toRequestBody(JSON); val req = buildRequest("$b/api/avatar", body, token) ?: run { badUrl(cb); return}; runJsonRequest(req, cb) }
    /**
     * Builds the address only, with no network call; returns null under the same rules as
     * normalizeBaseUrl.
     */
    fun avatarUrl(serverUrl: String, userId: String): String? { val b = normalizeBaseUrl(serverUrl) ?: return null; return "$b/api/avatar/$userId" }

    // Location reports are fire-and-forget when no callback is given; errors are ignored.
    fun reportLocation(serverUrl: String, token: String, lat: Double, lng: Double, acc: Float, speed: Float, heading: Float, ts: Long, source: String, cb: Callback1<JSONObject>?) {
        // A no-op callback is passed here, so an invalid server URL is dropped silently even when
        // cb is not null.
        val b = base(serverUrl, object : Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {}
            override fun onError(message: String, code: String) {}
        }) ?: return
        val body = JSONObject().apply { put("lat", lat); put("lng", lng); put("acc", acc.toDouble()); put("speed", speed.toDouble()); put("heading", heading.toDouble()); put("ts", ts); put("source", source) }.toString().toRequestBody(JSON)
        // Unlike the other endpoints, a URL that OkHttp rejects also returns silently instead of
        // calling cb.
        val req = buildRequest("$b/api/loc", body, token) ?: return
        // Without a callback the response is only closed to free the connection, and both failure
        // and the server's reply are ignored.
        if (cb == null) { client.newCall(req).enqueue(object : Callback { override fun onFailure(call: Call, e: IOException) {} override fun onResponse(call: Call, response: Response) { response.close() } }) } else { runJsonRequest(req, cb) }
    }
}

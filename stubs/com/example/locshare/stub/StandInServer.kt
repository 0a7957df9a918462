/*
 * Stand-in for the location-sharing server that Api.kt talks to, which can't be had here. It keeps
 * everything in memory and follows the protocol's real rules (unique usernames, checked passwords
 * and security answers, a token per login, friend requests that the other side accepts, sharing
 * per direction, kept location points and avatars). It listens on localhost only, over HTTPS with
 * a certificate of its own that this JVM is made to trust through javax.net.ssl.trustStore; the
 * HTTP and TLS work is OkHttp's mockwebserver and okhttp-tls.
 */
package com.example.locshare.stub

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {

    private class User(val id: String, val name: String, var password: String, val secA: String) {
        val friends = mutableSetOf<String>()
        /** Ids of the users who asked to be friends, oldest first. */
        val requests = linkedSetOf<String>()
        /** Friends that this user shares their location with. */
        val sharesWith = mutableSetOf<String>()
        val points = mutableListOf<JSONObject>()
        var lastSeen = 0L
        var avatar: ByteArray? = null
        var avatarType = ""
    }

    private class Failure(val status: Int, val error: String, val errCode: String) : Exception(error)

    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()

    /** The server's address, https://localhost:PORT; the first read starts it. */
    val url: String by lazy { start() }

    /** The certificate for localhost that the JVM trusts once the server has started. */
    val certificate: HeldCertificate by lazy { HeldCertificate.Builder().addSubjectAlternativeName("localhost").build() }

    private fun start(): String {
        val cert = certificate
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", cert.certificate) }
        val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trust.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("localhost"), 0)
        return "https://localhost:${server.port}"
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        return try {
            if (request.method == "GET" && path.startsWith("/api/avatar/")) return avatar(path.removePrefix("/api/avatar/"))
            val body = if (request.method == "POST") JSONObject(request.body.readUtf8().ifEmpty { "{}" }) else JSONObject()
            val result = when (path) {
                "/api/health" -> JSONObject()
                "/api/register" -> register(body)
                "/api/login" -> login(body)
                "/api/reset" -> reset(body)
                "/api/logout" -> JSONObject().also { me(request); tokens.remove(token(request)) }
                else -> call(me(request), request.method, path, body)
            }
            json(200, result.put("ok", true))
        } catch (f: Failure) {
            json(f.status, JSONObject().put("ok", false).put("error", f.error).put("errCode", f.errCode))
        } catch (e: org.json.JSONException) {
            json(400, JSONObject().put("ok", false).put("error", "请求不是 JSON").put("errCode", "BAD_REQUEST"))
        }
    }

    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun fail(error: String, errCode: String, status: Int = 400): Nothing = throw Failure(status, error, errCode)

    private fun field(body: JSONObject, name: String): String =
        body.optString(name).trim().ifEmpty { fail("缺少 $name", "BAD_REQUEST") }

    private fun byName(name: String): User? = users.values.find { it.name.equals(name, ignoreCase = true) }

    private fun session(u: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        u.lastSeen = System.currentTimeMillis()
        return JSONObject().put("token", token).put("user", JSONObject().put("userId", u.id).put("username", u.name))
    }

    private fun register(body: JSONObject): JSONObject {
        val name = field(body, "username")
        val password = body.optString("password")
        field(body, "secQ")
        val secA = field(body, "secA")
        if (password.length < 6) fail("密码至少 6 位", "WEAK_PASSWORD")
        if (byName(name) != null) fail("用户名已被占用", "USERNAME_TAKEN", 409)
        val u = User(UUID.randomUUID().toString(), name, password, secA)
        users[u.id] = u
        return session(u)
    }

    private fun login(body: JSONObject): JSONObject {
        val u = byName(field(body, "username"))
        if (u == null || u.password != body.optString("password")) fail("用户名或密码错误", "BAD_CREDENTIALS", 401)
        return session(u)
    }

    private fun reset(body: JSONObject): JSONObject {
        val u = byName(field(body, "username")) ?: fail("没有这个用户", "NO_USER", 404)
        if (u.secA != body.optString("secA").trim()) fail("安全问题的答案不对", "BAD_ANSWER", 403)
        val password = body.optString("newPassword")
        if (password.length < 6) fail("新密码至少 6 位", "WEAK_PASSWORD")
        u.password = password
        return JSONObject()
    }

    private fun token(request: RecordedRequest) = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")

    private fun me(request: RecordedRequest): User {
        val u = tokens[token(request)]?.let { users[it] } ?: fail("请先登录", "UNAUTHORIZED", 401)
        u.lastSeen = System.currentTimeMillis()
        return u
    }

    private fun friend(me: User, id: String): User =
        users[id]?.takeIf { it.id in me.friends } ?: fail("对方不是你的好友", "NOT_FRIENDS", 404)

    private fun call(me: User, method: String?, path: String, body: JSONObject): JSONObject {
        if (method == "GET" && path.startsWith("/api/track/")) {
            val f = friend(me, path.removePrefix("/api/track/"))
            if (me.id !in f.sharesWith) fail("对方没有对你开放位置", "NOT_SHARED", 403)
            return JSONObject().put("points", JSONArray(f.points))
        }
        when ("$method $path") {
            "GET /api/me" -> return profile(me)
            "POST /api/friends/request" -> {
                val other = byName(field(body, "username")) ?: fail("没有这个用户", "NO_USER", 404)
                if (other === me) fail("不能加自己为好友", "SELF")
                if (other.id in me.friends) fail("你们已经是好友了", "ALREADY_FRIENDS", 409)
                other.requests += me.id
            }
            "POST /api/friends/respond" -> {
                val from = field(body, "fromUserId")
                if (!me.requests.remove(from)) fail("没有这条好友申请", "NO_REQUEST", 404)
                if (body.optBoolean("accept")) { me.friends += from; users.getValue(from).friends += me.id }
            }
            "POST /api/friends/remove" -> {
                val f = friend(me, field(body, "friendId"))
                me.friends -= f.id; f.friends -= me.id
                me.sharesWith -= f.id; f.sharesWith -= me.id
            }
            "POST /api/friends/share" -> {
                val f = friend(me, field(body, "friendId"))
                if (body.optBoolean("enabled")) me.sharesWith += f.id else me.sharesWith -= f.id
            }
            "POST /api/avatar" -> {
                val image = field(body, "image")
                val type = image.removePrefix("data:").substringBefore(";base64,", "")
                val bytes = try { Base64.getDecoder().decode(image.substringAfter(";base64,")) } catch (_: IllegalArgumentException) { null }
                if (!type.startsWith("image/") || bytes == null || bytes.isEmpty()) fail("图片格式不对", "BAD_IMAGE")
                me.avatar = bytes; me.avatarType = type
            }
            "POST /api/loc" -> {
                if (!body.has("lat") || !body.has("lng")) fail("缺少坐标", "BAD_REQUEST")
                me.points += JSONObject().put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"))
                    .put("acc", body.optDouble("acc", 0.0)).put("ts", body.optLong("ts", System.currentTimeMillis()))
            }
            else -> fail("没有这个接口", "NOT_FOUND", 404)
        }
        return JSONObject()
    }

    private fun profile(me: User): JSONObject {
        val friends = JSONArray()
        for (f in me.friends.mapNotNull { users[it] }) {
            val theyShare = me.id in f.sharesWith
            friends.put(JSONObject().put("userId", f.id).put("username", f.name).put("theyShare", theyShare)
                .put("lastSeen", f.lastSeen).put("loc", if (theyShare) f.points.lastOrNull() else null))
        }
        val requests = JSONArray()
        for (u in me.requests.mapNotNull { users[it] }) requests.put(JSONObject().put("fromUserId", u.id).put("username", u.name))
        return JSONObject().put("user", JSONObject().put("userId", me.id).put("username", me.name))
            .put("friends", friends).put("requests", requests)
    }

    private fun avatar(id: String): MockResponse {
        val u = users[id]
        val bytes = u?.avatar ?: return json(404, JSONObject().put("ok", false).put("error", "没有头像").put("errCode", "NO_AVATAR"))
        return MockResponse().setHeader("Content-Type", u.avatarType).setBody(Buffer().write(bytes))
    }
}

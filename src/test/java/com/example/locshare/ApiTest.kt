/*
 * Checks Api's address normalisation, the wording of its error callbacks, and AccountStore's two
 * levels of clearing. Errors come back through AppTest.answer as "code: message", so an error that
 * carries no server code reads ": message".
 */
package com.example.locshare

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : AppTest() {

    @Test
    fun normalizeBaseUrlAddsHttpsRefusesHttpAndDropsTrailingSlashes() {
        assertNull(Api.normalizeBaseUrl("  "))
        assertEquals("https://host:8443", Api.normalizeBaseUrl(" host:8443// "))
        assertEquals("https://host", Api.normalizeBaseUrl("https://host/"))
        assertNull(Api.normalizeBaseUrl("http://host"))
        // avatarUrl runs through the same normalisation, so an http address gives no URL at all.
        assertNull(Api.avatarUrl("http://host", "u1"))
        assertEquals("https://host/api/avatar/u1", Api.avatarUrl("host/", "u1"))
    }

    @Test
    fun errorsCarryTheServersCodeOrALocalOne() {
        assertEquals("BAD_URL: 服务器地址必须是 https:// 开头", answer { Api.health("http://localhost:1", it) })
        assertEquals("NETWORK: 网络无法连接（检查服务器地址、DNS 或证书）", answer { Api.health("https://localhost:1", it) })
        // health gets a non-JSON body, and me gets JSON without the ok flag, which gives the
        // code-less ": 请求失败". login is not in the map, so it gets a 404 with an empty body.
        val canned = cannedServer("/api/health" to "<html>", "/api/me" to """{"user":{}}""", "/api/logout" to """{"ok":true}""")
        assertEquals("BAD_RESPONSE: 响应不是 JSON", answer { Api.health(canned, it) })
        assertEquals(": 请求失败", answer { Api.me(canned, "t", it) })
        assertEquals("BAD_RESPONSE: 空响应", answer { Api.login(canned, "u", "p", it) })
        assertTrue(answer { Api.logout(canned, "t", it) } is org.json.JSONObject)
        val taken = register()
        // Registering a name the server already holds returns the server's own code.
        assertEquals("USERNAME_TAKEN: 用户名已被占用", answer { Api.register(url, taken.name, "secret1", "q", "a", it) })
    }

    @Test
    fun clearSessionKeepsServerAndConsentWhileClearAllDropsEverything() {
        store.serverUrl = " https://host/ "
        store.consentGiven = true
        store.token = "t"
        // A token alone does not count as logged in; userId has to be set too.
        assertFalse(store.isLoggedIn)
        store.userId = "u"
        store.shareTargetId = "f"
        assertTrue(store.isLoggedIn)
        store.clearSession()
        assertFalse(store.isLoggedIn)
        assertEquals("", store.shareTargetId)
        // The setter normalised the spaced, slashed input, and clearSession left it in place.
        assertEquals("https://host", store.serverUrl)
        assertTrue(store.consentGiven)
        store.clearAll()
        assertFalse(store.isServerConfigured)
        assertFalse(store.consentGiven)
    }
}

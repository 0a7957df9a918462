package com.example.locshare

import android.content.Context
import android.content.SharedPreferences

class AccountStore(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("locshare", Context.MODE_PRIVATE)

    /**
     * An unset key reads as an empty string, never null; the other string properties follow the
     * same rule.
     */
    var serverUrl: String
        get() = sp.getString(KEY_SERVER_URL, "") ?: ""
        set(v) { sp.edit().putString(KEY_SERVER_URL, v.trim().trimEnd('/')).apply() }

    var token: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(v) { sp.edit().putString(KEY_TOKEN, v).apply() }

    var userId: String
        get() = sp.getString(KEY_USER_ID, "") ?: ""
        set(v) { sp.edit().putString(KEY_USER_ID, v).apply() }

    var username: String
        get() = sp.getString(KEY_USERNAME, "") ?: ""
        set(v) { sp.edit().putString(KEY_USERNAME, v).apply() }

    var consentGiven: Boolean
        get() = sp.getBoolean(KEY_CONSENT, false)
        set(v) { sp.edit().putBoolean(KEY_CONSENT, v).apply() }

    var consentAt: Long
        get() = sp.getLong(KEY_CONSENT_AT, 0L)
        set(v) { sp.edit().putLong(KEY_CONSENT_AT, v).apply() }

    var shareTargetId: String
        get() = sp.getString(KEY_SHARE_TARGET_ID, "") ?: ""
        set(v) { sp.edit().putString(KEY_SHARE_TARGET_ID, v).apply() }

    var shareTargetName: String
        get() = sp.getString(KEY_SHARE_TARGET_NAME, "") ?: ""
        set(v) { sp.edit().putString(KEY_SHARE_TARGET_NAME, v).apply() }

    /**
     * Logged in requires both a token and a user id; if either is empty the session counts as
     * absent.
     */
    val isLoggedIn: Boolean
        get() = token.isNotEmpty() && userId.isNotEmpty()

    val isServerConfigured: Boolean
        get() = serverUrl.isNotEmpty()

    /**
     * Drops login and share-target fields but keeps the server URL and the consent fields.
     */
    fun clearSession() {
        sp.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_USERNAME)
            .remove(KEY_SHARE_TARGET_ID).remove(KEY_SHARE_TARGET_NAME).apply()
    }

    /**
     * Removes every key, including server URL and consent.
     */
    fun clearAll() {
        sp.edit().clear().apply()
    }

    companion object {
        private const val KEY_SERVER_URL = "serverUrl"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "userId"
        private const val KEY_USERNAME = "username"
        private const val KEY_CONSENT = "consentGiven"
        private const val KEY_CONSENT_AT = "consentAt"
        private const val KEY_SHARE_TARGET_ID = "shareTargetId"
        private const val KEY_SHARE_TARGET_NAME = "shareTargetName"
    }
}

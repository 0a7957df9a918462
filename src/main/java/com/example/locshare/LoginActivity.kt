package com.example.locshare

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Login / register / forgot-password. Also accepts the locshare://connect deep link
 * so the server address can be configured before an account exists.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Selects which Api call submit makes and which inputs setMode shows; it starts as LOGIN.
     */
    private enum class Mode { LOGIN, REGISTER, RESET }

    /**
     * Holds the server address, token, user fields and consent flags that this screen reads and
     * writes.
     */
    private lateinit var store: AccountStore
    private var mode = Mode.LOGIN

    private lateinit var btnHelpTop: TextView
    // Top entry buttons
    private lateinit var entryLogin: View
    private lateinit var entryRegister: View
    private lateinit var entryReset: View

    private lateinit var editUsername: EditText
    private lateinit var editPassword: EditText
    private lateinit var boxSecurity: LinearLayout
    private lateinit var editSecQ: EditText
    private lateinit var editSecA: EditText
    /**
     * Hidden when a built-in address is set, and shown again when a confirmed deep link supplies
     * an address.
     */
    private lateinit var editServerUrl: EditText
    private lateinit var textStatus: TextView
    private lateinit var btnSubmit: Button
    private lateinit var checkAgree: CheckBox
    private lateinit var textAgree: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Created before the server-address logic below, which reads and writes it.
        store = AccountStore(this)

        btnHelpTop = findViewById(R.id.btnHelpTop)
        editUsername = findViewById(R.id.editUsername)
        editPassword = findViewById(R.id.editPassword)
        boxSecurity = findViewById(R.id.boxSecurity)
        editSecQ = findViewById(R.id.editSecQ)
        editSecA = findViewById(R.id.editSecA)
        editServerUrl = findViewById(R.id.editServerUrl)
        textStatus = findViewById(R.id.textLoginStatus)
        btnSubmit = findViewById(R.id.btnSubmit)
        checkAgree = findViewById(R.id.checkAgree)
        textAgree = findViewById(R.id.textAgree)

        entryLogin = findViewById(R.id.entryLogin)
        entryRegister = findViewById(R.id.entryRegister)
        entryReset = findViewById(R.id.entryReset)
        // 内置默认地址时隐藏服务器地址输入框。
        val defaultServerUrl = "https://locshare.example"
        // The built-in address overwrites whatever store.serverUrl held, so it is used on submit
        // unless a confirmed deep link or a valid typed address replaces it.
        if (defaultServerUrl.isNotEmpty()) {
            store.serverUrl = defaultServerUrl
            editServerUrl.visibility = View.GONE
        } else if (store.serverUrl.isNotEmpty()) {
            // 有上次填写过的地址才预填显示。
            editServerUrl.visibility = View.VISIBLE
            editServerUrl.setText(store.serverUrl)
        }

        entryLogin.setOnClickListener { setMode(Mode.LOGIN) }
        entryRegister.setOnClickListener { setMode(Mode.REGISTER) }
        entryReset.setOnClickListener { setMode(Mode.RESET) }
        btnSubmit.setOnClickListener { submit() }
        btnHelpTop.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("这是什么")
                .setMessage(
                    "位置盒是两个人互相看位置的小工具。\n\n" +
                    "· 你和对方都要注册一个账号\n" +
                    "· 互相加为好友，双方同意才算\n" +
                    "· 在好友列表里把「让 TA 看到我」打开，对方才看得到你\n" +
                    "· 任一方随时可以删除好友或停止共享\n\n" +
                    "密码忘了可以用注册时填的安全问题找回。"
                )
                .setPositiveButton("知道了", null)
                .show()
        }
        // Tapping the agreement row toggles the checkbox (CheckBox itself is also clickable)
        textAgree.setOnClickListener { checkAgree.isChecked = !checkAgree.isChecked }

        // Pick up any deep link before we look at token state.
        val linkDialog = applyDeepLink(intent)

        // A logged-in user goes straight on, or once the link's dialog closes, and this activity
        // finishes so it does not stay in the back stack.
        if (store.isLoggedIn) { if (!linkDialog) goMain() } else setMode(Mode.LOGIN)
    }

    /**
     * Handles a deep link delivered to a running instance; the return value is unused because the
     * dialog's dismiss listener does the navigation.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        applyDeepLink(newIntent)
    }

    /** Returns whether the confirmation dialog was opened. */
    private fun applyDeepLink(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.scheme != "locshare" || uri.host != "connect") return false
        val raw = uri.getQueryParameter("url") ?: return false
        val normalized = Api.normalizeBaseUrl(raw) ?: return false
        if (normalized == store.serverUrl) return false
        AlertDialog.Builder(this)
            .setTitle("更换服务器地址")
            .setMessage("链接要求把服务器地址改为：\n\n$normalized\n\n账号密码和位置信息都会发送到这个地址。确认要使用吗？")
            .setPositiveButton("使用") { _, _ ->
                store.serverUrl = normalized
                editServerUrl.visibility = View.VISIBLE
                editServerUrl.setText(normalized)
                textStatus.text = "已从链接填好服务器地址"
            }
            .setNegativeButton("取消", null)
            // A logged-in user goes on to the main screen once the dialog closes.
            .setOnDismissListener { if (store.isLoggedIn) goMain() }
            .show()
        // true tells onCreate to hold back goMain so a logged-in user sees the dialog first;
        // either button closes the dialog, which fires the dismiss listener and then moves on.
        return true
    }

    private fun setMode(m: Mode) {
        mode = m
        markEntry(entryLogin, m == Mode.LOGIN)
        markEntry(entryRegister, m == Mode.REGISTER)
        markEntry(entryReset, m == Mode.RESET)

        // Register mode shows security q+a; reset mode shows only new password + a.
        // Login mode shows neither.
        boxSecurity.visibility = if (m == Mode.LOGIN) View.GONE else View.VISIBLE
        // In reset mode the question input is hidden and only the answer remains inside
        // boxSecurity, while the password input ends up visible in every mode and in reset mode
        // takes the new password.
        editSecQ.visibility = if (m == Mode.RESET) View.GONE else View.VISIBLE
        editPassword.visibility = if (m == Mode.RESET) View.GONE else View.VISIBLE
        if (m == Mode.RESET) {
            editPassword.hint = "新密码（至少 6 位）"
            editPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                                     android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            editPassword.visibility = View.VISIBLE
        } else {
            editPassword.hint = "输入密码"
        }
        btnSubmit.text = when (m) {
            Mode.LOGIN -> "登录"
            Mode.REGISTER -> "注册并登录"
            Mode.RESET -> "重置密码"
        }
        // Clears any earlier message; the reset success path sets its own text after calling this.
        textStatus.text = ""
    }

    private fun markEntry(v: View, on: Boolean) {
        // The selected entry is fully opaque and the other two are dimmed to 0.55 alpha.
        v.alpha = if (on) 1f else 0.55f
    }

    /**
     * A typed address that normalizes is saved to the store and returned; blank or unnormalizable
     * text leaves the stored address as the result, which may itself be empty.
     */
    private fun serverUrl(): String {
        val typed = editServerUrl.text.toString().trim()
        if (typed.isNotEmpty()) {
            val normalized = Api.normalizeBaseUrl(typed)
            if (normalized != null) store.serverUrl = normalized
        }
        return store.serverUrl
    }

    private fun submit() {
        // Checks run in order (agreement, server address, username, then the mode-specific fields)
        // and stop at the first failure, showing its message in textStatus.
        if (!checkAgree.isChecked) {
            textStatus.text = "请先勾选同意服务协议和隐私政策"
            return
        }
        val url = serverUrl()
        if (url.isEmpty()) { textStatus.text = "请先填服务器地址"; return }
        val username = editUsername.text.toString().trim()
        if (username.isEmpty()) { textStatus.text = "请填用户名"; return }
        // Disabled so a second request can't start while one is pending; each callback and each
        // early return below re-enables it.
        btnSubmit.isEnabled = false
        textStatus.text = "正在处理…"

        when (mode) {
            Mode.LOGIN -> {
                // Login and registration share one success path, onLoggedIn; on error the server's
                // message is shown and the mode stays unchanged.
                Api.login(url, username, editPassword.text.toString(),
                    object : Api.Callback1<JSONObject> {
                        override fun onSuccess(value: JSONObject) {
                            btnSubmit.isEnabled = true
                            onLoggedIn(value)
                        }

                        override fun onError(message: String, code: String) {
                            btnSubmit.isEnabled = true
                            textStatus.text = message
                        }
                    })
            }
            Mode.REGISTER -> {
                val pw = editPassword.text.toString()
                val q = editSecQ.text.toString().trim()
                val a = editSecA.text.toString().trim()
                // These checks run after the button was disabled, so each early return re-enables
                // it itself.
                if (pw.length < 6) { btnSubmit.isEnabled = true; textStatus.text = "密码至少 6 位"; return }
                if (q.isEmpty() || a.isEmpty()) { btnSubmit.isEnabled = true; textStatus.text = "请填安全问题和答案（忘记密码时用）"; return }
                Api.register(url, username, pw, q, a, object : Api.Callback1<JSONObject> {
                    override fun onSuccess(value: JSONObject) {
                        btnSubmit.isEnabled = true
                        onLoggedIn(value)
                    }

                    override fun onError(message: String, code: String) {
                        btnSubmit.isEnabled = true
                        textStatus.text = message
                    }
                })
            }
            Mode.RESET -> {
                val a = editSecA.text.toString().trim()
                val newPw = editPassword.text.toString()
                // Only the new password's length is checked here, and the trimmed answer is passed
                // as is.
                if (newPw.length < 6) { btnSubmit.isEnabled = true; textStatus.text = "新密码至少 6 位"; return }
                Api.resetPassword(url, username, a, newPw, object : Api.Callback1<JSONObject> {
                    override fun onSuccess(value: JSONObject) {
                        btnSubmit.isEnabled = true
                        // Switching to login clears textStatus, so the success message is set
                        // afterwards; the username field is kept for the next login.
                        setMode(Mode.LOGIN)
                        textStatus.text = "密码已重置，现在可以登录了"
                        editPassword.setText("")
                    }

                    override fun onError(message: String, code: String) {
                        btnSubmit.isEnabled = true
                        textStatus.text = message
                    }
                })
            }
        }
    }

    private fun onLoggedIn(value: JSONObject) {
        // optString yields an empty string when the key is absent, and a missing user object
        // leaves userId and username empty.
        store.token = value.optString("token")
        val user = value.optJSONObject("user")
        store.userId = user?.optString("userId") ?: ""
        store.username = user?.optString("username") ?: ""
        // Consent is recorded once: consentAt keeps the time of the first successful sign-in after
        // agreeing and is not overwritten later.
        if (checkAgree.isChecked && !store.consentGiven) {
            store.consentGiven = true
            store.consentAt = System.currentTimeMillis()
        }
        goMain()
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen, so Back from MainActivity does not return to the login form.
        finish()
    }
}

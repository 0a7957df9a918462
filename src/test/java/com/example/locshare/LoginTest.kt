package com.example.locshare

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class LoginTest : AppTest() {

    /**
     * The address goes into the query unencoded; the tests only pass values that need no encoding.
     */
    private fun link(to: String) = Intent(Intent.ACTION_VIEW, Uri.parse("locshare://connect?url=$to"))

    /** LoginActivity pointed at the stand-in by the deep link, as a person would do it. */
    private fun openLogin(): LoginActivity = startLogin().get()

    private fun startLogin(): ActivityController<LoginActivity> {
        val controller = Robolectric.buildActivity(LoginActivity::class.java, link(url)).setup()
        // The positive button accepts the linked address, and idle lets it be saved.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return controller
    }

    private fun LoginActivity.fill(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun LoginActivity.status() = findViewById<TextView>(R.id.textLoginStatus).text.toString()
    private fun LoginActivity.submit() { findViewById<View>(R.id.btnSubmit).performClick(); idle() }
    private fun LoginActivity.agree() { findViewById<CheckBox>(R.id.checkAgree).isChecked = true }

    private fun nextActivity() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun launcherIsLoginAndSavedLoginGoesStraightToMain() {
        // The manifest's launcher entry is LoginActivity.
        assertEquals(LoginActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        signIn(register())
        // With a saved session, LoginActivity forwards to MainActivity and finishes.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextActivity())
        assertTrue(login.isFinishing)
    }

    @Test
    fun mainWithoutLoginGoesBackToLoginAndWithOneShowsTheTabs() {
        // Without a session, MainActivity sends the user back to LoginActivity and finishes.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextActivity())
        assertTrue(main.isFinishing)

        val tabs = openMain(register()).get()
        assertTrue(tabs.tab("home").isVisible)
        // Home starts visible, and the other two tabs exist but are hidden.
        assertTrue(tabs.tab("friends").isHidden && tabs.tab("profile").isHidden)
    }

    @Test
    fun deepLinkAsksThenSavesAndShowsTheAddress() {
        val controller: ActivityController<LoginActivity> = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // A new link reaching a running LoginActivity raises the confirm dialog again.
        controller.newIntent(link("localhost:9/"))
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Declining leaves the server address as it was before.
        assertEquals("https://locshare.example", store.serverUrl)

        controller.newIntent(link(url))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val field = controller.get().findViewById<EditText>(R.id.editServerUrl)
        // Accepting saves the normalised address and shows it in the now-visible field.
        assertEquals(url, store.serverUrl)
        assertEquals(View.VISIBLE, field.visibility)
        assertEquals(url, field.text.toString())
    }

    @Test
    fun aLinkToTheSavedAddressOrAnHttpOneOpensNoDialog() {
        val login = startLogin()
        val shown = dialog()
        // Neither link opens a new dialog: one normalises to the saved address, and the other is
        // http. The latest dialog is still the one from startLogin.
        for (same in listOf(link("$url/"), link("http://localhost:9"))) {
            login.newIntent(same)
            assertTrue(dialog() === shown)
        }
    }

    @Test
    fun registerLandsOnTheMainScreen() {
        val login = openLogin()
        login.findViewById<View>(R.id.entryRegister).performClick()
        // nanoTime keeps the name unique across runs.
        login.fill(R.id.editUsername, "reg" + System.nanoTime())
        login.fill(R.id.editPassword, "secret1")
        login.fill(R.id.editSecQ, "宠物名")
        login.fill(R.id.editSecA, "阿黄")
        login.agree()
        login.submit()
        waitFor("main") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, nextActivity())
        assertTrue(store.isLoggedIn)
        // On register, the agree checkbox also sets consentGiven.
        assertTrue(store.consentGiven)
    }

    @Test
    fun loginShowsTheServersMessageForAWrongPassword() {
        val a = register()
        val login = openLogin()
        login.fill(R.id.editUsername, a.name)
        login.fill(R.id.editPassword, "wrong12")
        login.agree()
        login.submit()
        // A wrong password shows the server's message in the status line.
        waitFor("the error") { login.status() == "用户名或密码错误" }

        login.fill(R.id.editPassword, "secret1")
        login.submit()
        waitFor("main") { login.isFinishing }
        assertEquals(a.id, store.userId)
        assertEquals(a.name, store.username)
    }

    @Test
    fun resetWithTheSecurityAnswerThenLogInWithTheNewPassword() {
        val a = register()
        val login = openLogin()
        login.findViewById<View>(R.id.entryReset).performClick()
        // Reset mode hides the question field and asks only for the answer.
        assertEquals(View.GONE, login.findViewById<View>(R.id.editSecQ).visibility)
        login.fill(R.id.editUsername, a.name)
        login.fill(R.id.editSecA, "不对")
        login.fill(R.id.editPassword, "newpass1")
        login.agree()
        login.submit()
        waitFor("the error") { login.status() == "安全问题的答案不对" }

        // An answer padded with spaces is still accepted.
        login.fill(R.id.editSecA, " 阿黄 ")
        login.fill(R.id.editPassword, "newpass1")
        login.submit()
        waitFor("the reset") { login.status() == "密码已重置，现在可以登录了" }
        // After a successful reset the security box is hidden again, which means login mode.
        assertEquals(View.GONE, login.findViewById<View>(R.id.boxSecurity).visibility)

        // The new password now logs in.
        login.fill(R.id.editPassword, "newpass1")
        login.submit()
        waitFor("main") { login.isFinishing }
    }

    @Test
    fun helpDialogExplainsTheApp() {
        openLogin().findViewById<View>(R.id.btnHelpTop).performClick()
        assertTrue(dialog().isShowing)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("安全问题找回"))
    }

    @Test
    fun formChecksComeInOrderAndSendNothing() {
        val login = openLogin()
        login.submit()
        // The checks run in order: agreement, username, password length of at least 6 (5 fails),
        // then a question and an answer that are not blank after trimming.
        assertEquals("请先勾选同意服务协议和隐私政策", login.status())
        login.agree()
        login.submit()
        assertEquals("请填用户名", login.status())

        login.findViewById<View>(R.id.entryRegister).performClick()
        login.fill(R.id.editUsername, "someone")
        login.fill(R.id.editPassword, "12345")
        login.submit()
        assertEquals("密码至少 6 位", login.status())
        login.fill(R.id.editPassword, "123456")
        login.fill(R.id.editSecA, "  ")
        login.submit()
        assertEquals("请填安全问题和答案（忘记密码时用）", login.status())

        login.findViewById<View>(R.id.entryReset).performClick()
        login.fill(R.id.editPassword, "12345")
        login.submit()
        // Reset mode has its own wording for a short password.
        assertEquals("新密码至少 6 位", login.status())
        assertTrue(login.findViewById<View>(R.id.btnSubmit).isEnabled)
        assertFalse(login.isFinishing)
        // No check disabled submit, finished the screen or started an activity.
        assertNull(nextActivity())
    }
}
